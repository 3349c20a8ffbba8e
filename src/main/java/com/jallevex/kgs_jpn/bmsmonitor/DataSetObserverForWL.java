/*
 * Relays adapter data-set events. The final onChanged and onInvalidated first run the
 * onChangedForApp or onInvalidatedForApp hook, which is empty here and can be overridden by
 * subclasses. They then send the same list-changed command for the stored activity and list view
 * through the BmsWindowLink singleton, and skip the send when getInstance returns null.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;

public class DataSetObserverForWL extends DataSetObserver {
	Activity m_activity;
	View m_listView;
	
	public DataSetObserverForWL(Activity act, View listView) {
		m_activity = act;
		m_listView = listView;
	}

	@Override
	final public void onChanged() {
		onChangedForApp();
		onChangedForBM();
	}

	@Override
	final public void onInvalidated() {
		onInvalidatedForApp();
		onInvalidatedForBM();
	}
	
	final public void onChangedForBM() {
		BmsWindowLink wl = BmsWindowLink.getInstance();
		if (wl == null) {
			return;
		}
		wl.sendCommand(wl.getListChangedCommandString(m_activity, m_listView, -1));
	}
	
	final public void onInvalidatedForBM() {
		BmsWindowLink wl = BmsWindowLink.getInstance();
		if (wl == null) {
			return;
		}
		wl.sendCommand(wl.getListChangedCommandString(m_activity, m_listView, -1));
	}
	
	public void onChangedForApp() {
	}
	
	public void onInvalidatedForApp() {
	}
}
