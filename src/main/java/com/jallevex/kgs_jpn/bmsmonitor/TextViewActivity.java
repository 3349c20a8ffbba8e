/*
 * Screen that shows text passed in through its Intent, either as a plain viewer or, when the Cmd
 * extra is "UserAgreement", as an agreement screen whose accept button reports RESULT_OK to the
 * caller. It keeps the screen on when m_gbl.BTConnected() is true at creation, starts the Bms link
 * once its views are wired, and ends the link and clears that flag when destroyed.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TextViewActivity extends BmsActivity {

    protected TextView m_textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be chosen before setContentView, so the Cmd extra is read here and
        // again below once the views exist.
        int lid = R.layout.activity_text_view;

        m_gbl.m_noLink = MainActivity.getAccessViewStarted();
        Bundle bundle;
        if( (bundle = this.getIntent().getExtras()) != null ){
            String cmd = bundle.getString("Cmd");
            if( cmd != null ){
                if (cmd.equals("UserAgreement")) {
                    lid = R.layout.activity_agreement_textview;
                }
            }
        }

        setContentView(lid);

        if( m_gbl.BTConnected() ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 使用許諾画面
        if( bundle != null ){
            String cmd = bundle.getString("Cmd");
            if( cmd != null ){
                if( cmd.equals("UserAgreement") ){
                    // Each lookup is null-checked, so a layout lacking the group or a button
                    // simply skips that wiring.
                    ViewGroup ll = (ViewGroup)findViewById( R.id.user_agreement_group);
                    if( ll != null ) {
                        ll.setVisibility(View.VISIBLE);

                        Button bt = (Button)findViewById(R.id.button_accept);
                        if( bt != null ){
                            bt.setOnClickListener( new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    // Only this path sets RESULT_OK; the deny and cancel buttons
                                    // finish with the default result, RESULT_CANCELED.
                                    setResult( Activity.RESULT_OK );
                                    finish();
                                }
                            });
                        }

                        bt = (Button)findViewById(R.id.button_diny);
                        if( bt != null ){
                            bt.setOnClickListener( new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        }
                    }
                }
            }
        }


        // m_textView must be assigned before setTextView, which writes into it.
        m_textView = (TextView) findViewById(R.id.text_view);
        setTextView();

        Button btcl = (Button)findViewById(R.id.windows_idcancel);
        if( btcl != null ){
            btcl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        // Started last, after all listeners are wired; onDestroy ends it.
        startBmsLink();
    }

    /**
     * When several are given, AssetsName overrides the file in the Intent's data, which overrides
     * TextMessage, because each is applied after the one before. Any failure leaves whatever text
     * is already shown.
     */
    protected void setTextView(){
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String s = bundle.getString("Title");
                if (s != null) {
                    setTitle(s);
                }
                s = bundle.getString("TextMessage");
                if (s != null) {
                    m_textView.setText(s);
                }
                // Reads the whole file at the Intent's data URI through DocIoUtil and converts the
                // bytes with byteArrayToString.
                if (getIntent().getData() != null) {
                    m_textView.setText(ViewDownloadFolderActivity.byteArrayToString(
                            new DocIoUtil(this).loadFile(getIntent().getData())));
                }
                String fname = bundle.getString("AssetsName");
                if (fname != null) {
                    ReadFromAssets rfa = new ReadFromAssets(getApplicationContext());
                    m_textView.setText(rfa.readText(fname));
                }
            }
        }catch (Exception ignore){};
    }

    @Override
    public void onResume() {
        super.onResume();
        PermissionUtil pu = new PermissionUtil(this);
        // Called on every resume, not only at creation, so these five checks repeat each time the
        // screen returns to the foreground.
        pu.checkPermission(Manifest.permission.BLUETOOTH_ADMIN);
        pu.checkPermission(Manifest.permission.RECORD_AUDIO);
        pu.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pu.checkPermission(Manifest.permission.READ_CONTACTS);
        pu.checkPermission(Manifest.permission.WRITE_CONTACTS);
    }

    @Override
    public void onDestroy(){
        endBmsLink();
        // Cleared before super.onDestroy, undoing the flag that onCreate may have added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

}
