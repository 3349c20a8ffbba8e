/*
 * A dialog-style screen for entering a new file name. It reads an optional original name, title,
 * explanatory text and label from the launching intent and pre-fills the edit box. On confirm it
 * returns both the original and the entered name with RESULT_OK. Cancel finishes without setting a
 * result, and key code 13 from the BMS key handler confirms just like the button.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditFileNameActivity extends BmsActivity implements
        BMSKeyEventHandlerInterface {
    protected EditText m_fileNameEditText;
    protected String m_orgFileName ;
    protected String m_title ;
    protected String m_purpose ;
    protected String m_label ;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_orgFileName = null ;
        // Missing extras throw here and are swallowed, leaving the fields null so the default
        // title and the layout's own texts stay.
        try {
            Bundle bundle = getIntent().getExtras();
            m_orgFileName = bundle.getString("org_filename");
            m_title = bundle.getString("title") ;
            m_purpose = bundle.getString("purpose") ;
            m_label = bundle.getString("label") ;
        } catch(Exception ex) {
        }

        setContentView(R.layout.web_activity_edit_filename);
        if(m_title != null)
            setTitle(m_title) ;
        else
            setTitle(R.string.edit_filename_title) ;
        if(m_purpose != null) {
            TextView view = (TextView) findViewById(R.id.mx_purpose_message);
            if (view != null)
                view.setText(m_purpose);
        }
        if(m_label != null) {
            TextView view = (TextView) findViewById(R.id.text_view_filename_label);
            if (view != null)
                view.setText(m_label);
        }

        m_fileNameEditText = (EditText) findViewById(R.id.edittext_filename);
        if(m_fileNameEditText != null && m_orgFileName != null)
            m_fileNameEditText.setText(m_orgFileName) ;

        Button button;

        button = (Button)findViewById(R.id.confirm_button) ;
        if(button != null )
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickConfirmButton() ;
                }
            });
        button = (Button)findViewById(R.id.windows_idcancel) ;
        if(button != null )
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        // Started once the views exist, and paired with endBmsLink at the start of onDestroy.
        startBmsLink() ;
    }
    public void onDestroy() {
        endBmsLink() ;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * The entered text is returned without any check, even when it is empty or unchanged.
     */
    public void onClickConfirmButton() {
        String newFileName = m_fileNameEditText.getText().toString() ;
        Intent intent = new Intent();
        intent.putExtra("org_filename", m_orgFileName);
        intent.putExtra("new_filename", newFileName);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    public void onBmsKeyAtPos(View view, int keyCode, final int pos_x, final int pos_y) {
        // Only positions whose pos_x has its lowest two bits clear are handled.
        if((pos_x&3) == 0 ) {
            switch(keyCode) {
                case 13:
                    onClickConfirmButton() ;
                    break ;
                default:
                    break ;
            }
        }

    }
    public void onBmsCharAtPos(View view, int ch, final int pos_x, final int pos_y) {

    }
    public void onBmsClickAtPos(View view, final int pos_x, final int pos_y) {

    }

}
