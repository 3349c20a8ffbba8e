/*
 * Holds the mail groups as a Simple XML element list, looked up by name. getGroup creates a group
 * on a miss.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class MailGroups
{
	@ElementList
	public List<MailGroupInfo> list = new ArrayList<MailGroupInfo>();

	public void setDefaultData() {
	}

	public void confirmData() {
	}
	
	public MailGroupInfo getGroup(String name) {
		for (MailGroupInfo info : list) {
			if (info.name.equals(name)) {
				return info;
			}
		}
		// On a miss the named group is appended, so getGroup never returns null.
		MailGroupInfo info = new MailGroupInfo(name);
		list.add(info);
		return info;
	}
	
	public void removeGroup(String name) {
		MailGroupInfo info;
		for (int i = 0; i < list.size(); ++i) {
			info = list.get(i);
			if (info.name.equals(name)) {
				list.remove(i);
				break;
			}
		}
	}
}
