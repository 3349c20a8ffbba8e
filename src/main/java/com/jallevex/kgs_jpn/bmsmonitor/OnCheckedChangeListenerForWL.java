/*
 * Check-change listener that first runs an app hook that subclasses override, then reports the new
 * state of a CheckBox or RadioButton to BmsWindowLink as a state-changed command tagged with the
 * owner.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class OnCheckedChangeListenerForWL implements CompoundButton.OnCheckedChangeListener
{
	Object m_owner;

	public OnCheckedChangeListenerForWL(Object owner) {
		m_owner = owner;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		onCheckedChangedForApp(buttonView, isChecked);
		onCheckedChangedForBM(buttonView, isChecked);
	}

	public void onCheckedChangedForApp(CompoundButton buttonView, boolean isChecked)
	{
	}

	/**
	 * Does nothing when no BmsWindowLink instance exists; other button types send nothing.
	 */
	public final void onCheckedChangedForBM(CompoundButton buttonView, boolean isChecked)
	{
		BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
		if (bmsWindowLink == null)
			return;
		
		if (buttonView instanceof CheckBox) {
			bmsWindowLink.sendCommand(bmsWindowLink.getStateChangedCommandString(m_owner, buttonView));
		}
		else if (buttonView instanceof RadioButton) {
			bmsWindowLink.sendCommand(bmsWindowLink.getStateChangedCommandString(m_owner, buttonView));
		}
	}
}
