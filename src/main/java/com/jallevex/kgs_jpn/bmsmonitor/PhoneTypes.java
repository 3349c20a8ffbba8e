package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps list positions to phone type values; position 0 is the undefined entry with value 0.
 */
public class PhoneTypes implements EnumObj {
	/**
	 * Static but set again by every constructor from the current context's text.
	 */
	public static String DEFAULT_NAME;
	public static final int DEFAULT_VALUE = 0;
	
	protected List<String> typeNames;
	
	/**
	 * Order sets the list order; names are built in the same order so both share an index.
	 */
	protected final static int typeValues[] = {
		DEFAULT_VALUE,
		Phone.TYPE_HOME,
		Phone.TYPE_MOBILE,
		Phone.TYPE_WORK,
		Phone.TYPE_FAX_WORK,
		Phone.TYPE_FAX_HOME,
		Phone.TYPE_PAGER,
		Phone.TYPE_MAIN,
		Phone.TYPE_OTHER,
	};
	
	//constructor
	public PhoneTypes(Context context) {
		
		// Each new instance overwrites the shared name with its own context's text.
		DEFAULT_NAME = context.getText(R.string.string_undefined).toString();
		
		typeNames = new ArrayList<String>();
		
		for(int i = 0; i < typeValues.length; i++) {
			String name = DEFAULT_NAME;
			// Value 0 has no type label lookup; it uses the undefined text.
			if(typeValues[i] != DEFAULT_VALUE) {
				name = context.getText(Phone.getTypeLabelResource(typeValues[i])).toString();
			}
			typeNames.add(name);
		}
	}
	
	@Override
	public List<String> getNameList() {
		return typeNames;
	}
	
	@Override
	public int getIndexValue(int index) {
		// Negative positions are not checked here; callers pass only non-negative ones.
		if(index < typeValues.length)
			return typeValues[index];
		// Positions past the end give -1.
		return -1;
	}
	
	@Override
	public int getValueIndex(int value) {
		for(int i = 0; i < typeValues.length; i++) {
			if(value == typeValues[i])
				return i;
		}
		// Values not in typeValues give -1.
		return -1;
	}
	
	@Override
	public String getValueName(int value) {
		for(int i = 0; i < typeValues.length; i++) {
			if(value == typeValues[i]) {
				if(i < typeNames.size()) {
					return typeNames.get(i);
				}
				break;
			}
		}
		// Unknown values get the undefined name.
		return DEFAULT_NAME;
	}
	
	@Override
	public int getNameValue(String name) {
		for(int i = 0; i < typeNames.size(); i++) {
			// If two names are equal, the first position wins.
			if(typeNames.get(i).equals(name)) {
				if(i < typeValues.length) {
					return typeValues[i];
				}
				break;
			}
		}
		// Unknown names map to DEFAULT_VALUE, not to -1.
		return DEFAULT_VALUE;
	}

}
