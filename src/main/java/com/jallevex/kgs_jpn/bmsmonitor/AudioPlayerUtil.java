/*
 * Plays one audio source, a file path or a content URI, through a single MediaPlayer shared by
 * every caller, and reports preparation and completion to one callback. getInstance creates the
 * object on first use and counts each caller, and destroyMe releases the player only when that
 * count falls to zero. startPlayback prepares, seeks and starts the player. stopPlayback saves the
 * position and paused state and then resets the player, so the next startPlayback must set the
 * data source again and resumes from the saved point.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AudioPlayerUtil implements MediaPlayer.OnCompletionListener {
    // 録音ファイルを再生する
    protected MediaPlayer m_mediaPlayer;
    protected Context m_context;
    protected String m_dataPath;
    protected Uri m_dataUri;
    protected int m_resetClock;
    protected boolean m_resetPaused;
    protected AudioPlayerCallbackInterface m_callback;

    protected static AudioPlayerUtil m_instance = null;
    protected int m_linkCount;
    /**
     * The Context given on the first call is the one kept; later callers' contexts are ignored.
     * Each call must be matched by one destroyMe, or the player is never released.
     */
    public static AudioPlayerUtil getInstance (Context cx) {
        if (m_instance == null) {
            m_instance = new AudioPlayerUtil(cx);
        }
        m_instance.m_linkCount++;
        return (m_instance);
    }

    protected AudioPlayerUtil(Context cx) {
        m_context = cx;
        m_mediaPlayer = new MediaPlayer();
    }

    public void destroyMe () {
        m_linkCount--;
        if (m_linkCount > 0) {
            return;
        }
        // Only clears the static slot if it still points here, so a newer instance created after
        // this one is not dropped.
        if (m_instance == this) {
            m_instance = null;
        }
        if (m_mediaPlayer != null) {
            if (m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
            }
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    public void setDataPath (String path) {
        m_dataPath = path;
    }

    public void setDataUri(Uri uri) {
        m_dataUri = uri;
    }

    public void setCallback (AudioPlayerCallbackInterface f) {
        m_callback = f;
    }

    public void unsetCallback (AudioPlayerCallbackInterface f) {
        if (m_callback == f) {
            m_callback = null;
        }
    }

    public MediaPlayer getMediaPlayer () {
        return (m_mediaPlayer);
    }

    /**
     * If both a path and a URI are set, the path wins. Failures in setDataSource, prepare or start
     * are caught and ignored, so the caller gets no sign that nothing plays. The callback's
     * onDataPrepared runs after prepare and before the seek and start.
     */
    public void startPlayback () {
        if ((m_dataPath == null) && (m_dataUri == null)) {
            return;
        }
        try {
            m_mediaPlayer.setOnCompletionListener(this);
            if (m_dataPath != null) {
                m_mediaPlayer.setDataSource(m_dataPath);
            } else if (m_dataUri != null) {
                m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_mediaPlayer.setDataSource(m_context, m_dataUri);
            }
            m_mediaPlayer.prepare();
            if (m_callback != null) {
                m_callback.onDataPrepared(this);
            }
            m_mediaPlayer.setVolume(1.0f, 1.0f);
            // Zero means play from the beginning; a nonzero value comes only from stopPlayback.
            if (m_resetClock > 0) {
                m_mediaPlayer.seekTo(m_resetClock);
            }
            m_mediaPlayer.start();
            // Starting and then pausing leaves the player ready at the saved position without
            // playing it.
            if (m_resetPaused) {
                m_mediaPlayer.pause();
            }
        }
        catch (IllegalArgumentException e) {
        }
        catch (IllegalStateException e) {
        }
        catch (IOException e) {
        }
    }

    public void stopPlayback () {
        if (m_mediaPlayer != null) {
            // Read before reset, because reset clears both. Example: paused at 12000 ms gives
            // m_resetPaused true and m_resetClock 12000, so the next startPlayback seeks to 12000
            // and pauses there.
            m_resetPaused = !m_mediaPlayer.isPlaying();
            m_resetClock = m_mediaPlayer.getCurrentPosition();
            m_mediaPlayer.pause();
            // Reset returns the player to its idle state, which startPlayback needs before it can
            // call setDataSource again.
            m_mediaPlayer.reset();
        }
    }

    public boolean isPlaying () {
        if (m_mediaPlayer == null) return false;
        return (m_mediaPlayer.isPlaying());
    }

    public void playback () {
        if (m_mediaPlayer == null) return;
        m_mediaPlayer.start();
    }

    public void pause () {
        if (m_mediaPlayer == null) return;
        m_mediaPlayer.pause();
    }

    public void playbackFromTop () {
        if (m_mediaPlayer == null) return;
        m_mediaPlayer.pause();
        m_mediaPlayer.seekTo(0);
        m_mediaPlayer.start();
    }

    /**
     * Called by MediaPlayer at the end of the track because startPlayback registers this object as
     * its completion listener.
     */
    public void onCompletion(MediaPlayer mp) {
        if (m_callback != null) {
            m_callback.onPlaybackComplete(this);
        }
    }
}
