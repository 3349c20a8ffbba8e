/*
 * Keeps state log lines in memory and carries them across runs. add appends a line, save writes
 * the whole list, and load reads it back and clears the stored copy. getStateLog turns the lines
 * into a CRLF-separated report and empties the list. The constructor always selects protected
 * storage.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StateLog {

	protected Context m_context;
	protected List<String> list;
	protected boolean useProtectedStorage;

	public StateLog(Context context) {
		list = new ArrayList<String>();
		useProtectedStorage = true;
		m_context = context;
	}
	
	public void add(String log) {
		list.add(log);
	}
	
	public String getStateLog() {
		StringBuilder text = new StringBuilder();
		text.append("*** StateLog ***\r\n");
		for (String c1 : list) {
			text.append(c1);
			text.append("\r\n");
		}
		// Clearing means a second call without new add calls returns only the header line.
		list.clear();
		return text.toString();
	}

	public boolean load() {
		if (useProtectedStorage) {
			ProtectedFileIoUtil util = new ProtectedFileIoUtil(m_context);
			// Loaded lines are appended to any lines already in the list, and the stored file is
			// then blanked so they are read only once.
			util.loadStringList("debug_state.log", list);
			util.saveString("debug_state.log", "");
			// True whenever the list is non-empty, even if it held only lines added before load.
			return (list.size() > 0);
		} else {
			DataIOUtil dataIOUtil = new DataIOUtil(m_context, false);
			File file = dataIOUtil.setDataFile("Debug", null, "state.log");
			if (file == null || !file.exists()) {
				return false;
			}
			// In this branch the file is deleted after reading, and true is returned even if it
			// held no lines.
			dataIOUtil.loadStringList(file, list);
			file.delete();
			return true;
		}
	}

	public void save() {
		if (useProtectedStorage) {
			ProtectedFileIoUtil util = new ProtectedFileIoUtil(m_context);
			util.saveStringList("debug_state.log", list);
		} else {
			DataIOUtil dataIOUtil = new DataIOUtil(m_context, false);
			File file = dataIOUtil.setDataFile("Debug", null, "state.log");
			if (file == null) {
				return;
			}
			dataIOUtil.saveStringList(file, list);
		}
	}

}
