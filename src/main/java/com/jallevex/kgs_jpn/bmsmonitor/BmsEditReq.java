/*
 * Holds an edit request as Simple XML: the scalar fields become attributes of the root element and
 * history becomes an element list. toString writes the object to XML and parseString reads it
 * back. ctrlCmd is the only attribute marked optional, so input without one of the other
 * attributes fails to parse.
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
public class BmsEditReq {
    @Attribute
    public int noAutoIme;
    @Attribute
    public String cmd = "";
    @Attribute(required = false)
    public String ctrlCmd = "";
    @Attribute
    public String title = "";
    @Attribute
    public String purpose = "";
    @Attribute
    public String label = "";
    @Attribute
    public String value = "";
    @ElementList
    public List<BmsStrItem> history = new ArrayList<>();
    @Attribute
    public int showValue;

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addHistory(String txt) {
        history.add(new BmsStrItem(txt));
    }

    /**
     * Returns null instead of XML if serialization throws, because the exception is caught and
     * dropped.
     */
    @Override
    public String toString() {
        String xml = null;
        Serializer serializer = new Persister();
        BmsEditReq p = this;
        StringWriter writer = new StringWriter();
        try {
            serializer.write(p, writer);
            xml = writer.toString();
        } catch (Exception e) {
        }
        return xml;
    }

    /**
     * Returns null on any failure. This includes malformed XML and a null argument, since the
     * StringReader constructor throws inside the try.
     */
    public static BmsEditReq parseString(String xml) {
        BmsEditReq p = null;
        try {
            Persister persister = new Persister();
            StringReader reader = new StringReader(xml);
            p = persister.read(BmsEditReq.class, reader);
        } catch (Exception e) {
        }
        return p;
    }

}
