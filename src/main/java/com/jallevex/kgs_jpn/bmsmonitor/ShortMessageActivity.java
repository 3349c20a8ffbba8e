/*
 * Screen for writing a short message: a destination field, a body field, voice input into either
 * field, phone book lookup, and hand-off to an external SMS app. An optional "Command" extra
 * either prefills the destination, when it looks like a mobile number, or opens PhoneBookActivity
 * with it as the search keyword. The chosen number comes back through onActivityResult. Tapping a
 * label picks m_speechInputTarget and starts recognition, and onInputSuccess writes the recognised
 * text into that field. The speech helper and the BMS link are released in onDestroy.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class ShortMessageActivity extends BmsActivity implements SpeechInputHandler {

	protected Button m_buttonSend;
	protected Button m_buttonClose;
	
	protected String m_strCommand;
	
	protected TextView m_labelDestination;
	protected EditText m_editDestination;
	
	protected TextView m_labelMessageBody;
	protected EditText m_editMessageBody;
	protected TextView m_statusText;
	
	/**
	 * Set by the last label tap and null before any tap, so recognition results that arrive
	 * earlier are dropped.
	 */
	protected EditText m_speechInputTarget;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_SELECT_FROM_PHONE_BOOK.
	 */
	public static final int REQUEST_EDIT_PHONE_NUMBER = 100;
	public static final int REQUEST_SELECT_FROM_PHONE_BOOK = 102;
	
	protected SpeechInputUtil m_speechInputUtil;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_activity_short_message);

		if ( m_gbl.BTConnected() ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Mirrors the global no-link flag, and is false when m_gbl is null.
		m_noLink = ((m_gbl != null) && m_gbl.m_noLink);
		
		// No partial results and at most 100 candidates; if setup fails the helper is dropped, so
		// label taps then do nothing.
		m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
		if (!m_speechInputUtil.setupRecognition()) {
			m_speechInputUtil.destroyMe();
			m_speechInputUtil = null;
		}
		
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				m_strCommand = bundle.getString("Command");
			}
		} catch (Exception e) {	}

		m_labelDestination = (TextView)findViewById(R.id.label_destination);
		m_editDestination = (EditText)findViewById(R.id.edit_destination);
		if (m_labelDestination != null) {
			m_labelDestination.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (m_speechInputUtil != null) {
						m_speechInputTarget = m_editDestination;
						m_speechInputUtil.Recognize();
					}
				}
			});
		}
		if (m_editDestination != null) {
			m_editDestination.addTextChangedListener(new TextWatcherForWL(this, m_editDestination));
		}

		Button button = (Button)findViewById(R.id.button_refer_number);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referNumber(null);
				}
			});
		}

		m_labelMessageBody = (TextView)findViewById(R.id.label_message_body);
		m_editMessageBody = (EditText)findViewById(R.id.edit_message_body);
		if (m_labelMessageBody != null) {
			m_labelMessageBody.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (m_speechInputUtil != null) {
						m_speechInputTarget = m_editMessageBody;
						m_speechInputUtil.Recognize();
					}
				}
			});
		}	
		
		m_statusText = (TextView)findViewById(R.id.status_text);
		m_buttonSend = (Button)findViewById(R.id.button_sms_send);
		if (m_editMessageBody != null) {
			// After each edit of the body, the status line shows its length; typing "Hello"
			// formats 5 into short_message_length.
			m_editMessageBody.addTextChangedListener(new TextWatcherForWL(this, m_editMessageBody) {
				public void beforeTextChangedForApp(CharSequence s, int start, int count, int after) {}
				public void onTextChangedForApp(CharSequence s, int start, int before, int count) {}
				public void afterTextChangedForApp(Editable s) {
					String statusMsg = String.format(getText(R.string.short_message_length).toString(), s.length());
					if (m_statusText != null) {
						m_statusText.setText(statusMsg);
					}
				}
			});
		}
		if (m_statusText != null) {
			m_statusText.addTextChangedListener(new TextWatcherForWL(this, m_statusText));
		}
		if (m_buttonSend != null) {
			m_buttonSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessageCommand();
				}
			});
		}
		m_buttonClose = (Button)findViewById(R.id.windows_idcancel);
		if (m_buttonClose != null) {
			m_buttonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelSending();
				}
			});
		}

		// Example: "090-1234-5678" goes straight into the destination field, while "Tanaka" opens
		// the phone book searching for that keyword.
		if (m_strCommand != null) {
			if (isMobileNumber(m_strCommand)) {
				m_editDestination.setText(m_strCommand);
				m_editMessageBody.requestFocus();
			} else {
				referNumber(m_strCommand);
			}
		}

		startBmsLink();
    }

    @Override
    public void onDestroy() {
    	endBmsLink();
		if (m_speechInputUtil != null) {
			m_speechInputUtil.destroyMe();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
    }

    /**
     * Keeps only ASCII digits and needs exactly 11 of them, starting with '0'. For example,
     * "090-1234-5678" becomes "09012345678" and passes, while "+81 90 1234 5678" becomes
     * "819012345678" and fails.
     */
    protected boolean isMobileNumber(String text) {
    	String desc = new String();
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		if ((('0' <= c) && (c <= '9'))) {
    			desc += c;
    		}
    	}
    	return (desc.length() == 11 && desc.charAt(0) == '0');
    }

	protected void sendMessageCommand() {
		String destination = m_editDestination.getText().toString();
		// An empty destination is ignored with no message.
		if (destination.length() <= 0) {
			return;
		}
		String body = m_editMessageBody.getText().toString();
		Intent intent = new Intent("android.intent.action.SENDTO");
		// The destination goes into an sms: URI, and the body extra is added only when the body is
		// non-empty.
		intent.setData(Uri.parse("sms:" + destination));
		if (body.length() > 0) {
			intent.putExtra("sms_body", body);
		}
		// Failures to start the chooser are ignored, so the screen stays as it is.
		try {
			startActivity(Intent.createChooser(intent, "Pick a SMS App"));
		} catch (Exception e) {
			;
		}
	}

	protected void referNumber(String keyword) {
		Intent intent = new Intent(this, PhoneBookActivity.class);
		if (keyword != null) {
			intent.putExtra("Keyword", keyword);
		}
		startActivityForResult(intent, REQUEST_SELECT_FROM_PHONE_BOOK);
	}

	/**
	 * Opens EditPhoneNumberActivity with a purpose text, the optional personal name and number,
	 * and personalRequired set to true.
	 */
	protected void registerNumber(String keyword, String number) {
		Intent intent = new Intent(this, EditPhoneNumberActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("purpose", getText(R.string.register_phone_number_purpose).toString());
		if (keyword != null) {
			bundle.putString("personal", keyword);
		}
		if (number != null) {
			bundle.putString("number", number);
		}
		bundle.putBoolean("personalRequired", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT_PHONE_NUMBER);
	}

	protected void cancelSending() {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (REQUEST_SELECT_FROM_PHONE_BOOK):
			// Only the returned PhoneNumber is used: it replaces the destination, and focus moves
			// to the body.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					bundle.getString("UserName");
					String phoneNumber = bundle.getString("PhoneNumber");
					if (phoneNumber != null) {
						m_editDestination.setText(phoneNumber);
						m_editMessageBody.requestFocus();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Debug text from SpeechInputUtil is discarded here.
	 */
	@Override
	public void debugOut(String string) {
		
	}

	@Override
	public void onInputSuccess(List<String> data) {
		// Uses only the first candidate, writes it into the field tapped last and speaks it
		// through the shared TTS helper.
		if (data == null || data.size() <= 0) {
			return;
		}
		String value = data.get(0);
		if (value == null) {
			return;
		}
		if (m_speechInputTarget == null) {
			return;
		}
		m_speechInputTarget.setText(value);
		m_gbl.m_ttsUtil.speakText(value);
	}

	/**
	 * No-match and speech-timeout failures leave the fields unchanged.
	 */
	@Override
	public void onInputFailed(int error) {
		
	}

	@Override
	public void onPartialResult(List<String> data) {
	
	}
}
