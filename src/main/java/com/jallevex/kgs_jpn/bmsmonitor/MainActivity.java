/*
 * Runs the main screen of a Bluetooth companion app and acts as the hub between a Bluetooth link
 * service, the app's accessibility and keyboard service connections, and a peer device that sends
 * binary commands. onCreate wires the buttons, registers receivers and points the shared
 * singletons and the Globals application object at m_handler. onStart and onResume then create or
 * reuse the shared link service, start it, and run the permission, agreement and lock-screen
 * checks. Link events, service state changes and received command bytes all arrive as messages on
 * m_handler; received bytes are split into commands that processCommand dispatches to clipboard,
 * speech, text-to-speech, chat, file-receive and remote-action handling. onDestroy undoes the
 * registrations and stops the link service once no other owner holds it.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the callbacks for speech input results, ringer and headset changes, and notification
 * count changes, so the receivers and the speech helper created in onCreate and onResume report
 * straight back into this activity.
 */
public class MainActivity extends AppCompatActivity implements
        SpeechInputHandler, SilentModeUI, NotificationInfoUI {
	/**
	 * Set from the device-name message on m_handler; the name goes into the last-device string and
	 * is stored with the address when a device is accepted.
	 */
	private String m_connectedDeviceName = null;
	/**
	 * Key for the accepted-device list; while it is null, isOperationAccepted and acceptOperation
	 * return false and the accept button stays hidden.
	 */
	private String m_connectedDeviceAddress = null;

	// Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * The three enable-Bluetooth codes tell onActivityResult what to do after the system enable
     * dialog: start listening, reconnect to the previous device, or open the device list.
     */
    private static final int REQUEST_ENABLE_BT_FOR_LISTEN = 3;
    private static final int REQUEST_ENABLE_BT_TO_CONNECT = 4;
    private static final int REQUEST_ENABLE_BT_TO_SELECT = 5;
    private static final int REQUEST_MAIN_MENU = 10;
    private static final int REQUEST_USER_AGREEMENT = 11;

    private BluetoothAdapter m_bluetoothAdapter = null;
    private BMSMON_BluetoothService m_service = null;

    private TextView m_statusView;
    private CheckBox m_notificationSwitchCheckBox;
    private Button m_notificationSettingButton;
    
    /**
     * Set to true only by the connection-state message reporting state 3 and cleared by state 0 or
     * 1, so onBtDisconnected runs once per real disconnect.
     */
    protected boolean m_btConnected;
    /**
     * Caches a positive accepted-device lookup for the current link; cleared on disconnect, when
     * the list is cleared, and when the device is removed.
     */
    protected boolean m_operationAccepted;
    /**
     * Stored as "name: address"; the last 17 characters are the colon-separated Bluetooth address,
     * so a value of 17 characters or fewer is treated as unusable.
     */
    private String m_lastConnectedDeviceInfo;
    private Button m_connectBmsButton;
    private Button m_acceptOperationButton;
    private Button m_clearAcceptedDevicesButton;
    private Button m_accessibilitySettingsButton;
    private Button m_inputMethodSettingsButton;
    private TextView m_systemServiceState;
    private Button m_selectSoftKeyboardButton;
    private Button m_appMenuButton;
    private Button m_appLauncherButton;
    private Button m_bmsChatButton;
    private Button m_bmsMonitorButton;
    private Button m_hideLockedStateWindowButton;

    /**
     * Kept up to date by the silent-mode receiver; processCommand uses it to decide whether
     * text-to-speech may play.
     */
    protected int m_ringerMode;
    /**
     * Values above zero let text-to-speech play even when the ringer is not in normal mode.
     */
    protected int m_headsetState;
    /**
     * Count of interested notifications; zero selects the plain switch labels, any other value the
     * labels with a count.
     */
    protected int m_interestedNotifications;
    /**
     * False after the window was hidden over the lock screen; onResume turns it back on.
     */
    private boolean m_showLockedStateWindow;
    /**
     * Tracks which options-menu group is visible, so the menu is rebuilt only when the locked or
     * unlocked layout actually changes.
     */
    private boolean m_showLockedStateOptions;

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below return defaults or do
     * nothing while it is null.
     */
    public static MainActivity m_curInstance;
	public boolean m_isActive;
	protected boolean m_connectRequest;
	protected SpeechInputUtil m_speechInputUtil;
	protected TtsUtil m_ttsUtil;
	protected BmsActionReceiver m_actionReceiver;
	protected SilentModeBroadcastReceiver m_silentModeReceiver;
	protected NotificationInfoBroadcastReceiver m_notificationInfoReceiver;
	/**
	 * Set to true when the peer reports "BmsVersion" and cleared on disconnect; it selects the
	 * HTML help pages and the app menu's no-link flag.
	 */
	protected boolean m_accessViewStarted;

	protected ApplicationSettings m_apps;
	protected Toast m_prevToast;
	protected FileSender m_fileSender;
    
    /**
     * Chunks of a split remote-terminal command, each still carrying its 2-byte header; null until
     * a chunk with index 0 arrives.
     */
    List<byte[]> m_remoteTerminalCommandParams;
    String m_remoteTerminalFileName = null;
    /**
     * Chunks of an incoming file after the name chunk, each with its 4-byte header; set to null
     * when a chunk arrives out of order.
     */
    List<byte[]> m_remoteTerminalFileData = null;
	/**
	 * Index of the last file chunk accepted; the next chunk must carry this value plus one.
	 */
	int m_remoteTerminalFileIndex = 0;

    protected Globals m_gbl;
	protected BmsAccessConnection m_bmsAccessConn;
	protected BmsKeyboardConnection m_bmsKeyboardConn;
	protected ClipOperation m_clipOperation;
	/**
	 * Last focus rectangle reported by the accessibility service, or null after a clear request;
	 * read through getLastFocusRect.
	 */
	protected Rect m_lastFocusRect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are loaded first because several button setups below read them.
        m_apps = ApplicationSettings.getInstance(this);

        // グローバルデータの準備
        m_gbl = (Globals)getApplication();

        // クラス変数に自身のインスタンスを設定
        m_curInstance = this;

        // グローバルデータにハンドラーを登録
        m_gbl.m_handler = m_handler;
        // The state log lives in the application object, so it is created only once even when the
        // activity is recreated.
        if (m_gbl.m_stateLog == null)
        	m_gbl.m_stateLog = new StateLog(this);
        
        // 未処理の例外ハンドラーを登録
        Thread.UncaughtExceptionHandler handler = new MyUncaughtExceptionHandler(this, m_gbl.m_bmCmdMgr);
        // Installed as the process-wide default, so uncaught exceptions on every thread go to this
        // handler together with the command manager.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Both connections are shared singletons; pointing them at m_handler routes their bind,
        // state and log messages here, and onDestroy sets the handler back to null.
        m_bmsAccessConn = BmsAccessConnection.getInstance();
        m_bmsAccessConn.appSetHandler(m_handler);
        m_bmsKeyboardConn = BmsKeyboardConnection.getInstance();
        m_bmsKeyboardConn.appSetHandler(m_handler);
        
        m_clipOperation = new ClipOperation(this);
        m_ttsUtil = new TtsUtil(this);
        m_gbl.m_ttsUtil = m_ttsUtil;

        m_actionReceiver = BmsActionReceiver.getInstance();
        // Published in Globals so other screens can reach the sender; onDestroy removes it only if
        // the entry is still this one.
        m_fileSender = new FileSender(this, m_gbl.m_bmCmdMgr, m_handler);
        m_gbl.m_fileSender = m_fileSender;
        m_gbl.m_notifSup.initNotificationScan(m_apps);

        // Set up the window layout
        setContentView(R.layout.activity_main);
        setTitle(R.string.main_window_title);
        // Starts with the window allowed to show over the lock screen.
        setShowLockedStateWindow(true);

        // Get local Bluetooth adapter
        BluetoothManager mgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr != null) {
        	m_bluetoothAdapter = mgr.getAdapter();
        }
        
        // If the adapter is null or disabled, then Bluetooth is not available
        if (m_bluetoothAdapter == null || !m_bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_is_not_available,
            		Toast.LENGTH_LONG).show();
            finish();
        }

   		// Optional start command in the launch extras: "OnLockedBoot" creates and starts the link
   		// service at once, while "ConnectToPreviousDevice" only sets m_connectRequest, which
   		// onStart or onResume consume; any exception here is ignored.
   		try {
   			Bundle data = getIntent().getExtras();
   			if (data != null) {
   				String cmd = data.getString("InitialCommand");
   				if (cmd != null) {
   					if (cmd.equals("OnLockedBoot")) {
   						if (m_service == null)
   							setupService();
			            // State 0 is the state that onResume also tests before starting, so a
			            // service reused from Globals that is already running is not started
			            // twice.
			            if (m_service != null && m_service.getState() == 0) {
			                // Start the Bluetooth services
			            	m_service.start();
			            }
   					}
   					else if (cmd.equals("ConnectToPreviousDevice")) {
   						m_connectRequest = true;
   					}
   				}
   			}
   		}
   		catch (Exception ex) {
   		}

        // Set up the layout

        m_statusView = (TextView) findViewById(R.id.status_view);
        m_notificationSwitchCheckBox = (CheckBox)findViewById(R.id.notification_switch_checkbox);
        m_notificationSettingButton = (Button)findViewById(R.id.notification_setting_button);
        // The receivers and the switch text depend on the checkbox, so nothing here runs if the
        // layout has no switch; the current ringer mode is read first so the label is right before
        // any broadcast arrives.
        if (m_notificationSwitchCheckBox != null) {
            AudioManager audioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            m_ringerMode = audioMgr.getRingerMode();
            onSilentModeChanged(m_ringerMode);
            // The null checks keep a receiver from being registered twice; onDestroy unregisters
            // both and resets them to null.
            if (m_silentModeReceiver == null) {
                m_silentModeReceiver = new SilentModeBroadcastReceiver(this);
     	        registerReceiver(m_silentModeReceiver,
            			new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
                registerReceiver(m_silentModeReceiver,
                        new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }
            if (m_notificationInfoReceiver == null) {
                m_notificationInfoReceiver = new NotificationInfoBroadcastReceiver(this);
                registerReceiver(m_notificationInfoReceiver,
                        new IntentFilter("com.jallevex.kgs_jpn.bmsmonitor.ACTION_NOTIFICATION_COUNT_CHANGED"));
            }
            // The checkbox mirrors the stored switch, and a click writes its new state back and
            // shows the settings button only while the switch is on.
            m_notificationSwitchCheckBox.setChecked(m_gbl.m_notifSup.m_notificationSwitch);
            m_notificationSwitchCheckBox.setOnClickListener(
            	new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                    	m_gbl.m_notifSup.setNotificationSwitch(m_apps,
                    	    m_notificationSwitchCheckBox.isChecked());
                        if (m_notificationSettingButton != null) {
                            m_notificationSettingButton.setVisibility(
                                m_gbl.m_notifSup.m_notificationSwitch ?
                                    View.VISIBLE : View.GONE);
                        }
                    }
            	}
        	);
        }
        // The settings button is visible only while notification handling is switched on, matching
        // the checkbox handler above.
        if (m_notificationSettingButton != null) {
           	m_notificationSettingButton.setVisibility(
           		m_gbl.m_notifSup.m_notificationSwitch ? View.VISIBLE: View.GONE);
            m_notificationSettingButton.setOnClickListener(
    	        new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(MainActivity.this, PackagePropertiesActivity.class);
                        startActivity(intent);
                    }
    	        }
            );
        }
        
        // Initialize the Connect to Previous BMS Button with a listener for click events
        m_connectBmsButton = (Button)findViewById(R.id.button_connect_previous_bms);
        if (m_connectBmsButton != null) {
			m_connectBmsButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	// Requires more than 17 characters so the address can be cut from the end;
			        	// if Bluetooth is off, the enable request returns to onActivityResult,
			        	// which then connects.
			        	if (m_lastConnectedDeviceInfo != null &&
			        		m_lastConnectedDeviceInfo.length() > 17) {
			        		if (!m_bluetoothAdapter.isEnabled()) {
			        	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        	        startActivityForResult(enableIntent, REQUEST_ENABLE_BT_TO_CONNECT);
			        		}
			        		else
			        			connectToPreviousDevice();
			        	}				
			        }
			    }
			);
		}

        Button selectBmsButton = (Button)findViewById(R.id.button_select_and_connect_bms);
        if (selectBmsButton != null) {
            selectBmsButton.setOnClickListener(
            	new View.OnClickListener() {
	                public void onClick(View v) {
                		// Same enable-first pattern; the device list opens only after Bluetooth is
                		// on.
                		if (!m_bluetoothAdapter.isEnabled()) {
                	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                	        startActivityForResult(enableIntent, REQUEST_ENABLE_BT_TO_SELECT);
                		}
                		else
                			selectBtDevice();
	                }
            	}
            );
        }
        
        // Initialize the discoverable button with a listener for click events
        Button discoverableButton = (Button)findViewById(R.id.button_make_discoverable);
		if (discoverableButton != null) {
			discoverableButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	ensureDiscoverable();
			        }
			    }
			);
		}

		m_acceptOperationButton = (Button)findViewById(R.id.button_accept_operation_from_device);
		if (m_acceptOperationButton != null) {
			// Both the accept and clear buttons are hidden when accepting operations only from
			// registered devices is switched off.
			if (m_apps.acceptOperationFromRegisteredDevice == false) {
				m_acceptOperationButton.setVisibility(View.GONE);
			}
			m_acceptOperationButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	acceptOperation();
			        }
			    }
			);
		}

		m_clearAcceptedDevicesButton = (Button)findViewById(R.id.button_clear_accepted_device_list);
		if (m_clearAcceptedDevicesButton != null) {
			if (m_apps.acceptOperationFromRegisteredDevice == false) {
				m_clearAcceptedDevicesButton.setVisibility(View.GONE);
			}
			m_clearAcceptedDevicesButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	// Removes every registered device and resets the cached acceptance so the
			        	// next command checks the now-empty list.
			        	FriendDevices devices = new FriendDevices(MainActivity.this);
			        	devices.unregisterAll();
			        	m_operationAccepted = false;
			        	m_clearAcceptedDevicesButton.setVisibility(View.GONE);
			        	showAcceptOperationButton();
			        }
			    }
			);
	    	// Label shows the current number of registered devices through a format string with
	    	// one count argument.
	    	FriendDevices devices = new FriendDevices(this);
			m_clearAcceptedDevicesButton.setText(String.format(
				getText(R.string.button_clear_accepted_device_list_params).toString(),
				devices.getCount()));
		}

        Button disconnectBmsButton = (Button)findViewById(R.id.button_disconnect_bms);
        if (disconnectBmsButton != null) {
            disconnectBmsButton.setOnClickListener(
            	new View.OnClickListener() {
	                public void onClick(View v) {
	                	// Stops the service only while linked; otherwise the click does nothing.
	                	if (m_btConnected == true)
	                		m_service.stop();
	                }
            	}
            );
        }
        
        // Hidden until onBtConnected swaps the connect and disconnect groups.
        View disconnectGroup = findViewById(R.id.disconnect_group);
        if (disconnectGroup != null)
            disconnectGroup.setVisibility(View.GONE);
        
        // システムサービスの状態表示を参照
		m_systemServiceState = (TextView)findViewById(R.id.system_service_links);

		m_accessibilitySettingsButton = (Button)findViewById(R.id.button_accessibility_settings);
		if (m_accessibilitySettingsButton != null) {
			// If the accessibility service is already running, its bind message may have come
			// before this handler existed, so the label is updated now.
			if (m_bmsAccessConn.isServiceRunning() == true)
				onAccessBinded();
			m_accessibilitySettingsButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
						// アクセシビリティ設定画面を開く。
						Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
			        }
			    }
			);
		}

		m_inputMethodSettingsButton = (Button)findViewById(R.id.button_input_method_settings);
		if (m_inputMethodSettingsButton != null) {
			m_inputMethodSettingsButton.setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
			        }
			    }
			);
		}
		
		m_selectSoftKeyboardButton = (Button)findViewById(R.id.button_select_soft_keyboard);
		if (m_selectSoftKeyboardButton != null) {
			// The bound or not-bound suffix is added only when this app's input method is enabled;
			// otherwise the plain label from the layout stays.
			if (isMyInputManagerEnabled() == true) {
				if (m_bmsKeyboardConn.isServiceRunning() == true)
					onKeyboardBinded();
				else
					m_selectSoftKeyboardButton.setText(String.format("%s\n%s",
						getText(R.string.button_select_soft_keyboard).toString(),
						getText(R.string.bms_keyboard_not_binded).toString()) );
			}
			m_selectSoftKeyboardButton.setOnClickListener(
			    new View.OnClickListener() {
                    public void onClick(View v) {
                        final InputMethodManager imeManager =
                            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imeManager.showInputMethodPicker();
                    }
			    }
			);
		}

		m_appMenuButton = (Button)findViewById(R.id.button_application_menu);
		if (m_appMenuButton != null) {
			m_appMenuButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                        // Passes true when there is no link or when the access view has already
                        // started.
                        openAppMenu(!m_gbl.BTConnected() ||
                            m_accessViewStarted);
                    }
				 }
			);
		}

		m_appLauncherButton = (Button)findViewById(R.id.button_app_launcher);
		if (m_appLauncherButton != null) {
    		// コードによる変更
            m_appLauncherButton.setVisibility(View.GONE);
			m_appLauncherButton.setOnClickListener(
				new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, MyAppLauncher.class);
                    	startActivity(intent);
                    }
				}
			);
		}

		m_bmsChatButton = (Button)findViewById(R.id.button_bms_chat);
		if (m_bmsChatButton != null) {
    		// コードによる変更
            m_bmsChatButton.setVisibility(View.GONE);
			m_bmsChatButton.setOnClickListener(
				new View.OnClickListener() {
                    public void onClick(View v) {
                    	// Chat needs a peer version key of at least 4, set through setBmsVersion.
                    	if (m_gbl.m_bmsVersionKey < 4) {
                    		sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
                    		return;
                    	}
                        Intent intent = new Intent(MainActivity.this, ChatMainActivity.class);
                    	startActivity(intent);
                    }
				}
			);
		}

		m_bmsMonitorButton = (Button)findViewById(R.id.button_bms_monitor);
		if (m_bmsMonitorButton != null) {
    		// コードによる変更
            m_bmsMonitorButton.setVisibility(View.GONE);
			m_bmsMonitorButton.setOnClickListener(
				new View.OnClickListener() {
                    public void onClick(View v) {
                    	// The monitor needs version key 5 or higher and bit value 2 set in the
                    	// peer's support flags; each failure shows its own toast.
                    	if (m_gbl.m_bmsVersionKey < 5) {
                    		sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
                    		return;
                    	}
                    	if ((m_gbl.m_bmsSupportFlags & 2) == 0) {
                    		sendToastMessage(R.string.access_connected_bms_not_allow_this_feature);
                    		return;
                    	}
                        Intent intent = new Intent(MainActivity.this, BmsMonitorActivity.class);
                    	startActivity(intent);
                    }
				}
			);
		}

		m_hideLockedStateWindowButton =
			(Button)findViewById(R.id.button_hide_locked_state_window);
		if (m_hideLockedStateWindowButton != null) {
    		m_hideLockedStateWindowButton.setOnClickListener(
				new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clears the flag so the window no longer shows over the lock screen;
                        // onResume sets it again.
                        setShowLockedStateWindow(false);
                    }
				}
			);
		}

		Button aboutButton = (Button)findViewById(R.id.button_about_this_program);
		if (aboutButton != null) {
			aboutButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                        aboutThisProgram(MainActivity.this);
                    }
				 }
			);
		}

		Button manualButton = (Button)findViewById(R.id.button_users_manual);
		if (manualButton != null) {
			manualButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                    	showUsersManual(MainActivity.this);
                    }
				 }
			);
		}

		Button newFeatureButton = (Button)findViewById(R.id.button_new_feature);
		if (newFeatureButton != null) {
			newFeatureButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                    	showNewFeature(MainActivity.this);
                    }
				 }
			);
		}
		
		Button appPageButton = (Button)findViewById(R.id.button_show_application_page);
		if (appPageButton != null) {
			appPageButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                    	showAppHomePageCommand();
                    }
				 }
			);
		}

		Button userAgreementButton = (Button)findViewById(R.id.button_user_agreement);
		if (userAgreementButton != null) {
			userAgreementButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                    	showUserAgreement(MainActivity.this, false);
                    }
				 }
			);
		}

		Button privacyPolicyButton = (Button)findViewById(R.id.button_privacy_policy);
		if (privacyPolicyButton != null) {
			privacyPolicyButton.setOnClickListener(
				 new View.OnClickListener() {
                    public void onClick(View v) {
                    	showPrivacyPolicy(MainActivity.this);
                    }
				 }
			);
		}

		// 最後に接続したデバイス情報を読み込み、接続ボタンの表示を設定
		loadLastConnectedDeviceInfo();
		if (m_lastConnectedDeviceInfo == null ||
			m_lastConnectedDeviceInfo.length() == 0) {
    		// コードによる変更
            m_connectBmsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the flag for onResume and hands the same value to both arguments of the Globals
     * setter.
     */
    public void setShowLockedStateWindow(boolean show) {
    	m_showLockedStateWindow = show;
    	Globals.setShowLockedStateWindow(this, show, show);
    }

    /**
     * Searches the enabled input methods for one whose package is this app; a null list counts as
     * not found.
     */
    protected boolean isMyInputManagerEnabled() {
		List<InputMethodInfo> list;
		boolean FOUND;
		FOUND = false;
   		InputMethodManager myIMManager =
   			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
   		list = myIMManager.getEnabledInputMethodList();
   		if (list != null)
   		{
   			for (InputMethodInfo inputInfo:list)
   			{
   				if (inputInfo.getPackageName().equals(this.getPackageName()))
   				{
   					FOUND = true;
   					break;
   				}
   			}
   		}
   		return FOUND;
	}

    @Override
    public void onStart() {
        super.onStart();
        // Check for Bluetooth support and then check to make sure it is turned on
        // If it is not on, request to turn it on
        // Otherwise, setup the session
        if (!m_bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, m_connectRequest == true ? REQUEST_ENABLE_BT_TO_CONNECT : REQUEST_ENABLE_BT_FOR_LISTEN);
            m_connectRequest = false;
        } else if (m_service == null) {
        	setupService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        m_isActive = true;
        // Requests at most one missing permission per resume, in a fixed order; only when all five
        // are granted does the block below run.
        PermissionUtil util = new PermissionUtil(this);
        if (util.isPermissionGranted(Manifest.permission.BLUETOOTH_ADMIN) == false)
        	util.checkPermission(Manifest.permission.BLUETOOTH_ADMIN);
        else
            if (util.isPermissionGranted(Manifest.permission.RECORD_AUDIO) == false)
            	util.checkPermission(Manifest.permission.RECORD_AUDIO);
        else
                if (util.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
                	util.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
                    if (util.isPermissionGranted(Manifest.permission.READ_CONTACTS) == false)
                    	util.checkPermission(Manifest.permission.READ_CONTACTS);
        else
                        if (util.isPermissionGranted(Manifest.permission.WRITE_CONTACTS) == false)
                        	util.checkPermission(Manifest.permission.WRITE_CONTACTS);
        else {
        	KeyguardManager keyMgr =(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        	// Speech setup and the agreement dialog run only while the device is unlocked; a
        	// recognizer that fails setup is destroyed and left null so voice requests are
        	// skipped.
        	if (keyMgr.isKeyguardLocked() == false) {
	        	if (m_speechInputUtil == null) {
	        		m_speechInputUtil = new SpeechInputUtil(this, this, false, 0);
	        		if (m_speechInputUtil.setupRecognition() == false) {
	        			m_speechInputUtil.destroyMe();
	        			m_speechInputUtil = null;
	        		}
	        	}
	        	else
	        		m_speechInputUtil.reset();
	        	
	        	if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
				// The agreement screen is opened for a result, and onActivityResult closes the app
				// if it is declined before ever being accepted.
				if (!m_apps.userAgreementAccepted)
					showUserAgreement(this, true);
				showAccessibilityServiceNotWorkWellWarning();
        	}
        }
    	if (!m_showLockedStateWindow)
    		setShowLockedStateWindow(true);
        // Shows the unlocked layout first, then checks the lock state after 100 ms and either
        // hides the lock-screen window or switches to the locked layout.
        setLockedStateLayout(false);
        if (m_notificationSwitchCheckBox != null)
        	m_notificationSwitchCheckBox.setChecked(
        		m_gbl.m_notifSup.m_notificationSwitch);

        m_handler.postDelayed(
        	new Runnable() {
                @Override
                public void run() {
                    if (((KeyguardManager)MainActivity.this.getSystemService(
                        Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {

                    	if (m_apps == null)
    	        		    m_apps = ApplicationSettings.getInstance(MainActivity.this);
                		// With the never-hide option set and no link, the window is removed from
                		// the lock screen; otherwise the locked layout is shown.
                		if (m_apps.neverHideUnlockWindow && !m_btConnected)
                			setShowLockedStateWindow(false);
                		else
                			setLockedStateLayout(true);
                	}
               }
            },
            100
        );

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (m_service != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (m_service.getState() == 0) {
              // Start the Bluetooth services
              m_service.start();
            }
        }
        // Consumes a reconnect request that onStart did not need to route through the enable
        // dialog.
        if (m_connectRequest) {
        	connectToPreviousDevice();
        	m_connectRequest = false;
        }
    }

    public void onSilentModeChanged(int newMode)
    {
    	// Stores the new mode first because the label choice below reads it.
    	m_ringerMode = newMode;
        setNotificationSwitchText();
    }

    public void onHeadsetStateChanged(int state)
    {
    	m_headsetState = state;
    }

    public void onInterestedNotificationCountChanged(int count)
    {
    	// A negative count leaves the stored count as it is but still refreshes the label.
    	if (count >= 0)
    		m_interestedNotifications = count;
        setNotificationSwitchText();
    }

	protected void setNotificationSwitchText()
	{
    	NotificationSupport notifSup = m_gbl.m_notifSup;
        // Picks one of four labels: zero notifications with silent ringer and no forced vibration
        // gives the silent text; otherwise the normal text; with a count, e.g. 3, the matching
        // format string receives 3.
        if (m_interestedNotifications == 0)
        	if (m_ringerMode == AudioManager.RINGER_MODE_SILENT &&
        		!notifSup.m_alwaysMakeVibration)
       			m_notificationSwitchCheckBox.setText(
       				R.string.notification_switch_silent_mode);
        	else
       			m_notificationSwitchCheckBox.setText(
       				R.string.notification_switch_checkbox);
        else
           	if (m_ringerMode == AudioManager.RINGER_MODE_SILENT &&
            	!notifSup.m_alwaysMakeVibration)
           		m_notificationSwitchCheckBox.setText(
           			String.format(getText(R.string.notification_switch_silent_mode_param).toString(),
   					m_interestedNotifications));
           	else
           		m_notificationSwitchCheckBox.setText(
           			String.format(getText(R.string.notification_switch_checkbox_param).toString(),
           			m_interestedNotifications));
	}

    protected void setLockedStateLayout(boolean showLockedStateOptions)
    {
    	// invalidateOptionsMenu is called only when the mode changes, which makes
    	// onPrepareOptionsMenu show the other menu group.
    	if (m_showLockedStateOptions != showLockedStateOptions) {
    		m_showLockedStateOptions = showLockedStateOptions;
			invalidateOptionsMenu();
    		
    	}
        View lockedAlarmGroup = findViewById(R.id.locked_state_alarm_group);
       	// Locked layout shows the alarm group and hides the menu, launcher and misc controls.
       	if (showLockedStateOptions) {
       		if (lockedAlarmGroup != null)
       			lockedAlarmGroup.setVisibility(View.VISIBLE);
       		if (m_appMenuButton != null)
       			m_appMenuButton.setVisibility(View.GONE);
       		if (m_appLauncherButton != null)
       			m_appLauncherButton.setVisibility(View.GONE);
            View miscGroup = findViewById(R.id.misc_group);
            if (miscGroup != null)
            	miscGroup.setVisibility(View.GONE);
           	// When linked with the access service running, the screen on and the access view
           	// started, the window removes itself from the lock screen 100 ms later through the
           	// hide button's click handler.
           	if (m_bmsAccessConn.isServiceRunning() &&
           		m_btConnected) {
           		PowerManager powerMgr =
           			(PowerManager)getSystemService(Context.POWER_SERVICE);
           		if (powerMgr.isInteractive() &&
           			m_accessViewStarted) {
                    m_handler.postDelayed(
                    	new Runnable() {
                            @Override
                            public void run() {
                            	if (m_hideLockedStateWindowButton != null)
                            		m_hideLockedStateWindowButton.callOnClick();
                            	else
                            	    setShowLockedStateWindow(false);
                            }
                        },
                        100
                    );
           		}
           	}
        }
        else {
       		// Unlocked layout reverses the locked one; the launcher is shown only while linked
       		// with the access service running.
       		if (lockedAlarmGroup != null)
       			lockedAlarmGroup.setVisibility(View.GONE);
       		if (m_appMenuButton != null)
       			m_appMenuButton.setVisibility(View.VISIBLE);
       		if (m_btConnected &&
       			m_bmsAccessConn.isServiceRunning() &&
       			m_appLauncherButton != null)
       			m_appLauncherButton.setVisibility(View.VISIBLE);
            View miscGroup = findViewById(R.id.misc_group);
            if (miscGroup != null)
            	miscGroup.setVisibility(View.VISIBLE);

        	// If this app's input method is enabled, the keyboard picker replaces the input-method
        	// settings button and its label shows the bind state; otherwise the settings button is
        	// shown.
        	if (isMyInputManagerEnabled() == true) {
           		if (m_inputMethodSettingsButton != null)
    				m_inputMethodSettingsButton.setVisibility(View.GONE);
           		if (m_selectSoftKeyboardButton != null)
    				m_selectSoftKeyboardButton.setVisibility(View.VISIBLE);
               	if (m_bmsKeyboardConn.isServiceRunning() == true)
               		m_selectSoftKeyboardButton.setText(String.format("%s\n%s",
        				getText(R.string.button_select_soft_keyboard).toString(),
        				getText(R.string.bms_keyboard_is_binded).toString()) );
        		else
        			m_selectSoftKeyboardButton.setText(String.format("%s\n%s",
        				getText(R.string.button_select_soft_keyboard).toString(),
        				getText(R.string.bms_keyboard_not_binded).toString()) );
            }
           	else {
           		if (m_inputMethodSettingsButton != null)
    				m_inputMethodSettingsButton.setVisibility(View.VISIBLE);
           		if (m_selectSoftKeyboardButton != null)
    				m_selectSoftKeyboardButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
    	// Cleared before the superclass call so code checking m_isActive sees the activity as
    	// inactive at once.
    	m_isActive = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private void loadLastConnectedDeviceInfo() {
    	// From API 24 the value is read through ProtectedFileIoUtil; older versions read private
    	// shared preferences, both under the same key.
    	if (Build.VERSION.SDK_INT >= 24) {
    		ProtectedFileIoUtil ioUtil = new ProtectedFileIoUtil(this);
    		m_lastConnectedDeviceInfo = ioUtil.loadString("LastConnectedDevice");
    	}
    	else {
			SharedPreferences store =
				getSharedPreferences("BMS_Monitor", MODE_PRIVATE);
			if (store != null) {
	       		m_lastConnectedDeviceInfo =
	       			store.getString("LastConnectedDevice", null);
			}
    	}
    }

    private void saveLastConnectedDeviceInfo() {
    	// Mirrors loadLastConnectedDeviceInfo; commit writes synchronously before the method
    	// returns.
    	if (Build.VERSION.SDK_INT >= 24) {
    		ProtectedFileIoUtil ioUtil = new ProtectedFileIoUtil(this);
   			ioUtil.saveString("LastConnectedDevice", m_lastConnectedDeviceInfo); 
    	}
    	else {
			SharedPreferences store =
				getSharedPreferences("BMS_Monitor", MODE_PRIVATE);
			if (store != null) {
				SharedPreferences.Editor ed = store.edit();
				ed.putString("LastConnectedDevice", m_lastConnectedDeviceInfo);
				ed.commit();
			}    		
    	}
    }

    private void setupService() {
    	// Globalからハンドラー・スレッドの本体を取得
    	m_gbl.m_btServiceOwners |= 1;
    	// Creates the service once per process and publishes it in Globals; a service left by an
    	// earlier instance is reused and its messages are pointed at this activity's handler.
    	if (m_gbl.m_btService == null) {
            // Initialize the BMSMON_BluetoothService to perform bluetooth connections
            m_service = new BMSMON_BluetoothService(
            	this, m_handler, null);

			// Globalに登録
			m_gbl.m_btService = m_service;
            m_gbl.m_bmCmdMgr.setService(m_service);
    	}
    	else {
    		m_service = m_gbl.m_btService;
            m_gbl.m_bmCmdMgr.setService(m_service);
            m_service.setHandler(m_handler);
    	}
    }

    @Override
    protected void onDestroy() {
    	// Without Globals nothing below was set up, so only the superclass cleanup runs.
    	if (m_gbl == null)
    	{
    		super.onDestroy();
    		return;
    	}

    	Toast.makeText(this, R.string.main_window_closed, Toast.LENGTH_SHORT).show();
    	
    	if (m_silentModeReceiver != null) {
    		unregisterReceiver(m_silentModeReceiver);
    		m_silentModeReceiver = null;
    	}
    	if (m_notificationInfoReceiver != null) {
    		unregisterReceiver(m_notificationInfoReceiver);
    		m_notificationInfoReceiver = null;
    	}
    	if (m_fileSender != null)
    		m_fileSender.cancel();
    	// Another screen may have replaced the global sender, so the entry is cleared only if it
    	// is still this activity's.
    	if (m_gbl.m_fileSender == m_fileSender)
    		m_gbl.m_fileSender = null;
    	m_fileSender = null;
    	m_bmsAccessConn.setMute(false);
    	m_bmsAccessConn.appSetHandler(null);
    	m_bmsKeyboardConn.appSetHandler(null);
    	// Stops an active link before the device info is saved and the helpers are released.
    	if (m_service != null && m_btConnected == true)
    		m_service.stop();
    	saveLastConnectedDeviceInfo();
        if (m_speechInputUtil != null) {
        	m_speechInputUtil.destroyMe();
        	m_speechInputUtil = null;
        }
        m_gbl.m_ttsUtil = null;
        m_ttsUtil.destroyMe();

        // notification
    	m_gbl.m_notifSup.deinitNotificationScan();
        
        // Globalに登録したハンドラーを削除
        m_gbl.m_handler = null;
        
    	// クラス変数から自身のインスタンスを削除
        m_curInstance = null;

        // Releases this activity's ownership bit; with no other owner left, the service is removed
        // from Globals and stopped, otherwise it only loses this handler.
        if (m_service != null) {
        	// Globalに登録したサービスを削除
        	m_gbl.m_bmCmdMgr.setService(null);
        	m_gbl.m_btServiceOwners &= ~1;
        	if (m_gbl.m_btServiceOwners == 0) {
        		m_gbl.m_btService = null;
        		m_service.stop();
        	}
        	else
        		m_service.setHandler(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // The locked and unlocked option groups are mutually exclusive and follow
        // m_showLockedStateOptions.
        menu.setGroupVisible(R.id.group_locked_state_options, m_showLockedStateOptions);
        menu.setGroupVisible(R.id.group_unlocked_state_options, !m_showLockedStateOptions);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        menu.setGroupVisible(R.id.group_locked_state_options, m_showLockedStateOptions);
        menu.setGroupVisible(R.id.group_unlocked_state_options, !m_showLockedStateOptions);

        if (m_apps == null)
        	m_apps = ApplicationSettings.getInstance(this);

        MenuItem acceptOpAction = menu.findItem(R.id.menu_acceptOperationFromRegisteredDevice);
        acceptOpAction.setChecked(m_apps.acceptOperationFromRegisteredDevice);

        MenuItem copyAction = menu.findItem(R.id.menu_copy_window_switch);
        copyAction.setChecked(m_apps.copyWindowSwitch);

        MenuItem disableAction = menu.findItem(R.id.menu_disable_touch_operation);
        disableAction.setChecked(m_apps.disableTouchOperation);

        MenuItem muteAction = menu.findItem(R.id.menu_mute_on_connection);
        muteAction.setChecked(m_apps.muteOnConnection);

        MenuItem restartAction = menu.findItem(R.id.menu_restart_app_on_connection);
        restartAction.setChecked(m_apps.restartAppOnConnection);

        MenuItem finishAction = menu.findItem(R.id.menu_finish_on_disconnect);
        finishAction.setChecked(m_apps.finishOnDisconnect);
        
        MenuItem neverHideAction = menu.findItem(R.id.menu_never_hide_unlock_window);
        neverHideAction.setChecked(m_apps.neverHideUnlockWindow);

        MenuItem autoConnectAction = menu.findItem(R.id.menu_try_connect_on_boot);
        autoConnectAction.setChecked(m_apps.tryConnectOnBoot);

        MenuItem showResourceIdAction = menu.findItem(R.id.menu_show_resourceid_on_emptynode);
        showResourceIdAction.setChecked(m_apps.showResourceIdOnEmptyNode);

        MenuItem saveFileAction = menu.findItem(R.id.menu_save_file_to_media_store);
        // Media-store saving is offered only from Android Q; on older versions the item is hidden
        // and the setting forced off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        	saveFileAction.setChecked(m_apps.saveFileToMediaStore);
        }
        else {
        	saveFileAction.setVisible(false);
        	m_apps.setSaveFileToMediaStore(false);
        }

        // アクセシビリティ表示スクロールモード共通設定
        if (m_apps.accessViewScroll < 4) {
	        int[] operIds = new int[] {
	            R.id.accessview_scroll_none,
	            R.id.accessview_scroll_swipe,
	            R.id.accessview_scroll_up_down_arrows,
	            R.id.accessview_scroll_left_right_arrows
	        };
	        MenuItem alterItem = menu.findItem(operIds[(int)m_apps.accessViewScroll]);
	        alterItem.setChecked(true);
        }
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onItemSelected(MenuItem item) {
        KeyguardManager keyguardmanager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // Settings and store actions run only while unlocked, and the lock-screen action only
        // while locked; either way the item counts as handled.
        switch (item.getItemId()) {
	        case R.id.menu_show_wifi_settings:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showWifiSettingsCommand();
	        	return true;
	        case R.id.menu_show_display_settings:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showDisplaySettingsCommand();
	        	return true;
	        case R.id.menu_show_bluetooth_settings:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showBluetoothSettingsCommand();
	        	return true;
	        case R.id.menu_open_google_play:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            openGooglePlay();
	        	return true;
	        case R.id.menu_install_bmsutility:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            installBmsUtility();
	        	return true;
	            
	        case R.id.menu_show_storage_settings:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showStorageSettingsCommand();
	        	return true;
	        case R.id.menu_delete_app_data:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            deleteAppDataCommand();
	        	return true;
	        case R.id.menu_open_app_info:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            openAppInfo();
	        	return true;
	        case R.id.menu_show_available_networks:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showAvailableNetworksCommand();
	        	return true;
	        case R.id.menu_show_homepage:
	            if (keyguardmanager.isKeyguardLocked() == false)
		            showAppHomePageCommand();
	        	return true;
	        case R.id.menu_show_lock_screen:
	        	if (keyguardmanager.isKeyguardLocked())
	        		setShowLockedStateWindow(false);
	        	return true;

	        // Each toggle writes the inverse of the shown check state, then re-reads the stored
	        // value so the menu reflects what was saved.
	        case R.id.menu_acceptOperationFromRegisteredDevice:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setAcceptOperationFromRegisteredDevice(
	                !item.isChecked());
	        	item.setChecked(m_apps.acceptOperationFromRegisteredDevice);
				// Updates the accept and clear buttons; the clear button appears only while the
				// option is on and at least one device is registered.
				showAcceptOperationButton();
		    	FriendDevices devices = new FriendDevices(this);
				if (m_apps.acceptOperationFromRegisteredDevice == false ||
					devices.getCount() <= 0) {
					m_clearAcceptedDevicesButton.setVisibility(View.GONE);
				}
				else {
					m_clearAcceptedDevicesButton.setText(
						String.format(
							getText(R.string.button_clear_accepted_device_list_params).toString(),
							devices.getCount()));
			        	m_clearAcceptedDevicesButton.setVisibility(View.VISIBLE);
				}
	            return true;
	        case R.id.menu_copy_window_switch:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setCopyWindowSwitch(
	                !item.isChecked());
	        	item.setChecked(m_apps.copyWindowSwitch);
	            return true;
	        case R.id.menu_disable_touch_operation:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setDisableTouchOperation(
	                !item.isChecked());
	        	item.setChecked(m_apps.disableTouchOperation);
	            return true;
	        case R.id.menu_mute_on_connection:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setMuteOnConnection(
	                !item.isChecked());
	        	item.setChecked(m_apps.muteOnConnection);
	            return true;
	        case R.id.menu_restart_app_on_connection:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setRestartAppOnConnection(
	                !item.isChecked());
	        	item.setChecked(m_apps.restartAppOnConnection);
	            return true;
	        case R.id.menu_finish_on_disconnect:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setFinishOnDisconnect(
	                !item.isChecked());
	        	item.setChecked(m_apps.finishOnDisconnect);
	            return true;
	        case R.id.menu_never_hide_unlock_window:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setNeverHideUnlockWindow(
	                !item.isChecked());
	        	item.setChecked(m_apps.neverHideUnlockWindow);
	            return true;
	        case R.id.menu_try_connect_on_boot:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setTryConnectOnBoot(
	                !item.isChecked());
	        	item.setChecked(m_apps.tryConnectOnBoot);
	            return true;
	        case R.id.menu_show_resourceid_on_emptynode:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setShowResourceIdOnEmptyNode(
	                !item.isChecked());
	        	item.setChecked(m_apps.showResourceIdOnEmptyNode);
	            return true;
	        case R.id.menu_save_file_to_media_store:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setSaveFileToMediaStore(
	                !item.isChecked());
	        	item.setChecked(m_apps.saveFileToMediaStore);
	            return true;

	        // アクセシビリティ表示スクロールモード共通設定
	        case R.id.accessview_scroll_none:
	    		// The four scroll items store the values 0 to 3 that onPrepareOptionsMenu maps
	    		// back to the checked item.
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setAccessViewScroll(0);
	            item.setChecked(true);
	            return true;

	        case R.id.accessview_scroll_swipe:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setAccessViewScroll(1);
	            item.setChecked(true);
	            return true;

	        case R.id.accessview_scroll_up_down_arrows:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setAccessViewScroll(2);
	            item.setChecked(true);
	            return true;

	        case R.id.accessview_scroll_left_right_arrows:
	    		if (m_apps == null)
	        		m_apps = ApplicationSettings.getInstance(this);
	            m_apps.setAccessViewScroll(3);
	            item.setChecked(true);
	            return true;
        }
    	return false;
    }

    /**
     * Bluetooth接続操作部の各アクティビティを終了します。
     * @return アクティビティの有無 true:あった, false:なかった。
     */
	public boolean closeBtActivities() {
		return m_gbl.finishBtActivities();
	}
	
	public void openAppMenu(boolean noBmsLink) {
		Intent intent;
        intent = new Intent(this, MainMenuActivity.class);
        // Sends the flag as 1 or 0.
        intent.putExtra("NoBmsLink", noBmsLink ? 1 : 0);
        startActivity(intent);
	}

	protected void selectBtDevice() {
        if (m_service == null)
        	setupService();
		Intent serverIntent = new Intent(this, BMSMON_DeviceListActivity.class);
		// Uses the insecure request code, so the result connects without a secure channel.
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
	}

	protected void connectToPreviousDevice() {
        if (m_service == null)
        	setupService();
		// Does nothing while linked or without a usable stored device string.
		if (m_btConnected)
			return;
		if (m_lastConnectedDeviceInfo == null || m_lastConnectedDeviceInfo.length() <= 17)
			return;

		// Takes the trailing address: "Unit: AA:BB:CC:DD:EE:FF" has 23 characters, so substring(6)
		// yields the 17-character address.
		String address = m_lastConnectedDeviceInfo.substring(
			m_lastConnectedDeviceInfo.length() - 17);

		// show a toast
        Toast.makeText(this, String.format(
    		getText(R.string.connecting_to_param).toString(),
    		address),
    			Toast.LENGTH_SHORT).show();

        // Get the BluetoothDevice object
		BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		m_service.connect(device, false);
	}
    
    /**
	 * BMコマンドを受信した場合に実行されます。
	 * @param received 受信データ
	 * @param sz 受信サイズ
	 */
	private void isBMCommand(byte[] received, int sz) {
		// onReceive returns true once a whole command is buffered; the loop then processes it and
		// every further complete command found by scanNextCommand.
		if (sz == 0)
			return;

		if (m_gbl.m_bmCmdMgr.onReceive(received, sz) == true)
		{
			do
			{
				processCommand();
			} while (m_gbl.m_bmCmdMgr.scanNextCommand() == true);
		}
	}

	private void processCommand() {
		BMCommand cmd = m_gbl.m_bmCmdMgr.getCmd();
		// Remote-terminal commands are still parsed when the sender is not accepted, but runnable
		// is false and is passed along.
		if (cmd.getMainCmd() == 61)		// リモート端末コマンド
		{
			boolean runnable;
			if (m_apps.acceptOperationFromRegisteredDevice == false ||
					isOperationAccepted() == true)
				runnable = true;
			else
				runnable = false;
			// Subcommand 0 carries the whole action text in its parameters.
			if (cmd.getSubCmd() == 0)
            {
				byte params[] = cmd.getParams();
				if (params != null)
				{
					String command =
						new String(params);
					m_actionReceiver.parseBmsAction(command, runnable);
				}
            }
			else if (cmd.getSubCmd() == 1)	// 分割されたコマンド
            {
				byte[] params = cmd.getParams();
				// Split chunks hold a 2-byte header of chunk index and final index; index 0 starts
				// a new list, and the chunk whose two bytes match completes it, e.g. headers 0/2,
				// 1/2, 2/2.
				if (params != null && params.length >= 2) {
					if (params[0] == 0) {
						m_remoteTerminalCommandParams = new ArrayList<byte[]>();
					}
					// Chunks arriving before any index-0 chunk are dropped because the list is
					// still null.
					if (m_remoteTerminalCommandParams != null)
						m_remoteTerminalCommandParams.add(params);
					if (m_remoteTerminalCommandParams != null &&
							params[0] == params[1]) {
						execRemoteCommand(runnable);
					}
				}
            }
			else if (cmd.getSubCmd() == -128)	// ファイル受信
            {
				byte[] params = cmd.getParams();
				// The 4-byte header holds two unsigned 16-bit little-endian values, chunk index
				// then last index; bytes 0x05 0x01 give 5 + 1*256 = 261.
				if (params != null && params.length > 4) {
					int index = (int)(params[0] >= 0 ? params[0] : (params[0] + 256));
					index += (int)(params[1] >= 0 ? params[1] : (params[1] + 256)) * 256;
					int count = (int)(params[2] >= 0 ? params[2] : (params[2] + 256));
					count += (int)(params[3] >= 0 ? params[3] : (params[3] + 256)) * 256;
					// Chunk 0 carries the file name after its header and resets the buffers; it is
					// not added to the data list.
					if (index == 0) {
						byte[] buf = new byte[params.length - 4];
						System.arraycopy(params, 4, buf, 0, buf.length);
						m_remoteTerminalFileName = new String(buf);
						m_remoteTerminalFileIndex = 0;
						m_remoteTerminalFileData = new ArrayList<byte[]>();
					}
					else if (m_remoteTerminalFileData != null) {
						// Data chunks must arrive as 1, 2, 3 and so on; a gap drops everything
						// received and shows the failure toast.
						if (index != (++m_remoteTerminalFileIndex)) {
							m_remoteTerminalFileData = null;
							sendToastMessage(
								this.getResources().getText(
									R.string.receiving_file_failed).toString());
						}
						else
							m_remoteTerminalFileData.add(params);
					}
					// Saves when the last index arrives and the sender is accepted; with a last
					// index of 0 the empty file is saved as soon as the name arrives.
					if (runnable && m_remoteTerminalFileData != null && index == count) {
						saveRemoteFile();
					}
				}
            }
        }
    	else if (cmd.getMainCmd() == 23)
    	{
    		// リンクを切断します。
    		if (m_gbl.m_btService != null)
    			m_gbl.m_btService.stop();
    	}
    	else if (cmd.getMainCmd() == 76)	// クリップボードテキスト要求
    	{
			// When the sender must be accepted and is not, the empty statement skips the request
			// and sends no reply.
			if (m_apps.acceptOperationFromRegisteredDevice == true &&
					isOperationAccepted() != true)
				;
	    	else {
                // 本機のクリップボードテキストを取得します。
	            CharSequence text = m_clipOperation.getText();
	            // Replies 1 when the clipboard has text and 0 when it is empty, then sends the
	            // text only on 1.
	            byte errorcode = text != null && text.length() > 0 ?
	                (byte)1 : (byte)0;
	            // 応答を返します。
	            m_gbl.m_bmCmdMgr.sendBMReply(errorcode);
	            // 文字列が取得出来れば相手に送信します。
	            if (errorcode != 0) {
	            	// Peers with version key 7 or higher receive the text as a SetClipText action,
	            	// older ones through the clip text command.
	            	if (m_gbl.m_bmsVersionKey >= 7) {
	            		BmsAction action = new BmsAction();
	            		action.cmd = "SetClipText";
	            		action.text = text.toString();
	            		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(action.toString());
	            	}
	            	else
	            		m_gbl.m_bmCmdMgr.sendClipText_Command(text.toString());
	            	Toast.makeText(
	            		this, this.getResources().getText(
	            			R.string.cliptext_sent).toString(),
	            			Toast.LENGTH_LONG).show();
	            }
	    	}
    	}
    	else if (cmd.getMainCmd() == 77)	// クリップボードテキスト受信
    	{
			if (m_apps.acceptOperationFromRegisteredDevice == true &&
					isOperationAccepted() != true)
				;
	    	else {
	    		// 応答を返します。
	    		m_gbl.m_bmCmdMgr.sendBMReply((byte)1);
	    		// 文字列あるなら設定します。
	    		byte params[] = cmd.getParams();
	    		if (params != null)
	    		  setClipText(new String(params, 0, params.length));
	    	}
    	}
    	else if (cmd.getMainCmd() == 58)	// 音声入力要求
    	{
			if (m_apps.acceptOperationFromRegisteredDevice == true &&
					isOperationAccepted() != true)
				;
	    	else {
	    		byte params[] = cmd.getParams();
	    		// Without parameters this is a request to listen, answered with 1 and started if a
	    		// recognizer exists; with parameters the text is a result, answered with 0.
	    		if (params == null) // speech request command
	    		{
	            	// 応答を返します。
	                m_gbl.m_bmCmdMgr.sendBMReply((byte)1);
	                if (m_speechInputUtil != null)
	                    m_speechInputUtil.Recognize();
	            }
	            else        // speech receive result
	            {
	            	String speechText = new String(params);
	            	m_gbl.m_bmCmdMgr.sendBMReply((byte)0);
	    		}
	    	}
    	}
    	else if (cmd.getMainCmd() == 100)	// 音声読み上げ
    	{
			if (m_apps.acceptOperationFromRegisteredDevice == true &&
					isOperationAccepted() != true)
				;
	    	else {
	    		// Only peers with version key 5 or lower are sent a reply to this command.
	    		if (m_gbl.m_bmsVersionKey <= 5)
	    			m_gbl.m_bmCmdMgr.sendBMReply((byte)1);

	    		// Speaks only with the ringer in normal mode or a headset plugged in; the
	    		// subcommand is passed to speakText together with the text.
	    		if (m_ringerMode == AudioManager.RINGER_MODE_NORMAL ||
	    			m_headsetState > 0) {
	    			byte params[] = cmd.getParams();
	    			if (params != null) {
	            		String speechText = new String(params);
	            		m_ttsUtil.speakText(cmd.getSubCmd(), speechText);
	    			}
	    		}
	    	}
    	}
    	else if (cmd.getMainCmd() == 108)	// テキストチャット
    	{
	    	// 応答を返します。
	    	m_gbl.m_bmCmdMgr.sendBMReply((byte)1);
			byte params[] = cmd.getParams();
	    	String message =
	    		(params != null) ?
	    			new String(params) : null;
	    	startChatSession(message, null);
    	}
    	else if (cmd.getMainCmd() == 63)
    	{
			if (m_apps.acceptOperationFromRegisteredDevice == true &&
					isOperationAccepted() != true)
				;
    	}
    	// Runs after every branch so the manager can move to the next buffered command.
    	m_gbl.m_bmCmdMgr.clearCommand();
    }
    
    protected void execRemoteCommand(boolean installedForServices) {
    	// Adds up each chunk's length minus its 2-byte header, e.g. chunks of 10 and 6 bytes give
    	// 8 + 4 = 12.
    	int size = 0;
    	for (byte[] prm : m_remoteTerminalCommandParams) {
    		size += prm.length - 2;
    	}
    	byte[] buf = new byte[size];
    	int total = 0;
    	for (byte[] prm : m_remoteTerminalCommandParams) {
    		if (total + prm.length - 2 <= buf.length) {
    			System.arraycopy(
    				prm, 2, buf, total, prm.length - 2);
    			total += prm.length - 2;
    		}
    		else
    			break;
    	}
    	// The action text is parsed only if every chunk fit; the list is cleared either way, so a
    	// new index-0 chunk is needed next time.
    	if (total == buf.length) {
    		String command = new String(buf);
			m_actionReceiver.parseBmsAction(command, installedForServices);
    	}
    	m_remoteTerminalCommandParams = null;
    }
    
    protected void saveRemoteFile() {
    	// Same joining as execRemoteCommand but with a 4-byte header per chunk.
    	int size = 0;
    	for (byte[] prm : m_remoteTerminalFileData) {
    		size += prm.length - 4;
    	}
    	byte[] buf = new byte[size];
    	int total = 0;
    	for (byte[] prm : m_remoteTerminalFileData) {
    		if (total + prm.length - 4 <= buf.length) {
    			System.arraycopy(
    				prm, 4, buf, total, prm.length - 4);
    			total += prm.length - 4;
    		}
    		else
    			break;
    	}
    	String fileName = baseFileName(m_remoteTerminalFileName);
    	// A name that reduces to nothing usable produces the failure toast and nothing is written.
    	if (total == buf.length && fileName == null) {
			sendToastMessage(
				this.getResources().getText(
					R.string.receiving_file_failed).toString());
    	}
    	else if (total == buf.length) {
	    	FileSaver saver = new FileSaver(this);
	    	ApplicationSettings apps = ApplicationSettings.getInstance(null);
	    	// The stored setting decides between the media store and the app's file storage, each
	    	// with its own toast.
	    	if (apps != null && apps.saveFileToMediaStore)
	    	{
	    		saver.saveMedia(fileName, buf);
	    		sendToastMessage(
		    		this.getResources().getText(
		    			R.string.media_received).toString());
	    	}
	    	else
	    	{
	    		saver.saveFile(fileName, buf);
	    		sendToastMessage(
		    		this.getResources().getText(
		    			R.string.file_received).toString());
	    	}
    	}
    	// Clears the transfer state so the next file must start with a name chunk.
    	m_remoteTerminalFileName = null;
    	m_remoteTerminalFileData = null;
    }

    private static String baseFileName(String name) {
    	if (name == null)
    		return null;
    	// Cuts everything up to the last forward or back slash, so "dir\sub/photo.jpg" becomes
    	// "photo.jpg".
    	int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    	String base = name.substring(pos + 1);
    	// Empty results, "." and ".." are refused, so "a/" or "x/.." return null.
    	if (base.length() == 0 || base.equals(".") || base.equals(".."))
    		return null;
    	return base;
    }
    
    protected boolean isOperationAccepted() {
    	// No connected address means nothing can be accepted; a positive lookup is cached until it
    	// is cleared.
    	if (m_connectedDeviceAddress == null)
    		return false;
    	if (m_operationAccepted == true)
    		return true;
    	FriendDevices devices = new FriendDevices(this);
    	if (devices.isRegistered(m_connectedDeviceAddress)) {
    		m_operationAccepted = true;
    		return true;
    	}
    	return false;
    }

	/**
	 * Toggles the connected device: unregistered devices are registered with their name,
	 * registered ones removed; the clear button's count and visibility follow the list.
	 */
	protected boolean acceptOperation() {
    	if (m_connectedDeviceAddress == null)
    		return false;
    	FriendDevices devices = new FriendDevices(this);
    	if (devices.isRegistered(m_connectedDeviceAddress) == false) {
	    	devices.register(m_connectedDeviceAddress, m_connectedDeviceName);
			m_clearAcceptedDevicesButton.setText(
				String.format(
					getText(R.string.button_clear_accepted_device_list_params).toString(),
					devices.getCount()));
		    m_clearAcceptedDevicesButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		devices.unregister(m_connectedDeviceAddress);
    		m_operationAccepted = false;
    		if (devices.getCount() <= 0) {
    			m_clearAcceptedDevicesButton.setVisibility(View.GONE);
    		}
    		else
    			m_clearAcceptedDevicesButton.setText(
    				String.format(
    					getText(R.string.button_clear_accepted_device_list_params).toString(),
    					devices.getCount()));
    	}
    	showAcceptOperationButton();
    	return true;
    }
    
    protected void showAcceptOperationButton() {
		// Hidden when the option is off or no device is connected; otherwise the label offers deny
		// or accept according to the current state.
		if (m_apps.acceptOperationFromRegisteredDevice == false) {
			m_acceptOperationButton.setVisibility(View.GONE);
		}
    	else if (m_connectedDeviceAddress == null)
    		m_acceptOperationButton.setVisibility(View.GONE);
    	else {
    		if (isOperationAccepted() == true)
    			m_acceptOperationButton.setText(R.string.button_deny_operation_from_device);
    		else
    			m_acceptOperationButton.setText(R.string.button_accept_operation_from_device);
    		m_acceptOperationButton.setVisibility(View.VISIBLE);
    	}
    }
    

    private void setStatus(int resId) {
        m_statusView.setText(resId);
    }

    private void setStatus(CharSequence subTitle) {
		m_statusView.setText(subTitle.toString());
    }

	/**
     * チャットセッションを開始します。
	 * @param message チャットを開始するメッセージ
	 * @param sender 切替表示するメッセージ送信者の表示名またはメールアドレス
     */
	public void startChatSession(String message, String sender)
	{
        // Chat needs peer version key 4 or higher; the received message and sender are added as
        // extras only when non-null.
        if (m_gbl.m_bmsVersionKey < 4) {
           	sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
           	return;
        }
		// チャットを開始する
        Intent intent = new Intent(this, ChatMainActivity.class);
        if (message != null)
        	intent.putExtra("Received", message);
        if (sender != null)
            intent.putExtra("Send", sender);
        startActivity(intent);
	}

	/**
	 * Static accessors let other classes reach the current instance's state, returning null or
	 * false when no instance exists.
	 */
	public static Rect getLastFocusRect() {
		if (m_curInstance == null)
			return null;
		return m_curInstance.m_lastFocusRect;
	}
	
	public static boolean getAccessViewStarted() {
		if (m_curInstance == null)
			return false;
		return m_curInstance.m_accessViewStarted;
	}

	public static void setAccessViewStarted(boolean value) {
		if (m_curInstance == null)
			return;
		m_curInstance.m_accessViewStarted = value;
	}

	protected void onAccessBinded() {
		if (m_accessibilitySettingsButton != null)
			m_accessibilitySettingsButton.setText(String.format("%s\n%s",
				getText(R.string.button_accessibility_settings).toString(),
				getText(R.string.bms_access_is_binded).toString()));
		// The services-linked text is shown only when this app's input method is also enabled;
		// onKeyboardBinded checks the other half.
		if (isMyInputManagerEnabled() == true &&
			m_systemServiceState != null)
			m_systemServiceState.setText(R.string.system_service_links_set);
	}

	protected void onAccessUnbinded() {
		if (m_systemServiceState != null)
			m_systemServiceState.setText(R.string.system_service_links);
		if (m_accessibilitySettingsButton != null)
			m_accessibilitySettingsButton.setText(
				R.string.button_accessibility_settings);
	}

	/**
	 * Mutes if the setting asks for it, marks the connection online, shows the launcher only while
	 * unlocked, then tells the peer that access mode is on, with its UI and help description.
	 */
	protected void onAccessEnabled() {
	    if (m_apps.muteOnConnection)
	    	m_bmsAccessConn.setMute(true);
		m_bmsAccessConn.online = true;
		if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).
				isKeyguardLocked() == false) {
			if (m_appLauncherButton != null)
				m_appLauncherButton.setVisibility(View.VISIBLE);
		}
		BmsMode terminalMode =
			new BmsMode("Access", 1);
		setupAccessModeParams(terminalMode);
		String message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
		if (m_gbl.m_developing)
			m_gbl.m_bmCmdMgr.sendStartTerminalMode_Command();
	}

	/**
	 * Undoes onAccessEnabled: unmutes, marks offline, hides the launcher and reports access mode 0
	 * to the peer.
	 */
	protected void onAccessDisabled() {
	    m_bmsAccessConn.setMute(false);
	    m_bmsAccessConn.online = false;
		if (m_appLauncherButton != null)
			m_appLauncherButton.setVisibility(View.GONE);
		BmsMode terminalMode =
			new BmsMode("Access", 0);
		String message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
		if (m_gbl.m_developing)
			m_gbl.m_bmCmdMgr.sendEndTerminalMode_Command();
	}

	protected void onKeyboardBinded() {
		if (m_selectSoftKeyboardButton != null)
			m_selectSoftKeyboardButton.setText(String.format("%s\n%s",
				getText(R.string.button_select_soft_keyboard).toString(),
				getText(R.string.bms_keyboard_is_binded).toString()) );
		// Shows the services-linked text only when the access service is also running.
		if (m_bmsAccessConn.isServiceRunning() == true &&
			m_systemServiceState != null)
			m_systemServiceState.setText(R.string.system_service_links_set);
	}

	protected void onKeyboardUnbinded() {
		if (m_selectSoftKeyboardButton != null)
			m_selectSoftKeyboardButton.setText(String.format("%s\n%s",
				getText(R.string.button_select_soft_keyboard).toString(),
				getText(R.string.bms_keyboard_not_binded).toString()) );
		if (m_systemServiceState != null)
			m_systemServiceState.setText(R.string.system_service_links);
	}

	/**
	 * Reports keyboard mode 1 with its view description; onKeyboardDisabled reports mode 0 without
	 * one.
	 */
	protected void onKeyboardEnabled() {
		BmsMode terminalMode =
			new BmsMode("Keyboard", 1);
		setupKeyboardModeParams(terminalMode);
		String message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
	}

	protected void onKeyboardDisabled() {
		BmsMode terminalMode =
			new BmsMode("Keyboard", 0);
		String message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
	}

	/**
	 * Describes two views for the peer, the access view and a keyboard view; their key lists come
	 * from .def assets and are added only when the asset could be read.
	 */
	protected void setupAccessModeParams(BmsMode mode) {
		CmdUiReq req = new CmdUiReq();
		mode.addCmdUi(req);
    	req.target = "AccessView";
    	req.title = getText(R.string.accessview_title).toString();
    	req.purpose = getText(R.string.accessview_purpose).toString();
    	req.message = getText(R.string.accessview_message).toString();
    	ReadFromAssets loader = new ReadFromAssets(this);
    	List<String> operations = loader.readTextList("help/BmsAccessView.def");
    	if (operations != null)
    		req.addKeyReq(operations);
        BmsHelpInfo info = BmsHelpInfo.readFromAssets(this,
        	"help/BmsAccessView.txt");
        info.target = "AccessView";
		mode.addHelpInfo(info);
		
		CmdUiReq reqKeyboard = new CmdUiReq();
		mode.addCmdUi(reqKeyboard);
		reqKeyboard.target = "KeyboardView";
		reqKeyboard.title = getText(R.string.acckeyboardview_title).toString();
		reqKeyboard.purpose = getText(R.string.acckeyboardview_purpose).toString();
    	ReadFromAssets loaderKeyboard = new ReadFromAssets(this);
    	List<String> keys = loaderKeyboard.readTextList("help/BmsAccKeyboardView.def");
    	if (keys != null)
    		reqKeyboard.addKeyReq(keys);
        BmsHelpInfo helpKeyboard = BmsHelpInfo.readFromAssets(this,
        		"help/BmsKeyboardView.txt");
        helpKeyboard.target = "KeyboardView";
        mode.addHelpInfo(helpKeyboard);
	}

	/**
	 * Same description as the keyboard part of setupAccessModeParams but with the keyboard view's
	 * own title, purpose and key list.
	 */
	protected void setupKeyboardModeParams(BmsMode mode) {
		CmdUiReq req = new CmdUiReq();
		mode.addCmdUi(req);
    	req.target = "KeyboardView";
    	req.title = getText(R.string.keyboardview_title).toString();
    	req.purpose = getText(R.string.keyboardview_purpose).toString();
    	ReadFromAssets loader = new ReadFromAssets(this);
    	List<String> keys = loader.readTextList("help/BmsKeyboardView.def");
    	if (keys != null)
    		req.addKeyReq(keys);
        BmsHelpInfo help = BmsHelpInfo.readFromAssets(this,
        	"help/BmsKeyboardView.txt");
        help.target = "KeyboardView";
        mode.addHelpInfo(help);
	}

	protected void startInitView() {
		BmsMode initMode =
			new BmsMode("Init", 1); 
		Calendar cal = Calendar.getInstance();
		// Sends the local time as "yyyy/MM/dd HH:mm:ss"; Calendar months start at 0, so 1 is added
		// and month 0 prints as 01.
		initMode.message = String.format("%04d/%02d/%02d %02d:%02d:%02d",
			cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		String message = initMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
		
		PackageManager manager = getPackageManager();
		try {
			PackageInfo appInf = manager.getPackageInfo(getPackageName(), 0);
			// From API 28 the long version code is cast to int; earlier versions use the int
			// field. Any failure skips only the version message.
			int versionKey = Build.VERSION.SDK_INT >= 28 ?
					(int)appInf.getLongVersionCode() : appInf.versionCode;
			String versionText = appInf.versionName;
			BmsMode termVer =
					new BmsMode("TermVer", versionKey);
			termVer.message = versionText;
			message = termVer.toString();
			m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
		}
		catch (Exception ex) {}

		BmsMode speechMode =
			new BmsMode("SpeechService", 1); 
		message = speechMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);

		BmsMode terminalMode =
			new BmsMode("TextChat", 1); 
		message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
	}

	/**
	 * Sent by onBtConnected after the mode messages, closing the block that startInitView opened.
	 */
	protected void endInitView() {
		BmsMode initMode =
			new BmsMode("Init", 0); 
		String message = initMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(message);
	}

	protected void denyConnection(final int connectionId) {
		// A second link gets a message box saying another device is already connected, and is
		// dropped 5000 ms later by connection id.
		m_gbl.m_bmCmdMgr.sendStartRemoteTerminal_Command(connectionId);
		BmsMode terminalMode =
			new BmsMode("MessageBox", 0);
		terminalMode.title = getText(R.string.bt_connection_message).toString();
		terminalMode.message = getText(R.string.another_device_already_connected).toString();
		String message = terminalMode.toString();
		m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(connectionId, message);
		m_handler.postDelayed(
			new Runnable() {
	          @Override
	          public void run() {
	            // 5 seconds later, disconnect BT
	        		if (m_service != null)
	        			m_service.disconnect(connectionId);
	          }
	        },
	        5000
	    );
	}

	/**
	 * Order matters for the peer: status and buttons first, then the saved state log, the Init
	 * block with access and keyboard modes inside it, and Init 0 last.
	 */
	protected void onBtConnected() {
        setStatus(getString(R.string.bt_connected_to, m_connectedDeviceName));
        View connGroup = findViewById(R.id.connect_group);
        if (connGroup != null)
            connGroup.setVisibility(View.GONE);
        View disconnGroup = findViewById(R.id.disconnect_group);
        if (disconnGroup != null)
            disconnGroup.setVisibility(View.VISIBLE);
		showAcceptOperationButton();
        // リンク記録の読み込み
        if (m_gbl.m_stateLog != null &&
        	m_gbl.m_stateLog.load())
        {
        	String buf = m_gbl.m_stateLog.getStateLog();
    		m_gbl.m_bmCmdMgr.sendLogText_Command(buf);
        }
        startInitView();
        
        if (m_bmsAccessConn.isServiceRunning())
		{
	    	onAccessEnabled();
		}
        if (m_bmsKeyboardConn.isServiceRunning())
		{
	    	onKeyboardEnabled();
		}
   		if (m_bmsChatButton != null) {
    		// コードによる変更
    		m_bmsChatButton.setVisibility(View.VISIBLE);
		}
   		if (m_bmsMonitorButton != null) {
    		// コードによる変更
    		m_bmsMonitorButton.setVisibility(View.VISIBLE);
		}
        endInitView();
        if (m_gbl.m_developing && m_bmsKeyboardConn.isServiceRunning())
    		m_gbl.m_bmCmdMgr.sendStartTerminalMode_Command();
	}

	/**
	 * Clears acceptance, reports both modes off, closes the monitor screen and other link screens,
	 * cancels any file transfer, then either finishes or restores the unlinked layout.
	 */
	protected void onBtDisconnected() {
    	m_operationAccepted = false;
    	onAccessDisabled();
    	onKeyboardDisabled();
    	if (BmsMonitorActivity.m_currentInstance != null)
    		BmsMonitorActivity.m_currentInstance.finish();
    	if (m_fileSender != null)
    		m_fileSender.cancel();
    	m_gbl.finishBtActivities();
    	if (m_apps.finishOnDisconnect)
    		finish();
    	else {
            if (m_bmsChatButton != null) {
        		// コードによる変更
                m_bmsChatButton.setVisibility(View.GONE);
    		}
            if (m_bmsMonitorButton != null) {
        		// コードによる変更
                m_bmsMonitorButton.setVisibility(View.GONE);
    		}
            View connGroup = findViewById(R.id.connect_group);
            if (connGroup != null)
                connGroup.setVisibility(View.VISIBLE);
            View disconnGroup = findViewById(R.id.disconnect_group);
            if (disconnGroup != null)
                disconnGroup.setVisibility(View.GONE);
            m_accessViewStarted = false;
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Connect results carry the chosen address; enable results continue the action that asked
        // for Bluetooth, or show a toast if it stays off.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data, true);
            }
            break;
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data, false);
            }
            break;
        case REQUEST_ENABLE_BT_TO_CONNECT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                connectToPreviousDevice();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
            }
            break;
        case REQUEST_ENABLE_BT_TO_SELECT:
            // When the request to enable Bluetooth returns for select action
            if (resultCode == Activity.RESULT_OK) {
                selectBtDevice();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
            }
            break;
        case REQUEST_ENABLE_BT_FOR_LISTEN:
            // When the request to enable Bluetooth returns for listen action
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                setupService();
                // The service is set up and started right away because onStart skipped setup while
                // Bluetooth was off.
                m_service.start();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
            }
            break;
        case REQUEST_USER_AGREEMENT:
        	if (m_apps == null)
	        	m_apps = ApplicationSettings.getInstance(this);
        	// Acceptance is stored; declining closes the app only if it was never accepted before.
        	if (resultCode == Activity.RESULT_OK) {
        		// accept user agreement.
        		m_apps.setUserAgreementAccepted(true);
        	}
        	else if (!m_apps.userAgreementAccepted)
        		// finish application!
       			finish();
        	break;
        }
    }

    /**
     * Reads the address chosen in the device list, shows it in a toast and asks the service to
     * connect with the given security.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
            .getString(BMSMON_DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        // show a toast
        Toast.makeText(this, String.format(
    		getText(R.string.connecting_to_param).toString(),
    		address),
    			Toast.LENGTH_SHORT).show();

        // Get the BluetoothDevice object
        BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        m_service.connect(device, secure);
    }

    private void ensureDiscoverable() {
    	// Refuses in airplane mode; otherwise asks for 300 seconds of discoverability, but only
    	// when not already discoverable.
    	if (1 == Settings.Global.getInt(getContentResolver(),
    		Settings.Global.AIRPLANE_MODE_ON, 0))
    	{
    		Toast.makeText(this, R.string.in_airplane_mode,
        			Toast.LENGTH_SHORT).show();
    		return;
    	}

        if (m_bluetoothAdapter.getScanMode() !=
        	BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * 操作部からのメッセージを処理します。
     */
    private final Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 3:
        		break;
        	case 30:	// アクセシビリティサービスからのログ
        	case 40:	// キーボードサービスからのログ
            		// Log lines from either service are forwarded to the peer only in developing
            		// mode.
            		if (m_gbl.m_developing) {
            		Bundle data = msg.getData();
            		if (data != null) {
            			String text = data.getString("MessageString");
            			if (text != null) {
            				m_gbl.m_bmCmdMgr.sendLogText_Command(text);
            			}
            		}
            	}
            	break;
            case 31:	// アクセシビリティサービスの状態
            	// arg1 non-zero means bound, which also enables access mode while linked; zero
            	// disables and unbinds.
            	if (msg.arg1 != 0) {
	            	onAccessBinded();
		        	if (m_btConnected) {
		            	onAccessEnabled();
		        	}
            	}
            	else {
            		onAccessDisabled();
            		onAccessUnbinded();
            	}
            	break;
            case 34:	// フォーカス位置
            	if (m_btConnected) {
	            	Bundle data = msg.getData();
	            	Rect linkRect = null;
	            	if (data != null) {
	            		// A clear request drops the stored rectangle; otherwise missing values
	            		// default to -1 when the rectangle is built.
	            		if (data.getBoolean("RectClear", false)) {
	            			m_lastFocusRect = null;
	            		}
	            		else {
		            		int left = data.getInt("RectLeft", -1); 
		            		int top = data.getInt("RectTop", -1); 
		            		int right = data.getInt("RectRight", -1); 
		            		int bottom = data.getInt("RectBottom", -1); 
		            		linkRect = new Rect(left, top, right, bottom); 
		            		m_lastFocusRect = linkRect;
	            		}
	            	}
	            	// Sends the rectangle's center, e.g. 100,200,300,400 gives 200,300, unless
	            	// linking is switched off.
	            	if (!m_gbl.m_noLink && linkRect != null) {
	            		int x = (linkRect.left + linkRect.right) / 2;
	            		int y = (linkRect.top + linkRect.bottom) / 2;
	            		BmsWindowLink link = BmsWindowLink.getInstance();
	            		if (link != null)
	            		{
	            			link.onFocusInfo(x, y);
	            		}
	            	}
            	}
            	break;
            case 41:	// キーボードサービスの状態
            	// Same pattern as the access state, plus terminal mode start or end in developing
            	// mode.
            	if (msg.arg1 != 0) {
            		onKeyboardBinded();
            		if (m_btConnected)
            			onKeyboardEnabled();
            		if (m_gbl.m_developing)
            			m_gbl.m_bmCmdMgr.sendStartTerminalMode_Command();
            	}
            	else {
            		onKeyboardDisabled();
            		onKeyboardUnbinded();
            		if (m_gbl.m_developing)
            			m_gbl.m_bmCmdMgr.sendEndTerminalMode_Command();
            	}
            	break;
            case 32:	// リモート端末コマンドの送信
            case 42:
            	{
	            	Bundle data = msg.getData();
	            	if (data != null) {
	            		String commandText = data.getString("MessageString");
	            		if (commandText != null)
	            			m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(commandText);
	            	}
            	}
            	break;
            case 33:	// クリップボードテキストの送信
            	{
	            	Bundle dataClip = msg.getData();
	            	if (dataClip != null) {
	            		String clipText = dataClip.getString("MessageString");
	            		if (clipText != null)
	            		{
	            			// Peers with version key 7 or higher receive a SetClipText action; a
	            			// given toast replaces any toast still showing.
	            			if (m_gbl.m_bmsVersionKey >= 7) {
	    	            		BmsAction action = new BmsAction();
	    	            		action.cmd = "SetClipText";
	    	            		action.text = clipText;
	    	            			m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(action.toString());
	            			}
	            			else
	            				m_gbl.m_bmCmdMgr.sendClipText_Command(clipText);
	            			String toastText = dataClip.getString("ToastString");
	            			if (toastText != null) {
	                			if (m_prevToast != null)
	                				  m_prevToast.cancel();
	                			m_prevToast = Toast.makeText(MainActivity.this, toastText,
	                				Toast.LENGTH_LONG);
	                			m_prevToast.show();
	            			}
	            		}
	            	}
            	}
            	break;
            case 1:		// 接続状態の変化
                // A positive arg2 is a secondary connection id; reaching state 3 there triggers
                // denyConnection and the main state is left unchanged.
                if (msg.arg2 > 0) {
                	if (msg.arg1 == 3)
                		denyConnection(msg.arg2);
                	break;
                }
                // State 3 is connected, 2 connecting, 0 and 1 not connected; onBtDisconnected runs
                // only on a real drop from connected.
                switch (msg.arg1) {
                case 3:
            		m_btConnected = true;
            		onBtConnected();
                    break;
                case 2:
                    setStatus(R.string.bt_connecting);
                    break;
                case 1:
                case 0:
                    setStatus(R.string.bt_not_connected);
            		if (m_btConnected) {
	            		m_btConnected = false;
	            		onBtDisconnected();
            		}
                    break;
                }
                break;
            case 4:		// 接続先デバイス名
                // save the connected device's name
                m_connectedDeviceName = msg.getData().getString("device_name");
                m_connectedDeviceAddress = msg.getData().getString("device_address");
                // Builds the "name: address" string that connectToPreviousDevice later cuts the
                // address from, and saves it at once.
                m_lastConnectedDeviceInfo = m_connectedDeviceName + ": " + m_connectedDeviceAddress;
        		m_connectBmsButton.setVisibility(View.VISIBLE);
        		m_gbl.m_bmCmdMgr.sendStartRemoteTerminal_Command();
        		m_gbl.m_bmCmdMgr.sendQueryConnectExtDisp_Command();
        		
                Toast.makeText(MainActivity.this,
                	R.string.connected_to_device, Toast.LENGTH_SHORT).show();
                saveLastConnectedDeviceInfo();
                break;
            case 2:		// コマンド受信
                {
                	// Data from secondary connections is ignored; arg1 carries the byte count and
                	// obj the buffer.
                	if (msg.arg2 > 0)
                		break;
			            isBMCommand((byte[])msg.obj, msg.arg1);
                }
                break;
            case 5:		// トースト表示
            	// Cancels the previous toast so repeated messages do not queue.
            	if (m_prevToast != null)
            		m_prevToast.cancel();
                m_prevToast = Toast.makeText(MainActivity.this,
                	msg.getData().getString("toast"),
                	Toast.LENGTH_SHORT);
            	m_prevToast.show();
            	break;
            case 6:		// 操作部アクティビティの終了
            	// arg1 0 while connected (state 3) stops the link; any other case closes link
            	// screens selected by arg1.
            	if (msg.arg1 == 0 &&
            		m_service.getState() == 3)
            		m_service.stop();
            	else
	            	m_gbl.finishBtActivities(msg.arg1);
            	break;
            case 7:		// Bluetooth有効化と接続
    	        // Enables Bluetooth first when needed, with the connect code so onActivityResult
    	        // reconnects afterwards.
    	        if (m_bluetoothAdapter != null) {
    	        	if (!m_bluetoothAdapter.isEnabled()) {
    		        	Intent enableIntent = new Intent(
    		        		BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	                startActivityForResult(enableIntent,
    	                	REQUEST_ENABLE_BT_TO_CONNECT);
    	        	}
    	        	else {
    	                if (m_service == null)
    	                	setupService();
    	        		connectToPreviousDevice();
    	        	}
    	        }
            	break;
        	}
        }
    };

    /**
     * 音声認識結果を受け取って音声認識結果を処理します。
     * @param sentences 認識できた文
     */
	@Override
	public void onInputSuccess(List<String> sentences) {
        // Every sentence is followed by a newline, e.g. ["a","b"] becomes "a\nb\n", before it goes
        // to the peer.
        if (sentences != null && sentences.size() > 0) {
            //送信してみます。
            String commandText = new String();
            for (int i = 0; i < sentences.size(); i++) {
                commandText += sentences.get(i) + "\n";
            }
            m_gbl.m_bmCmdMgr.sendReceiverText_Command(commandText);
        }
	}

	/**
	 * 音声入力のポーズの認識結果を受け取ります。
	 * @param recognized 認識結果
	 */
	@Override
	public void onPartialResult(List<String> recognized) {
	}
	
	/**
	 * 音声認識ができませんでした。
	 * @param errorcode エラーコード
	 */
	@Override
	public void onInputFailed(int errorcode) {
	}
	
	/**
	 * デバグ関数
	 * @param message 確認したいメッセージ
	 */
	@Override
	public void debugOut(String message) {
	}

	/**
	 * Stores the peer's version text, key and support flags in Globals, where the feature checks
	 * read them.
	 */
	public void setBmsVersion(String messageType,
		String bmsVersionText, int bmsVersionKey, int bmsSupportFlags) {
		m_gbl.m_bmsVersionText = bmsVersionText;
		m_gbl.m_bmsVersionKey = bmsVersionKey;
		m_gbl.m_bmsSupportFlags = bmsSupportFlags;
		if (messageType.equals("BmsReady")) {
			// The ready toast says whether operations are enabled when registered-device filtering
			// is on.
			if (m_apps.acceptOperationFromRegisteredDevice)
				Toast.makeText(MainActivity.this,
					m_operationAccepted ? R.string.bms_operation_enabled_ready :
											R.string.bms_operation_disabled_ready,
					Toast.LENGTH_SHORT).show(); 
			else
				Toast.makeText(MainActivity.this,
	        		R.string.bms_connection_ready,
	        		Toast.LENGTH_SHORT).show();
		}
		else if (messageType.equals("BmsVersion")) {
    		// On a version report the access view counts as started, and while locked with the
    		// screen on the window leaves the lock screen after 100 ms.
    		m_accessViewStarted = true;
			if (((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).
					isKeyguardLocked()) {
           		PowerManager powerMgr =
           			(PowerManager)getSystemService(Context.POWER_SERVICE);
           		if (powerMgr.isInteractive()) {
                    m_handler.postDelayed(
                    	new Runnable() {
                            @Override
                            public void run() {
                            	if (m_hideLockedStateWindowButton != null)
                            		m_hideLockedStateWindowButton.callOnClick();
                            	else
                            	    setShowLockedStateWindow(false);
                            }
                        },
                        100
                    );
           		}
			}
		}
	}

	/**
	 * Does nothing when no instance exists.
	 */
	public static void requestToastMessage(String message) {
		if (m_curInstance != null)
			m_curInstance.sendToastMessage(message);
	}
	
	public void sendToastMessage(int textid) {
		sendToastMessage(getText(textid).toString());
	}
	
	/**
	 * Posts a toast message to m_handler, so the toast is shown on the handler's thread even when
	 * called from elsewhere.
	 */
	public void sendToastMessage(String message) {
		 Message tmsg = m_handler.obtainMessage(5);
		 Bundle data = new Bundle();
		 data.putString("toast", message);
		 tmsg.setData(data);
		 m_handler.sendMessage(tmsg);		
	}
	
	/**
	 * クリップボードに文字列を設定します。
	 * @param text
	 */
	public void setClipText(String text)
	{
		// Writes the peer's text to the clipboard and confirms it with a long toast.
		m_clipOperation.setText(text);
        Toast.makeText(
    		this, this.getResources().getText(
    			R.string.cliptext_received).toString(),
    			Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the app's home page in a browser; if no app can handle it, nothing happens.
	 */
	protected void showAppHomePageCommand()
	{
	    	Uri uri = Uri.parse("https://www.vendor.example/app/");
	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	try {
	    		startActivity(intent);
	    	}
	    	catch (ActivityNotFoundException e) {
	    	}
	}

	protected void showAvailableNetworksCommand()
	{
		// 無線ネットワークを選択する設定画面を開く。
		Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
		// A missing settings screen is ignored here and in the similar settings commands below.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
            		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// activityが見つからない場合があり得る
    	}
	}
	
	protected void showWifiSettingsCommand()
	{
		// Wi-Fiの設定画面を開く。
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
            		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// activityが見つからない場合があり得る
    	}
	}
	
	protected void showDisplaySettingsCommand()
	{
		// ディスプレイの設定画面を開く。
		Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
            		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// activityが見つからない場合があり得る
    	}
	}
	
	/**
	 * Bluetoothの設定ダイアログを開きます。
	 */
	protected void showBluetoothSettingsCommand()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

		try {
            		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// activityが見つからない場合があり得る
    	}
	}
	
	protected void showStorageSettingsCommand()
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_MEMORY_CARD_SETTINGS);

		try {
            		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// activityが見つからない場合があり得る
    	}
	}
	
	protected void deleteAppDataCommand() {
    	String title = getText(R.string.query_delete_app_data_title).toString();
    	String message = getText(R.string.query_delete_app_data_message).toString();
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
    			// Deletes all app data only after the positive button; the negative button just
    			// closes the dialog.
    			new DataIOUtil(MainActivity.this, false).deleteAllData();
            }
            
    	};

    	new AlertDialog.Builder(MainActivity.this)
    		.setTitle(title)
    		.setMessage(message)
    		.setPositiveButton(getText(R.string.yes_delete_button_name).toString(),
    			listener)
    		.setNegativeButton(getText(R.string.no_cancel_delete_button_name).toString(),
    			null)
    		.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing; every other key returns false here.
		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:		// 戻るキー
	        	confirmExitApp();
	            return true;
		}
		return false;		
	}
	
	protected void confirmExitApp() {
    	String title = getText(R.string.confirm_exit_app_title).toString();
    	String message = getText(R.string.confirm_exit_app_message).toString();
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
    			finish();
            }
            
    	};

    	new AlertDialog.Builder(MainActivity.this)
    		.setTitle(title)
    		.setMessage(message)
    		.setPositiveButton(getText(R.string.yes_exit_button_name).toString(),
    			listener)
    		.setNegativeButton(getText(R.string.no_cancel_exit_button_name).toString(),
    			null)
    		.show();
	}
	
	/**
	 * Opens the system details page for this package by its package URI.
	 */
	protected void openAppInfo() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + this.getPackageName());
        intent.setData(uri);

    	startActivity(intent);
	}

	/**
	 * Opens this app's store page, ignoring the case where nothing can open it.
	 */
	protected void openGooglePlay() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jallevex.kgs_jpn.bmsmonitor&hl=ja");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
        	startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
        }
	}

	/**
	 * Opens another app's store page the same way.
	 */
	protected void installBmsUtility() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jallevex.kgs_jpn.bmslocationviewer");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
        	startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
        }
	}

    /**
     * このプログラムについてのダイアログを表示します。
     */
    protected void aboutThisProgram(Context context)
    {
    	// リソースなどにアクセスするためのパッケージマネージャを取得
    	PackageManager packageManager = context.getPackageManager();
    	String packageName = context.getPackageName();
    	PackageInfo packageInfo;
    	try {

            // パッケージ情報を取得
    		packageInfo = packageManager.getPackageInfo(packageName, 0);

            // アプリ名を取得（日本語でタイトルを表示させたいので、文字列リソースを取得）	    		
    		String appName = getText(R.string.app_name).toString();
    		// バージョンを取得
    		String versionName = packageInfo.versionName;
    		
    		String provider = getText(R.string.provider).toString();
        	ReadFromAssets loader = new ReadFromAssets(this.getApplicationContext());
        	String second = loader.readText("help/AboutThisSoftware.txt");
        	String version = loader.readText("help/DependentOpenSOFTWARES.txt");
    		String title = getText(R.string.dlg_about_this_program).toString();

    		// アプリ名＋ver
    		String message = String.format("%s\nVer %s\n%s\n\n%s\n\n%s",
    			appName, versionName, provider, second, version);
    	
    		Intent intent = new Intent(this,  TextViewActivity.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("Title", title);
    		bundle.putString("TextMessage", message);
    		intent.putExtras(bundle);
    		startActivity(intent);
    	} catch (Exception e) {
    	}
    }

	protected void showUsersManual(Context context)
	{
		String title = getText(R.string.dlg_users_manual).toString();
		Intent intent;
		String assetsName;
		// HTML help in WebViewActivity is used when not linked or when the access view has
		// started; otherwise plain text goes to TextViewActivity. The next three screens use the
		// same rule.
		if (!m_btConnected || (m_bmsAccessConn.isServiceRunning() == true &&
			m_accessViewStarted)) {
			intent = new Intent(this,  WebViewActivity.class);
			assetsName = "help/ApplicationManualV12-contents.html";
		}
		else {
			intent = new Intent(this,  TextViewActivity.class);
			assetsName = "help/AppUsersManual.txt";
		}
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("AssetsName", assetsName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void showNewFeature(Context context)
	{
		String title = getText(R.string.dlg_new_feature).toString();
		Intent intent;
		String assetsName;
		if (!m_btConnected || (m_bmsAccessConn.isServiceRunning() == true &&
			m_accessViewStarted)) {
			intent = new Intent(this,  WebViewActivity.class);
			assetsName = "help/NewFeature.html";
		}
		else {
			intent = new Intent(this,  TextViewActivity.class);
			assetsName = "help/NewFeature.txt";
		}
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("AssetsName", assetsName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void showUserAgreement(Context context, boolean ask)
	{
		String title = getText(R.string.user_agreement_title).toString();
		Intent intent;
		String assetsName;
		if (!m_btConnected || (m_bmsAccessConn.isServiceRunning() == true &&
			m_accessViewStarted)) {
			intent = new Intent(this,  WebViewActivity.class);
			assetsName = "help/UserAgreement.html";
		}
		else {
			intent = new Intent(this,  TextViewActivity.class);
			assetsName = "help/UserAgreement.txt";
		}
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("AssetsName", assetsName);
		// With ask set, the screen gets the "Cmd" extra and its result returns through
		// REQUEST_USER_AGREEMENT.
		if (ask) {
			bundle.putString("Cmd", "UserAgreement");
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_USER_AGREEMENT);
		}
		else {
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	protected void showPrivacyPolicy(Context context)
	{
		String title = getText(R.string.dlg_privacy_policy).toString();
		Intent intent;
		String assetsName;
		if (!m_btConnected || (m_bmsAccessConn.isServiceRunning() == true &&
			m_accessViewStarted)) {
			intent = new Intent(this,  WebViewActivity.class);
			assetsName = "help/PrivacyPolicy.html";
		}
		else {
			intent = new Intent(this,  TextViewActivity.class);
			assetsName = "help/PrivacyPolicy.txt";
		}
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("AssetsName", assetsName);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
     * Android 6でアクセシビリティサービスが正しく動作しない旨の警告を表示します。
     */
    protected void showAccessibilityServiceNotWorkWellWarning()
    {
    	// Shown only on API 23.
    	if (Build.VERSION.SDK_INT != 23)
    		return;
    	showErrorMessage(
			  getText(R.string.accessibility_service_not_works_with_android6_talkback).toString());
    }

    /**
     * Shows the given text in the error_message view and makes it visible.
     */
    protected void showErrorMessage(String message) {
    	TextView textView = (TextView)findViewById(R.id.error_message);
    	if (textView != null) {
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
    	}
    	else
    		textView.setVisibility(View.GONE);
    }

    /**
     * 音声発声機能による音声発声を要求します。
     * @param speechText 発声するテキスト
     */
	protected void accessibilitySpeech(String speechText, View sender)
	{
		AccessibilityManager manager =
			(AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
		if (manager.isEnabled() == true)
		{
			final AccessibilityEvent ev =
				AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			ev.setClassName(getClass().getName());
			ev.getText().add(speechText);
			ev.setSource(sender);
			manager.sendAccessibilityEvent(ev);
		}
	} 

}
