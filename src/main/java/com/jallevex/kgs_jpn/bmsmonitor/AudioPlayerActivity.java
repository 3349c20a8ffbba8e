/*
 * Screen that plays one audio item given by a path or URI in the launch intent, keeping the
 * display on while it is open. It hands playback to the shared AudioPlayerUtil and registers
 * itself as its callback. When the data is prepared, a 100 ms timer starts polling the MediaPlayer
 * to refresh the state text and the play/pause label; when playback ends, the activity finishes.
 * Play/pause and restart are reachable from buttons, from tapping the state text, from Ctrl+P and
 * Ctrl+R, and through the bms key requests.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerActivity extends BmsActivity
	implements AudioPlayerCallbackInterface
{
	/*	変数	*/
	protected AudioPlayerUtil	m_audioUtil;
    /**
     * Polling timer started once the player is prepared; null while not running.
     */
    protected Timer				m_timer;
	/**
	 * Created on the main thread, so posts from the timer thread run the UI updates there.
	 */
	protected Handler			m_handler	= new Handler();
	protected TextView			m_playerStateText;
	protected Button			m_startPlaybackButton;
	/**
	 * Last shown playing state. It starts false, so the button label is first rewritten when
	 * playback is seen running.
	 */
	protected boolean			m_playbackState;
	/**
	 * Last shown whole-second position. Starting at -1 forces the first tick to draw, since no
	 * real position rounds to -1.
	 */
	protected int				m_playbackClock	= -1;

    /*************************************************
     * onCreate
     *************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player_activity);

		// アクティビティ共通の設定
		setTitle(R.string.audio_player_title);
		// 再生中は画面を点けたままにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// クラス ユーティリティ
		m_audioUtil = AudioPlayerUtil.getInstance(this);
		m_audioUtil.setCallback(this);

		// Either extra may be present, and each one given is passed to the player utility.
		Intent intent = getIntent();
		if (intent != null) {
			String	path = intent.getStringExtra("MediaPath");
			if (path != null) {
				m_audioUtil.setDataPath(path);
			}
			String	uristr = intent.getStringExtra("MediaUri");
			if (uristr != null) {
				m_audioUtil.setDataUri(Uri.parse(uristr));
			}

			String memotext = intent.getStringExtra("MemoText");
			if (memotext != null) {
				TextView text = (TextView) findViewById(R.id.mx_purpose_message);
				text.setText(String.format(getText(R.string.audio_player_purpose_param).toString(), memotext));
			}
		}

		// レイアウト-プレイヤーステート
		m_playerStateText = (TextView) findViewById(R.id.player_state);
		// Tapping the state text toggles playback just as the button does.
		if (m_playerStateText != null) {
			m_playerStateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartPlaybackButtonPressed();
				}
			});
		}

		// レイアウト-[再生][一時停止]ボタン
		m_startPlaybackButton = (Button) findViewById(R.id.button_start_playback);
		if (m_startPlaybackButton != null) {
			m_startPlaybackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStartPlaybackButtonPressed();
				}
			});
		}

		// レイアウト-[頭から再生]ボタン
		Button restartPlaybackButton = (Button) findViewById(R.id.button_restart_playback);
		if (restartPlaybackButton != null) {
			restartPlaybackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRestartPlaybackButtonPressed();
				}
			});
		}

		/*
		 *	連携設定
		 */
		setBmsRequestKeys(new BmsKeyReq[]{
			new BmsKeyReq("onStartPlaybackButtonPressed", 80, 2, 0)
			, new BmsKeyReq("onRestartPlaybackButtonPressed", 82, 2, 0)
		});

		// 再生開始
		m_audioUtil.startPlayback();

		// bms連携開始
		startBmsLink();
    }

    /*************************************************
     * onDestroy
     *************************************************/
    @Override
    public void onDestroy() {
		// 再生終了
		m_audioUtil.stopPlayback();
		// Stops playback and detaches this activity before the timer is cancelled and the player
		// utility is torn down.
		m_audioUtil.unsetCallback(this);

		stopTimer();

		m_audioUtil.destroyMe();

		// bms連携終了
		endBmsLink();

		// 画面常時点灯を解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /*************************************************
     * dispatchKeyEvent
     *************************************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Ctrl, left or right, counts as the modifier for the shortcuts below.
		boolean	isMeta = (event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_P:
			if (isMeta) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					onStartPlaybackButtonPressed();
				}
				// Both the down and up events of Ctrl+P are consumed, but the action fires on down
				// only, so one press toggles once.
				return true;
			}
			break;

		case KeyEvent.KEYCODE_R:
			if (isMeta) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					onRestartPlaybackButtonPressed();
				}
				return true;
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	/*
	 * タイマー始動
	 */
	protected void startTimer() {
		// タイマーを開始
		m_timer = new Timer(true);
		// Daemon timer whose first tick comes after 100 ms and then every 100 ms. Ticks run on the
		// timer thread, so the update is posted to m_handler.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						viewPlayerStatus();
					}
				});
			}
		}, 100, 100);
	}

	/*
	 * タイマー終了
	 */
	protected void stopTimer() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/*
	 * Playerのステートを表示する。
	 */
	protected void viewPlayerStatus() {
		MediaPlayer mediaPlayer = m_audioUtil.getMediaPlayer();
		// Nothing is shown before the utility has a player.
		if (mediaPlayer == null) {
			return;
		}

		boolean playback = mediaPlayer.isPlaying();
		int clock = mediaPlayer.getCurrentPosition()/1000;
		// Skips the redraw unless the state or the shown second changed, so while playing the 100
		// ms tick redraws about once a second.
		if (playback == m_playbackState && clock == m_playbackClock) {
			return;
		}

		if (m_playbackState != playback) {
			m_playbackState = playback;
			String	buttonName = getText(playback? R.string.button_pause: R.string.button_playback).toString();
			m_startPlaybackButton.setText(buttonName);
			sendBmsTextChangedCommand(m_startPlaybackButton);
		}
		m_playbackClock = clock;
		// Example: a position of 125000 ms gives a clock of 125, shown as 2:05.
		int minutes = clock / 60;
		int seconds = clock % 60;

		String	text = String.format("%s %d:%02d", (getText(playback? R.string.state_playback: R.string.state_stop)).toString(), minutes, seconds);
		m_playerStateText.setText(text);
		sendBmsTextChangedCommand(m_playerStateText);
	}

	/*
	 * [開始]ボタンを押された時
	 */
	protected void onStartPlaybackButtonPressed() {
		// Toggles playback: pauses when playing, otherwise resumes.
		if (m_audioUtil.isPlaying()) {
			m_audioUtil.pause();
		} else {
			m_audioUtil.playback();
		}
	}

	/*
	 * [最初から再生]ボタンを押された時
	 */
	protected void onRestartPlaybackButtonPressed() {
		m_audioUtil.playbackFromTop();
	}

	/*************************************************
	 * MediaPlayer準備完了
	 *************************************************/
	@Override
	public void onDataPrepared(AudioPlayerUtil audioUtil) {
		// The status timer starts only once the data is prepared.
		startTimer();
	}

	/*************************************************
	 * 音声データ再生完了
	 *************************************************/
	@Override
	public void onPlaybackComplete(AudioPlayerUtil audioUtil) {
		// The activity closes itself when the audio finishes.
		finish();
	}
}
