/*
 * Holds one layout-change record and turns it into a single XML element with Simple XML. The
 * record carries a command name, the owner's BmsHashCode value, the view id, a show flag, and
 * left, top, width and height. toString returns that XML, or null if serialization throws.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

import java.io.StringWriter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class BmsLayoutChanged {
    /**
     * Stays 0 when the constructor gets a null view.
     */
    @Attribute
    public int id;
    @Attribute
    public int objId;
    @Attribute
    public String cmd;
    @Attribute
    public int show;
    @Attribute
    public int l;
    @Attribute
    public int t;
    @Attribute
    public int w;
    @Attribute
    public int h;

    public BmsLayoutChanged(String cmd, Object owner, View ctrl, int show, int left, int top, int width, int height) {
        this.cmd = cmd;
        this.objId = BmsHashCode.get(owner);
        if (ctrl != null)
            this.id = ctrl.getId();
        this.show = show;
        this.l = left;
        this.t = top;
        this.w = width;
        this.h = height;
    }

    /**
     * Uses a new Persister on each call and swallows any exception, so callers receive null on
     * failure.
     */
    @Override
    public String toString() {
        String xml = null;

        Serializer serializer = new Persister();

        StringWriter writer = new StringWriter();
        try {
            serializer.write(this, writer);
            xml = writer.toString();
        } catch (Exception e) {
        }
        return xml;
    }
}
