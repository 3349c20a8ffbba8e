/*
 * Edits one entry, named by the "entryName" extra, of an AppSettingItem rebuilt from the intent
 * extras. The entry type picks what is shown: "Boolean" keeps the check box group, "PhoneTypes"
 * and "EmailTypes" keep a list filled from an EnumObj where tapping an item saves and finishes,
 * and any other type keeps a text editor whose input type depends on the type and its input-type
 * string. onCreate hides groups and sets input types first, then setInitialValues fills the views,
 * and that relies on m_entryType already being set. Saving writes into the item and returns
 * "entryName" and "value", as a string, with RESULT_OK.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

//----------------------------------------------------------------------------
// class EditSettingEntryActivity
//	Lets the user edit a single setting entry
//----------------------------------------------------------------------------
public class EditSettingEntryActivity extends BmsActivity 
	implements BMSKeyEventHandlerInterface, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener           
{
	/**
	 * Null when the extras are missing or parsing throws; every method here returns early in that
	 * case.
	 */
	protected AppSettingItem m_appSettingItem;
	protected String m_entryName;
	/**
	 * Compared only with the literals "Boolean", "PhoneTypes", "EmailTypes", "String", "Password"
	 * and "Number"; any other value gets the plain editor.
	 */
	protected String m_entryType;
	/**
	 * Read only for "String" entries, to refine the keyboard.
	 */
	protected String m_entryInputType;
	
	/**
	 * Set only for the two list types; it stays null otherwise, so onItemClick returns at once.
	 */
	protected EnumObj m_enumObj;
	
	protected TextView m_titleTextView;
	protected EditText m_valueEditText;
	protected ListView m_valueListView;
	protected CheckBox m_valueCheckBox;
	protected TextView m_expressionTextView;
	/**
	 * The list comes from the EnumObj, and each position matches the index that getIndexValue
	 * turns into a stored value.
	 */
	protected List<String> m_nameList;
	protected ArrayAdapter<String>  m_nameArrayAdapter;
	
	//----------------------------------------------------------------------------
	// onCreate -- called when the activity is first created
	//----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
		// The screen is kept on only while the BT connection reports connected, but onDestroy
		// clears the flag either way.
		if(m_gbl.BTConnected())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.settings_activity_edit_entry);
		
		try {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// If this throws, both the item and the entry name stay null, no group is hidden
				// below and setInitialValues does nothing.
				m_appSettingItem = AppSettingItem.parseBundle(this, extras);
				m_entryName = extras.getString("entryName");
			}
		}
		catch(Exception e){  
		}
		
		// Get views
		m_titleTextView = (TextView) findViewById(R.id.text_view_title_label);
		m_valueEditText = (EditText) findViewById(R.id.value_edit_text);
		m_valueListView = (ListView) findViewById(R.id.value_list_view);
		m_valueCheckBox = (CheckBox) findViewById(R.id.value_checkbox);
		m_expressionTextView = (TextView) findViewById(R.id.text_view_expression);
		
		// true when the value is chosen from a list instead of the set button
		boolean completed = false;
		
		if(m_appSettingItem != null) {
			final String setText = getText(R.string.edit_setting_entry_title).toString();
			setTitle(String.format("%s - %s", m_appSettingItem.def.dataTitle, setText));
			
			m_entryType = m_appSettingItem.getEntryType(m_entryName);
			
			m_entryInputType = m_appSettingItem.getEntryInputType(m_entryName);
			
			// Population of the Boolean view
			if(m_entryType.equals("Boolean")) {
				// Boolean entries keep only the check box group visible.
				View editGroup = findViewById(R.id.edit_items);
				if(editGroup != null) {
					editGroup.setVisibility(View.GONE);
				}
				
				View typeGroup = findViewById(R.id.enum_items);
				if(typeGroup != null) {
					typeGroup.setVisibility(View.GONE);
				}
			}
			else if(m_entryType.equals("PhoneTypes") || m_entryType.equals("EmailTypes")) {
				// The list types keep only the list group; a tap saves the value, so completed
				// hides the set button.
				View editGroup = findViewById(R.id.edit_items);
				if(editGroup != null) {
					editGroup.setVisibility(View.GONE);
				}
				
				View typeGroup = findViewById(R.id.check_items);
				if(typeGroup != null) {
					typeGroup.setVisibility(View.GONE);
				}
				
				completed = true;
			}
			else {
				// All other types keep only the text editor group.
				View typeGroup = findViewById(R.id.check_items);
				if(typeGroup != null) {
					typeGroup.setVisibility(View.GONE);
				}
				
				typeGroup = findViewById(R.id.enum_items);
				if(typeGroup != null) {
					typeGroup.setVisibility(View.GONE);
				}
				
				// 0 leaves the input type of the editor unchanged
				int inputType = 0;
				
				// Any unmatched input-type string, such as "", keeps plain TYPE_CLASS_TEXT; for
				// example "phone" gives TYPE_CLASS_PHONE.
				if(m_entryType.equals("String")) {
					inputType = InputType.TYPE_CLASS_TEXT;
					if(m_entryInputType.equals("alpha")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC;
					}
					else if(m_entryInputType.equals("phone")) {
						inputType = InputType.TYPE_CLASS_PHONE;
					}
					else if(m_entryInputType.equals("email")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					}
					else if(m_entryInputType.equals("url")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
					}
					else if(m_entryInputType.equals("password")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					}
				}
				else if(m_entryType.equals("Password")) {
					// This label stays only if setInitialValues finds no entry title, because a
					// non-null title replaces it there; the same holds for Number.
					m_titleTextView.setText(R.string.edit_setting_type_password);
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				else if(m_entryType.equals("Number")) {
					m_titleTextView.setText(R.string.edit_setting_type_number);
					inputType = InputType.TYPE_CLASS_NUMBER;
				}
				
				// A type with no mapping, for example an unknown one, keeps the input type set in
				// the layout.
				if(inputType != 0) {
					m_valueEditText.setInputType(inputType);
				}
			}
		}
		
		// Hide the set button if completed is true;
		Button setBtn = (Button) findViewById(R.id.set_btn);
		if(setBtn != null) {
			// For the list types the set button is removed; for every other type it saves through
			// onClickSetBtn.
			if(completed) {
				// This button should be hidden because clicking an item
				//	in the list sets the value and exits the view
				setBtn.setVisibility(View.GONE);
			}
			else {
				setBtn.setOnClickListener(
		    		new View.OnClickListener() {
				        public void onClick(View v) {
				        	onClickSetBtn();
				        }
				    });
			}
		}
		
		Button cancelBtn = (Button) findViewById(R.id.windows_idcancel);
	    if(cancelBtn != null) {
	    	cancelBtn.setOnClickListener(
	    		new View.OnClickListener() {
			        public void onClick(View v) {
			        	finish();
			        }
			    });
	    	
	    }
	    
	    // Must run after m_entryType is set above, because it returns early while that is null.
	    setInitialValues();
	    
	    // Started after the views are filled; onDestroy ends it first.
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
	// setInitialValues()
	//----------------------------------------------------------------------------
	protected void setInitialValues()
	{
		// Any missing item, type or name leaves the views as the layout defined them.
		if(m_appSettingItem == null)
			return;

		if(m_entryType == null)
			return;
		
		if(m_entryName == null)
			return;
		
		if(m_entryType.equals("Boolean")) {
			
			String entryTitle = m_appSettingItem.getEntryTitle(m_entryName);
			
			String valueText = m_appSettingItem.getStringValue(m_entryName);
			
			if(entryTitle != null && valueText != null && m_valueCheckBox != null) {
				m_valueCheckBox.setText(entryTitle);
				
				// Only the exact string "true" checks the box; for example "TRUE" or "1" leaves it
				// unchecked.
				m_valueCheckBox.setChecked(valueText.equals("true"));
			}
		}
		else if(m_entryType.equals("PhoneTypes") || m_entryType.equals("EmailTypes")) {
			m_appSettingItem.getEntryTitle(m_entryName);
			
			if(m_entryType.equals("PhoneTypes")) {
				// The enum object chosen here is the one onItemClick later uses to turn a tapped
				// index into a value.
				m_enumObj = new PhoneTypes(this);
			}
			else {
				m_enumObj = new EmailTypes(this);
			}
			m_nameList = m_enumObj.getNameList();
			
			m_nameArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_nameList);
			
			// Setting the adapter clears any selection, which is why the stored value is selected
			// only afterwards.
			m_valueListView.setAdapter(m_nameArrayAdapter); // selections are cleared.
			
			// Turns the stored value into a list position; with EmailTypes a stored
			// Email.TYPE_WORK maps to index 2, and a value not in the list gives -1, so nothing is
			// selected.
			int index = m_appSettingItem.getIntegerValue(m_entryName);
			index = m_enumObj.getValueIndex(index);
			if(index >= 0) {
				m_valueListView.setSelection(index);
				setListSelection(m_valueListView, index);
			}

			// Taps on list items are routed to onItemClick and onItemLongClick.
			m_valueListView.setOnItemClickListener(this);
			m_valueListView.setOnItemLongClickListener(this);
			
		}
		else {	// String | Password | Number
			// Title and value are applied separately, so a null title keeps the label set in
			// onCreate and a null value keeps the layout's text.
			String titleText = m_appSettingItem.getEntryTitle(m_entryName);
			String valueText = m_appSettingItem.getStringValue(m_entryName);
			if(titleText != null && m_titleTextView != null) {
				m_titleTextView.setText(titleText);
			}
			
			if(valueText != null && m_valueEditText != null) {
				m_valueEditText.setText(valueText);
			}
		}

		// The expression text is shown for every entry type when the item provides one.
		String expressionText = m_appSettingItem.getEntryExpression(m_entryName);
		if(expressionText != null) {
			if(m_expressionTextView != null) {
				m_expressionTextView.setText(expressionText);
			}
		}
	}
	
	//----------------------------------------------------------------------------
	// onClickSetBtn
	//----------------------------------------------------------------------------
	public void onClickSetBtn()
	{
		if(m_appSettingItem == null)
			return;

		if(m_entryName == null)
			return;
		
		// The save runs only when the editor view exists, even for Boolean entries, whose value
		// comes from the check box instead.
		if(m_valueEditText != null) {
			String valueText = null;
			
			if(m_entryType != null && m_entryType.equals("Boolean")) {
				if(m_valueCheckBox.isChecked()) {
					valueText = "true";
				}
				else {
					valueText = "false";
				}
			}
			else {
				valueText = m_valueEditText.getText().toString();
			}
			
			// The item is updated before the result is returned, and the same string is returned
			// as "value".
			m_appSettingItem.setStringValue(this, m_entryName, valueText);
			
			Intent data = new Intent();
			data.putExtra("entryName", m_entryName);
			data.putExtra("value", valueText);
			setResult(RESULT_OK, data);		        	

			finish();
		}
	}

	//----------------------------------------------------------------------------
	// onItemClick
	//----------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// A negative position is ignored.
		if(index < 0)
			return;

		if(m_enumObj == null)
			return;
		
		// Turns the position into the stored code; with EmailTypes position 3 gives
		// Email.TYPE_OTHER, and a position past the end gives -1, so the activity stays open.
		int value = m_enumObj.getIndexValue(index);
		if(value < 0) {
			return;
		}
		
		// The code is stored as an integer but returned as a decimal string, so callers read
		// "value" as a string for every entry type.
		m_appSettingItem.setIntegerValue(this, m_entryName, value);

		Intent data = new Intent();
		data.putExtra("entryName", m_entryName);
		data.putExtra("value", String.valueOf(value));
		setResult(RESULT_OK, data);		        	
		
		finish();
	}

	//----------------------------------------------------------------------------
	// onItemLongClick()
	//----------------------------------------------------------------------------
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		// Returning false reports the long click as not handled.
		return false;
	}

	/**
	 * Character events are ignored; typing goes to the EditText.
	 */
	@Override
	public void onBmsCharAtPos(View view, int c, int flags, int scan) {
		
	}
	
	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int flags, int scan) {
		// ignore keys with modifier flags set
		if((flags & 3) != 0)
			return;
		
		// Enter sets the value
		if(keyCode != 13)
			return;
		
		// Enter takes the same path as the set button.
		onClickSetBtn();
	}
	
	/**
	 * Click positions are not used.
	 */
	@Override
	public void onBmsClickAtPos(View view, int x, int y) {
		
	}


}
