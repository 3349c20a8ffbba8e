/*
 * Lets the user edit a name and a phone number prefilled from the "personal" and "number" extras,
 * with an optional "purpose" message shown above them. The register button and the Enter key both
 * call applySettingsCommand, which validates the fields and returns them in a bundle with
 * RESULT_OK before finishing. An empty number is always rejected, and an empty name only when the
 * "personalRequired" extra was true. Cancel finishes without a result.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

//----------------------------------------------------------------------------
// class EditPhoneNumberActivity
//	Lets the user edit a name and a phone number
//----------------------------------------------------------------------------
public class EditPhoneNumberActivity extends BmsActivity 
	implements BMSKeyEventHandlerInterface           
{
	/**
	 * Shows the "purpose" extra when one is given; otherwise it keeps the layout's text.
	 */
	protected TextView m_purposeText;
	protected Button m_registerButton;
	protected EditText m_editText_UserName;
	protected EditText m_editText_Number;
	
	/**
	 * Package-private and false by default; read only in applySettingsCommand.
	 */
	boolean m_personalRequired;

	//----------------------------------------------------------------------------
	// onCreate -- called when the activity is first created
	//----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
		setContentView(R.layout.phone_activity_edit_number);
		
		// The screen is kept on only while the BT connection reports connected, but onDestroy
		// clears the flag either way.
		if(m_gbl.BTConnected())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		m_purposeText = (TextView) findViewById(R.id.mx_purpose_message);
		m_registerButton = (Button) findViewById(R.id.button_register);
		
		if(m_registerButton != null) {
			m_registerButton.setOnClickListener(
		    		new View.OnClickListener() {
				        public void onClick(View v) {
				        	applySettingsCommand();
				        }
				    });
		}

		Button cancelBtn = (Button) findViewById(R.id.windows_idcancel);
	    if(cancelBtn != null){
	    	cancelBtn.setOnClickListener(
	    		new View.OnClickListener() {
			        public void onClick(View v) {
			        	finish();
			        }
			    });
	    	
	    }
		
	    m_editText_UserName = (EditText) findViewById(R.id.edit_text_username);
	    m_editText_Number = (EditText) findViewById(R.id.edit_text_number);
	    
		// Any exception while reading the extras is swallowed, and the extras after the failing
		// step are not applied.
		try {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
		    
				String purposeText = extras.getString("purpose");
				
				if(purposeText != null) {
					if(m_purposeText != null) {
						m_purposeText.setText(purposeText);
					}
				}

				// A missing extra means the name may be left empty.
				m_personalRequired = extras.getBoolean("personalRequired", false);
				
				// Either extra may be absent; a missing one leaves its field as the layout defined
				// it.
				String personalText = extras.getString("personal");
				String numberText = extras.getString("number");
				
				if(personalText != null) {
					m_editText_UserName.setText(personalText);
				}
				if(numberText != null) {
					m_editText_Number.setText(numberText);
				}
			}
		}
		catch(Exception e){  
		}
	    
		// Started after the views are filled; onDestroy ends it before anything else.
		startBmsLink();
	}
	
	//----------------------------------------------------------------------------
	// onDestroy -- called when the activity is closed
	//----------------------------------------------------------------------------
	@Override
	public void onDestroy() 
	{
		this.endBmsLink();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// call superclass
		super.onDestroy();
	}
	
	//----------------------------------------------------------------------------
	// applySettingsCommand()
	//----------------------------------------------------------------------------
	protected void applySettingsCommand()
	{
		String userName = m_editText_UserName.getText().toString();
		// The name is checked before the number, so with personalRequired true and both fields
		// empty only the name message appears and focus moves to the name field.
		if(m_personalRequired && userName.length() == 0) {
			BmsToast.makeText(this, R.string.user_name_required_message, Toast.LENGTH_SHORT).show();
			m_editText_UserName.requestFocus();
			return;
		}

		String phoneNumber = m_editText_Number.getText().toString();
		
		// The number is required whatever personalRequired says.
		if(phoneNumber.length() == 0) {
			BmsToast.makeText(this, R.string.phone_number_required_message, Toast.LENGTH_SHORT).show();
			m_editText_Number.requestFocus();
			return;
		}

		// The result uses the same "personal" and "number" keys that onCreate reads.
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("personal", userName);
		bundle.putString("number", phoneNumber);
		data.putExtras(bundle);
		// The result has to be set before finish so the caller receives it.
		setResult(RESULT_OK, data);		

		finish();
	}

	/**
	 * Character events are ignored; typing goes to the focused EditText.
	 */
	@Override
	public void onBmsCharAtPos(View view, int c, int flags, int scan) {
		
	}
	
	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int flags, int scan) {
		// ignore keys with modifier flags set
		if((flags & 3) != 0)
			return;
		
		// Enter applies the settings
		if(keyCode != 13)
			return;
		
		// Enter runs the same validation as the register button, so an empty field shows the same
		// message and keeps the activity open.
		applySettingsCommand();
	}
	
	/**
	 * Click positions are not used.
	 */
	@Override
	public void onBmsClickAtPos(View view, int x, int y) {
		
	}


}
