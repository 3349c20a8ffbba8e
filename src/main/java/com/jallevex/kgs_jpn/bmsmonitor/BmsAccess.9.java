package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BmsAccess extends AccessibilityService
	implements FocusSuggestionInfo, MyAccessButtonInterface,
		SilentModeUI, AirplaneModeUI {
//--------------------------------
// メンバ変数
//--------------------------------
	private final Handler m_handler;

	//連絡変数
	protected BmsAccessConnection m_bmsAccessConn;
	
	// 設定
	protected int m_ringerMode;

	protected int m_autoSwipeInterval; ///< auto swipe interval in mili second

protected int audioCtrl_accVolume;

	protected int m_headsetState;

	protected int audioCtrl_currentIndex;

	protected long audioCtrl_lastPressClock;

	protected boolean audioCtrl_operMuted;

	protected class EditHistory {
		Context context = BmsAccess.this;
		String moduleName = "Access";// モジュール名

		String folderName;// フォルダ名
		String dataName;// データ名称
		int maxSize = 20;// 最大登録数

		protected List<String> history;// 検索履歴

		//コンストラクター
		public EditHistory(String fodlerN, String dataN, int size) {
			folderName = fodlerN;// フォルダ名のセット
			dataName = dataN;// データ名称のセット
			maxSize = size;// 最大登録数のセット
		}

		/***********************************************************
		 *	履歴ロード
		 * @param destCmnd  BmsEditReq
		 ***********************************************************/
		public void load(BmsEditReq destCmnd) {
			// The file is read only on the first call; later calls reuse the list in memory, which
			// save keeps current.
			if (history == null) {
				DataIOUtil io = new DataIOUtil(context, false);// データ入出力クラス
				// ファイルセット
				File dataFile = io.setDataFile(moduleName, folderName, dataName);
				if ((dataFile != null) && (dataFile.exists() == true)) {
					history = io.loadStringList(dataFile);
				}
				// リストが生成されていない場合
				if (history == null) {
					// A missing or unreadable file gives an empty history, so callers never see
					// null.
					history = new ArrayList<>();
				}
			}
			if (history != null) {
				for (String member : history) {
					destCmnd.addHistory(member);
				}
			}
		}

		/***********************************************************
		 *	履歴セーブ
		 * @param searchWord  検索文字列
		 ***********************************************************/
		public void save(String searchWord) {
			// 履歴が生成されていない場合
			if (history == null) {
				DataIOUtil io = new DataIOUtil(context, false);// データ入出力クラス
				// ファイルセット
				File dataFile = io.setDataFile(moduleName, folderName, dataName);
				if ((dataFile != null) && (dataFile.exists() == true)) {
					history = io.loadStringList(dataFile);
				}
				// リストが生成されていない場合
				if (history == null) {
					history = new ArrayList<>();
				}
			}

			// 既に存在する場合は削除
			for (int index = (history.size() - 1); index >= 0; index--) {
				if (history.get(index).equals(searchWord)) {
					history.remove(index);
				}
			}
			// 先頭に追加
			history.add(0, searchWord);
			// 最大値以上は削除
			for (int index = (history.size() - 1); index >= maxSize; index--) {
				history.remove(index);
			}

			// データ出力
			DataIOUtil io = new DataIOUtil(context, false);// データ入出力クラス
			// ファイルセット
			File dataFile = io.setDataFile(moduleName, folderName, dataName);
			// Saving is skipped when no file can be set, but the list in memory is still updated.
			if (dataFile != null) {
				io.saveStringList(dataFile, history);
			}
		}
	}


	////////////////////////////////////////////////////////////
	//-------------------------------------------------
	// BMS への接続を要求する。
	//-------------------------------------------------
	protected void connectToBms() {
		// With a live handler the request goes straight to it as message 7; otherwise MainActivity
		// is started to connect to the previous device.
		if (m_bmsAccessConn.appGetHandler() != null) {
			Message msg = m_bmsAccessConn.appGetHandler().obtainMessage(7);
			m_bmsAccessConn.appGetHandler().sendMessage(msg);//接続要求
		}	
		else {
			Intent mainActivIntent;

			// Intent 開始
			mainActivIntent = new Intent(
				BmsAccess.this, MainActivity.class);
			// NEW_TASK is required because the activity is started from a service, not from an
			// activity.
			mainActivIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);

			// パラメータを追加
			Bundle bundle = new Bundle();
			bundle.putString(
				"InitialCommand",
					"ConnectToPreviousDevice");//前回デバイスへ接続要求
			mainActivIntent.putExtras(bundle); 

			// Intent 内からアクティビティを起動
			startActivity(mainActivIntent);
		}
	}

	////////////////////////////////////////////////////////////

	protected int m_autoSwipeTimeout;
	protected int m_autoCmd;///< 自動スワイプコマンド (0:なし, 1:左へ, 2:右へ, 3:テキスト検索+左へ, ...)
	protected int m_autoCmdCount;
	protected int m_prevAutoCmd;
	protected long m_lastAutoCmdClock;
	protected boolean m_fastAutoSwipe;

	protected boolean setAutoCmd(String text) {
		if (m_autoCmd == 0) return false;
		long spanMSec = System.currentTimeMillis() - m_lastAutoCmdClock;
		// An auto command expires when cancelled by the connection or when no swipe has run within
		// m_autoSwipeTimeout ms; both clear the command and the cancel flag.
		if (m_bmsAccessConn.cancelAutoCmd || spanMSec >= m_autoSwipeTimeout) {
			m_bmsAccessConn.cancelAutoCmd = false;
			m_prevAutoCmd = 0;
			m_autoCmd = 0;
			return false;
		}

		String mode = null;
		String swipeCommand = null;
		switch (m_autoCmd) {
			case 1: // 左へ
				mode = getText(R.string.access_autoswipe_label_left).toString();
				swipeCommand = "Left";
				break;
			case 2: // 右へ
				mode = getText(R.string.access_autoswipe_label_right).toString();
				swipeCommand = "Right";
				break;
			case 3: // テキスト検索+左へ
				// Search modes stop once the event text holds any keyword, so swiping ends on the
				// matching item.
				if(searchInEvent(text)) {
					m_autoCmd = 0;
					return false; //適用なし
				}
				mode = getText(R.string.access_autoswipe_label_leftsearch).toString();
				swipeCommand = "Left";
				break;
			case 4: // テキスト検索+右へ
				if(searchInEvent(text)) {
					m_autoCmd = 0;
					return false; //適用なし
				}
				mode = getText(R.string.access_autoswipe_label_rightsearch).toString();
				swipeCommand = "Right";
				break;
			case 5: // 左へ+右へ
				mode = getText(R.string.access_autoswipe_label_leftright).toString();
				swipeCommand = "LeftRight";
				break;
			case 6: // 右へ+左へ
				mode = getText(R.string.access_autoswipe_label_rightleft).toString();
				swipeCommand = "RightLeft";
				break;
		}
		if(swipeCommand != null) {
			if (m_fastAutoSwipe) {
				BmsAcc acc = new BmsAcc("Display");
				// The counter rises only in fast mode, where progress is shown on the display
				// instead of waiting for the spoken result.
				acc.text = String.format("%s %d", mode, m_autoCmdCount++);
				m_bmsAccessConn.srvSendMessage(acc.toString());
			}
			final String finalSwipeCommand = swipeCommand;
			// The swipe runs after m_autoSwipeInterval ms; the timeout clock is reset only when
			// the swipe actually runs.
			m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						m_lastAutoCmdClock = System.currentTimeMillis();
						performActionSwipeCommand(finalSwipeCommand);
					}
				}, m_autoSwipeInterval);
			// 高速スワイプの場合は true を返す
			return m_fastAutoSwipe;
		}
		return false;
	}

	protected String[] m_keywords;

	/**
	 * Returns true if text contains any keyword; null text never matches. m_keywords must be set
	 * before a search mode is used.
	 */
	protected boolean searchInEvent(String text) {
		if (text == null) return false;
		for(String keyword : m_keywords) {//キーワードを含むか確認
			if (text.indexOf(keyword) >= 0) return true;
		}
		return false;
	}
	//----------------------------------------------------
	// 指定時間バイブする
	//----------------------------------------------------
	protected void makeVibration(int mSec) {
		// Vibrator 取得
		Vibrator vib =
			(Vibrator) getSystemService(VIBRATOR_SERVICE);

		// バイブ実行
		if (Build.VERSION.SDK_INT >= 26) {
			vib.vibrate(
				VibrationEffect.createOneShot(
					mSec, VibrationEffect.DEFAULT_AMPLITUDE));
		}
		else {
			vib.vibrate(mSec);
		}
	}

	//----------------------------------------------------
	// オーディオをコントロールするクラス
	//----------------------------------------------------
	public class AudioCtrl {
		AudioManager am;

		final int mBeepDuration = 15;
		final int mBeepFreq = 1320;
		final int mBeepVolume = 100;
		final boolean mCutToast = true;

		public AudioCtrl(AudioManager audioManager) {
			am = audioManager;
		}
		
		protected String getStreamName(int stream) {
			int sid = 0;

			switch (stream) {
				case AudioManager.STREAM_ACCESSIBILITY:
					sid = R.string.AUDIOSTREAM_ACCESSIBILITY_NAME;
				break;
				case AudioManager.STREAM_ALARM:
					sid = R.string.AUDIOSTREAM_ALARM_NAME;
				break;
				case AudioManager.STREAM_MUSIC:
					sid = R.string.AUDIOSTREAM_MUSIC_NAME;
				break;
				case AudioManager.STREAM_NOTIFICATION:
					sid = R.string.AUDIOSTREAM_NOTIFICATION_NAME;
				break;
				case AudioManager.STREAM_RING:
					sid = R.string.AUDIOSTREAM_RING_NAME;
				break;
				case AudioManager.STREAM_SYSTEM:
					sid = R.string.AUDIOSTREAM_SYSTEM_NAME;
				break;
				case AudioManager.STREAM_VOICE_CALL:
					sid = R.string.AUDIOSTREAM_VOICE_CALL_NAME;
				break;
			}
		
			// Streams outside the list get an empty name.
			return (sid > 0) ? getText(sid).toString() : "";
		}

		// 選択対象のストリーム
		protected int streamTYPES[] = {
			AudioManager.STREAM_VOICE_CALL,
			AudioManager.STREAM_RING,
			AudioManager.STREAM_MUSIC,
			AudioManager.STREAM_ALARM,
		};

		public void selectStream() {
			long clockNow = System.currentTimeMillis();

			// A second press within 2000 ms moves to the next stream, wrapping to index 0 after
			// the last; a slower press only reads out the current stream.
			if ((clockNow - audioCtrl_lastPressClock) < 2000) {
				// 選択ストリーム更新
				audioCtrl_currentIndex = (audioCtrl_currentIndex + 1)
					% streamTYPES.length;
				
				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, mBeepVolume);
				}
			}
		
			// The clock is updated on every press, so a run of quick presses keeps stepping
			// through the streams.
			audioCtrl_lastPressClock = clockNow;

			sayCurrentSettings(
				streamTYPES[audioCtrl_currentIndex]);
		}

		//////////////////////////////////////////////

		public void sayCurrentSettings(int stream) {
			String sstr, msg;
			int vl = 0, vm = 0;

			sstr = getStreamName(stream);

			if (am.isStreamMute(stream)) {
				msg = getText(R.string.myaudioctrl_mutestate_format).toString();
				sendToastMessage(String.format(msg, sstr));
			}
			else {
				vl = am.getStreamVolume(stream);
				am.getStreamMinVolume(stream);
				vm = am.getStreamMaxVolume(stream);

				msg = getText(R.string.myaudioctrl_volume_format).toString();
				sendToastMessage(String.format(msg, sstr, vm, vl));
			}
		}

		//////////////////////////////////////////////

		public int getCurrentStream() {
			return streamTYPES[audioCtrl_currentIndex];
		}

		public boolean volumeUp() {
			return volumeUp(getCurrentStream());
		}

		public boolean volumeDown() {
			return volumeDown(getCurrentStream());
		}

		public boolean toggleMute() {
			return toggleMute(getCurrentStream());
		}

		//////////////////////////////////////////////

		public boolean volumeUp(int stream) {
			int vl = 0, vm = 0;

			// Devices with fixed volume cannot change it, so no change is reported.
			if (am.isVolumeFixed()) {
				return false;
			}

			// 音量確認
			vl = am.getStreamVolume(stream);
			am.getStreamMinVolume(stream);
			vm = am.getStreamMaxVolume(stream);

			if (vl < vm) {
				am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0);

				// ストリーム名を取得
				getStreamName(stream);

				// ビープ音量を算出
				vl = am.getStreamVolume(stream);
				if (stream != AudioManager.STREAM_ACCESSIBILITY) {
					// Percent of the stream's maximum used as beep loudness, e.g. volume 7 of max
					// 15 gives 7*100/15 = 46. The accessibility stream always beeps at 100.
					vl = vl * 100 / vm;
				}
				else {
					vl = 100;
				}

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, vl);
				}

				return true;
			}

			return false;
		}

		public boolean volumeDown(int stream) {
			int vl = 0, sl = 0, vm = 0;

			if (am.isVolumeFixed()) {
				return false;
			}

			// 音量確認
			vl = am.getStreamVolume(stream);
			sl = am.getStreamMinVolume(stream);
			vm = am.getStreamMaxVolume(stream);

			if (vl > sl) {
				am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0);

				// ストリーム名を取得
				getStreamName(stream);

				// ビープ音量を算出
				vl = am.getStreamVolume(stream);
				if (stream != AudioManager.STREAM_ACCESSIBILITY) {
					vl = vl * 100 / vm;
				}
				else {
					vl = 100;
				}

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, vl);
				}

				return true;
			}

			return false;
		}

		public boolean toggleMute(int stream) {
			String str, msg;
			boolean mi = false;

			if (am.isVolumeFixed()) {
				return false;
			}

			mi = am.isStreamMute(stream);
			
			// ミュートを切り替え
			am.adjustStreamVolume(
				stream, AudioManager.ADJUST_TOGGLE_MUTE, 0);

			str = getStreamName(stream);
			// The message comes from the state after the toggle: now muted, newly unmuted, or
			// still unmuted when the stream could not be muted.
			if (am.isStreamMute(stream)) {
				msg = getText(R.string.myaudioctrl_muted_format).toString();
			}
			else if (mi) {
				msg = getText(R.string.myaudioctrl_unmuted_format).toString();
			}
			else {
				msg = getText(R.string.myaudioctrl_cant_mute_format).toString();
			}

			sendToastMessage(String.format(msg, str));
			return true;
		}

		//////////////////////////////////////////////
		// オペレーションストリームを下げる
		//////////////////////////////////////////////

		public void operVolumeDown() {
			int vl, sl, vm, mdv;

			// Volume steps are ignored while the operation stream is muted, so the saved volume is
			// not overwritten.
			if (audioCtrl_operMuted) {
				return;
			}

			// オペレーション音量取得
			vl = am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);
			sl = am.getStreamMinVolume(AudioManager.STREAM_ACCESSIBILITY);
			vm = am.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY);

			if (vl > sl) {
				// メディア音量の幅を取得
				mdv = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
					- am.getStreamMinVolume(AudioManager.STREAM_MUSIC);

				// オペレーション音量設定
				vl--;
				am.setStreamVolume(
					AudioManager.STREAM_ACCESSIBILITY, vl, 0);

				// メディア音量を連動
				if (vm > sl) {
					am.setStreamVolume(
						AudioManager.STREAM_MUSIC, (mdv * vl) / (vm - sl), 0);
				}

				getText(R.string.string_operation).toString();
				am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, mBeepVolume);
				}
			}
		}

		//////////////////////////////////////////////
		// オペレーションストリームを上げる
		//////////////////////////////////////////////

		public void operVolumeUp() {
			int vl, sl, vm, mdv;

			if (audioCtrl_operMuted) {
				return;
			}

			// オペレーション音量取得
			vl = am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);
			sl = am.getStreamMinVolume(AudioManager.STREAM_ACCESSIBILITY);
			vm = am.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY);

			if (vl < vm) {
				// メディア音量の幅を取得
				mdv = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
					- am.getStreamMinVolume(AudioManager.STREAM_MUSIC);

				// オペレーション音量設定
				vl++;
				am.setStreamVolume(
					AudioManager.STREAM_ACCESSIBILITY, vl, 0);

				// メディア音量を連動
				if (vm > sl) {
					am.setStreamVolume(
						AudioManager.STREAM_MUSIC, (mdv * vl) / (vm - sl), 0);
				}

				getText(R.string.string_operation).toString();
				am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, mBeepVolume);
				}
			}
		}

		//////////////////////////////////////////////
		// オペレーションストリームをサイレントにする
		//////////////////////////////////////////////

		public void operMute() {
			int sl = 0;
			String str, msg;

			if (audioCtrl_operMuted) {
				return;
			}

			// オペレーション音量取得 (これを維持することにする)
			audioCtrl_accVolume = am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);
			sl = am.getStreamMinVolume(AudioManager.STREAM_ACCESSIBILITY);

			// オペレーション音量設定
			am.setStreamVolume(
				AudioManager.STREAM_ACCESSIBILITY, sl, 0);

			am.adjustStreamVolume(
				AudioManager.STREAM_MUSIC, 
				AudioManager.ADJUST_MUTE, 0);

			audioCtrl_operMuted = true;

			str = getText(R.string.string_operation).toString();
			msg = getText(R.string.myaudioctrl_muted_format).toString();
			sendToastMessage(String.format(msg, str));
		}

		public void operUnmute() {
			String str, msg;

			if (audioCtrl_operMuted == false) {
				return;
			}

			// オペレーション音量が最小なら保存値に戻す
			if (am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY)
					== am.getStreamMinVolume(AudioManager.STREAM_ACCESSIBILITY)) {
				// オペレーション音量設定
				am.setStreamVolume(
					AudioManager.STREAM_ACCESSIBILITY, audioCtrl_accVolume, 0);
			}

			am.adjustStreamVolume(
				AudioManager.STREAM_MUSIC, 
				AudioManager.ADJUST_UNMUTE, 0);

			audioCtrl_operMuted = false;

			str = getText(R.string.string_operation).toString();
			msg = getText(R.string.myaudioctrl_unmuted_format).toString();
			sendToastMessage(String.format(msg, str));
		}

		public void operToggleMute() {
			if (audioCtrl_operMuted) {
				operUnmute();
			}
			else {
				operMute();
			}
		}

		//////////////////////////////////////////////
		// 着信ストリームを下げる
		//////////////////////////////////////////////

		public void ringVolumeDown() {
			int vl, sl, vm, rvl;

			// アラーム音量取得
			vl = am.getStreamVolume(AudioManager.STREAM_ALARM);
			sl = am.getStreamMinVolume(AudioManager.STREAM_ALARM);
			vm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);

			if (vl > sl) {
				// 着信音量の幅を取得
				rvl = am.getStreamMaxVolume(AudioManager.STREAM_RING)
					- am.getStreamMinVolume(AudioManager.STREAM_RING);

				// アラーム音量設定
				vl--;
				am.setStreamVolume(
					AudioManager.STREAM_ALARM, vl, 0);

				// 着信音量を連動
				if (vm > sl) {
					am.setStreamVolume(
						AudioManager.STREAM_RING, (rvl * vl) / (vm - sl), 0);
				}

				getText(R.string.string_ring_alarm).toString();

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq,
						am.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / vm);
				}
			}
		}

		//////////////////////////////////////////////
		// 着信ストリームを上げる
		//////////////////////////////////////////////

		public void ringVolumeUp() {
			int vl, sl, vm, rvl;

			// アラーム音量取得
			vl = am.getStreamVolume(AudioManager.STREAM_ALARM);
			sl = am.getStreamMinVolume(AudioManager.STREAM_ALARM);
			vm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);

			if (vl < vm) {
				// 着信音量の幅を取得
				rvl = am.getStreamMaxVolume(AudioManager.STREAM_RING)
					- am.getStreamMinVolume(AudioManager.STREAM_RING);

				// アラーム音量設定
				vl++;
				am.setStreamVolume(
					AudioManager.STREAM_ALARM, vl, 0);

				// 着信音量を連動
				if (vm > sl) {
					am.setStreamVolume(
						AudioManager.STREAM_RING, (rvl * vl) / (vm - sl), 0);
				}

				getText(R.string.string_ring_alarm).toString();

				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq,
						am.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / vm);
				}
			}
		}

		///////////////////////////////////////////
		// 指定時間＋指定周波数＋指定音量でビープ
		// (通常モードまたはヘッドセット接続時のみ)
		///////////////////////////////////////////
		protected void beep(int msec, int frequency, int volp) {
			// Beeps only in normal ringer mode or with a headset connected, so silent and vibrate
			// modes stay quiet.
			if (m_ringerMode == AudioManager.RINGER_MODE_NORMAL || m_headsetState > 0) {
				MakeTone tone = new MakeTone();

				tone.beep(msec, frequency, volp);
			}
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onAvailabilityChanged(AccessibilityButtonController controller, boolean available) {
	}
}
