/*
 * Callbacks that a screen implements to react to headset state changes and silent mode changes.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

interface SilentModeUI {
	void onHeadsetStateChanged(int state);
	void onSilentModeChanged(int silentSwengMode);
}
