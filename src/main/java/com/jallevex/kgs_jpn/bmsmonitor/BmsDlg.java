/*
 * Dialog layout holding a title, geometry, dp4 and an ordered list of controls, which Simple XML
 * serializes. getLayoutInfo writes a title line with an opening brace, a '#' geometry line, each
 * control's text in list order and a closing brace.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class BmsDlg {
	@Attribute
	public String title;
	@Attribute
	public int l;
	@Attribute
	public int t;
	@Attribute
	public int w;
	@Attribute
	public int h;
	@Attribute
	public int dp4;
	@ElementList
    public List<BmsCtrl> ctrls = new ArrayList<BmsCtrl>();
	
	boolean isDialogWindow;
	public BmsDlg () {
		
	}
	public String getLayoutInfo(){
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s {\r\n\t# %d %d %d %d\r\n", title, l, t, w, h));
		for(BmsCtrl anchor: ctrls){
			builder.append(anchor.getLayoutInfo());
		}
		builder.append("}\r\n");
		return builder.toString();
	}
}
