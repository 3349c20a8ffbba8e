/*
 * Shows a memo passed in the "MemoText" extra for editing and returns the edited text under the
 * same key with RESULT_OK. onCreate chooses one of two layout groups: the multiline group when the
 * "UseMultilineEditor" extra is set or the text contains a newline, otherwise the single-line
 * group, where clicking the label starts speech input. m_memoEditText points at whichever editor
 * was chosen, so confirming, the Enter key and speech results all work on it without checking the
 * mode. Cancel finishes without setting a result.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

//----------------------------------------------------------------------------
// class EditMemoActivity
//	Provides a program view with a memo to the user
//----------------------------------------------------------------------------
public class EditMemoActivity extends BmsActivity
	implements SpeechInputHandler, BMSKeyEventHandlerInterface
{
	/**
	 * Null when setupRecognition fails, so the label click and onDestroy check for null before
	 * using it.
	 */
	protected SpeechInputUtil m_speechInputUtil;
	
	// memo editor (single line or multiline view)
	protected EditText m_memoEditText;
	/**
	 * Set only in onCreate and used there to pick which EditText m_memoEditText refers to; stays
	 * false in single-line mode.
	 */
	protected boolean m_multiline;
	
	//----------------------------------------------------------------------------
	// onCreate -- called when the activity is first created
	//----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept on while the editor is open; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//show the entire view of this activity
		setContentView(R.layout.memo_activity_edit_memo);
		
		setTitle(R.string.edit_memo_title);
		
		// If recognition cannot be set up, the helper is released at once and the field nulled, so
		// later null checks skip speech input.
		m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
		if(!m_speechInputUtil.setupRecognition()) {
			m_speechInputUtil.destroyMe();
			m_speechInputUtil = null;
		}
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		String memoText = extras.getString("MemoText");
		
		// A missing extra reads as false, and the newline test then decides; for example "a\nb"
		// forces the multiline editor even when the flag is false.
		boolean multiline = extras.getBoolean("UseMultilineEditor", false);
		
		// Use Multiline viewer and editor for multiline data
		if(multiline || isMultiLineData(memoText)) {
			m_multiline = true;
		
			// hide singleline data group
			View singleLineDataGroup = (View) findViewById(R.id.group_singleline_data);
			// The null check lets a layout without this group still work.
			if(singleLineDataGroup != null) {
				singleLineDataGroup.setVisibility(View.GONE);
			}
		}
		else {
			// hide multiline data group
			View multiLineDataGroup = (View) findViewById(R.id.group_multiline_data);
			if(multiLineDataGroup != null) {
				multiLineDataGroup.setVisibility(View.GONE);
			}
		}
		
		if(m_multiline) {
			// The multiline editor is edit_text_body and the single-line one is edit_text_memo;
			// both are stored in the same field.
			m_memoEditText = (EditText) findViewById(R.id.edit_text_body);
			
			if(m_memoEditText != null) {
				try {
					if(memoText != null)
						m_memoEditText.setText(memoText);
					
					// Linkify.ALL turns web addresses, email addresses, phone numbers and map
					// addresses in the text into links; any exception from setText or Linkify is
					// swallowed, leaving the editor as the layout defined it.
					Linkify.addLinks(m_memoEditText, Linkify.ALL);
				}
				catch(Exception e) {
				}
			}
		}
		else { // single line
			
			// clicking the label starts speech input
			TextView memoLabelTextView = (TextView) findViewById(R.id.text_view_memo_label);
			if(memoLabelTextView != null) {
				memoLabelTextView.setOnClickListener(
		    		new View.OnClickListener() {
				        public void onClick(View v) {
				        	// Recognition is started only if setup succeeded in onCreate.
				        	if(m_speechInputUtil != null)
				        		m_speechInputUtil.Recognize();
				        }
				    });
			}
			
			m_memoEditText = (EditText) findViewById(R.id.edit_text_memo);
			
			if(m_memoEditText != null) {
				try {
					if(memoText != null)
						m_memoEditText.setText(memoText);
				}
				catch(Exception e) {
				}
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
	    
		// The link is started after every view and listener is wired, and onDestroy ends it first.
		startBmsLink();
	}
	
	//----------------------------------------------------------------------------
	// isMultiLineData()
	//----------------------------------------------------------------------------
	protected boolean isMultiLineData(String text) {
		// A null text counts as single-line.
		if(text == null)
			return false;
		for(int i = 0; i < text.length(); i++) {
			// Only '\n' counts, so "a\r\nb" is multiline but "a\rb" is not.
			if(text.charAt(i) == '\n')
				return true;
		}
		return false;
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
		// Reads whichever editor onCreate chose, so both modes return the text under the same
		// "MemoText" key the caller passed in.
		String memoText = m_memoEditText.getText().toString();
		
		Intent data = new Intent();
		data.putExtra("MemoText", memoText);
		// The result has to be set before finish so the caller receives it.
		setResult(RESULT_OK, data);		        	

		finish();
	}

	/**
	 * Partial results are ignored; only a final result changes the text.
	 */
	@Override
	public void onPartialResult(List<String> partialResults) {
	}

	/**
	 * A failed recognition leaves the text unchanged.
	 */
	@Override
	public void onInputFailed(int errorCode) {
	}

	@Override
	public void onInputSuccess(List<String> results) {
		// Only the first candidate is used, and it replaces the whole text rather than being
		// appended.
		if(results != null && results.size() > 0) {
			String recognition = results.get(0);
			if(recognition != null) {
				m_memoEditText.setText(recognition);
				// The recognized text is also passed to speakText after it is placed in the
				// editor.
				m_gbl.m_ttsUtil.speakText(recognition);
			}
		}
	}

	@Override
	public void debugOut(String message) {
		
	}

	/**
	 * Character events are ignored; typing goes straight to the EditText.
	 */
	@Override
	public void onBmsCharAtPos(View view, int c, int flags, int scan) {
		
	}
	
	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int flags, int scan) {
		// ignore keys with modifier flags set
		if((flags & 3) != 0)
			return;
		
		// Enter confirms the memo
		if(keyCode != 13)
			return;
		
		// Takes the same path as the confirm button, so both return the same result.
		onClickConfirmBtn();
	}
	
	/**
	 * Click positions are not used.
	 */
	@Override
	public void onBmsClickAtPos(View view, int x, int y) {
		
	}

}
