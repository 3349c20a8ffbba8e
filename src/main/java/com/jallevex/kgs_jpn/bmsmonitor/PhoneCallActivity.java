package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Places a phone call; the number can come from the "Command" extra, the phone book, a quick-dial
 * entry or the number field.
 */
public class PhoneCallActivity extends BmsActivity implements BMSKeyEventHandlerInterface {

	protected Button m_buttonDial;
	protected Button m_buttonClose;
	/**
	 * Button n uses QUICK_DIAL_KEYS[n], so this array must not be longer than that one.
	 */
	protected Button[] m_quickDialButtons;

	protected String m_strCommand;

	protected EditText m_editPhoneNumber;
	protected TextView m_statusText;

	public static final int REQUEST_SELECT_FROM_PHONE_BOOK = 102;

	/**
	 * Keys of the quick-dial entries in m_gbl.m_phoneSettings, the same ones PhoneBookActivity
	 * sets; button n uses key n.
	 */
	protected static final String[] QUICK_DIAL_KEYS = { "Shortcut1", "Shortcut2", "Shortcut3" };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_activity_phone_call);
		setTitle(R.string.phone_call_title);

		if ( m_gbl.BTConnected() ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// The "Command" extra may be a phone number or a search keyword for the phone
				// book.
				m_strCommand = bundle.getString("Command");
			}
		} catch (Exception e) {	}

		m_editPhoneNumber = (EditText)findViewById(R.id.edit_phone_number);
		if (m_editPhoneNumber != null) {
			m_editPhoneNumber.addTextChangedListener(new TextWatcherForWL(this, m_editPhoneNumber));
		}

		Button button = (Button)findViewById(R.id.button_refer_number);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					referNumber(null);
				}
			});
		}

		// Three buttons for the three keys. Views missing from the layout stay null and are
		// skipped everywhere.
		m_quickDialButtons = new Button[] {
				(Button)findViewById(R.id.button_quick_dial_1),
				(Button)findViewById(R.id.button_quick_dial_2),
				(Button)findViewById(R.id.button_quick_dial_3),
		};
		for (int i = 0; i < m_quickDialButtons.length; i++) {
			if (m_quickDialButtons[i] != null) {
				final int shortcutIndex = i;
				m_quickDialButtons[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						quickDial(shortcutIndex);
					}
				});
				// The labels change when shortcuts are set in the phone book, so the link is told.
				m_quickDialButtons[i].addTextChangedListener(new TextWatcherForWL(this, m_quickDialButtons[i]));
			}
		}
		// Runs after the watchers are attached, so the link also hears the first labels.
		updateQuickDialButtons();

		m_statusText = (TextView)findViewById(R.id.status_text);
		if (m_statusText != null) {
			m_statusText.addTextChangedListener(new TextWatcherForWL(this, m_statusText));
		}
		m_buttonDial = (Button)findViewById(R.id.button_dial);
		if (m_buttonDial != null) {
			m_buttonDial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialCommand();
				}
			});
		}
		m_buttonClose = (Button)findViewById(R.id.windows_idcancel);
		if (m_buttonClose != null) {
			m_buttonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// A value that looks like a phone number is called at once; anything else opens the phone
		// book with it as the keyword.
		if (m_strCommand != null) {
			if (isPhoneNumber(m_strCommand)) {
				m_editPhoneNumber.setText(m_strCommand);
				// A number given in the extra is dialled straight from onCreate, without a button
				// press.
				placeCall(m_strCommand, null);
			} else {
				// The phone book's answer arrives in onActivityResult, which dials it.
				referNumber(m_strCommand);
			}
		}

		startBmsLink();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Shortcuts may have been changed in the phone book meanwhile.
    	updateQuickDialButtons();
    }

    @Override
    public void onDestroy() {
    	endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
    }

    /**
     * True when the text has at least one digit and nothing but digits, "+", "*", "#", "-",
     * brackets and spaces, e.g. "03-1234-5678" or "+81 90 1234 5678".
     */
    protected boolean isPhoneNumber(String text) {
    	boolean hasDigit = false;
    	// An empty string, or one such as "--" with no digit, returns false.
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		if (('0' <= c) && (c <= '9')) {
    			hasDigit = true;
    		} else if ("+*#-() ".indexOf(c) < 0) {
    			return false;
    		}
    	}
    	return hasDigit;
    }

	/**
	 * The entry of shortcut index (0-based), or null while no phone settings are loaded; they
	 * exist only while MainMenuActivity is alive.
	 */
	protected DialData getQuickDialData(int index) {
		if (m_gbl.m_phoneSettings == null) {
			return null;
		}
		// index must be 0 to 2, the range of QUICK_DIAL_KEYS.
		return m_gbl.m_phoneSettings.quickDialData.getData(QUICK_DIAL_KEYS[index]);
	}

	protected void updateQuickDialButtons() {
		for (int i = 0; i < m_quickDialButtons.length; i++) {
			if (m_quickDialButtons[i] == null) {
				continue;
			}
			DialData dialData = getQuickDialData(i);
			String text;
			// Unset covers missing data, a null number and an empty number. The label shows i + 1,
			// so the first button reads 1.
			if (dialData == null || dialData.dialNumber == null || dialData.dialNumber.length() == 0) {
				text = String.format(getText(R.string.phone_call_quick_dial_unset_param).toString(), i + 1);
			} else {
				// The person's name is shown when there is one, otherwise the number.
				String name = (dialData.title != null && dialData.title.length() > 0) ? dialData.title : dialData.dialNumber;
				text = String.format(getText(R.string.phone_call_quick_dial_param).toString(), i + 1, name);
			}
			m_quickDialButtons[i].setText(text);
		}
	}

	protected void quickDial(int index) {
		DialData dialData = getQuickDialData(index);
		if (dialData == null || dialData.dialNumber == null || dialData.dialNumber.length() == 0) {
			BmsToast.makeText(this, String.format(getText(R.string.phone_call_quick_dial_unset_param).toString(), index + 1), Toast.LENGTH_SHORT).show();
			return;
		}
		m_editPhoneNumber.setText(dialData.dialNumber);
		placeCall(dialData.dialNumber, dialData.title);
	}

	protected void dialCommand() {
		// Trimmed, so a field holding only spaces counts as empty.
		String number = m_editPhoneNumber.getText().toString().trim();
		if (number.length() == 0) {
			BmsToast.makeText(this, R.string.phone_number_required_message, Toast.LENGTH_SHORT).show();
			m_editPhoneNumber.requestFocus();
			return;
		}
		placeCall(number, null);
	}

	/**
	 * Calls at once through ACTION_CALL, which needs CALL_PHONE (MainMenuActivity asks for it).
	 * userName may be null or empty; the status line then shows the number.
	 */
	protected void placeCall(String number, String userName) {
		// Uri.fromParts encodes the number, so "#" and "*" stay part of it instead of starting a
		// fragment.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		try {
			startActivity(intent);
		} catch (Exception e) {
			// Missing permission or no phone app.
			BmsToast.makeText(this, R.string.phone_call_failed_message, Toast.LENGTH_SHORT).show();
			return;
		}
		// The status line changes only after startActivity succeeded.
		String target = (userName != null && userName.length() > 0) ? userName : number;
		if (m_statusText != null) {
			m_statusText.setText(String.format(getText(R.string.phone_call_calling_param).toString(), target));
		}
	}

	protected void referNumber(String keyword) {
		Intent intent = new Intent(this, PhoneBookActivity.class);
		if (keyword != null) {
			intent.putExtra("Keyword", keyword);
		}
		startActivityForResult(intent, REQUEST_SELECT_FROM_PHONE_BOOK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case (REQUEST_SELECT_FROM_PHONE_BOOK):
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					// A number picked in the phone book is called at once.
					String userName = bundle.getString("UserName");
					String phoneNumber = bundle.getString("PhoneNumber");
					// A result without a number is ignored; the name may be null.
					if (phoneNumber != null) {
						m_editPhoneNumber.setText(phoneNumber);
						placeCall(phoneNumber, userName);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onBmsCharAtPos(View view, int c, int flags, int scan) {

	}

	/**
	 * Bits 0 and 1 of flags mark modifiers; only a bare key code 13 in the number field places the
	 * call, so Enter on another view never dials.
	 */
	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int flags, int scan) {
		// ignore keys with modifier flags set
		if((flags & 3) != 0)
			return;

		// Enter calls the number in the field
		if(keyCode != 13 || view != m_editPhoneNumber)
			return;

		dialCommand();
	}

	@Override
	public void onBmsClickAtPos(View view, int x, int y) {

	}
}
