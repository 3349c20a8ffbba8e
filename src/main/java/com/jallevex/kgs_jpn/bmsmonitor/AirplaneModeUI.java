/*
 * Callback that receives the new airplane-mode state as a boolean.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

interface AirplaneModeUI {
	void onAirplaneModeChanged(boolean fAirplaneMode);
}
