/*
 * Root XML element holding every read-message record, converted to and from an XML string with
 * Simple's Persister.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class ServerAccessList 
{
	@ElementList
	public List<ServerAccessItem>	list = new ArrayList<ServerAccessItem>();
	
	public String toString()
	{
		Serializer serializer = new Persister();
		String strXml = null;
		StringWriter writer = new StringWriter();
		try {
			serializer.write(this, writer);
			strXml = writer.toString();
		} catch (Exception e) {}
		// Returns null when serialization throws, because the exception is dropped.
		return strXml;
	}
	public static ServerAccessList parseString(String xml)
	{
		ServerAccessList obj = null;
		try {
			Serializer serializer = new Persister();
			obj = serializer.read(ServerAccessList.class, new StringReader(xml));
		} catch(Exception e) {
		}
		// Returns null for XML that Simple cannot read; ServerAccessInfo.load then starts from an
		// empty list.
		return obj;
	}
}
