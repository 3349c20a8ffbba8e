/*
 * Passes the accessibility button's availability and click callbacks on to the owner given at
 * construction, so the owner does not have to extend the platform callback class.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;

public class MyAccessButtonHandler extends AccessibilityButtonController.AccessibilityButtonCallback {
	/**
	 * Must not be null; each callback calls it without a check.
	 */
	MyAccessButtonInterface m_owner;

	public MyAccessButtonHandler(MyAccessButtonInterface owner) {
		m_owner = owner;
	}

	//ボタンの変化があり、押せるようになった場合は onAvailabilityChanged() が、押せなくなった場合も onAvailabilityChanged() が呼ばれる。
	@Override
	public void onAvailabilityChanged(AccessibilityButtonController controller, boolean available) {
		m_owner.onAvailabilityChanged(controller, available);
	}

	//ユーザがアクセシビリティボタンを押すと onClicked() が呼ばれる。
	@Override
	public void onClicked(AccessibilityButtonController controller) {
		m_owner.onClicked(controller);
	}
}
