/*
 * Callbacks for click, key and character events at x,y in a View.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

interface BMSKeyEventHandlerInterface {
	void onBmsClickAtPos(View view, int x, int y);
	void onBmsKeyAtPos(View view, int x, int y, int keyix);
	void onBmsCharAtPos(View view, int x, int y, int uni);
}
