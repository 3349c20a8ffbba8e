/*
 * Root document for the list of MailRef entries and nextMailNumber, converted to and from XML with
 * Simple XML. Unlike MailHeaderList, its counter starts at zero and parsing runs no attachment
 * checks.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class MailRefList
{
	@Attribute
	public int	nextMailNumber;

	@ElementList
	public List<MailRef>		list;

	public MailRefList()
	{
		list = new ArrayList<MailRef>();
	}

	// XMLデータに変換
	@Override
	public String toString()
	{
		// Any serialization error is swallowed and null is returned.
		Serializer serializer = new Persister();
		StringWriter writer = new StringWriter();
		String str = null;
		try {
			serializer.write(this, writer);
			str = writer.toString();
		}
		catch (Exception e) {
		}

		return str;
	}

	public static MailRefList parseString(String s)
	{
		MailRefList mailRefList = null;

		Serializer serializer = new Persister();
		try {
			StringReader reader = new StringReader(s);
			mailRefList = serializer.read(MailRefList.class, reader);
		}
		catch (Exception e) {
		}

		return mailRefList;
	}
}
