package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

/**
 * Receives an item selection made on the device, with the position of the selected item.
 */
interface BMSSelectionEventHandlerInterface {
	/**
	 * view is the view in which the selection was made.
	 */
	void onBmsSelectedAtPos(View view, int pos);
}
