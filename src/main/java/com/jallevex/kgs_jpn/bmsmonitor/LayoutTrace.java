/*
 * Collects layout change records for registered views and groups them by owner. Only the first
 * getInstance call with a non-null BMCommandManager creates the instance; the static
 * onLayoutChange and onDestroy pass null, so they do nothing until then. Views are registered with
 * addTargetView, and each layout change of a registered view appends a formatted line to its item.
 * onDestroy(owner) passes each item of that owner to sendTraceInfo.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LayoutTrace {
	protected List<TraceItem> m_targetViews;

	protected BMCommandManager m_bmCmdMgr;

	protected static LayoutTrace theInstance;

	public static LayoutTrace getInstance(BMCommandManager bmCmdMgr) {
		if ( theInstance==null && bmCmdMgr!=null ) {
			theInstance = new LayoutTrace(bmCmdMgr);
		}
		return theInstance;
	}

	public static void onLayoutChange(View view, String eventName, int visibility, int left, int right, int top, int bottom) {
		LayoutTrace layTrase = getInstance(null);
		if ( layTrase!=null ) {
			layTrase.instance_onLayoutChange(view, eventName, visibility, left, right, top, bottom);
		}
	}
	
	public static void onDestroy(Object owner) {
		LayoutTrace layTrase = getInstance(null);
		if (layTrase != null) {
			layTrase.instance_onDestroy(owner);
		}
	}

	protected LayoutTrace(BMCommandManager bmCmdMgr) {
		m_bmCmdMgr = bmCmdMgr;
		m_targetViews = (List<TraceItem>)new ArrayList<TraceItem>();
	}
	
	public void addTargetView(String name, Object owner, View view) {
		TraceItem it = new TraceItem(name, owner, view);
		m_targetViews.add(it);
	}

	protected void instance_onLayoutChange(View view, String eventName, int visibility, int left, int right, int top, int bottom) {
		for (TraceItem item : m_targetViews) {
			// Matches by reference, so every item registered for the same view gets the line.
			if ( item.view==view ) {
				item.addTraceInfo(eventName, visibility, left, right, top, bottom);
			}
		}
	}
	
	protected void instance_onDestroy(Object owner) {
		for (TraceItem item : m_targetViews) {
			if ( item.owner==owner ) {
				item.sendTraceInfo(m_bmCmdMgr);
			}
		}
	}
	
	public class TraceItem {
		public String name;
		public Object owner;
		public View view;
		protected List<String>	traceInfoList;
		
		public TraceItem(String ename, Object eowner, View eview) {
			name = ename;
			owner = eowner;
			view = eview;
			traceInfoList = new ArrayList<String>();
		}
		
		public void addTraceInfo(String eventName, int visibility, int left, int right, int top, int bottom) {
			final char[] VV_STR = {'G', 'I', 'V'};
			String format = "\t%s%c (%d, %d, %d, %d)\r\n";
			String traceInfo = String.format(format, eventName, VV_STR[visibility+1], left, right, top, bottom);
			
			traceInfoList.add(traceInfo);
		}
		
		public void sendTraceInfo(BMCommandManager bmCmdMgr) {
			for (String traceInfo : traceInfoList) {
				
			}
		}
	}
}
