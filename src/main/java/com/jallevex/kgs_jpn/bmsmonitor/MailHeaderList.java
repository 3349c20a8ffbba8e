/*
 * Root document of the header index: Simple XML writes nextMailId and every MailHeader in the list
 * to a single XML string and reads them back.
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
public class MailHeaderList
{
	@Attribute
	public int	nextMailId = 1;

	@ElementList
	public List<MailHeader>		list;

	public MailHeaderList()
	{
		list = new ArrayList<MailHeader>();
	}

	// XMLデータに変換
	@Override
	public String toString()
	{
		// Serialization errors are swallowed, so the result is null if writing fails.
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

	public static MailHeaderList parseString(String s)
	{
		// Malformed input yields null. After a successful read, each header checks its attachments
		// before the list is returned.
		MailHeaderList mailHeaderList = null;

		Serializer serializer = new Persister();
		try {
			StringReader reader = new StringReader(s);
			mailHeaderList = serializer.read(MailHeaderList.class, reader);
		}
		catch (Exception e) {
		}

		if (mailHeaderList != null) {
			for (MailHeader ml : mailHeaderList.list) {
				ml.checkAttachements();
			}
		}

		return mailHeaderList;
	}
}
