/*
 * Serialized browser settings: the homepage entry and a show-all-items flag whose optional
 * attribute lets older files load it as false; setDefaultData replaces the homepage with the
 * built-in entry.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

// WebBrowser 設定用
//
public class WebData_Browser {

	@Element
	public WebData_PageInfo homePage = new WebData_PageInfo();

	@Attribute(required=false)
	public boolean showAllItems;

	static final String default_home_title = "Google";
	static final String default_home_url = "http://www.google.com/";

	public WebData_Browser()
	{
	}

	public void setDefaultData() {
		homePage = new WebData_PageInfo( default_home_title, default_home_url );
	}

}
