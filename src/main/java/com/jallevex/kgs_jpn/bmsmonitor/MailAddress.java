/*
 * Holds one mail address with its recipient type, display name and address, stored as XML
 * attributes for Simple XML. It converts to and from javax.mail InternetAddress, an Android Bundle
 * and display text. Several methods call length() or equals on personal and address, so both must
 * be non-null; the constructors that take a name turn null into an empty string.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.simpleframework.xml.Attribute;

// ********
//  メールアドレス
// ********
public class MailAddress {
	public static final int FROM	= 0;
	public static final int TO		= 1;
	public static final int CC		= 2;
	public static final int BCC		= 3;
	public static final int REPLYTO	= 4;

	@Attribute
	public int recipientType;
	
	@Attribute
	public String personal;
	
	@Attribute
	public String  address;
	
	public MailAddress() {
		personal = "";
		address = "";
	}

	public MailAddress(int type, MailAddress other) {
		recipientType	= type;
		personal		= other.personal;
		address			= other.address;
	}
	
	public MailAddress(int type, String name, String addr) {
		recipientType = type;
		personal = name==null ? "" : name;
		address = addr;
	}
	
	public MailAddress(int type, InternetAddress iAddr) {
		recipientType = type;
		String name = iAddr.getPersonal();
		if (name!=null) {
			try {
				// A name that cannot be decoded is kept in its encoded form.
				name = MimeUtility.decodeText(name);
			} catch (UnsupportedEncodingException e) {
				// nop
			}
		}
		personal = name==null ? "" : name;
		address = iAddr.getAddress();
	}
	
	public boolean isSameAddress(MailAddress other) {
		// All three fields must match exactly, type included, so the same address as To and as Cc
		// counts as different.
		if ( recipientType!=other.recipientType ) return false;
		if ( !personal.equals(other.personal) ) return false;
		if ( !address.equals(other.address) ) return false;
		
		return true;
	}
	
	public MailAddress copyFrom(MailAddress other) {
		recipientType	= other.recipientType;
		personal	= other.personal;
		address		= other.address;
		
		return this;
	}
	
	public InternetAddress toInternetAddress() {
		try {
			// Falls back to the address alone when the name cannot be encoded; any other exception
			// from either constructor makes this return null, which callers must handle.
			if ( personal.length()>0 ) {
				try {
					return new InternetAddress(address, personal);
				} catch (UnsupportedEncodingException e) {
					// 何もしない
				}
			}
			return new InternetAddress(address);
		} catch (Exception e) {
			return null;
		}
	}
	
	// 表示名称
	public String dispName() {
		if ( personal.length()>0 ) {
			return personal;
		}
		return address;
	}

	// メールアドレスという位置づけでチェック
	public boolean hasAddress() {
		if ( address.length()>0 ) {
			return true;
		}
		return false;
	}
	
	// 名前未設定なら担当者ピックアップから補完
	public boolean fillOutPersonalField(List<AddressPickup> addrPickup) {
		if ( address.length()==0 ) return false;
		
		if ( personal.length()>0 ) return false;
		
		// Takes the display name of the first pickup whose mailAddress equals the address exactly
		// (case-sensitive).
		for (AddressPickup ap : addrPickup) {
			if ( address.equals(ap.mailAddress) ) {
				personal = ap.displayName;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		String prefix = "";
		// Only FROM, TO and CC get a prefix; BCC, REPLYTO and unknown types print the bare name
		// and address part.
		switch (recipientType) {
		case FROM:
			prefix = "From: ";
			break;
		case TO:
			prefix = "To: ";
			break;
		case CC:
			prefix = "Cc: ";
			break;
		}
		if ( personal.length()>0 ) {
			return String.format("%s%s <%s>", prefix, personal, address);
		}
		return String.format("%s<%s>", prefix, address);
	}

	public static MailAddress[] parseBundle(Bundle bundle) {
		int type = bundle.getInt("recipientType");
		String personal = bundle.getString("personal");
		String address = bundle.getString("address");

		
		if ( address!=null ) {
			// Splits only on comma plus space, so "a, b" yields two entries sharing the same type
			// and personal, while "a,b" stays one. A missing address gives null, and a missing
			// recipientType reads as 0, which is FROM.
			String[] addrelems = address.split(", ");
			if ( addrelems.length <= 1) {
				MailAddress addr = new MailAddress(type, personal, address);
				return new MailAddress[] {addr};
			} else {
				MailAddress[] list = new MailAddress[addrelems.length];
				for (int idx=0; idx<addrelems.length; idx++ ) {
					list[idx] = new MailAddress(type, personal, addrelems[idx]);
				}
				return list;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Writes the same three keys that parseBundle reads back.
	 */
	public void setToBundle(Bundle bundle) {
		bundle.putInt("recipientType", recipientType);
		bundle.putString("personal", personal);
		bundle.putString("address", address);
	}
}
