/*
 * One stored read-message record, written by the Simple XML library as two attributes: server name
 * and message id.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class ServerAccessItem 
{
	@Attribute
	public String	serverName;
	@Attribute	
	public String	messageId;
	public ServerAccessItem()
	{
		serverName = "";
		messageId = "";
	}
	public ServerAccessItem(String serverName, String messageId)
	{
		this.serverName = serverName;
		this.messageId = messageId;
	}
}
