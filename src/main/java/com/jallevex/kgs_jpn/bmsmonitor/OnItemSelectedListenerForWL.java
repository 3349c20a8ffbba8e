/*
 * Spinner selection listener that runs overridable app hooks, then sends BmsWindowLink a
 * text-changed command for the watched view carrying the selected item's text.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class OnItemSelectedListenerForWL implements AdapterView.OnItemSelectedListener
{
	Activity m_activity;	// 対象のAcvitity
	View m_listView;		// 対象のスピナーウィジェット		

	public OnItemSelectedListenerForWL(Activity activity, View view) {
		m_activity = activity;
		m_listView = view;
	}

	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		onItemSelectedForApp(parent, view, position, id);
		onItemSelectedForBM(parent, view, position, id);
	}

	public void onItemSelectedForApp(AdapterView<?> parent, View view, int position, long id) {

	}

	public final void onItemSelectedForBM(AdapterView<?> parent, View view, int position, long id) {
		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		if (bmsWindowLink == null)
			return;
		
		// Only a TextView item view supplies text; any other item view, or null, sends nothing.
		if (view instanceof TextView) {
			String initialState = ((TextView)view).getText().toString();
			bmsWindowLink.sendCommand
				(bmsWindowLink.getTextChangedCommandString(m_activity, m_listView, initialState));
		}
	}

	public final void onNothingSelected(AdapterView<?> parent) {
		onNothingSelectedForApp(parent);
		onNothingSelectedForBM(parent);
	}

	public void onNothingSelectedForApp(AdapterView<?> parent) {

	}

	/**
	 * Clearing the selection reports an empty string as the new text.
	 */
	public final void onNothingSelectedForBM(AdapterView<?> parent) {
		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		if (bmsWindowLink == null)
			return;
		
		bmsWindowLink.sendCommand
				(bmsWindowLink.getTextChangedCommandString(m_activity, m_listView, ""));
	}

}
