/*
 * Holds one key binding, written as XML attributes by Simple XML: key code, modifier bits and
 * command string, plus name, operation and description texts.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class CmdKeyReq {
	@Attribute public int key;
	@Attribute public int mod;
	@Attribute public String cmd;
	@Attribute public String name;
	@Attribute public String oper;
	@Attribute public String desc;
	
	/**
	 * The short form fills the descriptive fields with empty strings rather than null.
	 */
	public CmdKeyReq(int k, int m, String c)
	{
		this.key = k;
		this.mod = m;
		this.cmd = c;
		this.name = "";
		this.oper = "";
		this.desc = "";
	}

	public CmdKeyReq(int k, int m, String c, String n, String o, String d)
	{
		this.key = k;
		this.mod = m;
		this.cmd = c;
		this.name = n;
		this.oper = o;
		this.desc = d;
	}

	/**
	 * Copies field by field; the strings are shared, which is harmless because they are immutable.
	 */
	public CmdKeyReq(CmdKeyReq src)
	{
		this.key = src.key;
		this.mod = src.mod;
		this.cmd = src.cmd;
		this.name = src.name;
		this.oper = src.oper;
		this.desc = src.desc;
	}
}
