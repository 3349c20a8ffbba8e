/*
 * Records voice audio into a new, uniquely named .3gp file with AAC encoding through a
 * MediaRecorder, as one object shared by every caller and counted per caller like the player
 * helper. startRecording builds a fresh MediaRecorder each time and sets the recording flag only
 * if prepare and start succeed. stopRecording always releases it. Pause and resume act only while
 * recording and keep their own flag. The file path stays set after stopping, so callers can read
 * or delete the finished file.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class AudioRecorderUtil implements MediaRecorder.OnInfoListener {
    final static protected int MAX_AUDIO_DURATION = 7200000;  // 2 hours
    /**
     * This equals 1,073,741,824 bytes; both limits are applied in startRecording.
     */
    final static protected long MAX_AUDIO_FILESIZE = 1024L * 1024L * 1024L;  // 1024mb

    // 録音関連
    protected MediaRecorder m_mediaRecorder;
    protected boolean m_recording;
    protected boolean m_paused;
    protected Context m_context;
    protected String m_dataPath;
    protected String m_dataFilename;
    /**
     * Sampling rate in Hz, passed to setAudioSamplingRate.
     */
    protected int m_audioSamplingRate = 22050;
    // プレビュー画像サイズ
    protected int m_previewWidth = 640;
    protected int m_previewHeight = 480;


    protected static AudioRecorderUtil m_instance = null;
    protected int m_linkCount;
    /**
     * Same sharing rule as the player helper: the first Context is kept, and every call needs a
     * matching destroyMe.
     */
    public static AudioRecorderUtil getInstance (Context cx) {
        if (m_instance == null) {
            m_instance = new AudioRecorderUtil(cx);
        }
        m_instance.m_linkCount++;
        return (m_instance);
    }

    protected AudioRecorderUtil(Context cx) {
        m_context = cx;
    }

    /**
     * Stops an active recording when the last link goes, but leaves the file on disk.
     */
    public void destroyMe () {
        m_linkCount--;
        if (m_linkCount > 0) {
            return;
        }
        if (m_instance == this) {
            m_instance = null;
        }
        if (recording()) {
            stopRecording();
        }
    }

    /**
     * The path is kept after the file is deleted, so dataRecorded still returns true.
     */
    public void deleteData () {
        if (recording()) {
            stopRecording();
        }
        if (m_dataPath != null) {
            File file = new File(m_dataPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public boolean recording () {
        return (m_recording);
    }

    public boolean paused () {
        return (m_paused);
    }

    /**
     * True once any startRecording has assigned a path, even if prepare then failed; nothing here
     * clears it.
     */
    public boolean dataRecorded() {
        return (m_dataPath != null);
    }

    public String getDataPath() {
        return (m_dataPath);
    }

    public String getDataFileName() {
        return (m_dataFilename);
    }

    public int getPreviewWidth () {
        return (m_previewWidth);
    }

    public int getPreviewHeight () {
        return (m_previewHeight);
    }

    /**
     * Each call uses a new MediaRecorder, and the setters run in the order its state machine
     * requires: source, then format, then encoder and rate, then output file, all before prepare.
     */
    public void startRecording () {
        m_mediaRecorder = new MediaRecorder();
        m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        // 出力フォーマット：3gp
        m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // 音声エンコーダ：AAC
        m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // サンプリングレート
        m_mediaRecorder.setAudioSamplingRate(m_audioSamplingRate);
        // 保存ファイル
        DataIOUtil ioutil = new DataIOUtil(m_context, false);
        File file = ioutil.setUniqueDataFile("Media", "Data", m_context.getText(R.string.audio_data).toString(), ".3gp");
        m_dataPath = file.getPath();
        m_dataFilename = file.getName();
        m_mediaRecorder.setOutputFile(m_dataPath);
        m_mediaRecorder.setOnInfoListener(this);
        // 最大録音サイズ、録音時間の指定
        m_mediaRecorder.setMaxDuration(MAX_AUDIO_DURATION);
        m_mediaRecorder.setMaxFileSize(MAX_AUDIO_FILESIZE);

        try {
            m_mediaRecorder.prepare();
            m_mediaRecorder.start();
            m_recording = true;
        } catch (IOException e) {
            m_recording = false;
            m_mediaRecorder.release();
            m_mediaRecorder = null;
        }
    }

    /**
     * stop can throw, for example when too little audio was captured; the exception is swallowed
     * and the recorder is still released.
     */
    public void stopRecording () {
        if (!m_recording) return;
        try {
            m_mediaRecorder.stop();
            m_recording = false;
        } catch (Exception e) {
        }
        m_mediaRecorder.release();
        m_mediaRecorder = null;
        m_recording = false;
    }

    /**
     * MediaRecorder.pause and resume exist only from Android API level 24.
     */
    public void pauseRecording () {
        if (m_recording == false) {
            return;
        }
        if (m_paused == false) {
            m_paused = true;
            m_mediaRecorder.pause();
        }
    }

    public void restartRecording () {
        if (m_recording == false) {
            return;
        }
        if (m_paused == true) {
            m_paused = false;
            m_mediaRecorder.resume();
        }
    }

    /**
     * Events such as reaching the duration or size limit set in startRecording arrive here and do
     * not change the flags.
     */
    public void onInfo (MediaRecorder mr, int what, int extra) {
    }


}
