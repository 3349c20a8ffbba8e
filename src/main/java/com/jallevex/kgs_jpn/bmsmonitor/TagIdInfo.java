/*
 * Parses an "id,from,length" setting into a tag id and a half-open range of positions, then tests
 * positions and words against them.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class TagIdInfo {
	
	public String id;
	public int fromPos; // inclusive
	public int toPos;   // exclusive
	
	/**
	 * "ab,3,4" gives id "ab", fromPos 3 and toPos 7; without a length, toPos equals fromPos and
	 * the range is empty. A non-numeric field throws NumberFormatException.
	 */
	public TagIdInfo(String cfgText) {
		String [] items = cfgText.split(",", 0);
		if (items.length > 0) {
			id = items[0];
		}
		if (items.length > 1) {
			fromPos = Integer.parseInt(items[1]);
		}
		if (items.length > 2) {
			toPos = fromPos + Integer.parseInt(items[2]);
		} else {
			toPos = fromPos;
		}
	}

	/**
	 * Returns the range length for a covered position and 0 otherwise; with the range 3 to 7,
	 * position 6 gives 4 and position 7 gives 0.
	 */
	public int isCoverPosition(int pos) {
	
		if ((fromPos <= pos)&&(pos < toPos)) {
			return (toPos - fromPos);
		}
		return 0;
	}
	
	public boolean tagCheck(String [] words) {
		for (String word : words) {
			if (id.equals(word)) {
				return true;
			}
		}
		return false;
	}
}
