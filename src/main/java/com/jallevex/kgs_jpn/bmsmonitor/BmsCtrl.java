/*
 * Describes one control of a dialog layout. Simple XML serializes every field as an attribute
 * except text, which becomes an element. getLayoutInfo gives a tab-indented line with the type and
 * four geometry numbers, then the text, each ending in CRLF.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class BmsCtrl {
	@Attribute
	public String type;
	@Attribute
	public int id;
	@Attribute
	public String state;
	@Attribute
	public int l;
	@Attribute
	public int t;
	@Attribute
	public int w;
	@Attribute
	public int h;
	@Element
	public String text;
	@Attribute
	public int ime;
	public BmsCtrl(String type, int id, String state,
			int left, int top, int width, int height,
			String text, int ime){
		this.type = type;
		this.id = id;
		this.state = state;
		this.l = left;
		this.t = top; 
		this.w = width;
		this.h = height;
		this.text = text;
		this.ime = ime;
	}
	public String getLayoutInfo(){
		return String.format("\t* %s %d %d %d %d\r\n%s\r\n",
						type, l, t, w, h, text);
	}
	
	
}
