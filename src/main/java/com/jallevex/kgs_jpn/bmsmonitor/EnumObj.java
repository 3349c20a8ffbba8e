/*
 * Contract for a fixed list of named integer codes, looked up by list position, by code or by
 * name.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.List;

interface EnumObj {
	public List<String> getNameList();
	public int getIndexValue(int index);
	public int getValueIndex(int value);
	public String getValueName(int value);
	public int getNameValue(String name);
}
