/*
 * Builds the XML message that sets the items and current selection of one list control on the
 * remote side. The control is found by the owner's BmsHashCode value and the view id. toString
 * serializes the message with Simple XML and returns null if that fails.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class BmsListLink {
    @Attribute
    public String cmd;
    @Attribute
    public int objId;
    @Attribute
    public int id;
    @Attribute
    public int curSel;
    @ElementList(required=false)
    public List<BmsLVHdr> lvHdrs;
    @ElementList
    public List<BmsListItem> list;

    public BmsListLink(String cmd, Object owner, View view, int curSel) {
        this.cmd = cmd;
        this.objId = BmsHashCode.get(owner);
        // Stays 0 with a null view; BmsListBoxHandler assigns the id afterwards.
        if (view != null)
            this.id = view.getId();
        this.curSel = curSel;
        // The list starts empty and is always written. lvHdrs stays null and is left out because
        // it is not required.
        this.list = new ArrayList<>();
    }
    public void addItem(int idx, String text) {
        this.list.add(new BmsListItem(idx, text));
    }
    int setCurSel(int curSel) {
        this.curSel = curSel;
        return curSel;
    }

    /**
     * Uses a new Persister on each call; an exception is swallowed and null is returned.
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
