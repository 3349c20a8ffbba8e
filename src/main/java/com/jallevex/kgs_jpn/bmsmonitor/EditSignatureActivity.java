/*
 * Shows the signature text from the "SignatureText" extra in a single editor and returns the
 * edited text under the same key with RESULT_OK. The confirm button and the Enter key both call
 * onClickConfirmBtn, and cancel finishes without a result. A speech helper is set up in onCreate
 * and released in onDestroy; when a recognition result arrives, it replaces the editor text.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

//----------------------------------------------------------------------------
// class EditSignatureActivity
//	Provides a program view with signature to the user
//----------------------------------------------------------------------------
public class EditSignatureActivity extends BmsActivity
	implements SpeechInputHandler, BMSKeyEventHandlerInterface
{
	/**
	 * Null when setupRecognition fails; onDestroy checks for null before releasing it.
	 */
	protected SpeechInputUtil m_speechInputUtil;
	
	// signature editor
	protected EditText m_signatureEditText;
	
	//----------------------------------------------------------------------------
	// onCreate -- called when the activity is first created
	//----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept on while the editor is open; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//show the entire view of this activity
		setContentView(R.layout.mail_activity_edit_signature);

		setTitle(R.string.edit_signature_title);
		
		// If recognition cannot be set up, the helper is released at once and the field nulled.
		m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
		if(!m_speechInputUtil.setupRecognition()) {
			m_speechInputUtil.destroyMe();
			m_speechInputUtil = null;
		}
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		String signatureText = extras.getString("SignatureText");
		
		m_signatureEditText = (EditText) findViewById(R.id.edit_text_body);
		
		if(m_signatureEditText != null) {
			try {
				// Without the extra, the editor keeps the layout's text; any exception from
				// setText is swallowed.
				if(signatureText != null)
					m_signatureEditText.setText(signatureText);
			}
			catch(Exception e) {
			}
		}
		
		Button confirmBtn = (Button) findViewById(R.id.confirm_btn);
	    if(confirmBtn != null){
	    	confirmBtn.setOnClickListener(
	    		new View.OnClickListener() {
			        public void onClick(View v) {
			        	onClickConfirmBtn();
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
	    
		// Started after the views are wired; onDestroy ends it before anything else.
		startBmsLink();
	}
	
	//----------------------------------------------------------------------------
	// onDestroy -- called when the activity is closed
	//----------------------------------------------------------------------------
	@Override
	public void onDestroy() 
	{
		// Teardown ends the link, clears the screen flag, then releases speech, before the
		// superclass runs.
		this.endBmsLink();
		
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(m_speechInputUtil != null) {
			m_speechInputUtil.destroyMe();
			m_speechInputUtil = null;
		}
		
		// call superclass
		super.onDestroy();
	}
	
	//----------------------------------------------------------------------------
	// onClickConfirmBtn
	//----------------------------------------------------------------------------
	public void onClickConfirmBtn()
	{
		// The text comes back under the same key it came in with.
		String signatureText = m_signatureEditText.getText().toString();
		
		Intent data = new Intent();
		data.putExtra("SignatureText", signatureText);
		// The result has to be set before finish so the caller receives it.
		setResult(RESULT_OK, data);		        	

		finish();
	}

	@Override
	public void onPartialResult(List<String> partialResults) {
	}

	@Override
	public void onInputFailed(int errorCode) {
	}

	@Override
	public void onInputSuccess(List<String> results) {
		// Only the first candidate is used, and it replaces the whole signature.
		if(results != null && results.size() > 0) {
			String recognition = results.get(0);
			if(recognition != null) {
				m_signatureEditText.setText(recognition);
				// The recognized text is also passed to speakText.
				m_gbl.m_ttsUtil.speakText(recognition);
			}
		}
	}

	@Override
	public void debugOut(String message) {
		
	}

	@Override
	public void onBmsCharAtPos(View view, int c, int flags, int scan) {
		
	}
	
	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int flags, int scan) {
		// ignore keys with modifier flags set
		if((flags & 3) != 0)
			return;
		
		// Enter confirms the signature
		if(keyCode != 13)
			return;

		
		// Takes the same path as the confirm button.
		onClickConfirmBtn();
	}
	
	@Override
	public void onBmsClickAtPos(View view, int x, int y) {
		
	}

}
