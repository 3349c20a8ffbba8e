/*
 * Plain pair holding a line of text and a hash-code string.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class MoveItem {
	public String line;
	public String hashCode;

	public MoveItem(String line, String hashCode) {
		this.line = line;
		this.hashCode = hashCode;
	}
}
