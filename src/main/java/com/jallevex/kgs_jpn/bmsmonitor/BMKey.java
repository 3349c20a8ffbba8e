/*
 * Integer constants for key events: key kinds, key bit masks, and shift-state bit flags.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BMKey {
	public static final int KIND_NONE = 0;
	public static final int KIND_BRAILLE = 1;
	public static final int KIND_EDIT = 2;
	public static final int KIND_ARROW = 3;

	/**
	 * Mask values repeat across groups; MAP_ESC, MAP_UP and MAP_SPACE all equal 1, so a mask alone
	 * does not tell which of these keys is meant.
	 */
	public static final int MAP_ESC = 0x00000001;
	public static final int MAP_UP = 0x00000001;
	public static final int MAP_SPACE = 0x00000001;

	public static final int MAP_INF = 0x00000002;
	public static final int MAP_DOWN = 0x00000002;

	public static final int MAP_BS = 0x00000004;
	public static final int MAP_LEFT = 0x00000004;

	public static final int MAP_DEL = 0x00000008;
	public static final int MAP_RIGHT = 0x00000008;

	public static final int MAP_INS = 0x00000010;
	public static final int MAP_RETURN = 0x00000010;

	public static final int MAP_HELP = 0x00000020;

	/**
	 * Each shift flag is its own bit, so several can be combined with bitwise OR.
	 */
	public static final int SHIFT_LEFT = 0x00000001;
	public static final int SHIFT_RIGHT = 0x00000002;
	public static final int SHIFT_CTRL = 0x00000004;
	public static final int SHIFT_ALT = 0x00000008;
	public static final int SHIFT_SELECT = 0x00000010;
	public static final int SHIFT_READ = 0x00000020;
}
