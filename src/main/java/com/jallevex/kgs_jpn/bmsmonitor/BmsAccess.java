/*
 * Runs as an Android accessibility service that reports what is on screen to a connected BMS
 * terminal and carries out the commands the terminal sends back. Accessibility events go through
 * scan, which builds text from the focused node tree and sends it through BmsAccessConnection.
 * Commands arrive as messages on m_handler and are dispatched by prefix to edit, global, move,
 * recursive, swipe, browser, audio and BMS command handlers. The lifecycle callbacks register
 * broadcast receivers and the accessibility button, and claim a Bluetooth service that is shared
 * through bit 2 of Globals.m_btServiceOwners. The m_autoCmd fields tie performActionSwipeCommand,
 * scan and setAutoCmd together, so a chain of swipes keeps going until it times out or is
 * cancelled. Many commands take two steps: an empty parameter sends an edit or selection request
 * to the terminal, and the terminal's answer returns with a "Param:" or "App:" suffix that
 * finishes the action.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// アクセシビリティサービス
/*
  アクセシビリティサービスの処理をするクラス
*/
public class BmsAccess extends AccessibilityService implements FocusSuggestionInfo,
		MyAccessButtonInterface, SilentModeUI, AirplaneModeUI {

//--------------------------------
// メンバ変数
//--------------------------------
	protected AccessSettings m_accSet = new AccessSettings();

	protected final String m_strBeep_CantMove = "-G8";
	protected final String m_strBeep_CantEdit = "-G8";
	/**
	 * Application object, cast in onCreate. It holds state shared with the rest of the app: the
	 * Bluetooth service and its owner bits, notification support, the text-to-speech helper, the
	 * web data cache and the terminal version key that gates many commands.
	 */
	protected Globals m_gbl;

	/**
	 * Holds accessibility-focused text while buffering is on. A non-null buffer with
	 * m_textBuffering false means buffering has stopped but the text is kept for copy and save. A
	 * second EndBuffering discards it.
	 */
	protected StringBuilder m_sbTextBuffer;
	protected boolean m_textBuffering;

	/**
	 * Maps view resource id names to labels the user chose. The label is put in front of the
	 * node's text in every report and list built here.
	 */
	protected NodeLabel m_nodeLabel;
	protected ApplicationSettings m_apps;
	//連絡変数
	protected BmsAccessConnection m_bmsAccessConn;
	/**
	 * Keyboard-side connection. When IsInputAvailable is true, line input and key presses go to
	 * the keyboard; otherwise text is written with ACTION_SET_TEXT on the focused field.
	 */
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Timer created by tryToStartBtListening. It polls every 500 ms for an enabled Bluetooth
	 * adapter and gives up after 10 s.
	 */
	protected Timer btSetupTimer;
	protected MyAccessButtonHandler myAccessButtonHandler;
	protected AccessibilityButtonController accBtnController;
	/**
	 * True only after registerAccessibilityButtonCallback has been called. The Bluetooth polling
	 * task checks it and retries registration while it is false.
	 */
	protected boolean accessButtonRegistered;

	/**
	 * Each EditHistory keeps its most recent entries first, under its own folder name and capped
	 * at the given size. They prefill the history lists of the edit requests sent to the terminal.
	 */
	protected final int MAX_SEARCH_HISTORIES = 20;
	protected EditHistory m_searchKeywordHistory = new EditHistory("Search", "Default", MAX_SEARCH_HISTORIES);
	protected String m_searchKeyword = "";
	
	protected final int MAX_COMMANDLINE_HISTORIES = 20;
	protected EditHistory m_cmdLineHistory = new EditHistory("CmdLine", "Default", MAX_COMMANDLINE_HISTORIES);

	protected final int MAX_LINEINPUT_HISTORIES = 20;
	protected EditHistory m_lineInputHistory = new EditHistory("LineInput", "Default", MAX_LINEINPUT_HISTORIES);

	protected final int MAX_PERSONAL_HISTORIES = 50;
	protected EditHistory m_personalKeywordHistory = new EditHistory("Personal", "Default", MAX_PERSONAL_HISTORIES);
	
	protected final int MAX_SITE_HISTORIES = 50;
	protected EditHistory m_siteKeywordHistory = new EditHistory("Site", "Default", MAX_SITE_HISTORIES);
	
	/**
	 * Built once from an asset file on the first AccessMenu command, then only its ShowAllNodes
	 * check state is refreshed.
	 */
	protected BmsAccMenu m_accMenu;
	/**
	 * Text of the last node report built by scan. It is kept so event types flagged to skip
	 * repeats send nothing when the text is unchanged.
	 */
	protected String m_accCmdText;
	/**
	 * Resource id chosen by editLabelSub, kept until the terminal answers with "EditLabelParam:"
	 * and the label is set or removed.
	 */
	protected String m_labelingResName;

	/**
	 * Time of the last "touch operation disabled" toast, so the warning appears at most once every
	 * 5000 ms.
	 */
	protected long m_lastDisableTouchOperationWarning;

	/**
	 * Set by setGestureArea to 0 (Center) through 4 (Focus) and handed to every AccessGesture
	 * created for a swipe.
	 */
	protected int m_gestureArea; // ジェスチャー領域 (スワイプ操作の検索範囲)

	/**
	 * Search keywords split on single spaces. A node matches if it contains any one of them. Null
	 * means no search is active, which makes the search commands ask the terminal for a keyword
	 * first.
	 */
	protected String[] m_keywords;

	/**
	 * Entry point chosen for alias editing, kept across the steps of setAliasCommand until the
	 * "Param:" answer arrives.
	 */
	protected AppInfo m_targetAppInfo;
	/**
	 * Shortcut key remembered while the terminal picks one of several entry points through
	 * "SetShortcutApp:".
	 */
	protected char m_targetShortcutChar;
	/**
	 * Starts false and is set by every event that gets past scan's switch. Text or description
	 * content changes are ignored until then.
	 */
	protected boolean m_activeFocusMode;

	/**
	 * m_selectionReported lets only the first selected node of a scan get the "(*)" mark.
	 * m_selFrom and m_selTo hold the selection as offsets into the whole report text, or -1 when
	 * there is none.
	 */
	boolean m_selectionReported;
	int m_selFrom;
	int m_selTo;

	/**
	 * Entry points offered to the terminal for a choice. Reading an "App:" answer clears it, so
	 * each list can be answered only once.
	 */
	protected List<AppInfo> m_candidateAppList;

	// 自動操作コマンド
	protected int m_autoCmd;///< 自動スワイプコマンド (0:なし, 1:左へ, 2:右へ, 3:テキスト検索+左へ, ...)
	/**
	 * The handler copies m_autoCmd here when a command arrives during an auto swipe. While it is
	 * non-zero, performActionSwipeCommand refuses to start a new Auto command.
	 */
	protected int m_prevAutoCmd; // 繰り返し（自動操作）コマンド
	/**
	 * Counter shown next to the mode name in fast auto swipes, restarted at 1 when an Auto command
	 * begins.
	 */
	protected int m_autoCmdCount;
	/**
	 * True for the search variants, so accessibility focus events read node text for setAutoCmd to
	 * test against m_keywords.
	 */
	protected boolean m_autoCmdScanText;
	/**
	 * Longest gap in milliseconds allowed between one auto swipe and the next focus event before
	 * the chain stops: 1000 normally, 1500 for the back-and-forth modes.
	 */
	protected int m_autoSwipeTimeout;
	protected int m_autoSwipeInterval; ///< auto swipe interval in mili second
	/**
	 * True unless the Auto command has the "Read" part. In fast mode setAutoCmd sends a counter
	 * and stops scan from reporting each focused node.
	 */
	protected boolean m_fastAutoSwipe;
	/**
	 * Time of the last auto swipe. It is set when the command starts and again just before each
	 * delayed swipe runs.
	 */
	protected long m_lastAutoCmdClock;
	/**
	 * Named values for m_autoCmd, matching the numbers set in performActionSwipeCommand and
	 * switched on in setAutoCmd.
	 */
	protected final int AUTOCMD_LEFT_SWIPE = 1;
	protected final int AUTOCMD_RIGHT_SWIPE = 2;
	protected final int AUTOCMD_LEFT_SWIPE_SEARCH = 3;
	protected final int AUTOCMD_RIGHT_SWIPE_SEARCH = 4;
	protected final int AUTOCMD_LEFT_RIGHT_SWIPE = 5;
	protected final int AUTOCMD_RIGHT_LEFT_SWIPE = 6;
	protected final int AUTOCMD_TIMEOUT = 1000;

	/**
	 * Gets both connection singletons the first time only. On that first call it also marks the
	 * service as running and gives the connection m_handler, so commands from the app side reach
	 * this service.
	 */
	protected void confirmConnectionObjectsInitialized() {
		if (m_bmsAccessConn == null) {
			m_bmsAccessConn = BmsAccessConnection.getInstance();
			m_bmsAccessConn.setServiceState(true);
			m_bmsAccessConn.srvSetHandler(m_handler);
		}
		if (m_bmsKeyboardConn == null) {
			m_bmsKeyboardConn = BmsKeyboardConnection.getInstance();
		}
	}

	/**
	 * The accessibility button API exists only from API 26. From API 30 the controller for display
	 * 0 is requested explicitly. The registered flag is set only when both the controller and the
	 * handler exist, so tryToStartBtListening can retry when the controller was not yet available.
	 */
	protected void RegisterAccessibilityButtonHandler(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (myAccessButtonHandler == null) {
				myAccessButtonHandler = new MyAccessButtonHandler(this);
			}
			if (accBtnController == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					accBtnController = this.getAccessibilityButtonController(0);
				}else{
					accBtnController = this.getAccessibilityButtonController();
				}
			}
			if (accBtnController != null && myAccessButtonHandler != null) {
				accBtnController.registerAccessibilityButtonCallback(myAccessButtonHandler);
				accessButtonRegistered = true;
			}
		}
	}

	/**
	 * Looks up the controller again if it was never obtained. It unregisters only when
	 * registration is recorded, and clears the flag first so a repeated call does nothing.
	 */
	protected void UnregisterAccessibilityButtonHandler(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (accBtnController == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					accBtnController = this.getAccessibilityButtonController(0);
				}else{
					accBtnController = this.getAccessibilityButtonController();
				}
			}
			if (accBtnController != null && accessButtonRegistered) {
				accessButtonRegistered = false;
				accBtnController.unregisterAccessibilityButtonCallback(myAccessButtonHandler);
			}
		}
	}

	/**
	 * Diagnostic toast that shows whether the controller was obtained and whether the callback
	 * registration went through.
	 */
	protected void testAccessibilityButtonRegist(){
		if (accBtnController == null) {
			sendToastMessage("Controller null");
		}else{
			if(accessButtonRegistered){
				sendToastMessage("Button OK");
			}else{
				sendToastMessage("Button NG");
			}
		}
	}

	//region AccMessage
	protected long lastAccMessageTime = 0;
	/**
	 * Timer and pending text used by sendAccMessage to merge display messages that come in quick
	 * bursts. At most one timer is live, and only the latest pending message is sent when it
	 * fires.
	 */
	protected Timer accMessageTimer = null;
	protected String pendingAccMessage = null;
	//endregion

	//region AudioControl
	protected long audioCtrl_lastPressClock;
	/**
	 * Index into AudioCtrl.streamTYPES. It lives on the service because a new AudioCtrl is built
	 * for each audio command.
	 */
	protected int audioCtrl_currentIndex;
	/**
	 * Accessibility volume saved by operMute and restored by operUnmute. It is -1 until the first
	 * mute.
	 */
	protected int audioCtrl_accVolume = -1;
	/**
	 * Set by operMute and cleared by operUnmute. While it is set, operVolumeUp and operVolumeDown
	 * do nothing.
	 */
	protected boolean audioCtrl_operMuted;
	//endregion

	//region EditSupport
	int suggest_itemRow = -1;
	int suggest_itemCol = -1;
	long suggest_parentView;
	/**
	 * Hash of the node saved by SetMark. 0 means no mark, and gotoMark then fails at once.
	 */
	long markHash;
	//endregion

	//region BroadcastReceiver
	// 設定
	protected int m_ringerMode;
	/**
	 * Kept up to date by SilentModeBroadcastReceiver through the callbacks below. AudioCtrl.beep
	 * reads this and m_ringerMode to decide whether a beep may sound.
	 */
	protected int m_headsetState;
	protected SilentModeBroadcastReceiver m_silentModeReceiver;
	protected AirplaneModeBroadcastReceiver m_airplaneModeReceiver;
	//endregion

	//region Message handling
	// what=1 with arg1=3: main window check; what=32: text input or command from the connection
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler is bound to the looper of the thread that creates the
			// service, so every command below runs on the main thread, the same as accessibility
			// events.
			switch (msg.what) {
				case 1:
					if (msg.arg1 == 3) {
						confirmMainWindowRunning();
					}
					break;
				case 32:
					// Any incoming command stops a running auto swipe. Inside the timeout, the
					// command number moves to m_prevAutoCmd, which blocks new Auto commands until
					// a later message arrives after the timeout and clears both fields.
					if (System.currentTimeMillis() - m_lastAutoCmdClock >= m_autoSwipeTimeout) {
						m_prevAutoCmd = 0;
						m_autoCmd = 0;
					} else {
						m_prevAutoCmd = m_autoCmd;
						m_autoCmd = 0;
					}
					m_bmsAccessConn.cancelAutoCmd = false;
					// "MessageString" is text to write into the focused editable field.
					// "CommandString" is dispatched by prefix, and both keys may be present in one
					// message.
					Bundle data = msg.getData();
					if (data != null) {
						String message = data.getString("MessageString");
						if (message != null) {
							setTextInputCommand(message, null);
						}
						String command = data.getString("CommandString");
						if (command != null) {
							// Each "Acc?Cmd:" prefix is 8 characters long, so substring(8) leaves
							// just the command name. "Audio:" is 6 characters long.
							if (command.startsWith("AccBCmd:")) {
								performActionBmsCommand(command.substring(8));
							} else if (command.startsWith("AccECmd:")) {
								performActionEditCommand(command.substring(8));
							} else if (command.startsWith("AccGCmd:")) {
								performActionGlobalCommand(command.substring(8));
							} else if (command.startsWith("AccMCmd:")) {
								performActionMoveCommand(command.substring(8));
							} else if (command.startsWith("AccRCmd:")) {
								performActionRecursiveCommand(command.substring(8));
							} else if (command.startsWith("AccSCmd:")) {
								performActionSwipeCommand(command.substring(8));
							} else if (command.startsWith("AccWCmd:")) {
								performActionBrowserCommand(command.substring(8));
							} else if (command.startsWith("Audio:")) {
								performAudioCommand(command.substring(6));
							} else if (command.equals("PressLocation")) {
								// Screen coordinates in pixels. A missing key becomes 0, which
								// presses the top-left corner.
								int x = data.getInt("X", 0);
								int y = data.getInt("Y", 0);
								pressLocation(new Point(x, y));
							}
						}
					}
					break;
			}
		}
	};
	//endregion

	//region Life cycle implementations
	@Override
	public void onCreate() {
		// The state log is created only once per application, so a service restart reuses the
		// existing one.
		super.onCreate();
		m_gbl = (Globals)getApplication();
		if (m_gbl.m_stateLog == null) m_gbl.m_stateLog = new StateLog(this);
		m_nodeLabel = NodeLabel.getInstance(this);
		m_apps = ApplicationSettings.getInstance(this);
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();

		// The connection objects are set up before Bluetooth polling and the button callback
		// start, because both can post to m_handler or send through the connection.
		confirmConnectionObjectsInitialized();
		RegisterAccessibilityButtonHandler();
		ContentResolver cr = getContentResolver();
		// Bluetooth polling starts only when airplane mode is off. Otherwise onAirplaneModeChanged
		// starts it once airplane mode is turned off.
		int mode = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
		if (mode == 0) {
			tryToStartBtListening();
		}

		// Start notification scanning
		m_gbl.m_notifSup.initNotificationScan(m_apps);

		// Register broadcast receivers
		if (m_silentModeReceiver == null) {
			// The receivers are created only when missing, so a repeated connect does not register
			// them twice. One silent-mode receiver listens for both ringer-mode and headset-plug
			// broadcasts.
			m_silentModeReceiver = new SilentModeBroadcastReceiver(this);
			registerReceiver(m_silentModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
			registerReceiver(m_silentModeReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		if (m_airplaneModeReceiver == null) {
			m_airplaneModeReceiver = new AirplaneModeBroadcastReceiver(this);
			registerReceiver(m_airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		}
	}

	/**
	 * Polls from a Timer thread every 500 ms. Each run stops itself after 10000 ms, about 20
	 * attempts. The first run that finds an enabled adapter claims the Bluetooth service, vibrates
	 * for 500 ms, connects to the terminal if tryConnectOnBoot is set, and cancels the task.
	 */
	protected void tryToStartBtListening(){
		final	long startTime = System.currentTimeMillis();
		btSetupTimer = new Timer();
		btSetupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask.cancel stops only this task's further runs. The Timer object is still
				// held in btSetupTimer.
				if(System.currentTimeMillis() - startTime >= 10000){
					// Stop trying
					cancel();
				}
				else{
					if (m_bluetoothAdapter == null) {
						BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
						if(btManager != null) m_bluetoothAdapter = btManager.getAdapter();
					}
					if(m_bluetoothAdapter != null) {
						if (m_bluetoothAdapter.isEnabled()) {
							confirmBluetoothListening();
							makeVibration(500);

							// m_apps is normally set in onCreate. It is looked up again here in
							// case this task runs without it.
							if (m_apps == null) {
								m_apps = ApplicationSettings.getInstance(BmsAccess.this);
							}
							if (m_apps.tryConnectOnBoot) {
								connectToBms();
							}
							cancel();
						}
					}
					// Each run, whether or not Bluetooth is ready, retries the accessibility
					// button registration while it has not succeeded.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !accessButtonRegistered ) {
						RegisterAccessibilityButtonHandler();
					}
				}
			}
		} , 0, 500);
	}

	@Override
	public void onSilentModeChanged(int mode){
		m_ringerMode = mode;
	}

	@Override
	public void onHeadsetStateChanged(int state) {
		m_headsetState = state;
	}

	@Override
	public void onAirplaneModeChanged(boolean turnedOn) {
		// Only turning airplane mode off matters: it starts a new polling window of 10 s.
		if(!turnedOn){
			tryToStartBtListening();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Release this service's share of the Bluetooth service
		if ((m_gbl.m_btServiceOwners & 2) != 0) {
			// 0xfffffffd clears just bit 2, this service's share. For example, owners 3 become 1:
			// another owner remains, so the service keeps running and only loses this handler.
			// Owners 2 become 0, so the service is stopped and dropped.
			m_gbl.m_btServiceOwners &= 0xfffffffd;
			if (m_gbl.m_btServiceOwners == 0) {
				m_gbl.m_btService.stop();
				m_gbl.m_btService = null;
			}else{
				m_gbl.m_btService.setSubHandler(null);
			}
		}

		// Everything started in onServiceConnected or onRebind is released here in turn. The
		// receiver fields are nulled so the next connect registers them again.
		m_gbl.m_notifSup.deinitNotificationScan();
		if (m_silentModeReceiver != null) {
			unregisterReceiver(m_silentModeReceiver);
			m_silentModeReceiver = null;
		}
		if (m_airplaneModeReceiver != null){
			unregisterReceiver(m_airplaneModeReceiver);
			m_airplaneModeReceiver = null;
		}

		UnregisterAccessibilityButtonHandler();
		// Once the handler is detached, commands from the app side no longer reach this service
		// until onRebind.
		m_bmsAccessConn.setServiceState(false);
		m_bmsAccessConn.srvSetHandler(null);

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		// Does the same work as onServiceConnected, except that an enabled adapter is claimed at
		// once instead of being polled for.
		m_bmsAccessConn.setServiceState(true);
		m_bmsAccessConn.srvSetHandler(m_handler);

		RegisterAccessibilityButtonHandler();

		if (m_bluetoothAdapter == null) {
			BluetoothManager btManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
			if(btManager != null) m_bluetoothAdapter = btManager.getAdapter();
		}
		if (m_bluetoothAdapter != null) {
			if (m_bluetoothAdapter.isEnabled()) {
				// Initialize the BluetoothConnectService to perform bluetooth connections
				m_gbl.m_btServiceOwners |= 2;
				if (m_gbl.m_btService == null) {
					m_gbl.m_btService = new BMSMON_BluetoothService(this, null, m_handler);
					m_gbl.m_btService.start();
				}else{
					m_gbl.m_btService.setSubHandler(m_handler);
				}
			}
		}

		m_gbl.m_notifSup.initNotificationScan(m_apps);

		if (m_silentModeReceiver == null) {
			m_silentModeReceiver = new SilentModeBroadcastReceiver(this);
			registerReceiver(m_silentModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
			registerReceiver(m_silentModeReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}

		if (m_airplaneModeReceiver == null) {
			m_airplaneModeReceiver = new AirplaneModeBroadcastReceiver(this);
			registerReceiver(m_airplaneModeReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
		}

		super.onRebind(intent);
	}
	//endregion

	//region Global action
	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		// Only key-down events with both Ctrl and Alt held are handled. META_CTRL_ON and
		// META_ALT_ON are set with either the left or the right modifier, and the side-specific
		// masks are included as well.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			boolean bCtrl = ((event.getMetaState() & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0);
			boolean bAlt = ((event.getMetaState() & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) != 0);
			int keyCode = event.getKeyCode();
			if(bCtrl && bAlt){
				if(keyCode == KeyEvent.KEYCODE_B){
					execBmsTerminal(MainActivity.class, null, false);
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_D){
					// Unlike the other shortcuts this one does not return true, so after asking
					// for a connection the D key is still passed on to the system.
					connectToBms();
				}
				else if(keyCode == KeyEvent.KEYCODE_K){
					execBmsTerminal_KeyboardPicker();
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_P){
					showPackageProperties();
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_W){
					copyWindowText(false);
					return true;
				}
			}
		}

		// The event will be passed on
		return super.onKeyEvent(event);
	}
	//endregion

	//region Event handling
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Any exception from scanning is logged and not thrown, so one bad node tree cannot break
		// the accessibility callback. The test dump runs only when m_developing is set.
		try {
			scan(event);
			if(m_gbl.m_developing) scanTest(event);
		}
		catch (Exception e) {
			new MyExceptionLog(this).onException(e);
		}
	}
	//endregion

	//region Event scanning / display text
	protected void scanTest(AccessibilityEvent aev) {
		// Builds a plain-text debug dump of one event (type name, window or content change flags,
		// class, event text and the source subtree) and sends it with srvSendTestMessage whenever
		// anything was written.
		int type = aev.getEventType();
		String strTypeName = null;
		int windowChanges = 0;
		CharSequence clsName = null;
		AccessibilityNodeInfo ninfRoot = null;
		List<CharSequence> listText = null;
		int contentChangeTypes = 0;

		switch (type) {
		case AccessibilityEvent.TYPE_ANNOUNCEMENT:
			listText = aev.getText();
			strTypeName = "TYPE_ANNOUNCEMENT";
			break;

		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
			listText = aev.getText();
			strTypeName = "TYPE_NOTIFICATION_STATE_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
			windowChanges = aev.getWindowChanges();
			strTypeName = "TYPE_WINDOWS_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			contentChangeTypes = aev.getContentChangeTypes();
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_WINDOW_STATE_CHANGED";
			break;

		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
			contentChangeTypes = aev.getContentChangeTypes();
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_WINDOW_CONTENT_CHANGED";
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_CHANGED";
			break;

		case AccessibilityEvent.TYPE_VIEW_SELECTED:
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_SELECTED";
			break;

		case AccessibilityEvent.TYPE_VIEW_CLICKED: {
			strTypeName = "TYPE_VIEW_CLICKED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_SCROLLED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
			clsName = aev.getClassName();
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_FOCUSED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
			strTypeName = "TYPE_VIEW_LONG_CLICKED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
			clsName = aev.getClassName();
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY: {
			ninfRoot = QC.add(aev.getSource());
			strTypeName = "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
			// These types get an empty name, which still adds a bare line break to the dump.
			strTypeName = "";
			break;

		default: {
			// Types not listed show their numeric code, for example "UNKNOWN_TYPE 8388608".
			strTypeName = String.format("UNKNOWN_TYPE %d", type);
		}
		}

		StringBuilder sbBuffer = new StringBuilder();

		if (strTypeName != null) {
			sbBuffer.append(strTypeName + "\r\n");
		}
		if (windowChanges != 0) {
			sbBuffer.append(String.format("windowChanges: %d.\r\n", windowChanges));
		}
		if (contentChangeTypes != 0) {
			sbBuffer.append(String.format("contentChangeType: %d.\r\n", contentChangeTypes));
		}
		if (clsName != null) {
			sbBuffer.append(String.format("Class: %s\r\n", clsName.toString()));
		}

		if (listText != null && !listText.isEmpty()) {
			for (CharSequence text : listText) {
				if (text == null)
					continue;
				sbBuffer.append(text.toString() + "\r\n");
			}
		}
		// The source subtree is dumped before the node is released here.
		if (ninfRoot != null) {
			scanTestNodeInfo(ninfRoot, sbBuffer);
			QC.recycle(ninfRoot);
		}

		if (sbBuffer.length() > 0) {
			m_bmsAccessConn.srvSendTestMessage(sbBuffer.toString());
		}
	}

	/*
	 * スクリーン上の全データを取得する テスト用
	 */
	protected void scanTestNodeInfo(AccessibilityNodeInfo nodeInfo, StringBuilder sbBuffer) {
		// Starts the recursive dump at the given node with no indent.
		scanTestNodeInfoSub(nodeInfo, "", sbBuffer);
	}

	/*
	 * スクリーン上の全データを取得する テスト用
	 */
	protected void scanTestNodeInfoSub(AccessibilityNodeInfo nodeInfo, String spaces, StringBuilder sbBuffer) {
		// Each node opens with its class name in braces and lists its fields one tab deeper. For
		// example, a button child of a frame gives "{ android.widget.FrameLayout", "\t{
		// android.widget.Button", "\t\tText: OK", "\t}", "}".
		String spaces1 = spaces + "\t";
		sbBuffer.append(String.format("%s{ %s\r\n", spaces, nodeInfo.getClassName().toString()));

		CharSequence csText = nodeInfo.getText();
		if (csText != null) {
			sbBuffer.append(String.format("%sText: %s\r\n", spaces1, csText.toString()));
		}
		csText = nodeInfo.getContentDescription();
		if (csText != null) {
			sbBuffer.append(String.format("%sDesc: %s\r\n", spaces1, csText.toString()));
		}

		int selFrom = nodeInfo.getTextSelectionStart();
		int selTo = nodeInfo.getTextSelectionEnd();
		// Selection start is -1 on nodes without a cursor, so the "Pos:" line appears only for
		// text that has a selection or a caret.
		if (selFrom >= 0) {
			sbBuffer.append(String.format("%sPos: %d, %d\r\n", spaces1, selFrom, selTo));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			csText = nodeInfo.getHintText();
			if (csText != null) {
				sbBuffer.append(String.format("%sHint: %s\r\n", spaces1, csText.toString()));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			csText = nodeInfo.getTooltipText();
			if (csText != null) {
				sbBuffer.append(String.format("%sTooltip: %s\r\n", spaces1, csText.toString()));
			}
		}

		int nCount = nodeInfo.getChildCount();
		for (int i = 0; i < nCount; i++) {
			AccessibilityNodeInfo ninf = QC.add(nodeInfo.getChild(i));
			if (ninf != null) {
				scanTestNodeInfoSub(ninf, spaces1, sbBuffer);
				QC.recycle(ninf);
			}
		}
		sbBuffer.append(String.format("%s}\r\n", spaces));
	}

	/**
	 * Main reporting path. Each handled event picks a node to describe (its source, or the current
	 * accessibility focus) and flags for change sensitivity and repeat suppression. The node is
	 * then turned into report text, spoken event text is added, the screen position is worked out,
	 * and one "Display" message is sent. Nothing is reported while the terminal connection is
	 * offline.
	 */
	protected void scan(AccessibilityEvent aev) {
		if (!m_bmsAccessConn.online) {
			return;
		}

		int type = aev.getEventType();
		boolean fSendChangeEvent = false;
		boolean fSkipSameText = false;
		boolean fOwnPackage = false;

		// The selection offsets are reset per event, so a selection found in an earlier report
		// cannot carry over.
		initScanVars();

		String strText = null;
		Rect rectScrn = null;
		int contentChangeTypes = 0;
		AccessibilityNodeInfo ninfRoot = null;
		List<CharSequence> listText = null;

		// While an auto swipe runs (m_autoCmd non-zero), every listed type except accessibility
		// focus returns early. That leaves the chain driven only by focus events through
		// setAutoCmd.
		switch (type) {
		case AccessibilityEvent.TYPE_ANNOUNCEMENT: {
			if (m_autoCmd != 0) {
				return;
			}

			listText = aev.getText();
		}
			break;

		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}

			listText = aev.getText();
		}
			break;

		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
		}
			break;

		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}

			contentChangeTypes = aev.getContentChangeTypes();
			// Only text or description changes are acted on. They rescan the accessibility focus,
			// not the changed view, with repeats suppressed, so updates elsewhere in the window
			// send nothing unless the focused text changes.
			if ((contentChangeTypes & (AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT
					| AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION)) != 0) {
				if (!m_activeFocusMode) {
					return;
				}
				ninfRoot = getAccessibilityFocus();
				fSkipSameText = true;
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
			// The true sensitivity flag makes scanNodeInfo run the LineFinder search on the source
			// node.
			ninfRoot = QC.add(aev.getSource());
			fSendChangeEvent = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SELECTED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = QC.add(aev.getSource());
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_CLICKED: {
			if (m_autoCmd != 0) {
				return;
			}
			// The delayed task refreshes the node before reading it, so the report shows the node
			// 100 ms after the click instead of its state when the event was built.
			scanNodeInfoDelay(QC.add(aev.getSource()), false, 100);
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
			if (m_autoCmd != 0) {
				return;
			}
			// A scroll is reported by rereading the accessibility focus and its bounds, not the
			// scrolled container. Repeats are suppressed, so a scroll that leaves the focused text
			// unchanged sends no text.
			ninfRoot = getAccessibilityFocus();
			if (ninfRoot != null) {
				rectScrn = new Rect();
				ninfRoot.getBoundsInScreen(rectScrn);
			}
			fSkipSameText = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
			if (m_autoCmd != 0) {
				return;
			}

			// Returns the soft keyboard to automatic mode, undoing the hidden mode set by the
			// ClearFocus edit command.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				SoftKeyboardController keyboardController = getSoftKeyboardController();
				if (keyboardController != null) {
					keyboardController.setShowMode(AccessibilityService.SHOW_MODE_AUTO);
				}
			}

			// When the keyboard connection cannot take input, the newly focused field's text goes
			// to the terminal with flags 0. getTextInput sends nothing for a field with no text.
			if (m_bmsKeyboardConn == null || m_bmsKeyboardConn.IsInputAvailable() == false) {
				AccessibilityNodeInfo ninf = QC.add(aev.getSource());
				if (ninf != null) {
					if (ninf.isEditable()) {
						getTextInput(ninf, 0);
					}
					QC.recycle(ninf);
				}
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
			if (m_autoCmd != 0) {
				return;
			}
			scanNodeInfoDelay(QC.add(aev.getSource()), false, 300);
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
			if (m_autoCmd != 0) {
				return;
			}
			ninfRoot = QC.add(aev.getSource());
			fSendChangeEvent = true;
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
			// Node text is read only when it is needed, either to append to the buffer or for the
			// keyword test in setAutoCmd.
			if (m_textBuffering || m_autoCmdScanText) {
				ninfRoot = QC.add(aev.getSource());
				strText = scanNodeText(ninfRoot);
			}

			if (m_textBuffering && m_sbTextBuffer != null && strText != null) {
				m_sbTextBuffer.append(strText + "\r\n");
			}

			// A true result means a fast auto swipe is running and has scheduled the next swipe,
			// so this focus step is not reported.
			if (setAutoCmd(strText)) {
				if (ninfRoot != null) {
					QC.recycle(ninfRoot);
				}
				return;
			}

			if (ninfRoot == null) {
				ninfRoot = QC.add(aev.getSource());
			}

			if (ninfRoot != null) {
				// 本アプリ内のノードかどうか
				CharSequence packageName = ninfRoot.getPackageName();
				// Marks nodes from this app itself. Their bounds go to the app through
				// srvSendFocusInfo, while focus in other apps sends null.
				fOwnPackage = (packageName != null && packageName.toString().equals(getPackageName().toString()));

				rectScrn = new Rect();
				ninfRoot.getBoundsInScreen(rectScrn);
			}
		}
			break;

		case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY: {
			if (m_autoCmd != 0) {
				return;
			}

			fSendChangeEvent = true;
			fSkipSameText = true;
			ninfRoot = QC.add(aev.getSource());
		}
			break;

		default: {
		}
			break;
		}

		// Set only after the switch, so content-change events start being followed once any other
		// event has been handled.
		m_activeFocusMode = true;

		StringBuilder sbAccText = null;
		String strSpchText = null;

		if (ninfRoot != null) {
			sbAccText = new StringBuilder();
			scanNodeInfo(ninfRoot, sbAccText, fSendChangeEvent);
			QC.recycle(ninfRoot);

			/*
			 * 前回と同じ情報を通知しないようにする。
			 */
			String cmdText = sbAccText.toString();
			// A repeat is dropped only for the flagged event types, but m_accCmdText is always
			// updated. A focus event with the same text therefore still reports.
			if (fSkipSameText && (m_accCmdText != null && m_accCmdText.equals(cmdText))) {
				sbAccText = null;
			}

			m_accCmdText = cmdText;
		}

		// Announcement and notification texts are joined with CRLF. A result made only of spaces
		// or control characters is dropped.
		if (listText != null) {
			StringBuilder sbText = new StringBuilder();
			for (CharSequence text : listText) {
				if (text == null)
					continue;
				sbText.append(text.toString() + "\r\n");
			}

			strSpchText = sbText.toString();
			if (isBlankText(strSpchText) == true) {
				strSpchText = null;
			}
		}

		if (sbAccText != null || strSpchText != null) {
			BmsAcc acc = new BmsAcc("Display");

			if (sbAccText != null) {
				acc.text = sbAccText.toString();
				// Selection offsets are attached only when scanNodeInfoSub found a text node with
				// a selection. They index into acc.text.
				if (m_selFrom >= 0) {
					acc.selFrom = m_selFrom;
					acc.selTo = m_selTo;
				}
			}

			if (strSpchText != null) {
				acc.speech = strSpchText;
			}

			if (rectScrn != null) {
				// 画面上の位置を、画面サイズに対する割合で把握しておく。
				int nSizeX = getResources().getDisplayMetrics().widthPixels;
				int nSizeY = getResources().getDisplayMetrics().heightPixels;

				acc.posX = rectScrn.left * 100 / nSizeX;
				acc.posY = rectScrn.top * 100 / nSizeY;
				acc.posW = (rectScrn.right - rectScrn.left) * 100 / nSizeX;
				acc.posH = (rectScrn.bottom - rectScrn.top) * 100 / nSizeY;
			}

			sendAccMessage(acc.toString());
		}

		// Focus bounds are sent whenever they were measured, even when the text was suppressed as
		// a repeat.
		if (rectScrn != null) {
			if (fOwnPackage) {
				m_bmsAccessConn.srvSendFocusInfo(rectScrn);
			} else {
				m_bmsAccessConn.srvSendFocusInfo(null);
			}
		}
	}

	/**
	 * Limits display messages to about one every 200 ms. For example, messages at 0, 50 and 120
	 * ms: the first goes out at once; the second starts a timer that fires 150 ms later, at 200
	 * ms; the third replaces the pending text. Only the third is sent by the timer, and the second
	 * is never sent. While a message is pending, every new one takes the pending branch.
	 */
	protected void sendAccMessage(String strMsg) {
		long currentTime = System.currentTimeMillis();

		if (pendingAccMessage == null && (currentTime - lastAccMessageTime) >= 200) {
			lastAccMessageTime = currentTime;
			m_bmsAccessConn.srvSendMessage(strMsg);
		} else {
			if (accMessageTimer == null) {
				accMessageTimer = new Timer();
				accMessageTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						String strPending = pendingAccMessage;
						pendingAccMessage = null;
						m_bmsAccessConn.srvSendMessage(strPending);

						// The task clears the timer field and cancels itself after one send, so
						// the 150 ms period never repeats. The next burst makes a new timer.
						accMessageTimer = null;
						cancel();
					}
				}, 150, 150);
			}
			pendingAccMessage = strMsg;
			lastAccMessageTime = currentTime;
		}
	}

	/*
	 * ウィンドウ情報の取得
	 */
	protected void getWindowTitle() {
		// Sends the title directly through srvSendMessage, without the throttle in sendAccMessage.
		// When the scan finds no title nothing is sent.
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strTitle = nodeScan.getWindowTitle();

		if (strTitle != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.title = strTitle;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	/*
	 * アイテムアクション記述の取得
	 */
	protected void getItemActions() {
		// Sends the focused item's action description as a "Display" message, or nothing when the
		// scan returns null.
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strText = nodeScan.getItemActions();

		if (strText != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.actions = strText;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	/*
	 * フォーカス位置情報の取得
	 */
	protected void getFocusPosition() {
		// Sends the focused node's position description as a "Display" message, or nothing when
		// the scan returns null.
		AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
		String strText = nodeScan.getFocusPositionInfo();

		if (strText != null) {
			BmsAcc acc = new BmsAcc("Display");
			acc.focusPosition = strText;
			m_bmsAccessConn.srvSendMessage(acc.toString());
		}
	}

	// [ノード情報取得]//////////////////////////////////////////////////////////
	protected String getClassDesc(AccessibilityNodeInfo nodeInfo) {
		// Picks a spoken class description from the class name suffix, checked in order: Button,
		// list-like views, clickable ImageView, editable EditText, then any clickable node. For
		// example, "android.widget.ImageButton" matches Button first. A plain ImageView that is
		// not clickable gets none. Returns null when nothing applies.
		int nDescID = 0;

		CharSequence clzCS = nodeInfo.getClassName();
		if (clzCS != null) {
			String clz = clzCS.toString();

			if (clz.endsWith("Button") == true) {
				nDescID = R.string.class_desc_button;
			} else if (clz.endsWith("ListView") == true || clz.endsWith("GridView") == true
					|| clz.endsWith("RecyclerView") == true) {
				nDescID = R.string.class_desc_list;
			} else if (clz.endsWith("ImageView") == true) {
				if (nodeInfo.isClickable() == true) {
					nDescID = R.string.class_desc_button;
				}

			} else if (clz.endsWith("EditText") == true) {
				if (nodeInfo.isEditable() == true) {
					nDescID = R.string.class_desc_editable;
				}
			} else if (nodeInfo.isClickable() == true) {
				nDescID = R.string.class_desc_click;
			}
		}

		// Any editable node without a description so far, including one whose class name is null,
		// is called editable.
		if (nDescID == 0 && nodeInfo.isEditable() == true) {
			nDescID = R.string.class_desc_editable;
		}

		String strDesc = null;
		if (nDescID != 0) {
			strDesc = getText(nDescID).toString();
		}

		return strDesc;
	}

	/**
	 * Resets the selection offsets to -1 before each scan.
	 */
	protected void initScanVars() {
		m_selTo = -1; // 選択位置
		m_selFrom = -1;
	}

	/**
	 * Clears the "(*)" flag so each scan marks at most one selected node, then walks the tree.
	 * Returns whether any node in it had text.
	 */
	protected boolean scanNodeInfo(AccessibilityNodeInfo nodeInfo, StringBuilder sbText, boolean fSens) {
		m_selectionReported = false;
		boolean fGetText = scanNodeInfoSub(nodeInfo, sbText, fSens);

		return fGetText;
	}

	/**
	 * Builds one node's part of the report in this order: label, "(*)", check state, range value,
	 * then the text and class description, with hint and tooltip on their own lines. For example,
	 * a checked node labelled "Volume" with an integer range of 3 out of 10, text "Mute" and a
	 * Button class gives "Volume [/] 3/10 Mute" followed by the button description.
	 */
	protected boolean scanNodeInfoSub(AccessibilityNodeInfo nodeInfo, StringBuilder sbText, boolean fSens) {
		boolean fGetText = false;

		String idNode = nodeInfo.getViewIdResourceName();
		String idName = null;

		if (idNode != null) {
			idName = m_nodeLabel.getLabel(idNode);
			if (idName != null) {
				sbText.append(String.format("%s ", idName));
			}
		}

		if (m_selectionReported == false) {
			if (nodeInfo.isSelected() != false) {
				m_selectionReported = true;
				sbText.append("(*) ");
			}
		}

		if (nodeInfo.isCheckable() == true) {
			if (nodeInfo.isChecked() == true) {
				sbText.append("[/] ");
			} else {
				sbText.append("[-] ");
			}
		}

		AccessibilityNodeInfo.RangeInfo rangeInfo = nodeInfo.getRangeInfo();
		if (rangeInfo != null) {
			int type = rangeInfo.getType();
			float min = rangeInfo.getMin();
			float max = rangeInfo.getMax();
			float current = rangeInfo.getCurrent();

			if (type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT) {
				// Integer ranges show current/max and ignore min, for example "3/10 ".
				sbText.append(String.format("%d/%d ", (int) current, (int) max));
			} else {
				int per = 0;

				if (type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT) {
					// A percent range is read as a fraction and rounded. For example, 0.256
					// becomes (int)(25.6 + 0.5) = 26. Other float ranges are scaled into min to
					// max first: min 0, max 200, current 50 gives 25%. Equal min and max give 0%
					// to avoid dividing by zero.
					per = (int) (current * 100.0f + 0.5);
				} else if (max != min) {
					current = (current - min) / (max - min);
					per = (int) (current * 100.0f + 0.5);
				} else {
					per = 0;
				}

				sbText.append(String.format("%d%% ", per));
			}
		}

		String text = null;
		String clzDesc = null;

		clzDesc = getClassDesc(nodeInfo);

		CharSequence csText = nodeInfo.getContentDescription();
		// The content description wins over the text, the same choice made in scanNodeTextSub and
		// makeTextHashList.
		if (csText == null) {
			csText = nodeInfo.getText();
		}

		if (csText != null) {
			fGetText = true;

			// 中身が空の編集不可ノードは、Resource Id を知らせる。
			if (idName == null && isEmptyText(csText) == true && nodeInfo.isEditable() == false
					&& idNode != null) {
				// A non-editable node with an id but no label, whose text is only control
				// characters, shows its resource id in parentheses when showResourceIdOnEmptyNode
				// is on, and otherwise shows an empty line.
				if (m_apps == null) {
					m_apps = ApplicationSettings.getInstance(this);
				}

				if (m_apps.showResourceIdOnEmptyNode != false) {
					text = m_nodeLabel.getResourceId(idNode);
					text = String.format("(%s)", text);
				} else {
					text = "";
				}
			} else {
				// Only the first text node found sets the selection. Its offsets are moved by the
				// text already written, so if the buffer holds "Name " (5 characters) and
				// LineFinder reports 2, m_selFrom becomes 7.
				LineFinder lineFinder = new LineFinder(csText, nodeInfo.getTextSelectionStart(),
						nodeInfo.getTextSelectionEnd());

				if (fSens != false) {
					lineFinder.search();
				}

				if (m_selFrom < 0) {
					m_selFrom = sbText.length() + lineFinder.selFrom;
					m_selTo = sbText.length() + lineFinder.selTo;
				}
				text = lineFinder.strText;
			}

			if (clzDesc != null) {
				sbText.append(String.format("%s %s\r\n", text, clzDesc));
			} else {
				sbText.append(String.format("%s\r\n", text));
			}

			// Hint text exists from API 26 and tooltip text from API 28. Each adds its own line
			// after the main text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				csText = nodeInfo.getHintText();
				if (csText != null) {
					sbText.append(String.format("%s\r\n", csText.toString()));
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				csText = nodeInfo.getTooltipText();
				if (csText != null) {
					sbText.append(String.format("%s\r\n", csText.toString()));
				}
			}
		} else {
			// Nodes without text are described by their children. A leaf with an id and no label
			// shows "(id)" with no line break, and any other leaf shows only its class
			// description.
			int count = nodeInfo.getChildCount();

			if (count == 0) {
				if (idName == null && nodeInfo.isEditable() == false && idNode != null) {
					if (m_apps == null) {
						m_apps = ApplicationSettings.getInstance(this);
					}

					if (m_apps.showResourceIdOnEmptyNode != false) {
						text = m_nodeLabel.getResourceId(idNode);
						sbText.append(String.format("(%s)", text));
					}
				} else if (clzDesc != null) {
					sbText.append(String.format("%s\r\n", clzDesc));
				}
			}

			for (int i = 0; i < count; i++) {
				AccessibilityNodeInfo ninf = QC.add(nodeInfo.getChild(i));
				if (ninf != null) {
					// Children always get a false sensitivity flag, so only the node the event
					// came from can run the LineFinder search.
					fGetText |= scanNodeInfoSub(ninf, sbText, false);
					QC.recycle(ninf);
				}
			}
		}

		return fGetText;
	}
	//endregion

	//region Text copy & buffering, recursive actions, BMS command dispatch
	protected void scanNodeInfoDelay(final AccessibilityNodeInfo nodeInfo ,
									 final boolean fSendCurrentLine ,
									 int delay ) {
		// The runnable takes over the node and releases it after scanning. Any exception, for
		// example from a node that has since gone away, is caught and ignored so the handler
		// thread keeps running.
		if( nodeInfo == null )
			return ;
		m_handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder  sb = new StringBuilder() ;
					nodeInfo.refresh() ;
					scanNodeInfo( nodeInfo , sb , fSendCurrentLine ) ;
					QC.recycle( nodeInfo ) ;

					if (sb.length() > 0) {
						BmsAcc acc = new BmsAcc("Display") ;
						acc.text = sb.toString() ;
						m_bmsAccessConn.srvSendMessage(acc.toString());
					}

				} catch (Exception ex) {
					;
				}
			} }, delay ) ;
	}

	/**
	 * True when every character is a control character below 32. An empty string is also true.
	 */
	protected boolean isEmptyText( CharSequence text ) {
		String str = text.toString() ;
		for( int i = 0 ; i < str.length() ; i++ ) {
			char c = str.charAt(i) ;
			if( 0 <= c && c < 32 )
				;
			else
				return false ;
		}
		return true ;
	}


	/**
	 * Returns the joined text of the subtree, or null when no node in it had a description or
	 * text. Pieces are joined without separators, so children "Hello" and "World" give
	 * "HelloWorld".
	 */
	protected String scanNodeText( AccessibilityNodeInfo ani ){
		StringBuilder  sb = new StringBuilder() ;
		boolean flag = scanNodeTextSub( ani , sb ) ;
		return flag ? sb.toString() : null ;
	}

	protected boolean scanNodeTextSub( AccessibilityNodeInfo ani ,
									   StringBuilder  sb  )
	{
		if( ani == null )
			return false ;

		boolean flag = false ;

		CharSequence cs = ani.getContentDescription()  ;

		if( cs == null )
			cs = ani.getText() ;
		if( cs != null ) {
			String str = cs.toString();

			// A user label for the node's resource id is put before its text with a space, as in
			// "Volume 5".
			String label = ani.getViewIdResourceName() ;
			if( label != null ) {
				String nl = m_nodeLabel.getLabel( label ) ;
				if( nl != null ) {
					str = String.format( "%s %s" , nl , str ) ;
				}
			}

			sb.append(str);
			flag = true  ;
		}
		else {
			int clt =  ani.getChildCount()   ;
			for (int i = 0 ; i < clt; i++ ) {
				AccessibilityNodeInfo cni = ani.getChild(i);
				cni = QC.add( cni ) ;
				if (cni != null ) {
					flag |= scanNodeTextSub(cni, sb) ;
					QC.recycle( cni ) ;
				}
			}
		}
		return flag ;
	}




	/**
	 * Copies the whole active window's text either to the local clipboard with a toast, or to the
	 * app side as message 33 carrying the text and a toast string. An empty window text does
	 * nothing.
	 */
	protected void copyWindowText( boolean toBms ) {

		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;
		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else if( ! toBms ) {
			ClipOperation clipboard = new ClipOperation(this) ;
			clipboard.setText( text );

			sendToastMessage( R.string.window_text_copyed ) ;
		}
		else {
			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			b.putString( "ToastString"   , getText( R.string.window_text_copyed ).toString() ) ;
			msg.setData( b );
			m_bmsAccessConn.appGetHandler().sendMessage( msg );
		}
	}


	/**
	 * Stores the whole active window's text through MemoUtil and confirms with a toast. Empty text
	 * stores nothing.
	 */
	protected void saveWindowText() {
		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;

		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else {
			MemoUtil util = new MemoUtil(this) ;
			util.add(text,true) ;

			sendToastMessage( R.string.window_text_saved ) ;
		}
	}

	/**
	 * Buffered text takes priority over the current focus. Copying does not clear the buffer, so
	 * the same text can be copied again until buffering is cancelled.
	 */
	protected void copyFocusText( boolean fToBms ) {

		String text ;
		String toast = null ;
		if( m_sbTextBuffer != null ) {
			text = m_sbTextBuffer.toString()  ;
			toast = getText( R.string.buffered_text_copyed ).toString() ;
		}
		else {
			AccessibilityNodeInfo root = getAccessibilityFocus();
			if( root == null )
				return ;

			AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet ) ;
			text = nscan.getWholeTreeText( root )  ;
			QC.recycle( root ) ;
			toast = getText( R.string.focus_text_copyed ).toString() ;
		}

		if( text == null || text.length() == 0 )
			;
		else if( ! fToBms ) {
			ClipOperation clipboard =new ClipOperation( this ) ;
			clipboard.setText( text );
			sendToastMessage( R.string.focus_text_copyed ) ;
		}
		else {

			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			if( toast != null )
				b.putString( "ToastString" , toast ) ;
			msg.setData( b );
			m_bmsAccessConn.appGetHandler().sendMessage(msg);
		}
	}

	/**
	 * Saves the buffer if one exists, otherwise the focused subtree's text, and shows the toast
	 * that matches which source was used.
	 */
	protected void saveFocusText() {
		String text ;
		int toast = 0 ;
		if( m_sbTextBuffer != null ) {
			text = m_sbTextBuffer.toString()  ;
			toast = R.string.buffered_text_saved ;
		}
		else {
			AccessibilityNodeInfo root = getAccessibilityFocus();
			if( root == null )
				return ;

			AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
			text = nscan.getWholeTreeText( root ) ;
			QC.recycle( root ) ;
			toast = R.string.focus_text_saved ;
		}

		if( text == null || text.length()  == 0 )
			;
		else {
			MemoUtil util = new MemoUtil(this) ;
			util.add(text,true) ;

			if( toast != 0 )
				sendToastMessage( toast ) ;
		}
	}

	/**
	 * Starts collecting and seeds the buffer with the current focus text. After that, scan appends
	 * the text of each newly focused node followed by CRLF. Calling it again while buffering is on
	 * only appends the focus text again, with no second toast.
	 */
	protected void  startTextBuffering() {
		if( m_sbTextBuffer == null )
			m_sbTextBuffer = new StringBuilder() ;
		if( ! m_textBuffering ) {
			m_textBuffering = true ;
			sendToastMessage( R.string.access_startBuffering ) ;
		}

		AccessibilityNodeInfo root = getAccessibilityFocus();

		if( root == null )
			return ;

		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text != null && text.length() > 0 )
			m_sbTextBuffer.append( text )  ;
	}

	/**
	 * Works in two steps. The first call stops collecting but keeps the buffer for copy and save;
	 * a second call discards it. A call with no buffer at all does nothing.
	 */
	protected void  endTextBuffering() {
		if( m_textBuffering ) {
			m_textBuffering = false ;
			sendToastMessage( R.string.access_endBuffering ) ;
		}
		else if( m_sbTextBuffer != null ) {
			m_sbTextBuffer = null ;
			sendToastMessage( R.string.access_cancelBuffering ) ;
		}

	}


	/**
	 * Sends a structural dump of the active window, not its plain text, to the app side as message
	 * 33 with a toast string.
	 */
	protected void copyNodeTreeDump() {

		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;
		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.dumpTree( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else {
			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			b.putString( "ToastString"   , getText(R.string.node_tree_dump_copyed).toString() ) ;
			msg.setData(b);
			m_bmsAccessConn.appGetHandler().sendMessage(msg);
		}
	}



	/**
	 * Flips a shared setting read by AccessNodeScan instances created after the change, and by
	 * makeTextHashList, which then lists nodes that are not visible to the user as well.
	 */
	protected boolean showAllNodesCommand() {
		m_accSet.showAllNodes = ! m_accSet.showAllNodes ;
		sendToastMessage( m_accSet.showAllNodes ? R.string.access_showAllNodesOn
				:R.string.access_showAllNodesOff ) ;
		return true ;
	}


	/**
	 * Runs the action on the accessibility-focused node or, failing that, on its nearest ancestor
	 * that accepts it.
	 */
	protected boolean performActionRecursive( int actionKey ) {

		AccessibilityNodeInfo root = getAccessibilityFocus();
		if( root == null )
			return false ;

		boolean flag = performActionRecursive(root,actionKey) ;
		QC.recycle( root ) ;
		return flag ;
	}

	/**
	 * Walks up from the target until performAction returns true. For example, clicking a text view
	 * inside a clickable list row fails on the text and succeeds on the row. Ancestors fetched in
	 * the loop are released here, but the target stays with the caller. A getParent exception ends
	 * the walk as a failure.
	 */
	protected boolean performActionRecursive( AccessibilityNodeInfo target , int actionKey ) {
		if( target == null )
			return false ;
		boolean flag  ;

		AccessibilityNodeInfo curNode, nextNode ;

		// 実行できるノードが見つかるまで親ノードへ遡る
		for ( curNode = target ; ; ) {

			if( curNode.performAction( actionKey ) ) {
				if( curNode != target ) {
					QC.recycle( curNode ) ;
				}
				flag = true ;
				break ;
			}

			try {
				nextNode = curNode.getParent()  ;
				nextNode = QC.add( nextNode ) ;
			}
			catch( Exception ex ) {
				nextNode = null ;
			}

			if( curNode != target ) {
				QC.recycle( curNode ) ;
			}
			if( nextNode == null ) {
				flag = false ;
				break ;
			}
			curNode = nextNode ;

		}
		return flag ;
	}

	/**
	 * Same as performActionRecursive(int), but with an argument bundle. The HTML element
	 * navigation below uses it.
	 */
	protected boolean performActionRecursive( int actionKey , Bundle paramBundle ) {

		AccessibilityNodeInfo root = getAccessibilityFocus();
		if( root == null )
			return false ;

		boolean flag = performActionRecursive( root , actionKey ,paramBundle ) ;

		QC.recycle( root ) ;

		return flag ;
	}

	/**
	 * Same upward walk as the two-argument version, with the bundle passed to each performAction
	 * call.
	 */
	protected boolean performActionRecursive( AccessibilityNodeInfo target , int actionKey  , Bundle paramBundle ) {
		if( target == null )
			return false ;
		boolean flag ;

		AccessibilityNodeInfo curNode, nextNode ;

		for ( curNode = target ; ; ) {

			if( curNode.performAction( actionKey , paramBundle ) ) {
				if( curNode != target ) {
					QC.recycle( curNode ) ;
				}
				flag = true ;
				break ;
			}

			try {
				nextNode = curNode.getParent() ;
				nextNode = QC.add( nextNode ) ;
			}
			catch( Exception ex ) {
				nextNode = null ;
			}

			if( curNode != target ) {
				QC.recycle( curNode ) ;
			}
			if( nextNode == null ) {
				flag = false ;
				break ;
			}
			curNode = nextNode ;

		}
		return flag ;
	}


	/**
	 * Builds the menu once from help/BmsAccessMenu.def. If the asset cannot be read, the menu
	 * keeps only its title.
	 */
	protected void prepareAccessMenu() {
		if( m_accMenu != null )
			return ;
		m_accMenu = new BmsAccMenu() ;
		m_accMenu.title = getText( R.string.accessmenu_title ).toString() ;

		ReadFromAssets rfa = new ReadFromAssets(this) ;
		List<String> list = rfa.readTextList("help/BmsAccessMenu.def") ;
		if( list != null ) {
			m_accMenu.addDefs( list );
		}
	}


	/**
	 * The menu needs terminal version key 2 or higher. The ShowAllNodes entry is set to match the
	 * current setting each time before the menu is sent.
	 */
	protected void processAccessMenuCommand() {
		if( m_gbl.m_bmsVersionKey < 2 ) {
			sendToastMessage( R.string.access_connected_bms_not_support_this_feature ) ;
			return ;
		}
		prepareAccessMenu() ;
		if( m_accSet.showAllNodes )
			m_accMenu.setChecked( "AccBCmd:ShowAllNodes" ) ;
		else
			m_accMenu.setUnchecked( "AccBCmd:ShowAllNodes" ) ;

		m_bmsAccessConn.srvSendMessage( m_accMenu.toString() ) ;
	}



	/**
	 * Dispatches on the command name after "AccBCmd:". The order of the startsWith tests matters
	 * where prefixes overlap: "SwipeSpeed" must come before "Swipe", and "JumpLabel" is tested
	 * inside "Jump". Answers from the terminal reuse these prefixes. For example,
	 * "EditLabelParam:Name" leaves "Param:Name" after substring(9), and "SetShortcutApp:cls"
	 * leaves "App:cls". Returns false only for an unknown command.
	 */
	protected boolean performActionBmsCommand( String command ) {
		if( command.equals( "AccessMenu" ) ) {
			processAccessMenuCommand()  ;
		}
		else if( command.equals( "OpenMainWindow" ) ) {
			execBmsTerminal( MainActivity.class , null , false ) ;
		}

		else if( command.equals( "OpenMainMenuWindow" ) ) {
			execBmsTerminal( MainMenuActivity.class , null , true ) ;
		}
		else if( command.equals( "OpenKeyboardPicker" ) ) {
			execBmsTerminal_KeyboardPicker() ;
		}
		else if( command.equals( "OpenLauncher" ) ) {
			execBmsTerminal_Launcher() ;
		}
		else if( command.equals( "GetWindowTitle" ) ) {
			getWindowTitle() ;
		}
		else if( command.equals( "GetItemActions" ) ) {
			getItemActions() ;
		}

		else if( command.equals( "GetFocusPosition" ) ) {
			getFocusPosition() ;
		}

		else if( command.equals( "SaveWindowText" ) ) {
			saveWindowText();
		}
		else if( command.equals( "CopyWindowText" ) ){
			copyWindowText( true )  ;
		}
		else if( command.equals( "CopyLocalWindowText" ) ) {
			copyWindowText( false ) ;
		}
		else if( command.equals( "SaveFocusText" ) ) {
			saveFocusText();
		}
		else if( command.equals( "CopyFocusText" ) ){
			copyFocusText( true )  ;
		}
		else if( command.equals( "CopyLocalFocusText" ) ){
			copyFocusText( false )  ;
		}
		else if( command.equals( "StartBuffering" ) ){
			startTextBuffering()  ;
		}
		else if( command.equals( "EndBuffering" ) ){
			endTextBuffering()  ;
		}
		else if( command.equals( "CopyNodeTreeDump" ) ){
			copyNodeTreeDump()  ;
		}
		else if( command.equals( "ShowAllNodes" ) ) {
			showAllNodesCommand();
		}
		else if( command.startsWith( "SwipeSpeed" ) ) {
			// "SwipeSpeedUp" speeds up. Any other ending, such as "SwipeSpeedDown", slows down.
			setSwipeSpeed( command.endsWith("Up")) ;
		}
		else if( command.startsWith( "AutoCmdSpeed" ) ) {
			setAutoCmdSpeed( command.endsWith("Up")) ;
		}
		else if( command.startsWith( "GestureArea" ) ) {
			// 11 is the length of "GestureArea", so "GestureAreaUpperHalf" passes "UpperHalf".
			setGestureArea( command.substring(11));
		}
		else if( command.startsWith( "Swipe" ) ){
			// Passes the rest, for example "ToLeft", to accessViewScroll, which looks only at
			// whether it ends with Left or Right.
			accessViewScroll( command.substring(5) ) ;
		}
		else if( command.startsWith( "ExecShortcut" )){
			// The shortcut key is the single character right after "ExecShortcut" (index 12).
			execShortcutCommand( command.charAt( 12 ));
		}
		else if( command.startsWith( "SetShortcut" )){
			// "SetShortcutA" passes the key "A". "SetShortcutApp:cls" passes "App:cls", the answer
			// to the entry point choice.
			setShortcutCommand( command.substring( 11 ));
		}
		else if( command.startsWith( "Jump" )){

			// "JumpLabel" lists only labelled nodes without numbers, while plain "Jump" lists all
			// of them, numbered. Both act only when nothing follows.
			if( command.startsWith( "JumpLabel" ) )
				jumpCommand( true , command.substring( 9 ) ) ;
			else
				jumpCommand( false , command.substring( 4 )) ;
		}
		else if( command.startsWith( "ClickByHashCode:" ) ) {
			clickByHashCode( command.substring( 16 )) ;
		}
		else if( command.equals( "ClickAndLineEdit" )){
			clickAndLineEditCommand();
		}
		else if( command.equals( "ClickAndTextEdit" )){
			clickAndTextEditCommand();
		}
		else if( command.startsWith( "LineEdit" )){
			lineEditInsertCommand();
		}
		else if( command.startsWith( "LineInput:" ) ) {
			// The boolean here is the history flag of lineInputCommand. The password commands pass
			// true so what is typed is never saved in the line input history.
			lineInputCommand( command.substring( 10) , false , null) ;
		}
		else if( command.startsWith( "LineInsert:" ) ) {
			lineInputCommand( command.substring( 11) , false , "Insert" ) ;
		}
		else if( command.startsWith("LineAppend:")) {
			lineInputCommand(command.substring(11), false, "Append");
		}
		else if( command.startsWith("LineAppendComma:")) {
			lineInputCommand(command.substring(16), false, "AppendComma");
		}
		else if( command.startsWith( "PasswordInput:" ) ) {
			lineInputCommand( command.substring( 14) , true , null ) ;
		}
		else if( command.startsWith( "PasswordInsert:" ) ) {
			lineInputCommand( command.substring( 15) , true , "Insert" ) ;
		}
		else if( command.startsWith( "PasswordAppend:" ) ) {
			lineInputCommand( command.substring( 15) , true , "Append" ) ;
		}
		else if( command.startsWith( "SendKeyInput" ) ) {
			// "SendKeyInput" alone asks the terminal for a key list. "SendKeyInputParam:Call"
			// leaves "Param:Call" and sends that key.
			sendKeyInputCommand( command.substring( 12) ) ;
		}
		else if( command.startsWith( "EditLabel" )){
			editNodeLabelCommand( command.substring( 9 )) ;
		}
		else if( command.startsWith( "GotoNextLabel" )){
			gotoNextLabel();
		}
		else if( command.startsWith( "GotoPreviousLabel" )){
			gotoPreviousLabel() ;
		}
		else if( command.startsWith( "ImportLabel" )){
			importNodeLabelCommand() ;
		}
		else if( command.startsWith( "ExportLabel" )){
			exportNodeLabelCommand();
		}
		else if( command.startsWith( "SearchNew" )){
			searchNewCommand( command.substring(9));
		}
		else if( command.startsWith( "MoveToHashCode:" ) ) {
			moveToHashCode( command.substring( 15 )) ;
		}
		else if( command.startsWith( "SearchNext" )){
			searchNextCommand( command.substring(10));
		}
		else if( command.startsWith( "SearchPrevious" )){
			searchPreviousCommand( command.substring(14));
		}
		else if( command.startsWith( "SearchFromFirst" )){
			searchFromFirstCommand( command.substring(15) ) ;
		}
		else if( command.startsWith( "SearchLeft" )){
			searchLeftCommand( command.substring(10));
		}
		else if( command.startsWith( "SearchRight" )){
			searchRightCommand( command.substring(11));
		}
		else if( command.startsWith( "SearchWeb" )){
			searchWebCommand( command.substring(9));
		}
		else if( command.startsWith( "InputMailAddress" )){
			inputMailAddressCommand( command.substring(16));
		}
		else if( command.startsWith( "InputPhoneNumber" )){
			inputPhoneNumberCommand( command.substring(16));
		}
		else if( command.startsWith( "InputUrl" )){
			inputUrlCommand( command.substring(8));
		}
		else if( command.startsWith( "OpenUrl:" )){
			openUrlCommand( command.substring(8));
		}
		else if( command.startsWith( "OpenWeb:" )){
			openWebBrowserCommand( command.substring(8));
		} else if (command.startsWith("MoveFocusTo")) {
			// 11 is the length of "MoveFocusTo". Any suffix other than the six directions is
			// ignored, and the command still returns true.
			String p = command.substring(11);

			if (p.equals("Up")) {
				moveAccessibilityFocusCommand(View.FOCUS_UP);
			} else if (p.equals("Down")) {
				moveAccessibilityFocusCommand(View.FOCUS_DOWN);
			} else if (p.equals("Left")) {
				moveAccessibilityFocusCommand(View.FOCUS_LEFT);
			} else if (p.equals("Right")) {
				moveAccessibilityFocusCommand(View.FOCUS_RIGHT);
			} else if (p.equals("Forward")) {
				moveAccessibilityFocusCommand(View.FOCUS_FORWARD);
			} else if (p.equals("Backward")) {
				moveAccessibilityFocusCommand(View.FOCUS_BACKWARD);
			}
		}

		else if (command.startsWith( "ExecAlias" ))
			execAliasCommand( command.substring( 9 )) ;
		else if (command.startsWith( "SetAlias" ))
			setAliasCommand( command.substring( 8 )) ;



		else if( command.equals( "ShowPackageProperties" )) {
			showPackageProperties() ;
		} else
			return false ;
		return true ;
	}



	/**
	 * The accessViewScroll setting picks how Left and Right scroll: 0 does nothing and reports
	 * success; 1 performs a swipe gesture (API 24+, and only if touch is not disabled); 2 and 3
	 * move the accessibility focus through AccessNodeScan, with setting 3 passing true as the flag
	 * argument.
	 */
	protected boolean accessViewScroll( String param ) {

		if( m_apps == null )
			m_apps = ApplicationSettings.getInstance(this) ;
		switch( m_apps.accessViewScroll ) {
			case 0 :
				return true ;

			case 1 :
				// OS N 以降
				if (Build.VERSION.SDK_INT < 24)
					return false ;
				if( m_apps.disableTouchOperation )
					return false ;

				AccessGesture gesture = new AccessGesture( this ) ;
				gesture.setArea(m_gestureArea ) ;
				if (param.endsWith("Left")) {
					gesture.performSwipe( 3 ) ;
					return true ;
				} else if ( param.endsWith("Right")) {
					gesture.performSwipe( 4 ) ;
					return true ;
				} else
					return false ;

			case 2 :
			case 3 :
				boolean nextFlag  = ( m_apps.accessViewScroll == 3 ) ;
				int flag = 0 ;
				AccessNodeScan nscan = new AccessNodeScan(this, this, m_accSet) ;
				if (param.endsWith("Left"))
					flag = nscan.moveToPrevious( nextFlag ) ;
				else if ( param.endsWith("Right"))
					flag = nscan.moveToNext( nextFlag ) ;
				// A failed move beeps and returns false. Success returns true.
				if( flag == 0 )
					playBeep( "-G8" );
				return flag == 0 ? false : true ;

			default :
				return false ;
		}
	}


	/**
	 * While the device is locked, the refusal is both sent to the terminal and spoken through
	 * text-to-speech when it is available. Otherwise the key is run with shift 1.
	 */
	protected void execShortcutCommand( char ch ) {

		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE) ;
		if( km.isKeyguardLocked() ) {
			BmsAcc acc = new BmsAcc("Display") ;
			acc.speech = getText(R.string.device_is_locked).toString()  ;
			m_bmsAccessConn.srvSendMessage(acc.toString());
			if( m_gbl.m_ttsUtil != null )
				m_gbl.m_ttsUtil.speakText( acc.speech ) ;
		}

		else {
			execShortcut( ch , 1 ) ;
		}
	}
	//endregion

	//region Shortcuts, jump, simple edit
	// Accessibility service: shortcut execution, web search, jump and simple text/line editing commands.
	protected boolean execShortcut(final String key)
	{
		// If the key is assigned as application alias then it is launched and returns true.
		AppShortcutList shortcutList = AppShortcutList.load(this);
		// Resolves the key in this order: an alias in the shortcut list, the first installed app
		// whose label matches, a full http(s) URL or a favorite short name, a "web:" search, then
		// a terminal "." command. Anything else shows an "undefined" toast and returns false. For
		// example, "web:weather" runs a web search for "weather".
		AppShortcutInfo aliasInfo = null;
		if(shortcutList != null)
			aliasInfo = shortcutList.getAssignedShortcutInfo(key);
		PackageClassInfo appClass = null;
		if(aliasInfo != null) {
			appClass = aliasInfo.getPackageClassInfo();
		}
		if(appClass == null) {
			// Find application name (label) included in the parameter.
			List<AppInfo> appList = MyAppListUI.getAppListByLabel(BmsAccess.this, key);
			// With several label matches, the first entry of the list is launched.
			if(appList.size() >= 1) {
				appClass = appList.get(0).getPackageClassInfo();
			}
		}
		if(appClass != null) {
			touchHistory(appClass.packageName, appClass.className);
			appClass.start(this);
			return true;
		}

		// Check URL short name.
		String shortUrl = null;
		// A full URL skips the short-name lookup. A missing browser is ignored, and the method
		// still returns true.
		if(key.startsWith("https:") || key.startsWith("http:"))
			shortUrl = key;
		else
			shortUrl = isUrlShortName(key);
		if (shortUrl != null) {
			Uri uri = Uri.parse(shortUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			}
			catch(ActivityNotFoundException ex1) {
			}
			return true;
		}

		if(key.startsWith("web:")) {
			// "web:" alone has no keywords and opens the web search input request instead.
			String searchKeywords = key.substring(4, key.length());
			if(searchKeywords.length() != 0) {
				m_searchKeyword = searchKeywords;
				m_keywords = m_searchKeyword.split(" ", 0);
				m_searchKeywordHistory.save(m_searchKeyword);
				searchWebSub(searchKeywords);
			}
			else
				searchWebCommand("");	// Web search mode.
			return true;
		}

		// Exec BMS Terminal commands.
		if(key.startsWith(".")) {
			// Any key starting with one of these prefixes opens the menu activity with the whole
			// key as its command. ".chat" works only when the main activity exists: ".chat:abc"
			// passes session key "abc", and ".chat" alone passes null.
			final String[] cmds = {".tel", ".msg", ".mail", ".contact", ".web", ".fav", ".memo", ".cal"};
			for(String kw : cmds) {
				if(key.startsWith(kw)) {
					execBmsTerminal(MainMenuActivity.class, key, true);
					return true;
				}
			}
			if (key.startsWith(".chat") && MainActivity.m_curInstance != null) {
				final int cmdLen = 6;	// ".chat:".length()
				String sessionKey = null;
				if (key.startsWith(".chat:"))
					sessionKey = key.substring(cmdLen);
				MainActivity.m_curInstance.startChatSession(null, sessionKey);
				return true;
			}
		}

		String errMsg = String.format(getText(R.string.access_alias_undefined_param).toString(), key);
		sendToastMessage(errMsg);
		return false;
	}

	// return The URL of the short name. If the parameter is not a short name, returns null.
	protected String isUrlShortName(final String str)
	{
		// Prefers the cached web data. Otherwise it parses settings.xml on every call without
		// caching the result, and returns null when the file or its favorites are missing.
		WebData data = m_gbl.m_webData;
		if(data == null) {
			DataIOUtil dataIO = new DataIOUtil(this, false);
			File file = dataIO.setDataFile("WebBrowser", "Data", "settings.xml");
			if(file != null) {
				String sexpr = dataIO.loadString(file);
				if(sexpr != null) {
					data = WebData.parseString(sexpr);
				}
			}
			if(data == null)
				return null;
		}
		if(data.favorites != null) {
			return data.favorites.isShortName(str);
		}
		return null;
	}

	/**
	 * Assigns a one-character shortcut to the current app, or finishes the entry point choice with
	 * an "App:" answer. The launcher, when active, handles the key itself using the focus bounds.
	 * An app with one entry point is saved at once. For several entry points, terminals with
	 * version key 1 or higher are asked to choose, and older ones get the first.
	 */
	protected void setShortcutCommand(final String cmd)
	{
		KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		if(km.isKeyguardLocked()) {
			BmsAcc bacc = new BmsAcc("Display");
			bacc.speech = this.getText(R.string.device_is_locked).toString();
			m_bmsAccessConn.srvSendMessage(bacc.toString());
			if(m_gbl.m_ttsUtil != null)
				m_gbl.m_ttsUtil.speakText(bacc.speech);
			return;
		}

		if(cmd.length() == 1) {
			char shortcutChar = cmd.charAt(0);
			if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
				Rect rc = null;
				AccessibilityNodeInfo focus = getAccessibilityFocus();
				if(focus != null) {
					rc = new Rect();
					focus.getBoundsInScreen(rc);
					QC.recycle(focus);
				}
				MyAppLauncher.m_curInstance.onSetShortcut(shortcutChar, 1, rc);
				return;
			}
			// The current screen is not shortcut key setting mode.
			String packageName = getCurrentAppPackageName();
			if(packageName == null)
				return;
			List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
			if(appList.size() == 0)
				return;
			AppInfo appInfo = null;
			if(appList.size() == 1) {
				appInfo = appList.get(0);
			}
			else if(m_gbl.m_bmsVersionKey >= 1) {
				m_candidateAppList = appList;
				String msgTitle = getText(R.string.access_shortcutkey_selectclass_title).toString();
				String msg = String.format(getText(R.string.access_shortcutkey_selectclass_purpose).toString(), appList.size());
				m_targetShortcutChar = shortcutChar;
				selectAppCmd(msgTitle, msg, "AccBCmd:SetShortcutApp:", appList);
				return;
			}
			else
				appInfo = appList.get(0);
			if(appInfo != null)
				saveShortcut(shortcutChar, 1, appInfo.getPackageClassInfo());
			return;
		}

		final String[] prefixes = new String[] {
				"App:"
		};
		// The candidate list is used once. It is cleared even when the class name matches no
		// entry, so a stale answer has no effect.
		for(String prefix : prefixes) {
			if(cmd.startsWith(prefix)) {
				// Application alias.
				if(m_candidateAppList == null)
					return;
				String className = cmd.substring(prefix.length());
				AppInfo selectedApp = null;
				for(AppInfo info : m_candidateAppList) {
					String cl = info.classNameStr();
					if(cl != null && cl.equals(className)) {
						selectedApp = info;
						break;
					}
				}
				m_candidateAppList = null;
				if(selectedApp != null) {
					PackageClassInfo appClass = selectedApp.getPackageClassInfo();
					saveShortcut(m_targetShortcutChar, 1, appClass);
				}
				return;
			}
		}
	}

	/**
	 * The launcher, when active, takes the alias together with the focus bounds. Otherwise the
	 * alias is saved for the given package and class.
	 */
	protected void setShortcut(final String alias, final PackageClassInfo appClass)
	{
		if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
			Rect rc = null;
			AccessibilityNodeInfo focus = getAccessibilityFocus();
			if(focus != null) {
				rc = new Rect();
				focus.getBoundsInScreen(rc);
				QC.recycle(focus);
			}
			MyAppLauncher.m_curInstance.onSetShortcut(alias, rc);
			return;
		}

		saveAlias(alias, appClass.packageName, appClass.className);
	}

	// return The current application's package name.
	// Null value will be returned if no application is active or the package name is unknown.
	protected String getCurrentAppPackageName()
	{
		// Package of the active window's root node, or null when there is no active window or no
		// package name.
		AccessibilityNodeInfo node = QC.add(getRootInActiveWindow());
		if(node == null)
			return null;
		CharSequence seq = node.getPackageName();
		if(seq != null) {
			String appKey = seq.toString();
			QC.recycle(node);
			return appKey;
		}
		QC.recycle(node);
		return null;
	}

	// return The selected application's information if it is running in launcher mode.
	protected AppInfo getLauncherSelection()
	{
		// Asks the active launcher which app sits under the accessibility focus bounds. Returns
		// null when the launcher is not active.
		if(MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
			Rect rc = null;
			AccessibilityNodeInfo focus = getAccessibilityFocus();
			if(focus != null) {
				rc = new Rect();
				focus.getBoundsInScreen(rc);
				QC.recycle(focus);
			}
			return MyAppLauncher.m_curInstance.getSelectedAppInfo(rc);
		}
		return null;
	}

	// return The assigned shortcut alias if any for the package/class.
	protected String getAppAlias(final AppInfo info)
	{
		// Never returns null. An empty string means no alias is assigned, which setAliasCommand
		// checks with length() > 0.
		AppShortcutList shortcutList = AppShortcutList.load(this);
		if(shortcutList != null) {
			String alias = shortcutList.getAlias(info.packageName, info.className);
			if(alias != null)
				return alias;
			else
				return "";
		}
		return "";	// return empty string (it means the alias is not assigned).
	}

	/**
	 * Needs terminal version key 1. Only an empty parameter builds the jump list, and any other
	 * text is ignored.
	 */
	protected void jumpCommand(final boolean shortLabel, final String str)
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		if(str.length() == 0)
			jumpSub(shortLabel);
	}

	protected void jumpSub(final boolean shortLabel)
	{
		// Lists the visible node texts of the active window with their hash codes. The terminal
		// answers with "MoveToHashCode:" to move focus there, or with "ClickByHashCode:" to click.
		AccessibilityNodeInfo node = QC.add(getRootInActiveWindow());
		if(node == null) {
			return;
		}
		AccessibilityNodeInfo focus = getAccessibilityFocus();
		List<MoveItem> itemList = new ArrayList<MoveItem>();
		int focusIndex = makeTextHashList(node, focus, null, shortLabel, itemList);
		if(itemList.size() == 0) {
			if(focus != null)
				QC.recycle(focus);
			sendToastMessage(R.string.access_no_jump_target);
			return;
		}
		BmsSelReq bsreq = new BmsSelReq();
		bsreq.cmd = "AccBCmd:MoveToHashCode:";
		bsreq.ctrlCmd = "AccBCmd:ClickByHashCode:";
		bsreq.title = getText(R.string.access_jumptohashcode_title).toString();
		bsreq.purpose = String.format(getText(R.string.access_jumptohashcode_param).toString(), itemList.size());
		bsreq.initpos = focusIndex;
		// makeTextHashList can return the list size when focus comes after the last item, so the
		// index is clamped to the last item before its hash is used as the preselected value.
		if(focusIndex >= 0) {
			if(focusIndex >= itemList.size())
				focusIndex = itemList.size() - 1;
			if(focusIndex >= 0) {
				bsreq.value = itemList.get(focusIndex).hashCode;
			}
		}
		int i = 0;
		for(MoveItem item : itemList) {
			if(shortLabel)
				bsreq.addItem(item.line, item.hashCode);
			else {
				// Full entries are numbered from 1, for example "3 Settings" followed by the class
				// description.
				bsreq.addItem(String.format("%d %s", ++i, item.line), item.hashCode);
			}
		}
		m_bmsAccessConn.srvSendMessage(bsreq.toString());
		if(focus != null)
			QC.recycle(focus);
	}

	/**
	 * Picks a display name: this app's own name for its own package, the label when the package
	 * has exactly one entry point, otherwise the last dot-separated part, so "org.sample.notes"
	 * gives "notes".
	 */
	protected boolean showPackageProperties()
	{
		String packageName = this.getCurrentAppPackageName();
		if(packageName == null)
			return false;
		String className = null;

		// Resetting className (package label).
		if(packageName.equals(getPackageName())) {
			className = getText(R.string.app_name).toString();
		}
		else {
			List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
			if(appList.size() == 1)
				className = appList.get(0).labelStr();
			if(className == null) {
				// Get simple name from packageName string.
				String[] elems = packageName.split("[.]", 0);
				if(elems.length > 0)
					className = elems[elems.length - 1];
				else
					className = packageName;
			}
		}
		Intent intent = new Intent(this, PackagePropertiesActivity.class);
		intent.putExtra("PackageName", packageName);
		if(className != null)
			intent.putExtra("AppName", className);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		return true;
	}

	/**
	 * Needs terminal version key 4 and an interactive screen. When the web browser activity is
	 * active, it is asked to check editing and the edit request follows after 500 ms. An editable
	 * input focus inside the accessibility focus is edited at once. Otherwise the accessibility
	 * focus is clicked and the check is retried 1000 ms later.
	 */
	protected void clickAndTextEditCommand()
	{
		if(m_gbl.m_bmsVersionKey < 4) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if(!pm.isInteractive())
			return;
		AccessibilityNodeInfo focus1 = getAccessibilityFocus();
		AccessibilityNodeInfo focus2 = null;
		focus2 = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(focus1 != null && focus2 != null) {
			if(testIfWebBrowserEditable()) {
				QC.recycle(focus1);
				QC.recycle(focus2);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						simpleTextEditSub();
					}
				}, 500);
				return;
			}
		}
		if(focus1 != null) {
			if(focus2 != null) {
				// There is an input focus.
				if(focus2.isEditable()) {
					if(isNodePartOf(focus2, focus1)) {
						QC.recycle(focus1);
						QC.recycle(focus2);
						simpleTextEditSub();
						return;
					}
				}
			}
		}
		if(focus1 != null)
			QC.recycle(focus1);
		if(focus2 != null)
			QC.recycle(focus2);
		performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
		// Re-check after performing ACTION_CLICK.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				simpleTextEditSub();
			}
		}, 1000);
	}

	/**
	 * Accepts the input focus when it is editable or when the browser reports an editable state.
	 * It sends the text with flags 1, so an empty field still opens the editor, and beeps when
	 * there is no such field.
	 */
	protected boolean simpleTextEditSub()
	{
		AccessibilityNodeInfo inputFocus = null;
		inputFocus = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(inputFocus != null && !inputFocus.isEditable() && !isWebBrowserEditable()) {
			QC.recycle(inputFocus);
			inputFocus = null;
		}
		boolean done = false;
		if(inputFocus == null) {
			this.playBeep("-G8");	// cannot execute here.
		}
		else {
			getTextInput(inputFocus, 1);
			QC.recycle(inputFocus);
			done = true;
		}
		return done;
	}

	/**
	 * Returns true whenever the browser activity is active, after asking it to update its editable
	 * state. The result that check produces is read later by isWebBrowserEditable.
	 */
	protected boolean testIfWebBrowserEditable()
	{
		// Check if the web page (WebView control) is in editable state.
		if(WebBrowserActivity.m_curInstance != null && WebBrowserActivity.m_curInstance.m_isActive) {
			WebBrowserActivity.m_curInstance.isEditableCheck();
			return true;
		}
		return false;
	}

	// return true if the window is active and Web browser control is editable.
	protected boolean isWebBrowserEditable()
	{
		if(WebBrowserActivity.m_curInstance != null && WebBrowserActivity.m_curInstance.m_isActive) {
			if(WebBrowserActivity.m_curInstance.isEditableState()) {
				return true;
			}
		}
		return false;
	}

	// return false if the child node and parent node are not related.
	protected boolean isNodePartOf(final AccessibilityNodeInfo child, final AccessibilityNodeInfo parent)
	{
		if(child == null)
			return false;

		AccessibilityNodeInfo node;
		for(node = child; ; ) {
			if(node.equals(parent))
				break;
			AccessibilityNodeInfo parentNode = null;
			try {
				parentNode = QC.add(node.getParent());
			}
			catch(Exception ex) {
				if(node != child)
					QC.recycle(node);
				return false;
			}
			if(node != child)
				QC.recycle(node);
			if(parentNode == null)
				return false;
			node = parentNode;
		}
		if(node != child)
			QC.recycle(node);
		return true;
	}

	/**
	 * Same flow as clickAndTextEditCommand but needs only version key 1 and opens the single-line
	 * editor in replace mode.
	 */
	protected void clickAndLineEditCommand()
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if(!pm.isInteractive())
			return;
		AccessibilityNodeInfo focus1 = getAccessibilityFocus();
		AccessibilityNodeInfo focus2 = null;
		focus2 = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(focus1 != null && focus2 != null) {
			if(testIfWebBrowserEditable()) {
				QC.recycle(focus1);
				QC.recycle(focus2);
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						simpleLineEditSub(false);
					}
				}, 500);
				return;
			}
			if(focus2.isEditable()) {
				if(isNodePartOf(focus2, focus1)) {
					QC.recycle(focus1);
					QC.recycle(focus2);
					simpleLineEditSub(false);
					return;
				}
			}
		}
		if(focus1 != null)
			QC.recycle(focus1);
		if(focus2 != null)
			QC.recycle(focus2);
		performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
		// Re-check after performing ACTION_CLICK.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				simpleLineEditSub(false);
			}
		}, 1000);
	}

	/**
	 * Opens the single-line editor in insert mode on the current input focus, without clicking
	 * anything first.
	 */
	protected void lineEditInsertCommand()
	{
		if(m_gbl.m_bmsVersionKey < 1) {
			sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
			return;
		}
		simpleLineEditSub(true);
	}

	/**
	 * Builds the single-line edit request. The field counts as a password when the node says so or
	 * when the keyboard reports a password variation. Number, phone, date and some text variations
	 * set noAutoIme. The label comes from the field's labelFor node when that has text. The
	 * current text is prefilled. Insert mode sends only an insert command, while replace mode also
	 * gives an append command for the control action.
	 */
	protected boolean simpleLineEditSub(final boolean isInsert)
	{
		AccessibilityNodeInfo inputFocus = QC.add(this.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if(inputFocus != null && !inputFocus.isEditable() && !isWebBrowserEditable()) {
			QC.recycle(inputFocus);
			inputFocus = null;
		}
		if(inputFocus == null) {
			this.playBeep("-G8");
			return false;
		}
		boolean password = inputFocus.isPassword();
		int noAutoIme = 0;
		if(m_bmsKeyboardConn != null && m_bmsKeyboardConn.IsInputAvailable()) {
			int inputType = m_bmsKeyboardConn.getInputType();
			// The class and variation masks split the input type. For example, TYPE_CLASS_TEXT
			// with TYPE_TEXT_VARIATION_EMAIL_ADDRESS sets noAutoIme.
			int inputClass = inputType & InputType.TYPE_MASK_CLASS;
			switch(inputClass) {
				default:
					break;
				case InputType.TYPE_CLASS_TEXT:
					int variation = inputType & InputType.TYPE_MASK_VARIATION;
					switch(variation) {
						case InputType.TYPE_TEXT_VARIATION_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
							password = true;
							break;

						// Input types for which the IME is not started automatically.
						case InputType.TYPE_TEXT_VARIATION_URI:
						case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
						case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
						case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
						case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
							noAutoIme = 1;
							break;
					}
					break;

				case InputType.TYPE_CLASS_NUMBER:
				case InputType.TYPE_CLASS_PHONE:
				case InputType.TYPE_CLASS_DATETIME:
					noAutoIme = 1;
					break;
			}
		}

		String inputLabel = this.getText(R.string.access_simpleedit_label).toString();
		if(password)
			inputLabel = this.getText(R.string.access_simpleedit_password_label).toString();
		AccessibilityNodeInfo labelNode = QC.add(inputFocus.getLabelFor());
		if(labelNode != null) {
			String rawText = new AccessNodeScan(this, this, m_accSet).getWholeTreeText(labelNode);
			if(rawText != null && rawText.length() > 0)
				inputLabel = rawText;
			QC.recycle(labelNode);
		}
		String det = null;
		CharSequence seq = inputFocus.getText();
		if(seq != null)
			det = seq.toString();
		QC.recycle(inputFocus);
		BmsEditReq bereq = new BmsEditReq();
		if(isInsert) {
			bereq.cmd = (password) ? "AccBCmd:PasswordInsert:" : "AccBCmd:LineInsert:";
		}
		else {
			bereq.cmd = (password) ? "AccBCmd:PasswordInput:" : "AccBCmd:LineInput:";
			bereq.ctrlCmd = (password) ? "AccBCmd:PasswordAppend:" : "AccBCmd:LineAppend:";
		}
		bereq.title = getText(R.string.access_simpleedit_title).toString();
		bereq.purpose = getText(R.string.access_simpleedit_purpose).toString();
		bereq.label = inputLabel;
		bereq.noAutoIme = noAutoIme;
		// Password requests never get the line input history.
		if(!password)
			m_lineInputHistory.load(bereq);
		if(det != null) {
			bereq.value = det;
			bereq.showValue = 1;
		}
		m_bmsAccessConn.srvSendMessage(bereq.toString());
		return true;
	}

	/**
	 * Saves non-empty text to history unless the flag is set. The keyboard connection takes the
	 * text with the method name when input is available; otherwise the text is written into the
	 * field directly.
	 */
	protected void lineInputCommand(final String str, final boolean isHistory, final String cmd)
	{
		if(!isHistory) {
			if(str.length() > 0)
				m_lineInputHistory.save(str);
		}
		if(m_bmsKeyboardConn.IsInputAvailable()) {
			// Now, the keyboard is launched.
			if(cmd != null)
				m_bmsKeyboardConn.appSendMessageParam(str, cmd);
			else
				m_bmsKeyboardConn.appSendMessage(str);
		}
		else
			setTextInputCommand(str, cmd);
	}

	/**
	 * keyLabels and keyNames are parallel arrays, so they must keep the same length and order. The
	 * terminal shows the labels and answers with "Param:" plus the matching name.
	 */
	protected void sendKeyInputCommand(final String cmdParam)
	{
		if(cmdParam.length() == 0) {
			// display key list.
			int keyLabels[] = {
				R.string.access_app_switch, R.string.access_keyname_call, R.string.access_keyname_endcall, R.string.access_keyname_camera, R.string.access_keyname_focus,
				R.string.access_keyname_headsethook, R.string.access_keyname_search, R.string.access_keyname_settings, R.string.access_keyname_enter, R.string.access_keyname_space
			};
			String[] keyNames = {
				"Appsw", "Call", "Endcall", "Camera", "Focus",
				"Headset", "Search", "Settings", "Ret", "Space"
			};
			BmsSelReq bsreq = new BmsSelReq();
			bsreq.cmd = "AccBCmd:SendKeyInputParam:";
			bsreq.title = getText(R.string.access_sendkeyinput_title).toString();
			bsreq.purpose = String.format(getText(R.string.access_sendkeyinput_purpose).toString());
			bsreq.initpos = 0;
			bsreq.value = keyNames[0];
			for(int i = 0; i < keyLabels.length; i++) {
				bsreq.addItem(getText(keyLabels[i]).toString(), keyNames[i]);
			}
			m_bmsAccessConn.srvSendMessage(bsreq.toString());
		}
		else if(cmdParam.startsWith("Param:")) {
			// request key input.
			sendKeyInputSub(cmdParam.substring(6));
		}
	}

	/**
	 * The key goes only through the keyboard connection. When no input is available, nothing
	 * happens and nothing is reported.
	 */
	protected void sendKeyInputSub(final String keyName)
	{
		if(m_bmsKeyboardConn.IsInputAvailable()) {
			m_bmsKeyboardConn.appSendKeyInput(keyName, 0);
		}
	}
	//endregion

	//region Node labels, search, mail/phone input
    protected void editNodeLabelCommand(String command) {
        // Answers the editor from editLabelSub. Non-empty text sets the label for
        // m_labelingResName, and empty text removes it. Clearing and restoring accessibility focus
        // raises a new focus event, so scan reports the node again with its new label.
        if (command.startsWith("Param:")) {
            if (m_labelingResName == null)
                return;
            String paramLabel = command.substring(6);
            int msgID;
            if (paramLabel.length() > 0) {
                // 登録
                m_nodeLabel.setLabel(m_labelingResName, paramLabel);
                msgID = R.string.access_set_nodelabel;
            }
            else {
                // 削除
                m_nodeLabel.removeLabel(m_labelingResName);
                msgID = R.string.access_unset_nodelabel;
            }
            AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
            if (nodeInfo != null) {
                // ラベルを再表示させる
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.getId());
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                QC.recycle(nodeInfo);
            }
            sendToastMessage(msgID);
        }
        else {
            if (m_gbl.m_bmsVersionKey < 1) {
                sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
                return;
            }
            editLabelSub();
        }
    }

    /**
     * Only nodes with a view resource id can be labelled. The id is kept for the answer step.
     */
    protected boolean editLabelSub() {
        AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
        if (nodeInfo == null)
            return false;
        String currentResName = nodeInfo.getViewIdResourceName();
        if (currentResName == null) {
            QC.recycle(nodeInfo);
            sendToastMessage(R.string.access_cannot_set_label_here);
            return false;
        }
        m_labelingResName = currentResName;
        String currentLabel = m_nodeLabel.getLabelDefault(currentResName);
        BmsEditReq editReq = new BmsEditReq();
        editReq.cmd = "AccBCmd:EditLabelParam:";
        editReq.title = getText(R.string.access_editlabel_title).toString();
        editReq.purpose = getText(R.string.access_editlabel_purpose).toString();
        editReq.label = getText(R.string.access_editlabel_label).toString();
        if (currentLabel != null) {
            editReq.value = currentLabel;
            // showValue is 1 only when isRegistered reports the name, so a value that comes only
            // from getLabelDefault is sent with showValue 0.
            editReq.showValue = m_nodeLabel.isRegistered(currentResName) ? 1 : 0;
        }
        editReq.noAutoIme = 1;
        m_bmsAccessConn.srvSendMessage(editReq.toString());
        return true;
    }

    /**
     * Moves to the next node that has a label. 0 from moveToNext means none was found after the
     * focus.
     */
    protected boolean gotoNextLabel() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setNodeLabelMode();
        if (nodeScan.moveToNext(true) == 0) {
            sendToastMessage(R.string.access_no_nodelabel_after);
            return false;
        }
        return true;
    }

    protected boolean gotoPreviousLabel() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setNodeLabelMode();
        if (nodeScan.moveToPrevious(true) == 0) {
            sendToastMessage(R.string.access_no_nodelabel_before);
            return false;
        }
        return true;
    }

    /**
     * A count of 0 or more is treated as success. The focus is cleared and set again so the
     * current node is reported with any imported label.
     */
    protected void importNodeLabelCommand() {
        ClipOperation clipop = new ClipOperation(this);
        CharSequence sequence = clipop.getText();
        if (sequence != null) {
            int nCount = m_nodeLabel.importData(sequence.toString());
            if (nCount >= 0) {
                AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
                if (nodeInfo != null) {
                    nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.getId());
                    nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                    QC.recycle(nodeInfo);
                }
                String msgfmt = getText(R.string.access_import_node_labels).toString();
                sendToastMessage(String.format(msgfmt, nCount));
                return;
            }
        }
        sendToastMessage(R.string.access_cannot_import_node_labels);
    }

    /**
     * Puts all labels on the clipboard, or shows the failure toast when exportData returns null.
     */
    protected void exportNodeLabelCommand() {
        String text = m_nodeLabel.exportData();
        if (text != null) {
            ClipOperation clipop = new ClipOperation(this);
            clipop.setText(text);
            sendToastMessage(R.string.access_export_node_labels);
            return;
        }
        sendToastMessage(R.string.access_cannot_export_node_labels);
    }

    /**
     * An empty parameter opens a keyword editor prefilled with the last keyword. The "Param:"
     * answer splits the keyword on spaces, so "red apple" matches nodes containing either word,
     * saves it to history and lists the matches. An empty answer clears the active keywords.
     */
    protected void searchNewCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchNewParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchnew_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchNewSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * With keywords already set, an empty parameter searches at once instead of asking. Otherwise
     * it follows the same two-step pattern as searchNewCommand.
     */
    protected void searchNextCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchNextParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchnext_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchNextSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchNextSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Same as searchNextCommand but searches backwards from the focus.
     */
    protected void searchPreviousCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchPreviousParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchprevious_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchPreviousSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchPreviousSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Same as searchNextCommand but starts from the top of the window.
     */
    protected void searchFromFirstCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchFromFirstParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchfromfirst_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchFromFirstSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchFromFirstSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Lists nodes whose text contains any keyword, in the same format as the jump list, with the
     * item at or after the focus preselected.
     */
    protected void searchNewSub() {
        boolean longFormat = false;
        AccessibilityNodeInfo root = QC.add(getRootInActiveWindow());
        if (root == null)
            return;
        List<MoveItem> items = new ArrayList<MoveItem>();
        AccessibilityNodeInfo afNode = getAccessibilityFocus();
        int selected = makeTextHashList(root, afNode, m_keywords, longFormat, items);
        if (items.size() == 0) {
            if (afNode != null)
                QC.recycle(afNode);
            sendToastMessage(R.string.access_searchfromfirst_nomatch);
            return;
        }
        BmsSelReq selReq = new BmsSelReq();
        selReq.cmd = "AccBCmd:MoveToHashCode:";
        selReq.ctrlCmd = "AccBCmd:ClickByHashCode:";
        selReq.title = getText(R.string.access_movetohashcode_title).toString();
        String msgfmt = getText(R.string.access_movetohashcode_param).toString();
        selReq.purpose = String.format(msgfmt, items.size());
        selReq.initpos = selected;
        if (selected >= 0) {
            if (selected >= items.size())
                selected = items.size() - 1;
            if (selected >= 0)
                selReq.value = items.get(selected).hashCode;
        }
        for (MoveItem item : items) {
            selReq.addItem(item.line, item.hashCode);
        }
        m_bmsAccessConn.srvSendMessage(selReq.toString());
        if (afNode != null)
            QC.recycle(afNode);
    }

    /**
     * A result of 0 from the move means no node after the focus contains a keyword.
     */
    protected void searchNextSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToNext(true) == 0) {
            sendToastMessage(R.string.access_searchnext_nomatch);
        }
    }

    protected void searchPreviousSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToPrevious(true) == 0) {
            sendToastMessage(R.string.access_searchprevious_nomatch);
        }
    }

    protected void searchFromFirstSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToTop(true) == 0) {
            sendToastMessage(R.string.access_searchfromfirst_nomatch);
        }
    }

    /**
     * The "Param:" answer saves the keyword and starts an auto left swipe that stops on the first
     * focused node containing a keyword.
     */
    protected void searchLeftCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchLeftParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchleft_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                performActionSwipeCommand("AutoLeftSearch");
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Same as searchLeftCommand, but the auto swipe goes right.
     */
    protected void searchRightCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchRightParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchright_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                performActionSwipeCommand("AutoRightSearch");
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Unlike the other search commands, an empty answer leaves the previous keywords in place.
     */
    protected void searchWebCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
         }
         if (command.length() == 0) {
             BmsEditReq editReq = new BmsEditReq();
             editReq.cmd = "AccBCmd:SearchWebParam:";
             editReq.title = getText(R.string.access_searchweb_title).toString();
             editReq.purpose = getText(R.string.access_searchweb_purpose).toString();
             editReq.label = getText(R.string.access_searchweb_label).toString();
             editReq.value = m_searchKeyword;
             m_searchKeywordHistory.load(editReq);
             m_bmsAccessConn.srvSendMessage(editReq.toString());
             return;
         }
         if (command.startsWith("Param:")) {
             String tmpKeyWord = command.substring(6);
             if (tmpKeyWord.length() > 0) {
                 m_searchKeyword = tmpKeyWord;
                 m_keywords = m_searchKeyword.split(" ", 0);
                 m_searchKeywordHistory.save(m_searchKeyword);
                 searchWebSub(tmpKeyWord);
             }
         }
    }

    /**
     * Starts a web search only when some activity resolves ACTION_WEB_SEARCH, so a device without
     * one does nothing.
     */
    protected void searchWebSub(String keyword) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SearchManager.QUERY, keyword);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * An answer of the form "name=address" registers a contact. Any other answer filters contacts
     * by substring of name or address, with empty matching all. The terminal's choice comes back
     * as LineInput, or LineAppendComma to add it after a comma. A leading "=" is not a
     * registration because indexOf must be above 0.
     */
    protected void inputMailAddressCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:InputMailAddressParam:";
            editReq.title = getText(R.string.access_searchmailaddress_title).toString();
            editReq.purpose = getText(R.string.access_searchmailaddress_purpose).toString();
            editReq.label = getText(R.string.access_personal_label).toString();
            editReq.noAutoIme = 1;
            m_personalKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            String keyword = command.substring(6);
            if (keyword.indexOf("=") > 0) {
                // 登録コマンド
                registerMailAddress(keyword);
                return;
            }
            if (keyword.length() > 0)
                m_personalKeywordHistory.save(keyword);
            ContactInfo contactInfo = new ContactInfo(this);
            contactInfo.loadData();
            List<AddressPickup> list = AddressPickup.makeList(contactInfo, null, null, null);
            if (list.size() == 0) {
                sendToastMessage(R.string.access_searchmailaddress_nomatch);
                return;
            }
            BmsSelReq selReq = new BmsSelReq();
            selReq.cmd = "AccBCmd:LineInput:";
            selReq.ctrlCmd = "AccBCmd:LineAppendComma:";
            selReq.title = getText(R.string.access_inputmailaddress_title).toString();
            selReq.purpose = getText(R.string.access_inputmailaddress_purpose).toString();
            for (AddressPickup item : list) {
                if (keyword.length() > 0
                    && item.displayName.indexOf(keyword) < 0
                    && item.mailAddress.indexOf(keyword) < 0)
                {
                    continue;
                }
                String text = String.format("%s %s %s", item.displayName, item.label, item.mailAddress);
                selReq.addItem(text, item.mailAddress);
            }
            if (selReq.size() == 0) {
                sendToastMessage(R.string.access_searchmailaddress_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(selReq.toString());
        }
    }

    /**
     * The split is limited to two parts, so "Ann=a=b" registers name "Ann" with address "a=b". An
     * address already stored under the same name is only reported.
     */
    protected void registerMailAddress(String keyword) {
        String[] items = keyword.split("=", 2);
        if (items.length >= 2) {
            ContactNoteUtil util = new ContactNoteUtil(this);
            String oldname = util.getNameByAddress(items[1]);
            if (oldname != null && oldname.equals(items[0])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_email_address_already_registered);
                return;
            }
            if (util.insertEmailContact(items[0], items[1])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_email_address_registered);
            }

        }
    }

    /**
     * Same flow as inputMailAddressCommand, with phone numbers.
     */
    protected void inputPhoneNumberCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:InputPhoneNumberParam:";
            editReq.title = getText(R.string.access_searchphonenumber_title).toString();
            editReq.purpose = getText(R.string.access_searchphonenumber_purpose).toString();
            editReq.label = getText(R.string.access_personal_label).toString();
            editReq.noAutoIme = 1;
            m_personalKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            String keyword = command.substring(6);
            if (keyword.indexOf("=") > 0) {
                // 登録コマンド
                registerPhoneNumber(keyword);
                return;
            }
            if (keyword.length() > 0)
                m_personalKeywordHistory.save(keyword);
            ContactInfo contactInfo = new ContactInfo(this);
            contactInfo.loadData();
            List<PhonePickup> list = PhonePickup.makeList(contactInfo, null, null);
            if (list.size() == 0) {
                sendToastMessage(R.string.access_searchphonenumber_nomatch);
                return;
            }
            BmsSelReq selReq = new BmsSelReq();
            selReq.cmd = "AccBCmd:LineInput:";
            selReq.ctrlCmd = "AccBCmd:LineAppendComma:";
            selReq.title = getText(R.string.access_inputphonenumber_title).toString();
            selReq.purpose = getText(R.string.access_inputphonenumber_purpose).toString();
            for (PhonePickup item : list) {
                if (keyword.length() > 0
                    && item.userName.indexOf(keyword) < 0
                    && item.phoneNumber.indexOf(keyword) < 0)
                {
                    continue;
                }
                String text = String.format("%s %s %s", item.userName, item.label, item.phoneNumber);
                selReq.addItem(text, item.phoneNumber);
            }
            if (selReq.size() == 0) {
                sendToastMessage(R.string.access_searchphonenumber_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(selReq.toString());
        }
    }

    /**
     * Same as registerMailAddress, with phone numbers.
     */
    protected void registerPhoneNumber(String keyword) {
        String[] items = keyword.split("=", 2);
        if (items.length >= 2) {
            ContactNoteUtil util = new ContactNoteUtil(this);
            String oldname = util.getNameByPhoneNumber(items[1]);
            if (oldname != null && oldname.equals(items[0])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_phone_number_already_registered);
                return;
            }
            if (util.insertPhoneContact(items[0], items[1])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_phone_number_registered);
            }
        }
    }
	//endregion

	//region URL, alias, move & browser commands
    protected void inputUrlCommand(String cmdParam) {
        // If an URL is focused, hand it to the terminal to register as a favorite
        AccessibilityNodeInfo focusNode = getAccessibilityFocus();
        // A focused node whose text starts with "http" is passed to the terminal's favorites
        // editor before the version check, so this works with any terminal version.
        if (focusNode != null) {
            String urlStr = new AccessNodeScan(this, this, m_accSet).getWholeTreeText(focusNode);
            QC.recycle(focusNode);
            if (urlStr != null && urlStr.startsWith("http")) {
                execBmsTerminal(MainMenuActivity.class, ".web:SetFavorites:" + urlStr, true);
                return;
            }
        }

        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }

        if (cmdParam.length() == 0) {
            // Request site's keywords
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:InputUrlParam:";
            bmsEditReq.title = getText(R.string.access_searchurl_title).toString();
            bmsEditReq.purpose = getText(R.string.access_searchurl_purpose).toString();
            bmsEditReq.label = getText(R.string.access_sitename_label).toString();
            bmsEditReq.noAutoIme = 1;
            m_siteKeywordHistory.load(bmsEditReq);
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Open Web page of URL, by searching Web Data/Favorites
            String keywordsStr = cmdParam.substring(6);
            // "Title=http..." registers a favorite. An answer that itself starts with http is
            // treated as a search keyword.
            if (!keywordsStr.startsWith("http") && keywordsStr.indexOf("=http") > 0) {
                registerUrl(keywordsStr);
                return;
            }

            // Save keywords to History
            if (keywordsStr.length() > 0) {
                m_siteKeywordHistory.save(keywordsStr);
            }

            // Get Web Data / Favorites, and load it if required
            WebData_Favorites wdFavorites = null;
            // Uses the cached favorites when present, otherwise loads web data. It stops quietly
            // when there is no data or no favorites.
            if (m_gbl.m_webData != null) {
                wdFavorites = m_gbl.m_webData.favorites;
            }
            if (wdFavorites == null) {
                WebData webData = WebData.loadData(this);
                if (webData == null) {
                    return;
                } else {
                    wdFavorites = webData.favorites;
                    if (wdFavorites == null) {
                        return;
                    }
                }
            }

            // Search by keywords in favorite list, and Request page list
            List<WebData_PageInfo> pagesList = wdFavorites.getList();
            if (pagesList.size() == 0) {
                sendToastMessage(R.string.access_searchurl_nomatch);
                return;
            }
            BmsSelReq bmsSelReq = new BmsSelReq();
            bmsSelReq.cmd = "AccBCmd:OpenUrl:";
            bmsSelReq.ctrlCmd = "AccBCmd:OpenWeb:";
            bmsSelReq.title = getText(R.string.access_inputurl_title).toString();
            bmsSelReq.purpose = getText(R.string.access_inputurl_purpose).toString();
            for (WebData_PageInfo pageInfo : pagesList) {
                // An empty keyword lists every favorite. Otherwise title or URL must contain it.
                if (keywordsStr.length() == 0 || pageInfo.title.indexOf(keywordsStr) >= 0 || pageInfo.url.indexOf(keywordsStr) >= 0) {
                    bmsSelReq.addItem(String.format("%s %s", pageInfo.title, pageInfo.url), pageInfo.url);
                }
            }
            if (bmsSelReq.size() == 0) {
                sendToastMessage(R.string.access_searchurl_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(bmsSelReq.toString());
        }
    }

    /**
     * Only strings starting with "http" are opened, and a missing browser gives false.
     */
    protected boolean openUrlCommand(String urlStr) {
        if (urlStr == null || !urlStr.startsWith("http")) {
            return false;
        }
        Uri uri = Uri.parse(urlStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the URL in this app's own web view through the menu activity, not in an external
     * browser.
     */
    protected boolean openWebBrowserCommand(String urlStr) {
        if (urlStr == null || !urlStr.startsWith("http")) {
            return false;
        }
        execBmsTerminal(MainMenuActivity.class, ".web:" + urlStr, true);
        return true;
    }

    /**
     * The new favorite is saved through the object it was added to: freshly loaded web data, or
     * the cached m_webData. A URL already present is only reported, with its existing title.
     */
    protected void registerUrl(String titleUrl) {
        // Separate title and URL
        String[] mapParts = titleUrl.split("=", 2);
        if (mapParts.length != 2) {
            return;
        }
        String title = mapParts[0];
        String url = mapParts[1];
        if (!url.startsWith("http")) {
            return;
        }

        // Get Web Data / Favorites, and load it if required
        WebData_Favorites wdFavorites = null;
        if (m_gbl.m_webData != null) {
            wdFavorites = m_gbl.m_webData.favorites;
        }
        WebData webData = null;
        if (wdFavorites == null) {
            webData = WebData.loadData(this);
            if (webData == null) {
                return;
            } else {
                wdFavorites = webData.favorites;
                if (wdFavorites == null) {
                    return;
                }
            }
        }

        // Register the page as a new favorite.
        String existingTitle = wdFavorites.hasUrl(url);
        if (existingTitle != null) {
            // This page was already registered. Do nothing.
            sendToastMessage(String.format(getText(R.string.access_favorite_page_already_registered).toString(), existingTitle));
        } else {
            // Add this page
            if (wdFavorites.add(new WebData_PageInfo(title, url))) {
                // Save Web Data / Favorites
                if (webData != null) {
                    webData.saveData(this);
                } else if (m_gbl.m_webData != null) {
                    m_gbl.m_webData.saveData(this);
                }
                sendToastMessage(String.format(getText(R.string.access_favorite_page_registered).toString(), title));
            }
        }
    }

    /**
     * Moves accessibility focus to the node the framework finds in the given View direction from
     * the current focus, and does nothing when there is none.
     */
    protected void moveAccessibilityFocusCommand(int direction) {
        AccessibilityNodeInfo focusNode = getAccessibilityFocus();
        if (focusNode == null) {
            return;
        }
        AccessibilityNodeInfo nextFocusNode = focusNode.focusSearch(direction);
        QC.recycle(focusNode);
        if (nextFocusNode != null) {
            nextFocusNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
            QC.recycle(nextFocusNode);
        }
    }

    /**
     * Needs terminal version key 1 and an unlocked device. An empty parameter asks for an alias
     * using the command line history, and the answer is saved to history and run through
     * execShortcut.
     */
    protected void execAliasCommand(String cmdParam) {
        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        // Check if lock-screen
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            BmsAcc bmsAcc = new BmsAcc("Display");
            bmsAcc.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(bmsAcc.speech);
            }
            return;
        }
        if (cmdParam.length() == 0) {
            // Edit an alias to exec App
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:ExecAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_execalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.noAutoIme = 1;
            m_cmdLineHistory.load(bmsEditReq);
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Exec the shortcut of the entered alias
            String alias = cmdParam.substring(6);
            if (alias.length() > 0) {
                m_cmdLineHistory.save(alias);
                execShortcut(alias);
            }
        }
    }

    /**
     * Works in three steps. An empty parameter picks the target (the launcher selection, or the
     * foreground app's only entry point, or a choice among several) and asks for an alias. "App:"
     * finishes the choice. "Param:" sets the alias, or removes the old one when the answer is
     * empty.
     */
    protected void setAliasCommand(String cmdParam) {
        if (m_gbl.m_bmsVersionKey < 1) {
            // This BMS version does not support this feature!
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        // Check if lock-screen
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            BmsAcc bmsAcc = new BmsAcc("Display");
            bmsAcc.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(bmsAcc.speech);
            }
            return;
        }
        if (cmdParam.length() == 0) {
            // Confirm app entry-point
            m_targetAppInfo = getLauncherSelection();
            if (m_targetAppInfo == null) {
                String packageName = getCurrentAppPackageName();
                if (packageName == null) {
                    return;
                }
                // Get all entry-points of the app which is used in foreground
                List<AppInfo> appList = MyAppListUI.getAppListByPackageName(this, packageName);
                if (appList.size() == 0) {
                    return;
                }
                if (appList.size() != 1) {
                    // Select an entry-point
                    m_candidateAppList = appList;
                    selectAppCmd(getText(R.string.access_shortcutalias_selectclass_title).toString(),
                            String.format(getText(R.string.access_shortcutalias_selectclass_purpose).toString(), appList.size()),
                            "AccBCmd:SetAliasApp:",
                            appList);
                    return;
                } else {
                    m_targetAppInfo = appList.get(0);
                }
            }
            // Set an alias to the app
            String aliasPrev = getAppAlias(m_targetAppInfo);
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:SetAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_setalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.value = aliasPrev;
            bmsEditReq.showValue = 1;
            bmsEditReq.noAutoIme = 1;
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("App:")) {
            // App entry-point Selected. Edit an alias to be given to the app
            if (m_candidateAppList == null) {
                return;
            }
            String className = cmdParam.substring(4);
            for (AppInfo appInfo : m_candidateAppList) {
                String classNameStr = appInfo.classNameStr();
                if (classNameStr != null && classNameStr.equals(className)) {
                    m_targetAppInfo = appInfo;
                    break;
                }
            }
            m_candidateAppList = null;
            if (m_targetAppInfo == null) {
                return;
            }

            String aliasPrev = getAppAlias(m_targetAppInfo);
            BmsEditReq bmsEditReq = new BmsEditReq();
            bmsEditReq.cmd = "AccBCmd:SetAliasParam:";
            bmsEditReq.title = getText(R.string.access_shortcutalias_title).toString();
            bmsEditReq.purpose = getText(R.string.access_setalias_purpose).toString();
            bmsEditReq.label = getText(R.string.access_shortcutalias_label).toString();
            bmsEditReq.value = aliasPrev;
            bmsEditReq.showValue = 1;
            bmsEditReq.noAutoIme = 1;
            m_bmsAccessConn.srvSendMessage(bmsEditReq.toString());
        } else if (cmdParam.startsWith("Param:")) {
            // Edit Done. Register / Update / Remove an alias of the app
            if (m_targetAppInfo == null) {
                return;
            }
            String aliasPrev = getAppAlias(m_targetAppInfo);
            String alias = cmdParam.substring(6);
            PackageClassInfo targetPackageClassInfo = m_targetAppInfo.getPackageClassInfo();
            if (alias.length() > 0) {
                setShortcut(alias, targetPackageClassInfo);
            } else if (aliasPrev.length() > 0) {
                unsetAlias(aliasPrev);
            }
        }
    }

    /**
     * Does nothing for one app or fewer, because those cases are decided without asking. The first
     * entry is preselected, and each item's value is its class name.
     */
    protected void selectAppCmd(String title, String purpose, String command, List<AppInfo> appList) {
        if (1 >= appList.size()) {
            return;
        }
        BmsSelReq bmsSelReq = new BmsSelReq();
        bmsSelReq.cmd = command;
        bmsSelReq.title = title;
        bmsSelReq.purpose = purpose;
        bmsSelReq.initpos = 0;
        bmsSelReq.value = appList.get(0).classNameStr();
        for (AppInfo appInfo : appList) {
            bmsSelReq.addItem(appInfo.labelStr(), appInfo.classNameStr());
        }
        m_bmsAccessConn.srvSendMessage(bmsSelReq.toString());
    }

    /**
     * A "Detailed" suffix is stripped and turned into the flag, so "MoveToNextDetailed" calls
     * moveToNext(true). Returns -1 for unknown names, and 0 (after a beep) when the move fails.
     */
    protected int performActionMoveCommand(String moveCmdStr) {
        int retval = -1;
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        boolean detailedOutput = false;
        if (moveCmdStr.endsWith("Detailed")) {
            moveCmdStr = moveCmdStr.substring(0, moveCmdStr.length() - "Detailed".length());
            detailedOutput = true;
        }
        if (moveCmdStr.equals("MoveToTop")) {
            retval = nodeScan.moveToTop(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNext")) {
            retval = nodeScan.moveToNext(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPrevious")) {
            retval = nodeScan.moveToPrevious(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToLast")) {
            retval = nodeScan.moveToLast(detailedOutput);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextGroup")) {
            retval = nodeScan.moveToNextGroup(detailedOutput);
            if (retval != 0) {
                // Report the nested position of the focused node to BMS
                String nestedPositionInfo = nodeScan.getNestedPositionInfo();
                if (nestedPositionInfo != null) {
                    BmsAcc bmsAcc = new BmsAcc("Display");
                    bmsAcc.focusPosition = nestedPositionInfo;
                    m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
                }
            } else {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousGroup")) {
            retval = nodeScan.moveToPreviousGroup(detailedOutput);
            if (retval != 0) {
                // Report the nested position of the focused node to BMS
                String nestedPositionInfo = nodeScan.getNestedPositionInfo();
                if (nestedPositionInfo != null) {
                    BmsAcc bmsAcc = new BmsAcc("Display");
                    bmsAcc.focusPosition = nestedPositionInfo;
                    m_bmsAccessConn.srvSendMessage(bmsAcc.toString());
                }
            } else {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextSibling")) {
            retval = nodeScan.moveToNextSibling();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousSibling")) {
            retval = nodeScan.moveToPreviousSibling();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("ScrollBackward")) {
            retval = nodeScan.scrollBackward();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("ScrollForward")) {
            retval = nodeScan.scrollForward();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextActionable")) {
            retval = nodeScan.moveToNextActionable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousActionable")) {
            retval = nodeScan.moveToPreviousActionable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextEditable")) {
            retval = nodeScan.moveToNextEditable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousEditable")) {
            retval = nodeScan.moveToPreviousEditable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextListItem")) {
            retval = nodeScan.moveToNextListItem();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousListItem")) {
            retval = nodeScan.moveToPreviousListItem();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextList")) {
            retval = nodeScan.moveToNextList();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousList")) {
            retval = nodeScan.moveToPreviousList();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextScrollable")) {
            retval = nodeScan.moveToNextScrollable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousScrollable")) {
            retval = nodeScan.moveToPreviousScrollable();
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToNextWindow")) {
            // Window moves get the current window list, which is released after the move.
            List<AccessibilityWindowInfo> windows = QC.add(getWindows());
            retval = nodeScan.moveToNextWindow(windows);
            QC.recycle(windows);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("MoveToPreviousWindow")) {
            List<AccessibilityWindowInfo> windows = QC.add(getWindows());
            retval = nodeScan.moveToPreviousWindow(windows);
            QC.recycle(windows);
            if (retval == 0) {
                playBeep("-G8");
            }
        } else if (moveCmdStr.equals("SetMark")) {
            // Setting a mark always counts as success, even when there was no focus to mark.
            retval = 1;
            setMark();
        } else if (moveCmdStr.equals("GotoMark")) {
            retval = gotoMark();
            if (retval == 0) {
                playBeep("-G8");
            }
        }
        return retval;
    }

    /**
     * "NextSect2" looks for the next H2, and "PreviousButton" the previous BUTTON. When
     * browserCmdTag gives null, browserCmdTags is tried for a list of elements. Both a failed move
     * and an unknown name beep.
     */
    protected int performActionBrowserCommand(String browserCmdStr) {
        int retval = 0;

        if (browserCmdStr.startsWith("Next")) {
            String element = browserCmdTag(browserCmdStr.substring(4));
            if (element != null) {
                retval = MoveToNextHtmlItem(element);
            } else {
                String[] elements = browserCmdTags(browserCmdStr.substring(4));
                if (elements != null) {
                    retval = MoveToNextHtmlItem(elements);
                }
            }
        } else if (browserCmdStr.startsWith("Previous")) {
            String element = browserCmdTag(browserCmdStr.substring(8));
            if (element != null) {
                retval = MoveToPreviousHtmlItem(element);
            } else {
                String[] elements = browserCmdTags(browserCmdStr.substring(8));
                if (elements != null) {
                    retval = MoveToPreviousHtmlItem(elements);
                }
            }
        }

        if (retval == 0) {
            playBeep("-G8");
        }
        return retval;
    }

    /**
     * Maps the command's element name to the HTML element string, or null when none is listed.
     */
    protected String browserCmdTag(String tagPart) {
        String element = null;
        if (tagPart.startsWith("Sect")) {
            if (tagPart.equals("Sects")) {
                element = "SECTION";
            } else if (tagPart.equals("Sect1")) {
                element = "H1";
            } else if (tagPart.equals("Sect2")) {
                element = "H2";
            } else if (tagPart.equals("Sect3")) {
                element = "H3";
            } else if (tagPart.equals("Sect4")) {
                element = "H4";
            } else if (tagPart.equals("Sect5")) {
                element = "H5";
            } else if (tagPart.equals("Sect6")) {
                element = "H6";
            }
        } else {
            if (tagPart.equals("Button")) {
                element = "BUTTON";
            } else if (tagPart.equals("Link")) {
                element = "LINK";
            } else if (tagPart.equals("Table")) {
                element = "TABLE";
            }
        }
        return element;
    }

    protected String[] browserCmdTags(String tagPart) {
        String[] elements = null;
        if (tagPart.equals("Sects")) {
            elements = new String[]{"H1", "H2", "H3", "H4", "H5", "H6"};
        }
        return elements;
    }

    /**
     * The element name goes in under the string key "ACTION_ARGUMENT_HTML_ELEMENT_STRING". The
     * action is tried on the accessibility focus and then on its ancestors.
     */
    protected int MoveToNextHtmlItem(String element) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", element);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToNextHtmlItem(String[] elements) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putStringArray("ACTION_ARGUMENT_HTML_ELEMENT_STRING", elements);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToPreviousHtmlItem(String element) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", element);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }

    protected int MoveToPreviousHtmlItem(String[] elements) {
        int retval = 0;
        Bundle args = new Bundle();
        args.putStringArray("ACTION_ARGUMENT_HTML_ELEMENT_STRING", elements);
        if (performActionRecursive(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_HTML_ELEMENT.getId(), args)) {
            retval = 1;
        }
        return retval;
    }
	//endregion

	//region Edit/global/swipe/recursive commands
	protected boolean performActionEditCommand(String command) {
		// Every action needs an editable input focus, and otherwise beeps. Successful copy, cut,
		// paste and clear send the resulting text back. Paste selects all first so the clipboard
		// replaces the whole text. ClearFocus also hides the soft keyboard, and scan turns it back
		// to automatic on the next view focus.
		boolean performed = false;
		AccessibilityNodeInfo info = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if (info == null) {
			playBeep("-G8");
			return false;
		}
		if (!info.isEditable()) {
			QC.recycle(info);
			playBeep("-G8");
			return false;
		}
		if (command.equals("GetTextInput")) {
			performed = getTextInput(info, 0);
		} else if (command.equals("CopyInput")) {
			if (selectAllText(info)) {
				performed = info.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY
								.getId());
				if (performed) {
					getTextInput(info, 0);
				}
			}
		} else if (command.equals("CutInput")) {
			if (selectAllText(info)) {
				performed = info.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_CUT
								.getId());
				if (performed) {
					getTextInput(info, 0);
				}
			}
		} else if (command.equals("PasteInput")) {
			selectAllText(info);
			performed = info.performAction(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE
							.getId());
			if (performed) {
				getTextInput(info, 0);
			}
		} else if (command.equals("ClearInput")) {
			performed = setText(info, null);
			if (performed) {
				getTextInput(info, 0);
			}
		} else if (command.equals("ClearFocus")) {
			performed = info.performAction(
					AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS
							.getId());
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				SoftKeyboardController controller = getSoftKeyboardController();
				if (controller != null) {
					controller
							.setShowMode(AccessibilityService.SHOW_MODE_HIDDEN);
					sendToastMessage(R.string.access_soft_keyboard_hidden);
				}
			}
		}
		QC.recycle(info);
		if (!performed) {
			playBeep("-G8");
		}
		return performed;
	}

	/**
	 * Reports success without acting when the text is empty or already fully selected. For "abc"
	 * with selection 0..3 it returns true at once; otherwise it sets selection 0..3.
	 */
	protected boolean selectAllText(AccessibilityNodeInfo info) {
		CharSequence cs = info.getText();
		if (cs == null)
			return true;
		int cslen = cs.length();
		if (cslen == 0)
			return true;
		int sel_start = info.getTextSelectionStart();
		int sel_end = info.getTextSelectionEnd();
		if (sel_start == 0 && sel_end == cslen)
			return true;
		boolean performed = false;
		Bundle arguments = new Bundle();
		arguments.putInt(
				AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
		arguments.putInt(
				AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cs
						.length());
		performed = info
				.performAction(
						AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION
								.getId(), arguments);
		return performed;
	}

	/**
	 * With flags 0 a field with no text sends nothing and returns false. With flags 1 it sends an
	 * empty string, so the terminal can still open its editor.
	 */
	protected boolean getTextInput(AccessibilityNodeInfo info, int flags) {
		String app_str;
		CharSequence cs = info.getText();
		if (cs == null) {
			if (flags == 0) {
				return false;
			} else {
				app_str = "";
			}
		} else {
			app_str = cs.toString();
		}
		BmsAction bmsAct = new BmsAction("AccessTextInput", null, null);
		bmsAct.text = AppStrToBmsStr(app_str);
		bmsAct.flags = flags;
		m_bmsAccessConn.srvSendMessage(bmsAct.toString());
		return true;
	}

	/**
	 * Turns each line feed not preceded by a carriage return into a carriage return, so
	 * "a\nb\r\nc" becomes "a\rb\r\nc". Working on UTF-8 bytes is fine here because multi-byte
	 * sequences never contain the byte 0x0a.
	 */
	public String AppStrToBmsStr(String app_str) {
		if (app_str != null && app_str.length() != 0) {
			byte[] bytes = app_str.getBytes();
			int size = bytes.length;
			for (int i = 0; i < size; i++) {
				if (bytes[i] == 0x0a) {
					if (i == 0 || bytes[i - 1] != 0x0d) {
						bytes[i] = 0x0d;
					}
				}
			}
			return new String(bytes);
		} else {
			return app_str;
		}
	}

	/**
	 * Works out the new field text from the method. Append adds the text, AppendComma adds a comma
	 * first only when the field is non-empty, and Insert replaces the selection. For example,
	 * "hello world" with selection 6..11 and text "there" gives "hello there". With no selection
	 * (-1) the prefix is empty and the suffix is the whole text, so the new text goes in front. A
	 * field with no text is simply replaced.
	 */
	protected boolean setTextInputCommand(String bms_text, String set_method) {
		AccessibilityNodeInfo info = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
		if (info == null) {
			playBeep("-G8");
			return false;
		}
		if (!info.isEditable()) {
			QC.recycle(info);
			playBeep("-G8");
			return false;
		}
		String text = bms_text;
		if (set_method != null) {
			CharSequence cs = info.getText();
			if (cs != null) {
				String app_str = cs.toString();
				if (set_method.equals("Append")) {
					text = app_str + bms_text;
				} else if (set_method.equals("AppendComma")) {
					if (app_str.length() > 0) {
						text = String.format("%s,%s", app_str, bms_text);
					}
				} else if (set_method.equals("Insert")) {
					int sel_start = info.getTextSelectionStart();
					int sel_end = info.getTextSelectionEnd();
					String prefix;
					String suffix;
					if (sel_start > 0) {
						prefix = app_str.substring(0, sel_start);
					} else {
						prefix = "";
					}
					if (sel_end < app_str.length()) {
						suffix = app_str.substring(Math.max(sel_end, 0));
					} else {
						suffix = "";
					}
					text = String.format("%s%s%s", prefix, bms_text, suffix);
				}
			}
		}
		boolean result = setText(info, text);
		QC.recycle(info);
		if (!result) {
			playBeep("-G8");
		}
		return result;
	}

	/**
	 * Null text sends ACTION_SET_TEXT with no argument, which is how ClearInput empties a field.
	 */
	protected boolean setText(AccessibilityNodeInfo info, String text) {
		boolean performed = false;
		if (text != null) {
			Bundle arguments = new Bundle();
			arguments.putCharSequence(
					AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
					text);
			performed = info
					.performAction(
							AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT
									.getId(), arguments);
		} else {
			performed = info
					.performAction(
							AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT
									.getId());
		}
		return performed;
	}

	/**
	 * Steps swipe speed within 0 to 2 and always shows the current speed, even at a limit. Returns
	 * whether the setting changed.
	 */
	protected boolean setSwipeSpeed(boolean fast) {
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		boolean set = false;
		String speed_name = null;
		int speed = m_apps.swipeSpeed;
		if (fast) {
			if (speed < 2) {
				++speed;
				m_apps.setSwipeSpeed(speed);
				set = true;
			}
		} else {
			if (speed > 0) {
				--speed;
				m_apps.setSwipeSpeed(speed);
				set = true;
			}
		}
		switch (speed) {
		case 0:
			speed_name = getText(R.string.swipespeed_low).toString();
			break;
		case 1:
			speed_name = getText(R.string.swipespeed_middle).toString();
			break;
		case 2:
			speed_name = getText(R.string.swipespeed_high).toString();
			break;
		}
		sendToastMessage(String.format(
				getText(R.string.swipespeed_format).toString(), speed_name));
		return set;
	}

	/**
	 * Like setSwipeSpeed, but with four steps (0 to 3). performActionSwipeCommand maps them to
	 * auto swipe intervals.
	 */
	protected boolean setAutoCmdSpeed(boolean fast) {
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		boolean set = false;
		String speed_name = null;
		int speed = m_apps.autoCmdSpeed;
		if (fast) {
			if (speed < 3) {
				++speed;
				m_apps.setAutoCmdSpeed(speed);
				set = true;
			}
		} else {
			if (speed > 0) {
				--speed;
				m_apps.setAutoCmdSpeed(speed);
				set = true;
			}
		}
		switch (speed) {
		case 0:
			speed_name = getText(R.string.swipespeed_low).toString();
			break;
		case 1:
			speed_name = getText(R.string.swipespeed_middle).toString();
			break;
		case 2:
			speed_name = getText(R.string.swipespeed_high).toString();
			break;
		case 3:
			speed_name = getText(R.string.swipespeed_fast).toString();
			break;
		}
		sendToastMessage(String.format(
				getText(R.string.autocmdspeed_format).toString(), speed_name));
		return set;
	}

	/**
	 * Stores the area code that later AccessGesture instances use and confirms with a toast.
	 * Unknown names return false and leave the area unchanged.
	 */
	protected boolean setGestureArea(String area) {
		String msg = null;
		if (area.equals("Center")) {
			m_gestureArea = 0;
			msg = getText(R.string.access_gesture_area_center).toString();
		} else if (area.equals("UpperHalf")) {
			m_gestureArea = 1;
			msg = getText(R.string.access_gesture_area_upper_half).toString();
		} else if (area.equals("CenterHalf")) {
			m_gestureArea = 2;
			msg = getText(R.string.access_gesture_area_center_half).toString();
		} else if (area.equals("LowerHalf")) {
			m_gestureArea = 3;
			msg = getText(R.string.access_gesture_area_lower_half).toString();
		} else if (area.equals("Focus")) {
			m_gestureArea = 4;
			msg = getText(R.string.access_gesture_area_focus).toString();
		} else {
			return false;
		}
		if (msg != null) {
			sendToastMessage(msg);
		}
		return true;
	}

	/**
	 * GotoHome also moves the accessibility focus to the top of the new active window. Screenshot
	 * and lock screen need API 28 and return false below it.
	 */
	protected boolean performActionGlobalCommand(String command) {
		boolean performed = false;
		if (command.equals("GoBack")) {
			performed = performGlobalAction(GLOBAL_ACTION_BACK);
		} else if (command.equals("GotoHome")) {
			performed = performGlobalAction(GLOBAL_ACTION_HOME);
			if (performed) {
				AccessNodeScan ns = new AccessNodeScan(this, this, m_accSet);
				ns.moveToActiveWindowTop(false);
			}
		} else if (command.equals("GotoNotifications")) {
			performed = performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
		} else if (command.equals("GotoPowerDialog")) {
			performed = performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
		} else if (command.equals("GotoQuickSettings")) {
			performed = performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
		} else if (command.equals("GotoRecents")) {
			performed = performGlobalAction(GLOBAL_ACTION_RECENTS);
		} else if (command.equals("GotoSoundSettings")) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_SOUND_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			performed = true;
		} else if (command.equals("ToggleSplitScreen")) {
			performed = performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
		} else if (command.equals("ScreenShot")) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				performed = performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
			}
		} else if (command.equals("LockScreen")) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				performed = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
			}
		}
		return performed;
	}

	/**
	 * Needs API 24 and touch operation enabled. An "Auto" command first sets up the auto swipe
	 * fields and then falls through to do the first swipe with what is left of the command. Later
	 * swipes are scheduled by setAutoCmd on each focus event. For example, "AutoLeftSearch" sets
	 * m_autoCmd to 3 and swipes "Left".
	 */
	protected boolean performActionSwipeCommand(String command) {
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			return false;
		}
		if (m_apps == null) {
			m_apps = ApplicationSettings.getInstance(this);
		}
		if (m_apps.disableTouchOperation) {
			long cur = System.currentTimeMillis();
			if (cur - m_lastDisableTouchOperationWarning >= 5000) {
				m_lastDisableTouchOperationWarning = cur;
				sendToastMessage(R.string.touch_operation_is_disabled);
			}
			return false;
		}
		AccessGesture gm = new AccessGesture(this);
		gm.setArea(m_gestureArea);
		if (command.startsWith("Auto")) {
			// An auto swipe interrupted within its timeout leaves m_prevAutoCmd set, and a new
			// Auto command is refused until that clears.
			if (m_prevAutoCmd != 0)
				return false; // すでに動作中
			m_autoCmdScanText = false;
			m_bmsAccessConn.cancelAutoCmd = false;
			command = command.substring(4); // "Auto"
			m_fastAutoSwipe = true;
			if (m_apps == null) {
				m_apps = ApplicationSettings.getInstance(this);
			}
				// Interval per autoCmdSpeed: 0 gives 500 ms, 1 and unknown values 300 ms, 2 gives
				// 150 ms, 3 gives 50 ms. The "Read" variant then overrides it with 1000 ms and
				// reporting of each node.
				switch (m_apps.autoCmdSpeed) {
				case 0: m_autoSwipeInterval = 500; break;
				case 1:
				default: m_autoSwipeInterval = 300; break;
				case 2: m_autoSwipeInterval = 150; break;
				case 3: m_autoSwipeInterval = 50; break;
				}
			m_autoSwipeTimeout = 1000;
			if (command.startsWith("Read")) {
				command = command.substring(4); // "Read"
				m_fastAutoSwipe = false;
				m_autoSwipeInterval = 1000;
			}
			if (command.startsWith("Left")) {
				m_autoCmd = 1;
				if (command.equals("LeftRight")) {
					m_autoCmd = 5;
					m_autoSwipeInterval = 100;
					m_autoSwipeTimeout = 1500;
				} else if (command.equals("LeftSearch")) {
					// A search swipe without keywords asks for one first. The answer comes back
					// through searchLeftCommand, which starts the swipe.
					if (m_keywords == null) {
						searchLeftCommand("");
						return false;
					}
					m_autoCmd = 3;
					m_autoCmdScanText = true;
					command = "Left";
				}
				m_lastAutoCmdClock = System.currentTimeMillis();
				m_autoCmdCount = 1;
			} else if (command.startsWith("Right")) {
				m_autoCmd = 2;
				if (command.equals("RightLeft")) {
					m_autoCmd = 6;
					m_autoSwipeInterval = 100;
					m_autoSwipeTimeout = 1500;
				} else if (command.equals("RightSearch")) {
					if (m_keywords == null) {
						searchRightCommand("");
						return false;
					}
					m_autoCmd = 4;
					m_autoCmdScanText = true;
					command = "Right";
				}
				m_lastAutoCmdClock = System.currentTimeMillis();
				m_autoCmdCount = 1;
			} else {
				return false;
			}
		}

		// Two-word commands map to a gesture code by their first and last direction words. For
		// example, "UpDown" passes 7 and "LeftRight" passes 5, the same path the LeftRight auto
		// mode takes. Any other ending returns false.
		if (command.startsWith("Up")) {
			int o;
			if (command.endsWith("Up")) {
				o = 1;
			} else if (command.endsWith("Down")) {
				o = 7;
			} else if (command.endsWith("Left")) {
				o = 13;
			} else if (command.endsWith("Right")) {
				o = 14;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Down")) {
			int o;
			if (command.endsWith("Up")) {
				o = 8;
			} else if (command.endsWith("Down")) {
				o = 2;
			} else if (command.endsWith("Left")) {
				o = 15;
			} else if (command.endsWith("Right")) {
				o = 16;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Left")) {
			int o;
			if (command.endsWith("Up")) {
				o = 9;
			} else if (command.endsWith("Down")) {
				o = 10;
			} else if (command.endsWith("Left")) {
				o = 3;
			} else if (command.endsWith("Right")) {
				o = 5;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Right")) {
			int o;
			if (command.endsWith("Up")) {
				o = 11;
			} else if (command.endsWith("Down")) {
				o = 12;
			} else if (command.endsWith("Left")) {
				o = 6;
			} else if (command.endsWith("Right")) {
				o = 4;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Double")) {
			int o = -1;
			String temp = command.substring(6); // "Double"
			if (temp.equals("Tap")) { // "DoubleTap"
				o = 33;
			} else if (temp.equals("LongTap")) { // "DoubleLongTap"
				o = 34;
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("TwoFinger")) {
			int o;
			String temp = command.substring(9); // "TwoFinger"
			if (temp.startsWith("Long")) {
				if (temp.endsWith("Up")) {
					o = 21;
				} else if (temp.endsWith("Down")) {
					o = 22;
				} else {
					return false;
				}
			} else {
				if (temp.endsWith("Up")) {
					o = 17;
				} else if (temp.endsWith("Down")) {
					o = 18;
				} else if (temp.endsWith("Left")) {
					o = 19;
				} else if (temp.endsWith("Right")) {
					o = 20;
				} else if (temp.endsWith("Tap")) {
					o = 35;
				} else {
					return false;
				}
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("ThreeFinger")) {
			int o;
			String temp = command.substring(11); // "ThreeFinger"
			if (temp.startsWith("Long")) {
				if (temp.endsWith("Up")) {
					o = 29;
				} else if (temp.endsWith("Down")) {
					o = 30;
				} else {
					return false;
				}
			} else {
				if (temp.endsWith("Up")) {
					o = 25;
				} else if (temp.endsWith("Down")) {
					o = 26;
				} else if (temp.endsWith("Left")) {
					o = 27;
				} else if (temp.endsWith("Right")) {
					o = 28;
				} else if (temp.endsWith("Tap")) {
					o = 36;
				} else {
					return false;
				}
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("Tap")) {
			String temp = command.substring(3); // "Tap"
			int o;
			if (temp.startsWith("Left")) {
				if (temp.endsWith("Upper")) {
					o = 41;
				} else if (temp.endsWith("Middle")) {
					o = 43;
				} else if (temp.endsWith("Lower")) {
					o = 45;
				} else {
					return false;
				}
			} else if (temp.startsWith("Right")) {
				if (temp.endsWith("Upper")) {
					o = 42;
				} else if (temp.endsWith("Middle")) {
					o = 44;
				} else if (temp.endsWith("Lower")) {
					o = 46;
				} else {
					return false;
				}
			} else {
				return false;
			}
			gm.performSwipe(o);
			return true;
		} else if (command.startsWith("MoveTo")) {
			String temp = command.substring(6); // "MoveTo"
			int method = 0;
			if (temp.endsWith("Most")) {
				method = 4; // "Most" 指定時のフラグ
			}
			if (temp.startsWith("Up")) {
				gm.swipeToNext(method | 0);
				return true;
			} else if (temp.startsWith("Down")) {
				gm.swipeToNext(method | 1);
				return true;
			} else if (temp.startsWith("Left")) {
				gm.swipeToNext(method | 2);
				return true;
			} else if (temp.startsWith("Right")) {
				gm.swipeToNext(method | 3);
				return true;
			}
		}
		return false;
	}

	/**
	 * With the screen off, Click does not click. If an app activity is on top, the terminal and
	 * text-to-speech are told the display is off; otherwise the wake-up activity is started from
	 * the main activity only when that exists and is not active. Either way it returns true.
	 * Unknown commands return false.
	 */
	protected boolean performActionRecursiveCommand(String command) {
		int action = 0;
		boolean display_sleeped = false;
		if (command.equals("Click")) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (!pm.isInteractive()) {
				display_sleeped = true;
				Activity act = ActivityList.getInstance()
						.topLevelActivity();
				if (act != null) {
					BmsAcc acc = new BmsAcc("Display");
					acc.speech = getText(R.string.device_display_is_off)
							.toString();
					m_bmsAccessConn.srvSendMessage(acc.toString());
					if (m_gbl.m_ttsUtil != null) {
						m_gbl.m_ttsUtil.speakText(acc.speech);
					}
				} else {
					if (!(MainActivity.m_curInstance == null || MainActivity.m_curInstance.m_isActive)) {
						Intent intent = new Intent(
								MainActivity.m_curInstance,
								BmsWakeupActivity.class);
						MainActivity.m_curInstance.startActivity(intent);
					}
				}
			} else {
				action = AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK
						.getId();
			}
		} else if (command.equals("LongClick")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK
					.getId();
		} else if (command.equals("Select")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT
					.getId();
		} else if (command.equals("ClearSelection")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION
					.getId();
		} else if (command.equals("Expand")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND
					.getId();
		} else if (command.equals("Collapse")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
					.getId();
		} else if (command.equals("Dismiss")) {
			action = AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS
					.getId();
		}
		if (display_sleeped)
			return true;
		// 未知のコマンド
		if (action == 0)
			return false;
		return performActionRecursive(action);
	}
	//endregion

	//region Audio, focus suggestion, marks & hashes, terminal/shortcut storage, accessibility button
    protected void performAudioCommand(String cmd) {
        // Prefix families: Rel adjusts through adjustVolume, letting the system choose the stream;
        // Acc works on the accessibility stream; Oper, Ring and My go through a new AudioCtrl for
        // each call, which keeps its lasting state in the audioCtrl_ fields.
        AudioManager oAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (oAudioManager == null) {
            return;
        }

        if (cmd.startsWith("Rel")) {
            if (cmd.equals("RelVolumeMute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeUnmute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeToggleMute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeUp")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeDown")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (cmd.startsWith("Acc")) {
            if (cmd.equals("AccVolumeMute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeUnmute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeToggleMute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeUp")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeDown")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (cmd.startsWith("Oper")) {
            if (cmd.equals("OperVolumeUp")) {
                new AudioCtrl(oAudioManager).operVolumeUp();
            } else if (cmd.equals("OperVolumeDown")) {
                new AudioCtrl(oAudioManager).operVolumeDown();
            } else if (cmd.equals("OperVolumeMute")) {
                new AudioCtrl(oAudioManager).operMute();
            } else if (cmd.equals("OperVolumeUnmute")) {
                new AudioCtrl(oAudioManager).operUnmute();
            } else if (cmd.equals("OperVolumeToggleMute")) {
                new AudioCtrl(oAudioManager).operToggleMute();
            }
        } else if (cmd.startsWith("Ring")) {
            if (cmd.equals("RingVolumeUp")) {
                new AudioCtrl(oAudioManager).ringVolumeUp();
            } else if (cmd.equals("RingVolumeDown")) {
                new AudioCtrl(oAudioManager).ringVolumeDown();
            }
        } else if (cmd.startsWith("My")) {
            if (cmd.equals("MySelectStream")) {
                new AudioCtrl(oAudioManager).selectStream();
            } else if (cmd.equals("MyVolumeUp")) {
                new AudioCtrl(oAudioManager).volumeUp();
            } else if (cmd.equals("MyVolumeDown")) {
                new AudioCtrl(oAudioManager).volumeDown();
            } else if (cmd.equals("MyToggleMute")) {
                new AudioCtrl(oAudioManager).toggleMute();
            } else if (cmd.equals("MySelectAccStream")) {
                new AudioCtrl(oAudioManager).sayCurrentSettings(AudioManager.STREAM_ACCESSIBILITY);
            } else if (cmd.equals("MyAccVolumeUp")) {
                new AudioCtrl(oAudioManager).volumeUp(AudioManager.STREAM_ACCESSIBILITY);
            } else if (cmd.equals("MyAccVolumeDown")) {
                new AudioCtrl(oAudioManager).volumeDown(AudioManager.STREAM_ACCESSIBILITY);
            }
        }
    }

    /**
     * Finding an accessibility focus ends any pending focus suggestion, since focus no longer
     * needs recovering.
     */
    @Override
    public AccessibilityNodeInfo getAccessibilityFocus() {
        AccessibilityNodeInfo result = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        if (result != null) {
            clearFocusSuggestion();
            return result;
        }
        return null;
    }

    @Override
    public AccessibilityNodeInfo getActiveWindowRoot() {
        return QC.add(getRootInActiveWindow());
    }

    /**
     * Climbs from the accessibility focus to its topmost ancestor, releasing each node left
     * behind. Without a focus it returns the active window's root.
     */
    @Override
    public AccessibilityNodeInfo getWindowRoot() {
        AccessibilityNodeInfo
        curAtk = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        if (curAtk == null) {
            // If there no accessibility focus, returns the activity's root node instead.
            return QC.add(getRootInActiveWindow());
        }

        AccessibilityNodeInfo parent;
        for(;;) {
            parent = QC.add(curAtk.getParent());
            if (parent == null) {
                break;
            }
            QC.recycle(curAtk);
            curAtk = parent;
        }
        return curAtk;
    }

    /**
     * Records where focus should go back to: a parent node hash and, for grids, a cell.
     * RecoverAccessibilityFocus reads it.
     */
    @Override
    public void setFocusSuggestion(long parentView, int itemRow, int itemCol) {
        suggest_parentView = parentView;
        suggest_itemRow = itemRow;
        suggest_itemCol = itemCol;
    }

    @Override
    public void clearFocusSuggestion() {
        suggest_parentView = 0;
        suggest_itemRow = -1;
        suggest_itemCol = -1;
    }

    /**
     * Finds the suggested parent by hash. For a grid it picks the child whose span covers the
     * suggested cell: a child at row 2, column 0 with column span 2 covers row 2, column 1. If no
     * child covers it, the parent is focused instead. Returns false when the parent is not found.
     */
    @Override
    public boolean RecoverAccessibilityFocus() {
        AccessibilityNodeInfo atkInfo = searchAccessibilityFocusBySuggestion();
        if (atkInfo != null) {
            if (suggest_itemRow >= 0 && suggest_itemCol >= 0) { // for views such as GridView.
                int c, cc = atkInfo.getChildCount();
                for (c = 0; c < cc; c++) {
                    AccessibilityNodeInfo child = QC.add(atkInfo.getChild(c));
                    if (child != null) {
                        AccessibilityNodeInfo.CollectionItemInfo itemInfo = child.getCollectionItemInfo();
                        if (itemInfo != null) {
                            int rowIndex = itemInfo.getRowIndex();
                            int colIndex = itemInfo.getColumnIndex();
                            int rowSpan = itemInfo.getRowSpan();
                            int colSpan = itemInfo.getColumnSpan();

                            if (rowIndex <= suggest_itemRow && suggest_itemRow < rowIndex + rowSpan
                             && colIndex <= suggest_itemCol && suggest_itemCol < colIndex + colSpan) {
                                QC.recycle(atkInfo);
                                atkInfo = child;
                                break;
                            }
                        }
                        QC.recycle(child);
                    }
                }
            }
            atkInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
            QC.recycle(atkInfo);
            return true;
        }

        return false;
    }

    /**
     * Searches the active window only. A zero hash means no suggestion.
     */
    protected AccessibilityNodeInfo searchAccessibilityFocusBySuggestion() {
        if (suggest_parentView == 0) {
            return null;
        }

        AccessibilityNodeInfo root = QC.add(getRootInActiveWindow());
        if (root == null) {
            return null;
        }
        return searchNodeByHash(root, suggest_parentView);
    }

    /**
     * Depth-first search for the node whose hashCode equals the value. The int hash is widened to
     * long for the comparison. Nodes not returned are released, and the match itself is returned
     * to the caller to release.
     */
    protected AccessibilityNodeInfo searchNodeByHash(AccessibilityNodeInfo node, long hashCode) {
        if (node.hashCode() == hashCode) {
            return node;
        }

        int c, cc = node.getChildCount();
        for (c = 0; c < cc; ++c) {
            AccessibilityNodeInfo child = QC.add(node.getChild(c));
            if (child != null) {
                AccessibilityNodeInfo info = searchNodeByHash(child, hashCode);
                if (info != null) {
                    QC.recycle(node);
                    return info;
                }
            }
        }

        QC.recycle(node);

        return null;
    }

    /**
     * Marks the focused node by its hash. Nothing happens when there is no focus.
     */
    protected void setMark() {
        AccessibilityNodeInfo accFocus = getAccessibilityFocus();
        if (accFocus != null) {
            markHash = accFocus.hashCode();
            QC.recycle(accFocus);
            sendToastMessage(R.string.access_current_position_marked);
        }
    }

    /**
     * Returns 1 after focusing the marked node, and 0 when there is no mark or the node is no
     * longer in the active window.
     */
    protected int gotoMark() {
        if (markHash == 0) {
            return 0;
        }

        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, markHash);
            if (info != null) {
                info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Adds an item for each visible node (or every node when showAllNodes is on) with text built
     * from the label and description or text. With keywords, only nodes containing one are added;
     * without them, the class description is appended. The returned index is the list size at the
     * moment the focus node is reached, before its own item is added. It therefore points at the
     * focus item, or at the next item when the focus has none, which is why callers clamp it.
     */
    protected int makeTextHashList(AccessibilityNodeInfo node, AccessibilityNodeInfo accFocus,
                                   String[] targetStrings, boolean exclude_empty_label, List<MoveItem> textHashList) {
        int c, cc;
        int idx = -1;

        if (accFocus != null && node.equals(accFocus)) {
            idx = textHashList.size();
            accFocus = null;
        }

        if (m_accSet.showAllNodes ||
            node.isVisibleToUser()) {
            CharSequence contentDescription = node.getContentDescription();
            if (contentDescription == null) {
                contentDescription = node.getText();
            }

            String label = null;
            String resId = node.getViewIdResourceName();
            if (resId != null) {
                label = m_nodeLabel.getLabel(resId);
            }

            if (exclude_empty_label && label == null) { // exclude empty label
            } else {
                String _text;
                if (contentDescription != null) {
                    _text = contentDescription.toString();
                    if (label != null) {
                        _text = String.format("%s %s", label, _text);
                    }
                } else {
                    _text = label;
                    if (_text == null) {
                        _text = "";
                    }
                }

                if (isBlankText(_text) == false) {
                    if (targetStrings != null) {
                        for (String target : targetStrings) {
                            if (_text.contains(target)) {
                                // The hash is written as a decimal int string, possibly negative,
                                // and read back with Long.parseLong in moveToHashCode and
                                // clickByHashCode.
                                textHashList.add(new MoveItem(_text, new Integer(node.hashCode()).toString()));
                                break;
                            }
                        }
                    } else {
                        String className = getClassDesc(node);
                        if (className != null) {
                            _text = String.format("%s %s", _text, className);
                        }

                        textHashList.add(new MoveItem(_text, new Integer(node.hashCode()).toString()));
                    }
                }
            }
        }

        cc = node.getChildCount();
        for (c = 0; c < cc; c++) {
            AccessibilityNodeInfo child = QC.add(node.getChild(c));
            if (child != null) {
                int _idx = makeTextHashList(child, accFocus, targetStrings, exclude_empty_label, textHashList);
                if (_idx != -1) {
                    idx = _idx;
                }
            }
        }

        QC.recycle(node);

        return idx;
    }

    /**
     * True for an empty string or one made only of spaces and control characters (up to 0x20).
     */
    protected boolean isBlankText(String text) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c < 0x00 || 0x20 < c) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answer to a jump or search list. Focuses the node with that hash and returns 1, or returns 0
     * when it is gone.
     */
    protected int moveToHashCode(String hashCode) {
        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, Long.parseLong(hashCode));
            if (info != null) {
                info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Clicks the node or its nearest ancestor that accepts a click, and otherwise just focuses it.
     * Returns 1 whenever the node was found, even if the click failed.
     */
    protected int clickByHashCode(String hashCode) {
        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, Long.parseLong(hashCode));
            if (info != null) {
                if (performActionRecursive(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId())) {
                } else {
                    info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                }
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Needs API 24 and touch operation enabled. Otherwise it returns false without pressing.
     */
    public boolean pressLocation(Point pos) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        if (m_apps == null) {
            m_apps = ApplicationSettings.getInstance(this);
        }
        if (m_apps.disableTouchOperation == true) {
            return false;
        }

        AccessGesture mouseClick = new AccessGesture(this);
        mouseClick.pressLocation(pos);
        return true;
    }

    /**
     * Sends a "Display" message that carries only the beep string.
     */
    protected void playBeep(String beep) {
        BmsAcc cmdBack = new BmsAcc("Display");
        cmdBack.beep = beep;
        m_bmsAccessConn.srvSendMessage(cmdBack.toString());
    }

    protected void sendToastMessage(int strId) {
        sendToastMessage(getText(strId).toString());
    }

    /**
     * Toasts are shown by the app side as message 5 with a "toast" string, and are dropped when no
     * app handler is attached.
     */
    protected void sendToastMessage(String message) {
        if (m_bmsAccessConn.appGetHandler() == null) {
            return;
        }

        Message msg = m_bmsAccessConn.appGetHandler().obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", message);
        msg.setData(bundle);
        m_bmsAccessConn.appGetHandler().sendMessage(msg);
    }

    /**
     * Runs for message 1 with arg1 3. It starts the main activity when restartAppOnConnection is
     * set or when no instance exists yet.
     */
    protected void confirmMainWindowRunning() {
        if (m_apps == null) {
            m_apps = ApplicationSettings.getInstance(this);
        }
        if (m_apps.restartAppOnConnection || MainActivity.m_curInstance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * When any app activity is top-level it is only brought forward, and only when it is not
     * active or the device is locked; the requested class is ignored. Other classes open only from
     * an existing main activity on an unlocked device, with optional "Command" and the "NoBmsLink"
     * flag. The main class is started as a new task when missing or locked, or brought forward
     * when inactive.
     */
    protected void execBmsTerminal(Class clazz, String parentCommand, boolean disableBmsConnection) {

        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        ActivityList activities = ActivityList.getInstance();
        Activity topLevelActivity = activities.topLevelActivity();
        if (topLevelActivity != null) {
            if (activities.isActiveUI(topLevelActivity) == false || keyguard.isKeyguardLocked()) {
                topLevelActivity.startActivity(new Intent(topLevelActivity, BmsActivatorActivity.class));
            }
            return;
        }

        if (clazz != MainActivity.class) {
            if (MainActivity.m_curInstance != null && keyguard.isKeyguardLocked() == false) {
                Intent oIntent = new Intent(MainActivity.m_curInstance, clazz);
                if (parentCommand != null) {
                    oIntent.putExtra("Command", parentCommand);
                }
                oIntent.putExtra("NoBmsLink", disableBmsConnection ? 1 : 0);
                MainActivity.m_curInstance.startActivity(oIntent);
            }
            return;
        }

        if (MainActivity.m_curInstance == null || keyguard.isKeyguardLocked()) {
            Intent oIntent = new Intent(this, clazz);
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(oIntent);
        } else {
            if (MainActivity.m_curInstance.m_isActive == false) {
                Intent oIntent = new Intent(MainActivity.m_curInstance, BmsActivatorActivity.class); // Activator
                MainActivity.m_curInstance.startActivity(oIntent);
            }
        }
    }

    /**
     * Refuses while locked, telling the terminal and speaking, the same way as the shortcut
     * commands. The picker is kept out of recents.
     */
    protected void execBmsTerminal_KeyboardPicker() {
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isKeyguardLocked()) {
            BmsAcc cmdDisp = new BmsAcc("Display");
            cmdDisp.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(cmdDisp.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(cmdDisp.speech);
            }
            return;
        }

        Intent oIntent = new Intent(this, BmsKeyboardPicker.class);
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(oIntent);
    }

    /**
     * Refuses while locked in the same way, otherwise opens the app launcher as a new task.
     */
    protected void execBmsTerminal_Launcher() {
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isKeyguardLocked()) {
            BmsAcc cmdDisp = new BmsAcc("Display");
            cmdDisp.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(cmdDisp.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(cmdDisp.speech);
            }
            return;
        }

        Intent oIntent = new Intent(this, MyAppLauncher.class);
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(oIntent);
    }

    /**
     * An active launcher handles the key itself. Otherwise the assigned app is launched and its
     * launch time recorded. An unassigned key toasts the character.
     */
    protected boolean execShortcut(int ch, int shift) {
        if (MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
            MyAppLauncher.m_curInstance.onExecShortcut(ch, shift);
            return true;
        }

        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            return false;
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(ch, shift);
        if (info != null) {
            touchHistory(info.packageName, info.className);

            PackageClassInfo pc = info.getPackageClassInfo();
            pc.start(this);

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_shortcut_undefined_param).toString()
                ,new String(new char[]{(char)ch})));

        return false;
    }

    /**
     * Assigning a key to the app that already holds it removes the assignment, so the same command
     * toggles. Otherwise the key is first freed from any other app and then set on this app's
     * entry, which is created when missing. For example, "A" on a different app moves the key; "A"
     * on the same app clears it.
     */
    protected boolean saveShortcut(int ch, int shift, PackageClassInfo pc) {
        String keychar = new String(new char[]{(char)ch});
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            list = new AppShortcutList();
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(ch, shift);
        AppShortcutInfo info_pc = list.getShortcutPackagename(pc.packageName, pc.className);
        if (info != null && info == info_pc) {
            list.deleteShortcutKey(ch, shift);
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_unset_shortcut_param).toString()
                    , keychar, info.label));

            return true;
        }

        list.deleteShortcutKey(ch, shift);
        if (info_pc != null) {
            info_pc.setShortcut(ch, shift);
        } else {
            info_pc = list.addShortcut(this, pc.packageName, pc.className, ch, shift);
        }
        if (info_pc != null) {
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_set_shortcut_param).toString()
                    , keychar, info_pc.label));

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_couldnt_set_shortcut_param).toString(), keychar));
        return false;
    }

    /**
     * Like saveShortcut, but setting the same alias again only reports it instead of removing it.
     */
    protected boolean saveAlias(String keyword, String packageName, String className) {
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            list = new AppShortcutList();
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(keyword);
        AppShortcutInfo info_pc = list.getShortcutPackagename(packageName, className);
        if (info != null && info == info_pc) {
            sendToastMessage(String.format(getText(R.string.access_alias_already_set_param).toString()
                    , keyword, info.label));

            return true;
        }

        list.deleteShortcutAlias(keyword);
        if (info_pc != null) {
            info_pc.setAlias(keyword);
        } else {
            info_pc = list.addShortcut(this, packageName, className, keyword);
        }
        if (info_pc != null) {
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_set_alias_param).toString()
                    , info_pc.label, keyword));

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_couldnt_set_alias_param).toString(), keyword));

        return false;
    }

    /**
     * Removes an alias and reports which app lost it, or toasts that it is undefined.
     */
    protected boolean unsetAlias(String keyword) {
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            return false;
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(keyword);
        if (info != null) {
            list.deleteShortcutAlias(keyword);
            list.save(this);
            sendToastMessage(String.format(getText(R.string.access_unset_alias_param).toString()
                                          , info.label
                                          , keyword));
            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_alias_undefined_param).toString(), keyword));

        return false;
    }

    /**
     * Records the launch time so the app history can be ordered by recent use.
     */
    protected void touchHistory(String packageName, String className) {
        AppHistoryList list = AppHistoryList.load(this);
        if (list != null) {
            list.setLastLaunched(packageName, className, System.currentTimeMillis());
            list.save(this);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Implement listener of MyAccessibilityButton
    @Override
    public void onClicked(AccessibilityButtonController controller) {
        // On an unlocked device with copyWindowSwitch set, the button saves the window text.
        // Otherwise, or when locked, it claims the Bluetooth service and asks for a terminal
        // connection when the adapter is enabled.
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isKeyguardLocked() == false) {
            if (m_apps == null) {
                m_apps = ApplicationSettings.getInstance(this);
            }
            if (m_apps.copyWindowSwitch) {
                saveWindowText();
                return;
            }
        }

        if (m_bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                m_bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (m_bluetoothAdapter != null && m_bluetoothAdapter.isEnabled()) {
            confirmBluetoothListening();
            connectToBms();
        }
    }

    /**
     * Claims ownership bit 2 only when it is not held yet, so repeated calls neither start a
     * second service nor replace the handler.
     */
    protected void confirmBluetoothListening() {
        if ((m_gbl.m_btServiceOwners & 2) == 0) {
            m_gbl.m_btServiceOwners |= 2;
            if (m_gbl.m_btService == null) {
                m_gbl.m_btService = new BMSMON_BluetoothService(this, null, m_handler);
                m_gbl.m_btService.start();
            } else {
                m_gbl.m_btService.setSubHandler(m_handler);
            }
        }
    }
	//endregion

	//region Edit history, BMS connect, auto command, vibration, AudioCtrl, empty callbacks
	protected class EditHistory {
		/**
		 * The history is read lazily from the data file that setDataFile picks for the "Access"
		 * module, folder and data name, the first time load or save is called. After that the list
		 * in memory is used.
		 */
		Context context = BmsAccess.this;
		String moduleName = "Access";// モジュール名

		String folderName;// フォルダ名
		String dataName;// データ名称
		/**
		 * Default cap, replaced by the size given to the constructor.
		 */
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
			// A missing or unreadable file gives an empty list. Entries go into the request in
			// stored order, newest first.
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
				// Removes any earlier copy, puts the word first and trims to maxSize before
				// writing the whole list. For example, ["b","a","c"] with "a" saved and a cap of 2
				// becomes ["a","b"].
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
		// With the app side running, message 7 asks it to connect. Otherwise the main activity is
		// started with "ConnectToPreviousDevice" as its initial command.
		if (m_bmsAccessConn.appGetHandler() != null) {
			Message msg = m_bmsAccessConn.appGetHandler().obtainMessage(7);
			m_bmsAccessConn.appGetHandler().sendMessage(msg);//接続要求
		}	
		else {
			Intent mainActivIntent;

			// Intent 開始
			mainActivIntent = new Intent(
				BmsAccess.this, MainActivity.class);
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

	protected boolean setAutoCmd(String text) {
		// Called by scan on each accessibility focus event while an auto swipe runs. Cancellation,
		// or more than m_autoSwipeTimeout since the last swipe, ends the chain. Search modes stop
		// when the focused text contains a keyword and return false so scan reports that node.
		// Otherwise the next swipe is scheduled after m_autoSwipeInterval. Fast mode sends a
		// counter such as "Left 3" and returns true so the node itself is not reported.
		if (m_autoCmd == 0) return false;
		long spanMSec = System.currentTimeMillis() - m_lastAutoCmdClock;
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
				acc.text = String.format("%s %d", mode, m_autoCmdCount++);
				m_bmsAccessConn.srvSendMessage(acc.toString());
			}
			final String finalSwipeCommand = swipeCommand;
			m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The clock is updated just before the swipe, so the timeout measures from
						// the swipe to the focus event it produces.
						m_lastAutoCmdClock = System.currentTimeMillis();
						performActionSwipeCommand(finalSwipeCommand);
					}
				}, m_autoSwipeInterval);
			// 高速スワイプの場合は true を返す
			return m_fastAutoSwipe;
		}
		return false;
	}

	/**
	 * True when the text contains any one keyword. A null text, such as a node with no text, never
	 * matches.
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
			// API 26 and later use a one-shot effect at default amplitude. Older versions use the
			// plain duration call.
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
		/**
		 * Audio helper for one command. Its lasting choices (selected stream, saved volume, mute
		 * state) are kept in the enclosing service's audioCtrl_ fields.
		 */
		AudioManager am;

		/**
		 * Fixed beep settings: 15 ms at 1320 Hz, volume 100 percent unless a stream level is
		 * passed.
		 */
		final int mBeepDuration = 15;
		final int mBeepFreq = 1320;
		final int mBeepVolume = 100;
		final boolean mCutToast = true;

		public AudioCtrl(AudioManager audioManager) {
			am = audioManager;
		}
		
		/**
		 * Returns an empty string for streams without a name resource.
		 */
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
		
			return (sid > 0) ? getText(sid).toString() : "";
		}

		// 選択対象のストリーム
		protected int streamTYPES[] = {
			AudioManager.STREAM_VOICE_CALL,
			AudioManager.STREAM_RING,
			AudioManager.STREAM_MUSIC,
			AudioManager.STREAM_ALARM,
		};

		/**
		 * A press within 2000 ms of the last one moves to the next stream with a beep, wrapping
		 * with modulo, so index 3 goes to 0. A press after a longer gap only announces the current
		 * stream.
		 */
		public void selectStream() {
			long clockNow = System.currentTimeMillis();

			if ((clockNow - audioCtrl_lastPressClock) < 2000) {
				// 選択ストリーム更新
				audioCtrl_currentIndex = (audioCtrl_currentIndex + 1)
					% streamTYPES.length;
				
				// ビープ
				if (mBeepDuration > 0) {
					beep(mBeepDuration, mBeepFreq, mBeepVolume);
				}
			}
		
			audioCtrl_lastPressClock = clockNow;

			sayCurrentSettings(
				streamTYPES[audioCtrl_currentIndex]);
		}

		//////////////////////////////////////////////

		public void sayCurrentSettings(int stream) {
			// Announces either the mute state or the volume, given as stream name, maximum and
			// current value.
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
			// Fails when the device has fixed volume or the stream is at maximum. The beep volume
			// is the new level as a percentage, so level 6 out of 15 beeps at 40. The
			// accessibility stream always beeps at 100.
			int vl = 0, vm = 0;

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
			// Mirror of volumeUp: fails at the stream minimum, and beeps at the new level as a
			// percentage of the maximum.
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
			// Compares the mute state before and after the toggle to choose between muted, unmuted
			// and cannot mute.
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
			// Lowers the accessibility stream by one and sets music in proportion. For example,
			// accessibility min 1, max 15, level 8 to 7, with music range 15, sets music to 15 * 7
			// / 14 = 7. The vm > sl test keeps the division from being by zero.
			int vl, sl, vm, mdv;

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
			// Mirror of operVolumeDown: raises the accessibility stream by one and scales music
			// the same way.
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
			// Saves the current accessibility volume, drops it to its minimum and mutes music. A
			// second call while muted does nothing.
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
			// The saved volume is restored only when the accessibility stream is still at its
			// minimum, so a level changed while muted is kept.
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
			// The alarm stream drives the ring stream. For example, alarm min 1, max 7, level 5 to
			// 4, with ring range 7, sets ring to 7 * 4 / 6 = 4 and beeps at 4 * 100 / 7 = 57.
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
			// Mirror of ringVolumeDown: raises the alarm stream by one and scales the ring stream
			// the same way.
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
			// Beeps only in normal ringer mode or while the headset state is above 0, so silent
			// and vibrate modes stay quiet without a headset.
			if (m_ringerMode == AudioManager.RINGER_MODE_NORMAL || m_headsetState > 0) {
				MakeTone tone = new MakeTone();

				tone.beep(msec, frequency, volp);
			}
		}
	}

	/**
	 * Required by AccessibilityService. No ongoing feedback is kept here that an interruption
	 * would need to stop.
	 */
	@Override
	public void onInterrupt() {
	}

	/**
	 * Required by the accessibility button callback. Availability changes are not tracked, and
	 * registration is retried by the Bluetooth polling task instead.
	 */
	@Override
	public void onAvailabilityChanged(AccessibilityButtonController controller, boolean available) {
	}
	//endregion
}
