/*
 * Edits one mail recipient: display name, address and To/Cc/Bcc type. The form can be pre-filled
 * from a recipient parsed from the launch intent or from an entry chosen in AddressBookActivity.
 * applySettingsCommand returns the recipient packed into a Bundle with RESULT_OK. A pick from the
 * address book is applied at once, so a valid pick also closes this screen.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Activity of editing a mail recipient address.
 */
public class EditMailAddressActivity extends BmsActivity implements
        BMSKeyEventHandlerInterface {
    /**
     * Request code that onActivityResult matches to recognise the address book's reply.
     */
    public static final int REQUEST_SELECT_FROM_ADDRESS_BOOK = 100;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_edit_address);
        // Keeps the screen on only when m_gbl reports a connection at creation; onDestroy clears
        // the flag either way.
        if (m_gbl.BTConnected()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Button button;
        m_appendRecipientButton = (Button) findViewById(R.id.button_append_recipient);
        if (m_appendRecipientButton != null)
            m_appendRecipientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applySettingsCommand();
                }
            });

        button = (Button) findViewById(R.id.windows_idcancel);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        m_recipientTypeRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_RecipientType) ;
        // Defaults to To, so a prefilled recipient whose type is not 1, 2 or 3 still leaves a
        // selection.
        if( m_recipientTypeRadioGroup != null )
            m_recipientTypeRadioGroup.check(R.id.radio_recipient_to) ;

        button = (Button) findViewById(R.id.button_select_from_address_book);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFromAddressBook();
                }
            });
        m_editText_UserName = (EditText) findViewById(R.id.edit_text_username) ;
        m_editText_Address = (EditText) findViewById(R.id.edit_text_address) ;
        // The edit fields are looked up before this block because the prefill writes into them.
        // Any failure while parsing is swallowed and leaves the form at its defaults.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                MailAddress[] recipients = MailAddress.parseBundle(bundle) ;
                // Only the first parsed recipient is used; any others are ignored.
                if(recipients != null && recipients.length >= 1 ) {
                    MailAddress recipient = recipients[0] ;
                    m_editText_UserName.setText(recipient.personal);
                    m_editText_Address.setText(recipient.address);
                    int setResId = 0 ;
                    // 1: To, 2: Cc, 3: Bcc
                    switch(recipient.recipientType) {
                        case 1:
                            setResId = R.id.radio_recipient_to ;
                            break ;
                        case 2:
                            setResId = R.id.radio_recipient_cc ;
                            break ;
                        case 3:
                            setResId = R.id.radio_recipient_bcc ;
                            break ;
                    }
                    if(setResId != 0 )
                            m_recipientTypeRadioGroup.check(setResId);
                }
            }
        } catch (Exception e) {
        }

        startBmsLink();
    }

    public void onDestroy() {
        endBmsLink() ;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Maps the checked button back to 1, 2 or 3. No result is set and the screen stays open unless
     * a type is checked and the address is non-empty; the name may be empty.
     */
    protected void applySettingsCommand() {
        int recipientType  ;
        switch(m_recipientTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_recipient_to :
                recipientType = 1 ;
                break ;
            case R.id.radio_recipient_cc :
                recipientType = 2 ;
                break ;
            case R.id.radio_recipient_bcc :
                recipientType = 3 ;
                break ;
            default:
                recipientType  = -1 ;
                break ;
        }
        String userName = m_editText_UserName.getText().toString() ;
        String address = m_editText_Address.getText().toString() ;

        if(recipientType != -1 && address.length() != 0  ) {
            MailAddress recipient = new MailAddress(recipientType, userName, address);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            recipient.setToBundle(bundle);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish() ;
        }
    }
    /**
     * Only non-empty fields are sent, as the NameFilter and AddressFilter extras.
     */
    protected void selectFromAddressBook() {
        Intent intent = new Intent(this, AddressBookActivity.class);
        Bundle bundle = new Bundle();
        String filterString ;
        filterString = m_editText_UserName.getText().toString() ;
        if(filterString.length() > 0 )
            bundle.putString("NameFilter", filterString) ;
        filterString = m_editText_Address.getText().toString() ;
        if(filterString.length() > 0 )
            bundle.putString("AddressFilter", filterString) ;
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_SELECT_FROM_ADDRESS_BOOK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if( requestCode == REQUEST_SELECT_FROM_ADDRESS_BOOK ) {
            if ( resultCode == Activity.RESULT_OK ) {
                Bundle bundle =  resultIntent.getExtras() ;
                if(bundle != null ) {
                    String userName = bundle.getString("UserName") ;
                    String mailAddress = bundle.getString("MailAddress") ;
                    m_editText_UserName.setText(userName);
                    m_editText_Address.setText(mailAddress);
                    applySettingsCommand();
                }
            }
        }
    }
    public void onBmsKeyAtPos(View view, int keyCode, final int pos_x, final int pos_y) {
        // Key code 13, at a position whose pos_x has its lowest two bits clear, submits the form
        // just like the append button.
        if((pos_x&3) == 0 ) {
            switch(keyCode) {
                case 13:
                    applySettingsCommand() ;
                    break ;
            }
        }
    }
    public void onBmsCharAtPos(View view, int ch, final int pos_x, final int pos_y) {

    }
    public void onBmsClickAtPos(View view, final int pos_x, final int pos_y) {

    }

    protected Button m_appendRecipientButton;
    protected RadioGroup m_recipientTypeRadioGroup ;
    protected EditText m_editText_UserName ;
    protected EditText m_editText_Address ;
}
