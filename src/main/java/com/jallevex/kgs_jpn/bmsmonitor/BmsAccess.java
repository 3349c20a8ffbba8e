package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BmsAccess extends AccessibilityService implements FocusSuggestionInfo,
		MyAccessButtonInterface, SilentModeUI, AirplaneModeUI {

	protected AccessSettings m_accSet = new AccessSettings();

	protected final String m_strBeep_CantMove = "-G8";
	protected final String m_strBeep_CantEdit = "-G8";
	protected Globals m_gbl;

	protected StringBuilder m_sbTextBuffer;
	protected boolean m_textBuffering;

	protected NodeLabel m_nodeLabel;
	protected ApplicationSettings m_apps;
	protected BmsAccessConnection m_bmsAccessConn;
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected BluetoothAdapter m_bluetoothAdapter = null;
	protected Timer btSetupTimer;
	protected MyAccessButtonHandler myAccessButtonHandler;
	protected AccessibilityButtonController accBtnController;
	protected boolean accessButtonRegistered;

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
	
	protected BmsAccMenu m_accMenu;
	protected String m_accCmdText;
	protected String m_labelingResName;

	protected int m_gestureArea;

	protected String[] m_keywords;

	protected AppInfo m_targetAppInfo;
	protected char m_targetShortcutChar;
	protected boolean m_activeFocusMode;

	boolean m_selectionReported;
	int m_selFrom;
	int m_selTo;

	protected List<AppInfo> m_candidateAppList;

	protected int m_autoCmd;
	protected int m_prevAutoCmd;
	protected int m_autoCmdCount;
	protected boolean m_autoCmdScanText;
	protected int m_autoSwipeTimeout;
	protected int m_autoSwipeInterval;
	protected boolean m_fastAutoSwipe;
	protected long m_lastAutoCmdClock;
	protected final int AUTOCMD_LEFT_SWIPE = 1;
	protected final int AUTOCMD_RIGHT_SWIPE = 2;
	protected final int AUTOCMD_LEFT_SWIPE_SEARCH = 3;
	protected final int AUTOCMD_RIGHT_SWIPE_SEARCH = 4;
	protected final int AUTOCMD_LEFT_RIGHT_SWIPE = 5;
	protected final int AUTOCMD_RIGHT_LEFT_SWIPE = 6;
	protected final int AUTOCMD_TIMEOUT = 1000;

	protected void confirmConnectionObjectsInitialized() {
		// Both connection objects are shared singletons; they are fetched once and reused, and the
		// access connection is marked active with this service's handler.
		if (m_bmsAccessConn == null) {
			m_bmsAccessConn = BmsAccessConnection.getInstance();
			m_bmsAccessConn.setServiceState(true);
			m_bmsAccessConn.srvSetHandler(m_handler);
		}
		if (m_bmsKeyboardConn == null) {
			m_bmsKeyboardConn = BmsKeyboardConnection.getInstance();
		}
	}

	protected void RegisterAccessibilityButtonHandler(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (myAccessButtonHandler == null) {
				myAccessButtonHandler = new MyAccessButtonHandler(this);
			}
			if (accBtnController == null) {
				// From API R the controller is fetched for display 0; before that the single
				// no-argument form is used. Below API O there is no accessibility button, and
				// nothing is registered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					accBtnController = this.getAccessibilityButtonController(0);
				}else{
					accBtnController = this.getAccessibilityButtonController();
				}
			}
			// accessButtonRegistered is set only after a successful registration; the Bluetooth
			// timer checks this flag to retry.
			if (accBtnController != null && myAccessButtonHandler != null) {
				accBtnController.registerAccessibilityButtonCallback(myAccessButtonHandler);
				accessButtonRegistered = true;
			}
		}
	}

	protected void UnregisterAccessibilityButtonHandler(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (accBtnController == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					accBtnController = this.getAccessibilityButtonController(0);
				}else{
					accBtnController = this.getAccessibilityButtonController();
				}
			}
			// The flag is cleared before unregistering so a second call does nothing even if
			// unregistering throws.
			if (accBtnController != null && accessButtonRegistered) {
				accessButtonRegistered = false;
				accBtnController.unregisterAccessibilityButtonCallback(myAccessButtonHandler);
			}
		}
	}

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
	protected Timer accMessageTimer = null;
	protected String pendingAccMessage = null;
	//endregion

	//region AudioControl
	protected long audioCtrl_lastPressClock;
	protected int audioCtrl_currentIndex;
	protected int audioCtrl_accVolume = -1;
	protected boolean audioCtrl_operMuted;
	//endregion

	//region EditSupport
	int suggest_itemRow = -1;
	int suggest_itemCol = -1;
	long suggest_parentView;
	long markHash;
	//endregion

	//region BroadcastReceiver
	protected int m_ringerMode;
	protected int m_headsetState;
	protected SilentModeBroadcastReceiver m_silentModeReceiver;
	protected AirplaneModeBroadcastReceiver m_airplaneModeReceiver;
	//endregion

	//region Message handling
	// what=1 with arg1=3: main window check; what=32: text input or command from the connection
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (msg.arg1 == 3) {
						confirmMainWindowRunning();
					}
					break;
				case 32:
					// A command arriving within m_autoSwipeTimeout ms of the last automatic
					// command remembers that command in m_prevAutoCmd; after the timeout both are
					// reset to 0. Either way the running automatic command stops here.
					if (System.currentTimeMillis() - m_lastAutoCmdClock >= m_autoSwipeTimeout) {
						m_prevAutoCmd = 0;
						m_autoCmd = 0;
					} else {
						m_prevAutoCmd = m_autoCmd;
						m_autoCmd = 0;
					}
					// Clears any pending cancel request so the command handled next is not
					// cancelled at once.
					m_bmsAccessConn.cancelAutoCmd = false;
					Bundle data = msg.getData();
					if (data != null) {
						String message = data.getString("MessageString");
						if (message != null) {
							setTextInputCommand(message, null);
						}
						String command = data.getString("CommandString");
						if (command != null) {
							// Every command prefix is eight characters long, so substring(8)
							// passes only the command body; "Audio:" is six characters, hence
							// substring(6) below.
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
								// Missing coordinates default to 0, so a PressLocation without X
								// and Y presses the top-left corner.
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
		super.onCreate();
		m_gbl = (Globals)getApplication();
		// The state log lives in the application object and is created only once, even if the
		// service is created again.
		if (m_gbl.m_stateLog == null) m_gbl.m_stateLog = new StateLog(this);
		m_nodeLabel = NodeLabel.getInstance(this);
		m_apps = ApplicationSettings.getInstance(this);
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();

		confirmConnectionObjectsInitialized();
		RegisterAccessibilityButtonHandler();
		ContentResolver cr = getContentResolver();
		// Airplane mode is read as 0 for off; Bluetooth setup starts only then, and
		// onAirplaneModeChanged starts it later once the mode is turned off.
		int mode = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
		if (mode == 0) {
			tryToStartBtListening();
		}

		// Start notification scanning
		m_gbl.m_notifSup.initNotificationScan(m_apps);

		// Register broadcast receivers
		if (m_silentModeReceiver == null) {
			m_silentModeReceiver = new SilentModeBroadcastReceiver(this);
			// One receiver object handles both ringer mode changes and headset plug events through
			// two registrations; one unregisterReceiver call removes both.
			registerReceiver(m_silentModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
			registerReceiver(m_silentModeReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		if (m_airplaneModeReceiver == null) {
			m_airplaneModeReceiver = new AirplaneModeBroadcastReceiver(this);
			registerReceiver(m_airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		}
	}

	protected void tryToStartBtListening(){
		final	long startTime = System.currentTimeMillis();
		btSetupTimer = new Timer();
		btSetupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Retries every 500 ms for at most 10000 ms, which is about 20 attempts; after
				// that the task cancels itself whether or not Bluetooth came up.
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

							// The timer thread may run before m_apps is set, so it is looked up
							// again here rather than assumed non-null.
							if (m_apps == null) {
								m_apps = ApplicationSettings.getInstance(BmsAccess.this);
							}
							if (m_apps.tryConnectOnBoot) {
								connectToBms();
							}
							// Cancels only after Bluetooth was found enabled, so a disabled
							// adapter keeps the retries running until the 10 s limit.
							cancel();
						}
					}
					// Registration can fail while the service is still starting, so each tick
					// retries it until it succeeds.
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
		if(!turnedOn){
			tryToStartBtListening();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Release this service's share of the Bluetooth service
		if ((m_gbl.m_btServiceOwners & 2) != 0) {
			// Clears only bit value 2, this service's ownership bit; 0xfffffffd is ~2, so any
			// other owner bits survive and decide below whether the shared service keeps running.
			m_gbl.m_btServiceOwners &= 0xfffffffd;
			// The shared Bluetooth service is stopped and dropped only when no owner bit is left;
			// otherwise just this service's sub-handler is detached so the remaining owner keeps
			// using it.
			if (m_gbl.m_btServiceOwners == 0) {
				m_gbl.m_btService.stop();
				m_gbl.m_btService = null;
			}else{
				m_gbl.m_btService.setSubHandler(null);
			}
		}

		m_gbl.m_notifSup.deinitNotificationScan();
		// Receivers are set to null after unregistering so onRebind registers them afresh.
		if (m_silentModeReceiver != null) {
			unregisterReceiver(m_silentModeReceiver);
			m_silentModeReceiver = null;
		}
		if (m_airplaneModeReceiver != null){
			unregisterReceiver(m_airplaneModeReceiver);
			m_airplaneModeReceiver = null;
		}

		UnregisterAccessibilityButtonHandler();
		// The connection is marked inactive and loses this handler, so commands are not delivered
		// while unbound; onRebind restores both.
		m_bmsAccessConn.setServiceState(false);
		m_bmsAccessConn.srvSetHandler(null);

		// The return value of super.onUnbind decides whether onRebind is called on a later bind.
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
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
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Ctrl and Alt count as pressed if either the generic or a side-specific meta flag is
			// set.
			boolean bCtrl = ((event.getMetaState() & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0);
			boolean bAlt = ((event.getMetaState() & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) != 0);
			int keyCode = event.getKeyCode();
			// Ctrl+Alt combinations that return true are consumed; all other keys, including
			// Ctrl+Alt+D after connecting, are passed on to the system.
			if(bCtrl && bAlt){
				if(keyCode == KeyEvent.KEYCODE_B){
					execBmsTerminal(MainActivity.class, null, false);
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_D){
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
		// Any exception from scanning is logged and swallowed so one bad event does not stop the
		// accessibility service.
		try {
			scan(event);
			// The extra test scan runs only while the developing flag in the application object is
			// set.
			if(m_gbl.m_developing) scanTest(event);
		}
		catch (Exception e) {
			new MyExceptionLog(this).onException(e);
		}
	}
	//endregion
}
