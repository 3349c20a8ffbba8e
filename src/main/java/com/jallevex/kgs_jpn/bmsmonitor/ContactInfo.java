/*
 * A list of ContactItem records loaded from and written back through ContactNoteUtil. It supports
 * substring search over the name fields and flattening chosen columns into tab-separated rows.
 * Items with a non-empty rawContactId are updated or deleted in the store; items with an empty one
 * are inserted.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo extends ArrayList<ContactItem> {
	Context   m_context;
	ContactNoteUtil m_contactUtil;
	
	public ContactInfo(Context context) {
		m_context = context;
		m_contactUtil = new ContactNoteUtil(context);
	}

	/**
	 * Each item is added at most once, on the first matching field in the order display, family,
	 * phonetic family, given, phonetic given. Matching is a case-sensitive substring test, so an
	 * empty name matches every item with any non-null field. results is appended to, not cleared,
	 * and the count of added items is returned.
	 */
	public int searchByName(String name, List<ContactItem> results) {
		int cnt = 0;
		for(ContactItem contactItem : this) {
			if ((contactItem.displayName != null)
					&& (contactItem.displayName.indexOf(name) >= 0)) {
				results.add(contactItem);
				cnt++;
			}
			else if ((contactItem.familyName != null)
					&& (contactItem.familyName.indexOf(name) >= 0)) {
				results.add(contactItem);
				cnt++;
			}
			else if ((contactItem.phoneticFamilyName != null)
					&& (contactItem.phoneticFamilyName.indexOf(name) >= 0)) {
				results.add(contactItem);
				cnt++;
			}
			else if ((contactItem.givenName != null)
					&& (contactItem.givenName.indexOf(name) >= 0)) {
				results.add(contactItem);
				cnt++;
			}
			else if ((contactItem.phoneticGivenName != null)
					&& (contactItem.phoneticGivenName.indexOf(name) >= 0)) {
				results.add(contactItem);
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * targets is cleared and gets one row per item in list order. Columns follow the order of
	 * indexes and unknown names are skipped. Each value is followed by a tab, so rows end in a
	 * tab, and null values appear as "null". Example: ["GivenName", "PhoneNumber1"] gives
	 * "<given>\t<phone1>\t".
	 */
	public void setSelectedColumnList(String[] indexes, List<String> targets) {
		targets.clear();
		for(ContactItem contactItem : this) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < indexes.length; i++)
			{
				if (indexes[i].equals("DisplayName")) {
					sb.append(contactItem.displayName);
					sb.append("\t");
				}
				if (indexes[i].equals("FamilyName")) {
					sb.append(contactItem.familyName);
					sb.append("\t");
				}
				if (indexes[i].equals("PhoneticFamilyName")) {
					sb.append(contactItem.phoneticFamilyName);
					sb.append("\t");
				}
				if (indexes[i].equals("GivenName")) {
					sb.append(contactItem.givenName);
					sb.append("\t");
				}
				if (indexes[i].equals("PhoneticGivenName")) {
					sb.append(contactItem.phoneticGivenName);
					sb.append("\t");
				}
				if (indexes[i].equals("PhoneNumber1")) {
					sb.append(contactItem.phoneNumber1());
					sb.append("\t");
				}
				if (indexes[i].equals("PhoneNumber2")) {
					sb.append(contactItem.phoneNumber2());
					sb.append("\t");
				}
				if (indexes[i].equals("PhoneNumber3")) {
					sb.append(contactItem.phoneNumber3());
					sb.append("\t");
				}
				if (indexes[i].equals("MailAddress1")) {
					sb.append(contactItem.emailAddress1());
					sb.append("\t");
				}
				if (indexes[i].equals("MailAddress2")) {
					sb.append(contactItem.emailAddress2());
					sb.append("\t");
				}
				if (indexes[i].equals("MailAddress3")) {
					sb.append(contactItem.emailAddress3());
					sb.append("\t");
				}
			}
			targets.add(sb.toString());
		}
	}

	/**
	 * importContactsTable fills this list, and the resulting size is returned.
	 */
	public int loadData() {
		m_contactUtil.importContactsTable(this);
		return (this.size());
	}
	
	public void saveItem(int index) {
		ContactItem contactItem = this.get(index);
		// rawContactId must be non-null; an empty id means the item has not been stored yet.
		if (contactItem.rawContactId.length() > 0) {
			m_contactUtil.updateContact(contactItem);
		}
		else {
			m_contactUtil.insertContact(contactItem);
		}
	}

	public void removeItem(int index) {
		ContactItem contactItem = this.get(index);
		// Only stored items are deleted from the store, but the item is removed from this list in
		// either case.
		if (contactItem.rawContactId.length() > 0) {
			m_contactUtil.deleteContact(contactItem.rawContactId);
		}
		this.remove(index);
	}
}
