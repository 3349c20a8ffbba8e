/*
 * Screen that creates, renames, hides or removes one user mail folder, in either the sent set or
 * the receiving set. onCreate reads the "SendingFlag" and "FolderName" extras and looks the folder
 * up in the shared m_gbl.m_mailerSettings.folders store. If it is found, its name and filter are
 * filled in; otherwise the screen switches to create mode. Each command changes that shared store
 * and finishes with RESULT_OK; the update path also returns the chosen name. startBmsLink in
 * onCreate is paired with endBmsLink in onDestroy.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetupMailFolderActivity extends BmsActivity {

	protected Button m_updateButton;
	protected Button m_hideButton;
	protected Button m_removeButton;
	
	protected EditText m_editText_FolderName;
	protected EditText m_editText_Filter;
	
	/**
	 * Null means create mode: it is set by the lookup in onCreate, or by setFolder when a new
	 * folder is saved.
	 */
	protected MailFolder m_folder;
	/**
	 * Picks the sent or the receiving folder set; it is read once from the extras and passed to
	 * every call on the folder store.
	 */
	protected boolean m_sendingFlag=false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_setup_folder);
		
		// Keep-screen-on is added only if Bluetooth is connected at creation, and is cleared again
		// in onDestroy.
		if ( m_gbl.BTConnected() ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		m_updateButton = (Button)findViewById(R.id.button_update_settings);
		if (m_updateButton != null) {
			m_updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applySettingsCommand();
				}
			});
		}
		m_hideButton = (Button)findViewById(R.id.button_hide_folder);
		if (m_hideButton != null) {
			m_hideButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideFolderCommand();
				}
			});
		}
		m_removeButton = (Button)findViewById(R.id.button_remove_folder);
		if (m_removeButton != null) {
			m_removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeFolderCommand();
				}
			});
		}
		Button button = (Button)findViewById(R.id.windows_idcancel);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		m_editText_FolderName = (EditText)findViewById(R.id.edit_text_foldername);
		m_editText_Filter = (EditText)findViewById(R.id.edit_text_filter);
		
		// Any exception while reading the extras is swallowed, which leaves m_folder null and the
		// screen in create mode.
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				TextView textView = (TextView)findViewById(R.id.mx_purpose_message);
				m_sendingFlag = bundle.getBoolean("SendingFlag");
				if (m_sendingFlag) {
					textView.setText(R.string.setup_sent_mail_folder_purpose);
				} else {
					textView.setText(R.string.setup_receiving_mail_folder_purpose);
				}
				String folderName = bundle.getString("FolderName");
				if (folderName != null) {
					// If no folder matches the name, the generic purpose text set above stays and
					// the screen falls through to create mode.
					m_folder = m_gbl.m_mailerSettings.folders.getUserFolder(m_sendingFlag, folderName);
					if (m_folder != null) {
						if (m_sendingFlag) {
							textView.setText(String.format(getText(R.string.setup_sent_mail_folder2_purpose).toString(), folderName));
						} else {
							textView.setText(String.format(getText(R.string.setup_receiving_mail_folder2_purpose).toString(), folderName));
						}
						m_editText_FolderName.setText(m_folder.folderName);
						m_editText_Filter.setText(m_folder.filter);
					}
				}
			}
		} catch (Exception e) {	}
			
		// Create mode: hide and remove need an existing folder, so they are hidden, and the filter
		// gets a sample for the chosen kind.
		if (m_folder == null) {
			if (m_updateButton != null) {
				m_updateButton.setText(R.string.button_create_folder);
			}
			if (m_hideButton != null) {
				m_hideButton.setVisibility(View.GONE);
			}
			if (m_removeButton != null) {
				m_removeButton.setVisibility(View.GONE);
			}
			m_editText_Filter.setText(m_sendingFlag ? R.string.mailfolder_sent_filter_sample : R.string.mailfolder_receiving_filter_sample);
		}

		startBmsLink();
    }

    @Override
    public void onDestroy() {
    	endBmsLink();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
    }

    /**
     * Rejects an empty name, and any name that isRegisteredName accepts, with a toast and no
     * result; this check runs for both creating and renaming.
     */
    protected void applySettingsCommand() {
		String name = m_editText_FolderName.getText().toString();
		String filter = m_editText_Filter.getText().toString();
		if (name.length() == 0) {
			BmsToast.makeText(this, getText(R.string.require_foldername_message).toString(), Toast.LENGTH_LONG).show();
			return;
		}
		if (m_gbl.m_mailerSettings.folders.isRegisteredName(name)) {
			BmsToast.makeText(this, String.format(getText(R.string.specified_foldername_reserved_message).toString(), name), Toast.LENGTH_LONG).show();
			return;
		}
		if (m_folder == null) {
			m_folder = m_gbl.m_mailerSettings.folders.setFolder(m_sendingFlag, name, filter);
		} else {
			m_gbl.m_mailerSettings.folders.setFolderName(this, m_sendingFlag, m_folder, name, filter);
		}
		// The result uses the same "FolderName" key as the input extra, so the caller can reopen
		// this screen with the new name.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("FolderName", name);
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
    protected void hideFolderCommand() {
    	if (m_folder == null) {
    		return;
    	}
    	// The Yes button calls hideFolder; the No button has no listener, so it only closes the
    	// dialog.
    	new BmsAlertDialog(this).bmsSetTitle(R.string.hide_folder_title).bmsSetMessage(R.string.hide_folder_purpose)
													.bmsSetYesButton(new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															hideFolder();
														}
													})
													.bmsSetNoButton(null)
													.bmsShow();
	}
	
	/**
	 * Only sets the flag on the shared folder object and returns RESULT_OK with an empty Intent.
	 */
	protected void hideFolder() {
		m_folder.hidden = true;
		this.setResult(RESULT_OK, new Intent());
		finish();
	}
	
    protected void removeFolderCommand() {
    	if (m_folder == null) {
    		return;
    	}
    	// When count returns 0 and the first slot of counts is 0, the folder is removed at once;
    	// otherwise the delete dialog asks first.
    	int[] counts = new int[2];
    	if (m_folder.count(this, counts) == 0 && counts[0] == 0) {
    		removeFolder();
    		return;
    	}
    	new BmsAlertDialog(this).bmsSetTitle(R.string.remove_folder_title).bmsSetMessage(R.string.remove_folder_purpose)
													.bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															removeFolder();
														}
													})
													.bmsSetNoCancelDeleteButton(null)
													.bmsShow();
	}
	
	protected void removeFolder() {
		// The folder is opened before it is unregistered, and its directory is removed only after
		// saveAllSentMails or saveAllReceivingMails has been given it.
		MailDir folderObj = m_folder.openFolder(this);
		m_gbl.m_mailerSettings.folders.removeFolder(m_sendingFlag, m_folder.folderName);
		if (m_sendingFlag) {
			m_gbl.m_mailerSettings.folders.saveAllSentMails(this, folderObj);
		} else {
			m_gbl.m_mailerSettings.folders.saveAllReceivingMails(this, folderObj);
		}
		folderObj.removeDir();
		this.setResult(RESULT_OK, new Intent());
		finish();
	}
	
}
