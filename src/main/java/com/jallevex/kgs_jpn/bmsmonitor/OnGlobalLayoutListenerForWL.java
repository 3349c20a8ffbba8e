/*
 * Layout listener that runs an overridable app hook, then reports the watched view's visibility,
 * size and position to BmsWindowLink as a layout-changed command.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewTreeObserver;

public class OnGlobalLayoutListenerForWL implements ViewTreeObserver.OnGlobalLayoutListener
{
	Object m_owner;
	View m_view;

	public OnGlobalLayoutListenerForWL(Object owner, View view) {
		m_owner = owner;
		m_view = view;
	}

	public final void onGlobalLayout()
	{
		onGlobalLayoutForApp();
		onGlobalLayoutForBM();
	}

	public void onGlobalLayoutForApp()
	{
	}

	/**
	 * Position is taken relative to the owner's content view. For an owner that is neither an
	 * Activity nor a Dialog, the offset stays 0 and screen coordinates are sent. Example: a view
	 * at (100, 300) with content at (0, 75) gives x=100, y=225. The view is sent as null when it
	 * is the content view itself.
	 */
	public final void onGlobalLayoutForBM()
	{
		View content = null;
		if (m_owner instanceof Activity) {
			content = ((Activity)m_owner).findViewById(android.R.id.content);
		}
		else if (m_owner instanceof Dialog) {
			content = ((Dialog)m_owner).findViewById(android.R.id.content);
		}
		int[] controlLeftTop = {0, 0};
		if (content != null) {
			content.getLocationOnScreen(controlLeftTop);
		}
		int[] viewLeftTop = {0, 0};
		m_view.getLocationOnScreen(viewLeftTop);
		int x = viewLeftTop[0] - controlLeftTop[0];
		int y = viewLeftTop[1] - controlLeftTop[1];
		int width = m_view.getWidth();
		int height = m_view.getHeight();
		boolean isShown = m_view.isShown();
		// 表示中なら1、非表示なら0
		int visibility = isShown ? 1 : 0;
		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		if (bmsWindowLink == null)
			return;
		bmsWindowLink.sendCommand
				(bmsWindowLink.getLayoutChangedCommandString
						(m_owner, (m_view != content ? m_view : null), visibility, x, y, width, height));
	}
}
