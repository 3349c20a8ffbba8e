/*
 * Drives vibration and spoken feedback for status-bar notifications. initNotificationScan copies
 * settings on its first call and registers a WakeLockBroadcastReceiver for screen on/off;
 * deinitNotificationScan unregisters it once every init has been matched. Notifications arrive
 * through putNotification or the m_statusBarNotifications array. A Timer task scans them 5 seconds
 * after it is scheduled and vibrates with the largest per-package count from BmsPackageProperties.
 * On screen-on, onScreenOn vibrates; when interested notifications are pending, it waits for quiet
 * audio and then announces a summary through an accessibility event. The setters keep the
 * in-memory fields and ApplicationSettings in step.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationSupport
{
	public Context m_context;							// Contextクラスを取得するためのインターフェース
	public boolean m_notificationSwitch;				// 通知サポート利用許可
	public boolean m_alwaysSupportNotification;			// 常時通知検出許可
	public boolean m_alwaysMakeVibration;				// 常時バイブレーション許可
	public int m_notificationWeight;					// 通知強度
	public int m_notificationInterval;					// 通知間隔(分単位)
	public boolean m_disponVibration;					// 画面点灯時振動

	protected WakeLockBroadcastReceiver m_receiver;		// 画面ON/OFFレシーバー
	protected Timer m_notificationScanTimer;			// 通知走査インターバルタイマー
	protected TimerTask m_notificationScanTimerTask;	// 通知走査タイマーイベント処理
	protected Timer goodMorningTimer;					// おはようタイマー
	/**
	 * Counts init calls minus deinit calls; only the first init copies settings, and the receiver
	 * is unregistered when the count drops back to zero.
	 */
	protected int m_initCount;							// 初期化カウント
	protected StatusBarNotification m_statusBarNotifications[];	// 通知リスト
	/**
	 * Filled by putNotification and drained by doScanNewNotifications, which copies the list and
	 * then clears it.
	 */
	protected List<StatusBarNotification> m_newNotificationList;	// 新通知リスト

	/**
	 * Included in the spoken summary when non-null; otherwise the message without a name is used.
	 */
	public String m_importantAppName;
	/**
	 * A value above zero, together with m_notificationSwitch, selects the three-pulse screen-on
	 * vibration and enables the spoken summary.
	 */
	public int m_interestedNotifications;

	public NotificationSupport(Context context) {
		m_context = context;
		m_newNotificationList = new ArrayList<StatusBarNotification>();
	}

	/**
	 * The counter goes up on every call, so each call needs a matching deinitNotificationScan.
	 * Settings are copied only on the first call, and m_notificationInterval is reset to 0 there,
	 * which makes startNotificationScan take the one-shot path.
	 */
	public void initNotificationScan(ApplicationSettings settings) {
		if (m_initCount ++ == 0) {
			m_notificationSwitch = settings.notificationSwitch;
			m_alwaysSupportNotification = settings.alwaysSupportNotification;
			m_alwaysMakeVibration = settings.alwaysMakeVibration;
			m_notificationInterval = 0;
			m_notificationWeight = settings.notificationWeight;
			m_disponVibration = settings.disponVibration;
		}

		// The receiver is shared across nested inits. Registering one instance with two filters
		// lets it receive both screen-on and screen-off broadcasts, and the scan starts only when
		// the receiver is first created.
		if (m_receiver == null) {
			m_receiver = new WakeLockBroadcastReceiver(m_context, this);
			m_context.registerReceiver(m_receiver,
					new IntentFilter(Intent.ACTION_SCREEN_ON));
			m_context.registerReceiver(m_receiver,
					new IntentFilter(Intent.ACTION_SCREEN_OFF));
			if (settings.alwaysSupportNotification) {
				startNotificationScan();
			}
		}
	}

	public void deinitNotificationScan() {
		// Only the call that brings the count back to zero unregisters and clears the receiver, so
		// a later init registers a fresh one.
		if (--m_initCount == 0) {
			if (m_receiver != null) {
				m_context.unregisterReceiver(m_receiver);
				m_receiver = null;
			}
		}
	}

	/**
	 * Each setter updates the live field read by the scan and screen-on code and persists the same
	 * value through ApplicationSettings.
	 */
	public void setNotificationSwitch(ApplicationSettings settings,
			boolean flag) {
		m_notificationSwitch = flag;
		settings.setNotificationSwitch(flag);
	}

	public void setAlwaysSupportNotification(ApplicationSettings settings,
			boolean flag) {
		m_alwaysSupportNotification = flag;
		settings.setAlwaysSupportNotification(flag);
	}

	public void setAlwaysMakeVibration(ApplicationSettings settings,
			boolean flag) {
		m_alwaysMakeVibration = flag;
		settings.setAlwaysMakeVibration(flag);
	}

	public void setNotificationWeight(ApplicationSettings settings, int weight) {
		m_notificationWeight = weight;
		settings.setNotificationWeight(weight);
	}

	public void setDisponVibration(ApplicationSettings settings,
			boolean flag) {
		m_disponVibration = flag;
		settings.setDisponVibration(flag);
	}

	/**
	 * Queued until the next doScanNewNotifications run; duplicates do no harm because the scan
	 * keeps only the largest vibration count.
	 */
	public void putNotification(StatusBarNotification statusBarNotification) {
		m_newNotificationList.add(statusBarNotification);
	}


	// 画面ON
	public void onScreenOn() {
		
		// Example: with notifications pending, makeVibrate(50, 150, 3) gives three 50 ms pulses,
		// each preceded by a 150 ms pause on API 26+ or followed by one on older versions.
		// Otherwise two 30 ms pulses with 170 ms pauses signal that nothing is waiting.
		if (m_disponVibration) {
			if (m_notificationSwitch && m_interestedNotifications > 0) {
				makeVibrate(50, 150, 3);
				setGoodMorningTimer();
			}
			else {
				makeVibrate(30, 170, 2);
			}
		}
	}

	/**
	 * Polls every 500 ms, starting now, for up to 15 s. Any active music or accessibility stream
	 * resets the quiet counter. Three polls in a row with no active stream trigger
	 * speakInitialInfo and cancel the task, so with silence from the start the speech comes on the
	 * third poll, about 1 s in. After 15 s the task cancels without speaking.
	 */
	protected void setGoodMorningTimer() {
		final long startTime = System.currentTimeMillis();
		goodMorningTimer = new Timer();
		goodMorningTimer.schedule (new TimerTask() {
			int[] audioStreams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_ACCESSIBILITY};
			int counter = 0;

			@Override
			public void run() {
				if (System.currentTimeMillis() - startTime >= 15000) {
					cancel();
					return;
				}
				if (isStreamActive(audioStreams)) {
					counter = 0;
					return;
				}
				if (++ counter >= 3) {
					speakInitialInfo();
					cancel();
				}
			}

			// Looks up the hidden android.media.AudioSystem.isStreamActive by reflection and
			// returns true as soon as one of the given streams reports active. Reflection failures
			// are swallowed and return the last value read, or false if none was read.
			protected boolean isStreamActive(int[] audioStreams) {
				Boolean isActive = false;
			    try {
					Class<?> audioSystem = Class.forName("android.media.AudioSystem");
					if (audioSystem == null)
						return isActive;
					
					Method isStreamActive = audioSystem.getDeclaredMethod("isStreamActive", int.class, int.class);
					if (isStreamActive == null)
						return isActive;

					for (int stream : audioStreams) {
						isActive = (Boolean)isStreamActive.invoke(null,
								stream, 0);
						if (isActive)
							break;						
					}

			    } catch (ClassNotFoundException e) {}
			    catch (NoSuchMethodException e1) {}
			    catch (IllegalAccessException e2) {}
			    catch (IllegalArgumentException e3) {}
			    catch (InvocationTargetException e4) {}
			    finally {}
			    return isActive;
			}
		}, 0, 500);
	}

	/**
	 * Speaks only when the ringer is in normal mode, so silent and vibrate modes stay quiet.
	 * Example: with a name set and 2 interested notifications, both values fill the format string;
	 * without a name, only the count is used.
	 */
	public void speakInitialInfo() {
		AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
	    int ringerMode = audioManager.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT &&
				ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			if (m_notificationSwitch && m_interestedNotifications > 0) {
				String text;
				if (m_importantAppName != null) {
					text = String.format(m_context.getText(R.string.initial_notification_message_with_name).toString(),
							m_importantAppName, m_interestedNotifications);
				}
				else {
					text = String.format(m_context.getText(R.string.initial_notification_message).toString(),
									m_interestedNotifications);
				}
				accessibilitySpeech(text, null);
			}
		}
	}

	/**
	 * Sends the text as an accessibility announcement event, which a running screen reader speaks;
	 * nothing is sent when accessibility is disabled. view may be null, as speakInitialInfo passes
	 * it.
	 */
	protected void accessibilitySpeech(String text, View view) {
		AccessibilityManager accessibilityManager = (AccessibilityManager)m_context.
				getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.setClassName(getClass().getName());
			event.getText().add(text);
			event.setSource(view);
			accessibilityManager.sendAccessibilityEvent(event);
		}
	}

	// 通知走査開始。
	public void startNotificationScan() {
		// An interval of 0 uses the one-shot scan of newly queued notifications; a non-zero
		// interval drops anything queued and switches to repeating scans of the full array.
		if (m_notificationInterval == 0) {
			startNotificationScanOnce();
		}
		else {
			m_newNotificationList.clear();
			startNotificationScanSub();
		}
	}

	// 通知走査停止。
	public void stopNotificationScan() {
		// Clearing the task reference lets confirmNotificationScanRunning detect the stop and
		// start scanning again.
		if (m_notificationScanTimerTask != null) {
			m_notificationScanTimerTask.cancel();
		}
		m_notificationScanTimer = null;
		m_notificationScanTimerTask = null;
	}

	/**
	 * Acts only when a task exists, so a stopped scan stays stopped.
	 */
	public void restartNotificationScan() {
		if (m_notificationScanTimerTask != null) {
			m_notificationScanTimerTask.cancel();

			if (m_notificationInterval == 0) {
				startNotificationScanOnce();
			}
			else {
				m_newNotificationList.clear();
				startNotificationScanSub();
			}
		}
	}

	/**
	 * Restarts scanning only when no task is set, for example after stopNotificationScan.
	 */
	public void confirmNotificationScanRunning() {
		if (m_notificationScanTimerTask == null) {
			if (m_notificationInterval == 0) {
				startNotificationScanOnce();
			}
			else {
				m_newNotificationList.clear();
				startNotificationScanSub();
			}
		}
	}

	/**
	 * Each start cancels any previous task and creates a new Timer, so only the newest task keeps
	 * running. Example: an interval of 10 gives a first run after 5000 ms and then one every
	 * 600000 ms.
	 */
	public void startNotificationScanSub() {
		if (m_notificationScanTimerTask != null) {
			m_notificationScanTimerTask.cancel();
		}

		m_notificationScanTimer = new Timer();
		m_notificationScanTimerTask = new TimerTask() {
			@Override
			public void run() {
				doScanNotifications();
			}
		};
		if (m_notificationInterval == 0) {
			// (1)一度だけ実行
			m_notificationScanTimer.
				schedule(m_notificationScanTimerTask, 5 * 1000);
		}
		else {
			// (2)5秒後からInterval分間隔で実行
			m_notificationScanTimer.
				schedule(m_notificationScanTimerTask, 5 * 1000,
						m_notificationInterval * 60 * 1000);
		}
	}

	// 通知走査開始。
	protected void startNotificationScanOnce() {
		// Schedules the same way as startNotificationScanSub, but each run scans only the
		// notifications queued by putNotification.
		if (m_notificationScanTimerTask != null) {
			m_notificationScanTimerTask.cancel();
		}
		
		m_notificationScanTimer = new Timer();
		m_notificationScanTimerTask = new TimerTask() {
			@Override
			public void run() {
				doScanNewNotifications();
			}
		};
		if (m_notificationInterval == 0) {
			// (1)一度だけ実行
			m_notificationScanTimer.
				schedule(m_notificationScanTimerTask, 5 * 1000);
		}
		else {
			// (2)5秒後からInterval分間隔で実行
			m_notificationScanTimer.
				schedule(m_notificationScanTimerTask, 5 * 1000,
						m_notificationInterval * 60 * 1000);
		}
	}

	// 通知走査(まとめて)
	public void doScanNotifications() {
		// Runs on the Timer thread. Silent mode suppresses vibration unless m_alwaysMakeVibration
		// is set, while vibrate mode still vibrates. Nothing happens when the array has not been
		// set.
		if (!m_notificationSwitch)
			return;

		// 常時バイブレーション OFFの場合は、サイレントモード以外で実行。
		AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
	    int ringerMode = audioManager.getRingerMode();
	    if (ringerMode != AudioManager.RINGER_MODE_SILENT || m_alwaysMakeVibration) {
	    	if (m_statusBarNotifications == null)
	    		return;
			doScanNotificationSub(m_statusBarNotifications);
	    }
	}

	// 新着通知の走査
	public void doScanNewNotifications() {
		if (!m_notificationSwitch)
			return;

		// 常時バイブレーション OFFの場合は、サイレントモード以外で実行。
		AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
	    int ringerMode = audioManager.getRingerMode();
	    if (ringerMode != AudioManager.RINGER_MODE_SILENT || m_alwaysMakeVibration) {
	    	// The queue is copied to an array and cleared before scanning, so notifications added
	    	// during the scan wait for the next run.
	    	if (m_newNotificationList.size() <= 0)
	    		return;
	    	StatusBarNotification x[] = new StatusBarNotification [m_newNotificationList.size()];
	    	for (int i = 0; i < m_newNotificationList.size(); i ++) {
	    		x[i] = m_newNotificationList.get(i);
	    	}
	    	m_newNotificationList.clear();
	    	doScanNotificationSub(x);
	    }
	}

	/**
	 * Vibrates once per scan, using the largest notificationVibrationCount among packages whose
	 * appSupportSwitch is non-zero; packages with no stored properties are skipped. Example:
	 * counts 2 and 4 with weight 3 give four 300 ms pulses with 300 ms pauses.
	 */
	public void doScanNotificationSub(StatusBarNotification[] statusBarNotifications) {
		int vibrationCount = 0;

		for (int i = 0; i < statusBarNotifications.length; i ++) {
			String packageName = statusBarNotifications[i].getPackageName();
			BmsPackageProperties prop = BmsPackageProperties.load(m_context, packageName);
			if (prop != null && prop.appSupportSwitch != 0 &&
					prop.notificationVibrationCount > vibrationCount) {
				vibrationCount = prop.notificationVibrationCount;
			}
		}

		if (vibrationCount > 0) {
			makeVibrate(m_notificationWeight * 100, m_notificationWeight * 100, vibrationCount);
		}
	}

	/**
	 * On API 26+, builds a waveform of pause/pulse pairs with zero amplitude for the pauses. Older
	 * versions use a timing-only pattern that starts with a 0 ms delay, so the first pulse is
	 * immediate. Example: (50, 150, 2) gives [150, 50, 150, 50] versus [0, 50, 150, 50, 150].
	 * Repeat index -1 plays the pattern once.
	 */
	protected void makeVibrate(long vibrateTime, long pauseTime, int vibrationCount) {
		Vibrator vibrator = (Vibrator)m_context.getSystemService(Context.VIBRATOR_SERVICE);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
			long[] timings = new long [vibrationCount * 2];
			int[] amplitudes = new int [vibrationCount * 2];
			for (int cnt = 0; cnt < vibrationCount; cnt ++) {
				timings[cnt * 2 + 0] = pauseTime;
				timings[cnt * 2 + 1] = vibrateTime;
				amplitudes[cnt * 2 + 0] = 0;
				amplitudes[cnt * 2 + 1] = VibrationEffect.DEFAULT_AMPLITUDE;
			}

			vibrator.vibrate (VibrationEffect.createWaveform(timings, amplitudes, -1));
		}
		else {
			long[] timings = new long [vibrationCount * 2 + 1];
			timings[0] = 0;
			for (int cnt = 0; cnt < vibrationCount; cnt ++) {
				timings[cnt * 2 + 1] = vibrateTime;
				timings[cnt * 2 + 2] = pauseTime;
			}
			vibrator.vibrate(timings, -1);
		}
	}

	/**
	 * Formats each notification in the current array as its ID, package name and ticker text (when
	 * present), ending each line with CRLF; returns null when the array has not been set.
	 */
	protected String getLogText() {
		if (m_statusBarNotifications == null)
			return null;
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < m_statusBarNotifications.length; i ++) {
			StatusBarNotification notification = m_statusBarNotifications[i];
			int id = notification.getId();
			String packageName = notification.getPackageName();
			notification.getPostTime();
			notification.isClearable();
			notification.isOngoing();
			CharSequence tickerText = notification.getNotification().tickerText;
			builder.append(String.format("ID: %d\r\n", id));
			builder.append(String.format("PackageName: %s\r\n", packageName));
			if (tickerText != null) {
				builder.append(String.format("Text: %s\r\n", tickerText.toString()));
			}
		}
		return builder.toString();
	}
}
