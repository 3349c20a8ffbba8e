/*
 * Keeps, for one server, the record of which messages have already been read, in the
 * "Mailer/Data/accessInfo.xml" store that holds the records of every server. The constructor loads
 * the stored list and maps each of this server's message ids to its stored item. While the
 * server's messages are scanned, isNewMessage and serverStillKeepsData take ids out of the map or
 * set their value to null. save then drops the stored items still non-null in the map and appends
 * one item per new id, so it belongs after the scan.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

////////////////////////////////////////////////////////////////////////////////////
// サーバーのデータ有効期限に合わせた読み取り済みデータ管理
////////////////////////////////////////////////////////////////////////////////////
public class ServerAccessInfo 
{
	protected Context				m_context = null;
	protected ServerAccessList		m_data = null;
	protected String				m_serverName = "";
	/**
	 * Keys are this server's message ids; a null value marks a message still kept on the server,
	 * and a removed key marks one seen again as already read.
	 */
	protected Map<String, ServerAccessItem>
									m_map = null;
	protected List<String>			m_newMessageList = null;
	
	public ServerAccessInfo(Context context, String serverName)
	{
		m_context = context;
		m_data = null;
		m_serverName = serverName;
		m_map = new HashMap<String, ServerAccessItem>();
		m_newMessageList = new ArrayList<String>();
		load();
	}
	
	//サーバーのデータがまだ残っている場合に呼び出す
	public void serverStillKeepsData(String messageId)
	{
		Iterator<String> key = m_map.keySet().iterator();
		while (key.hasNext()) {
			final String keyStr = key.next();
			if (keyStr.equals(messageId)) {
				m_map.put(keyStr,  null);
				break;
			}
		}
	}

	//読み取り済みとして記録されていれば、その記録を外してfalseを返す
	//記録されていなければ新規メッセージとして登録してtrueを返す
	public boolean isNewMessage(String messageId)
	{
		Iterator<String> key = m_map.keySet().iterator();
		while (key.hasNext()) {
			final String keyStr = key.next();
			if (keyStr.equals(messageId)) {
				m_map.remove(keyStr);
				return false;
			}
		}
		m_newMessageList.add(messageId);
		return true;
	}

	protected void load()
	{
		if (m_data != null) return;
		DataIOUtil io = new DataIOUtil(m_context, false);
		File settingsFile = io.setDataFile("Mailer", "Data", "accessInfo.xml");
		if (settingsFile != null) {
			String xml = io.loadString(settingsFile);
			if (xml != null) {
				m_data = ServerAccessList.parseString(xml);
			}
		}
		if (m_data == null) {
			m_data = new ServerAccessList();
		} else {
			//対象サーバーの絞り込み
			for (ServerAccessItem item : m_data.list) {
				if (item.serverName.equals(m_serverName)) {
					m_map.put(item.messageId, item);
				}
			}
		}
	}
	
	protected void save()
	{
		if (m_data == null) return;

		//サーバー側のメッセージが無くなっているものを取り除く
		Iterator<String> key = m_map.keySet().iterator();
		while (key.hasNext()) {
			final String keyStr = key.next();
			ServerAccessItem val = m_map.get(keyStr);
			if (val != null) {
				int n = m_data.list.indexOf(val);
				if (n >= 0) {
					m_data.list.remove(n);
				}
			}
		}
		//新規に開いたメッセージを加えていく
		for (String messageId : m_newMessageList) {
			ServerAccessItem val = new ServerAccessItem(m_serverName, messageId);
			m_data.list.add(val);
		}
		DataIOUtil io = new DataIOUtil(m_context, false);
		File settingsFile = io.setDataFile("Mailer", "Data", "accessInfo.xml");
		io.saveString(settingsFile,  m_data.toString());
	}
}
