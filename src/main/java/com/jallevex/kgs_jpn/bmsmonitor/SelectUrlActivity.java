package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Lets the user type a URL, starting from "current_url" when given, and returns it as "url".
 */
public class SelectUrlActivity extends BmsActivity implements
        BMSKeyEventHandlerInterface {
    /**
     * Read on confirm without a null check, although onCreate checks it before filling it in.
     */
    protected EditText m_urlEditText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String currentUrl = null;
        // Started without extras, the bundle is null and the throw is swallowed, so the field
        // starts empty.
        try {
            Bundle bundle = getIntent().getExtras();
            currentUrl = bundle.getString("current_url");
        } catch(Exception ex) {
        }

        setContentView(R.layout.web_activity_select_url);
        setTitle(R.string.select_url_title);

        m_urlEditText = (EditText) findViewById(R.id.edit_text_url);
        if(m_urlEditText != null && currentUrl != null)
            m_urlEditText.setText(currentUrl);

        Button button;

        // A layout without either button gets no listener for it; Enter on the device still
        // confirms.
        button = (Button)findViewById(R.id.confirm_button);
        if(button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickConfirmButton();
                }
            });
        button = (Button)findViewById(R.id.windows_idcancel);
        if(button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        // Paired with endBmsLink in onDestroy.
        startBmsLink();
    }
    public void onDestroy() {
        endBmsLink();
        // Undoes the flag set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * The URL is returned as typed; the browser encodes it before loading.
     */
    public void onClickConfirmButton() {
        // An empty field gives an empty string, never null, so "url" is always present in the
        // result.
        String url = m_urlEditText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Enter (key code 13) without modifiers confirms.
     */
    public void onBmsKeyAtPos(View view, int keyCode, final int pos_x, final int pos_y) {
        // Either of the low two bits of pos_x set, and Enter is ignored; every other key is
        // ignored too.
        if((pos_x&3) == 0 && keyCode == 13) {
            onClickConfirmButton();
        }
    }
    public void onBmsCharAtPos(View view, int ch, final int pos_x, final int pos_y) {

    }
    public void onBmsClickAtPos(View view, final int pos_x, final int pos_y) {

    }

}
