/*
 * Callbacks a class implements to receive accessibility-button events through
 * MyAccessButtonHandler.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;

interface MyAccessButtonInterface {
	void onAvailabilityChanged(AccessibilityButtonController controller, boolean available);
	void onClicked(AccessibilityButtonController controller);
}
