/*
 * Holds one chat line with its kind and renders it with a direction marker.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class ChatItem 
{
	public static final int CHAT_MESSAGE = 0;
	public static final int CHAT_RECEIVED = 1;
	public static final int CHAT_SENT = 2;
	
	protected int m_mode;
	protected String m_text;
	
	public ChatItem(int mode, String text) 
	{
		m_mode = mode;
		m_text = text;
	}
	
	/**
	 * Null text gives "" without a prefix; an unknown mode gives the text with no prefix.
	 */
	public String getText()
	{
		if (m_text == null)
			return "";

		String prefix = "";
		switch (m_mode)
		{
		case CHAT_MESSAGE:
			prefix = "= ";
			break;
		case CHAT_RECEIVED:
			prefix = "> ";
			break;
		case CHAT_SENT:
			prefix = "< ";
			break;
		}
		
		return (prefix + m_text);
	}
}
