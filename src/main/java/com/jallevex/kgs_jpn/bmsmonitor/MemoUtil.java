/*
 * Wraps the shared MemoData stored as default.xml, with a reference-counted open and close: the
 * first open loads or creates the data, and the last close saves it if it changed and drops it.
 * Each add and remove call brackets its single change in open and close, so the file is written as
 * soon as no other opener is holding the data.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;

public class MemoUtil {
	protected Context m_context;
	/**
	 * Static, so every MemoUtil instance and every activity works on one in-memory copy until the
	 * count falls to zero.
	 */
	protected static MemoData m_memoData;
	/**
	 * Number of outstanding opens; it must be balanced by close calls, or the data is never saved.
	 */
	protected static int m_openCount;

	protected MemoUtil(Context context) {
		m_context = context;
	}
	public MemoData open() {
		if(m_memoData == null) {
			// A missing or unreadable file gives null, which is replaced by an empty MemoData.
			m_memoData = load("default.xml");
			if(m_memoData == null) {
				m_memoData = new MemoData();
			}
			m_openCount = 1;
		} else {
			m_openCount++;
		}
		return m_memoData;
	}
	public void flush() {
		save("default.xml");
	}
	public void close() {
		// Extra closes are ignored, so the count never goes negative.
		if(m_openCount == 0) {
			return ;
		}
		m_openCount--;
		if(m_openCount == 0) {
			save("default.xml");
			// Clearing the reference makes the next open reload from disk.
			m_memoData = null;
		}
	}
	public void add(String text, boolean notification) {
		open();

		m_memoData.insertMemoFile(m_context, text, notification);

		close();
	}
	public void remove(int notificationNo) {
		open();

		int position = m_memoData.searchByNotificationNo(notificationNo);
		if(position >= 0) {
			m_memoData.removeMemo(m_context, position);
		}
						
		close();
	}
	public void removeFile(int fileNo) {
		open();

		m_memoData.removeMemoFile(m_context, fileNo);

		close();
	}
	protected MemoData load(String name) {
		DataIOUtil dataIo = new DataIOUtil(m_context, false);
		String dirName = "Data";
		File file = dataIo.setDataFile("VoiceMemo", dirName, name);
		// データを読み込む
		if (file != null) {
			String tmpStr = dataIo.loadString (file);
			if(tmpStr != null) {
				return MemoData.parseString(tmpStr);
			}
		}
		return null;
	}
	protected boolean save(String name) {
		if(m_memoData == null) {
			return false;
		}
		// Nothing changed, so the write is skipped but success is reported.
		if(m_memoData.memoModified == false) {
			return true;					//成功
		}
		DataIOUtil dataIo = new DataIOUtil(m_context, false);
		String dirName = "Data";
		File file = dataIo.setDataFile("VoiceMemo", dirName, name);
		// データを書き込む
		if (file != null) {
			String tmpStr = m_memoData.toString();
			if(tmpStr != null) {
				dataIo.saveString(file, tmpStr);
				// The flag is cleared only after a write has been attempted, so a failed
				// serialization leaves it set for the next save.
				m_memoData.memoModified = false;	//フラグクリア
				return true;
			}
		}
		return false;
	}

}
