/*
 * Holds one command record as a Simple XML object: a required cmd plus optional title, position
 * and size, speech, beep, actions, focus, text and selection. toString writes it as XML and
 * parseString reads it back; both return null instead of throwing when the library fails.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// BMS Edit Actions
@Root
public class BmsAcc {
	@Attribute
	public String cmd; // command

	@Attribute(required = false)
	public String title; // title

	@Attribute(required = false)
	public int posX;                      // PenTouch Pos
	@Attribute(required = false)
	public int posY;

	@Attribute(required = false)
	public int posW;
	@Attribute(required = false)
	public int posH;

	@Attribute(required = false)
	public String speech; // speech
	@Attribute(required = false)
	public String beep; // beep

	@Attribute(required = false)
	public String actions; // actions

	@Attribute(required = false)
	public String focusPosition; // focused Position

	@Element(required = false)
	public String text; // Text
	@Attribute(required = false)
	public int selFrom;
	@Attribute(required = false)
	public int selTo;

	public BmsAcc() {
		cmd = "";
		// Both constructors set posX and posY to -1, while posW, posH, selFrom and selTo stay 0.
		// Parsed input lacking posX or posY keeps -1, since those attributes are optional.
		posX = -1;
		posY = -1;
	}

	public BmsAcc(final String _cmd) {
		cmd = _cmd;
		posX = -1;
		posY = -1;
	}

	@Override
	public String toString() {
		Serializer serializer = new Persister();
		StringWriter w = new StringWriter();
		String retStr = null;
		try {
			serializer.write(this, w);
			retStr = w.toString();
		} catch (Exception e) {
			// serialization failure returns null
		}
		return retStr;
	}

	public static BmsAcc parseString(final String str) {
		BmsAcc ss = null;
		try {
			Persister p = new Persister();
			// cmd is a required attribute, so input without it fails to parse and yields null.
			ss = p.read(BmsAcc.class, new StringReader(str));
		} catch (Exception e) {
			// parse failure returns null
		}
		return ss;
	}
}
