/*
 * Main menu screen of the monitor. onCreate reads an optional command and link flag from the
 * launching intent, loads the phone settings into the shared global object, picks the connected or
 * offline layout, wires a navigation button for each screen that layout contains, and starts the
 * BMS link. onResume requests missing permissions one per resume. Once every listed permission is
 * held, it hides the phone-only buttons when the device has no usable line number and forwards any
 * command to the matching screen as a single-command run. When that screen returns,
 * onActivityResult closes this menu. Settings are saved in onStop, and onDestroy ends the link and
 * drops the shared settings.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class MainMenuActivity extends BmsActivity {

    /**
     * Phone settings filled by loadPhoneData. The same object is published as
     * m_gbl.m_phoneSettings and written back by savePhoneData.
     */
    protected PhoneSettings m_data;
    /**
     * Command taken from the launching intent's "Command" extra, or null when there is none.
     * onResume dispatches on its prefix.
     */
    protected String m_strCommand;

    /**
     * Request code for screens started to run one command. onActivityResult finishes this menu
     * when such a screen returns.
     */
    protected final int REQUEST_SINGLE_COMMAND = 1000;

    //-------------------------------------------------------------
    // Active Status Information Messages
    //-------------------------------------------------------------
    private final Handler m_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Only message code 5 is handled: it shows the Bundle string stored under "toast" as a
            // short toast. Any other code is ignored.
            switch (msg.what ) {
                case 5:
                    Toast.makeText(MainMenuActivity.this,
                            msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // //
    // // onCreate
    // //
    @Override public void onCreate( Bundle savedInstanceState) {

        super.onCreate( savedInstanceState);

        // An exception while reading the extras is swallowed. m_strCommand then stays null and the
        // shared link flag stays unchanged.
        try {
            Intent i = getIntent();
            Bundle bundle = i.getExtras();
            if (null != bundle) {
                m_strCommand = bundle.getString("Command");
            }
            // NoBmsLink defaults to -1, so the shared m_noLink flag changes only when the extra is
            // present. A value of 1 sets it; 0 or any other non-negative value clears it.
            int noLink = i.getIntExtra("NoBmsLink", -1);
            if (0 <= noLink) {
                m_gbl.m_noLink = (1 == noLink);
            }
        } catch(Exception e) {
            //
        }

        // Settings must be loaded before they are published to the shared object on the next line.
        loadPhoneData();
        m_gbl.m_phoneSettings = m_data;

        // The layout follows the Bluetooth state at creation time only. The offline layout also
        // gets its own title.
        if (m_gbl.BTConnected()) {
            setContentView(R.layout.activity_main_menu);
        } else{
            setContentView(R.layout.activity_offline_menu);
            setTitle(R.string.offline_menu_title);
        }

        // The keep-screen-on flag set here is cleared again in onDestroy.
        if ( m_gbl.BTConnected()) {
            //
            // スクリーンロックを抑止
            //
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //
        // Button Event Handlers
        //
        Button button;
        // Each button is wired only if the chosen layout contains it. findViewById returns null
        // for a view that is absent, and the block is then skipped.
        button = findViewById( R.id.button_phone_call );
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // 電話発信画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, PhoneCallActivity.class);
                    startActivity(intent);
                }
            });
            button.addTextChangedListener(new TextWatcherForWL(this, button));
        }
        button = findViewById( R.id.button_short_message );
        if (null != button) {

            // The SMS button is offered only offline or when the link is disabled. While connected
            // with the link active, it is removed with GONE.
            if (m_gbl.BTConnected() && !m_gbl.m_noLink) {
                button.setVisibility(View.GONE);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    // //
                    // // onClick
                    // // SMS画面へ移動
                    // //
                    public void onClick(View v) {

                        Intent intent = new Intent(MainMenuActivity.this, ShortMessageActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        button = findViewById( R.id.button_mail );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // Mail Main画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, MailMainActivity.class);
                    startActivity(intent);
                }
            });
        }
        button = findViewById( R.id.button_contact_note );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // 電話帳画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, ContactNoteActivity.class);
                    startActivity(intent);
                }
            });
        }
        button = findViewById( R.id.button_web_browser );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // Web画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, WebBrowserActivity.class);
                    startActivity(intent);
                }
            });
        }
        button = findViewById( R.id.button_favorites_pages );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // favorites画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, FavoritesSelectionActivity.class);
                    startActivity(intent);
                }
            });
        }
        //
        // ダウンロードフォルダ閲覧は、API level 24 以上でのみ使用可能
        //
        button = findViewById( R.id.button_download_folder );
        if (null != button) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                button.setVisibility(View.GONE);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    // //
                    // // onClick
                    // // Download Folder画面へ移動
                    // //
                    public void onClick(View v) {

                        Intent intent = new Intent(MainMenuActivity.this, ViewDownloadFolderActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        button = findViewById( R.id.button_voice_recorder );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // Voice Recorder画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, VoiceRecorderActivity.class);
                    startActivity(intent);
                }
            });
        }
        button = findViewById( R.id.button_voice_memo );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // Voice Memo画面へ移動
                // //
                public void onClick(View v) {

                    Intent intent = new Intent(MainMenuActivity.this, VoiceMemoActivity.class);
                    startActivity(intent);
                }
            });
        }
        button = findViewById( R.id.button_script_editor );
        if (null != button) {

            // The script editor is reachable only when the shared m_developing flag is set;
            // otherwise its button is hidden.
            if (m_gbl.m_developing) {
                button.setOnClickListener(new View.OnClickListener() {
                    // //
                    // // onClick
                    // // Script Editor画面へ移動
                    // //
                    public void onClick(View v) {

                        Intent intent = new Intent(MainMenuActivity.this, ScriptSelectionActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }
        button = findViewById( R.id.button_put_schedule );
        if (null != button) {

            // Same rule as the SMS button: hidden while connected with the link active, usable
            // otherwise.
            if (m_gbl.BTConnected() && !m_gbl.m_noLink) {
                button.setVisibility(View.GONE);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    // //
                    // // onClick
                    // // Put Schedule画面へ移動
                    // //
                    public void onClick(View v) {

                        Intent intent = new Intent(MainMenuActivity.this, PutScheduleActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        button = findViewById( R.id.button_disconnect_bt );
        if (null != button) {

            button.setOnClickListener(new View.OnClickListener() {
                // //
                // // onClick
                // // BT接続を停止し、元の画面へ
                // //
                public void onClick(View v) {

                    // The Bluetooth service is stopped only if one exists, and the menu closes
                    // either way.
                    if (m_gbl.m_btService != null) {
                        m_gbl.m_btService.stop();
                    }
                    finish();
                }
            });
        }

        // 監視処理開始
        startBmsLink();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permissions are checked in a fixed order, and only the first missing one is requested on
        // each resume. Nothing else in this method runs in that case, so the telephony check and
        // command dispatch wait until a resume finds all of them granted.
        PermissionUtil permissionUtil = new PermissionUtil(this);
        if (!permissionUtil.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            permissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !permissionUtil.isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS)) {
            // This branch is reached only on API 30 or later; older versions skip the
            // READ_PHONE_NUMBERS check.
            permissionUtil.checkPermission(Manifest.permission.READ_PHONE_NUMBERS);
        } else if (!permissionUtil.isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            // 電話発信パーミッションが無い場合は許可
            permissionUtil.checkPermission(Manifest.permission.CALL_PHONE);
        } else if (!permissionUtil.isPermissionGranted(Manifest.permission.INTERNET)) {
            // インターネット パーミッションが無い場合は許可
            permissionUtil.checkPermission(Manifest.permission.INTERNET);
        } else if ( !permissionUtil.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionUtil.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if ( !permissionUtil.isPermissionGranted(Manifest.permission.WAKE_LOCK)) {
            permissionUtil.checkPermission(Manifest.permission.WAKE_LOCK);
        } else if ( !permissionUtil.isPermissionGranted(Manifest.permission.DISABLE_KEYGUARD)) {
            permissionUtil.checkPermission(Manifest.permission.DISABLE_KEYGUARD);
        } else {

            // This runs only after every permission above is granted, which lets
            // hasTelephonyFeature read the line number. Without a usable number, the call and SMS
            // buttons are hidden.
            if (!hasTelephonyFeature()) {
                Button button = (Button) findViewById(R.id.button_phone_call);
                if (null != button) {
                    button.setVisibility(View.GONE);
                }
                button = (Button) findViewById(R.id.button_short_message);
                if (null != button) {
                    button.setVisibility(View.GONE);
                }
            }

            // Dispatch on prefix only. A bare prefix opens the screen with no extra, and prefix
            // plus colon passes the remainder as its "Command" extra. For example,
            // ".tel:0312345678" passes "0312345678", because substring(5) skips the five
            // characters of ".tel:". Since startsWith is the only test, ".telx" also opens the
            // call screen, with no extra. A command matching no prefix starts nothing and leaves
            // the menu open.
            if (null != m_strCommand) {
                if (m_strCommand.startsWith(".tel")) {
                    // Phone and SMS commands are dropped when there is no usable line number, and
                    // the menu then stays open.
                    if (hasTelephonyFeature()) {
                        String str = null;
                        if ( m_strCommand.startsWith(".tel:") ) {
                            str = m_strCommand.substring(5);
                        }
                        Intent intent = new Intent(MainMenuActivity.this, PhoneCallActivity.class);
                        if ( null != str) {
                            intent.putExtra("Command", str);
                        }
                        startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                    }
                } else if (m_strCommand.startsWith(".msg")) {
                    if (hasTelephonyFeature()) {
                        String str = null;
                        if ( m_strCommand.startsWith(".msg:") ) {
                            str = m_strCommand.substring(5);
                        }
                        Intent intent = new Intent(MainMenuActivity.this, ShortMessageActivity.class);
                        if ( null != str) {
                            intent.putExtra("Command", str);
                        }
                        startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                    }
                } else if (m_strCommand.startsWith(".mail")) {
                    String str = null;
                    if ( m_strCommand.startsWith(".mail:") ) {
                        // ".mail:" is six characters, so the argument starts at index 6.
                        str = m_strCommand.substring(6);
                    }
                    Intent intent = new Intent(MainMenuActivity.this, MailMainActivity.class);
                    if ( null != str) {
                        intent.putExtra("Command", str);
                    }
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                } else if (m_strCommand.startsWith(".contact")) {
                    String str = null;
                    if ( m_strCommand.startsWith(".contact:") ) {
                        // ".contact:" is nine characters, so the argument starts at index 9.
                        str = m_strCommand.substring(9);
                    }
                    Intent intent = new Intent(MainMenuActivity.this, ContactNoteActivity.class);
                    if ( null != str) {
                        intent.putExtra("Command", str);
                    }
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                } else if (m_strCommand.startsWith(".web")) {
                    String str = null;
                    if ( m_strCommand.startsWith(".web:") ) {
                        str = m_strCommand.substring(5);
                    }
                    Intent intent = new Intent(MainMenuActivity.this, WebBrowserActivity.class);
                    if ( null != str) {
                        intent.putExtra("Command", str);
                    }
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                } else if (m_strCommand.startsWith(".fav")) {
                    // .fav takes no argument; anything after the prefix is ignored.
                    Intent intent = new Intent(MainMenuActivity.this, FavoritesSelectionActivity.class);
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                } else if (m_strCommand.startsWith(".memo")) {
                    String str = null;
                    if ( m_strCommand.startsWith(".memo:") ) {
                        // ".memo:" is six characters, so the argument starts at index 6.
                        str = m_strCommand.substring(6);
                    }
                    Intent intent = new Intent(MainMenuActivity.this, VoiceMemoActivity.class);
                    if ( null != str) {
                        intent.putExtra("Command", str);
                    }
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                } else if (m_strCommand.startsWith(".cal")) {
                    String str = null;
                    if ( m_strCommand.startsWith(".cal:") ) {
                        // ".cal:" is five characters, the same as ".tel:", ".msg:" and ".web:".
                        str = m_strCommand.substring(5);
                    }
                    Intent intent = new Intent(MainMenuActivity.this, PutScheduleActivity.class);
                    if ( null != str) {
                        intent.putExtra("Command", str);
                    }
                    startActivityForResult(intent, REQUEST_SINGLE_COMMAND);
                }
            }
        }
    }

    /**
     * Returns false for every command.
     */
    public boolean processBMCommand(BMCommand cmd) {
        return false;
    }

    @Override
    public void onStop() {
        // Settings are saved before the superclass call, each time the screen stops, not only when
        // it is destroyed.
        savePhoneData();
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // 監視処理を停止
        endBmsLink();

        // Drops the shared reference published in onCreate.
        m_gbl.m_phoneSettings = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }
    //=======================================================
    // Data Load/Save Process
    //=======================================================
    public void loadPhoneData()
    {
        // Reads settings.xml under Phone/Data through DataIOUtil. If the file cannot be set up,
        // cannot be read, or parses to null, m_data is still null and is then replaced with the
        // defaults.
        DataIOUtil dataIO = new DataIOUtil(this, false);
        File file = dataIO.setDataFile("Phone","Data", "settings.xml");
        if (null != file) {
            String data = dataIO.loadString(file);
            if (null != data) {
                m_data = PhoneSettings.parseString(data);
            }
        }
        if (null == m_data) {
            m_data = PhoneSettings.defaultSettings();
        }
    }

    public void savePhoneData()
    {
        // Nothing is written when m_data is null. A null file or a null string also skips the
        // write. The path is the same as in loadPhoneData.
        if (null != m_data) {
            DataIOUtil dataIO = new DataIOUtil(this, false);
            File file = dataIO.setDataFile("Phone","Data", "settings.xml");
            if (null != file) {
                String data = m_data.toString();
                if (null != data) {
                    dataIO.saveString(file, data);
                }
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        // Any result from a single-command screen closes the menu, whether it succeeded or was
        // cancelled, since resultCode is not checked. Other request codes are ignored.
        if (requestCode == REQUEST_SINGLE_COMMAND) {
            finish();
        }
    }

    protected boolean hasTelephonyFeature() {
        // The device counts as having telephony only if the manager exists and the line number has
        // at least 10 digits. Non-digit characters are skipped, so "+81-90-1234-5678" gives 12
        // digits and passes, while an empty string gives 0 and fails.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return false;
        }
        String phoneNumber = telephonyManager.getLine1Number();
        if (null == phoneNumber) {
            return false;
        }
        int count = 0;
        for ( int i = 0; i < phoneNumber.length(); ++i ) {
            char c = phoneNumber.charAt(i);
            if (('0' <= c) && (c <= '9')) {
                count++;
            }
        }
        return (10 <= count);
    }
}
