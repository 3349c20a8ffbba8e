/*
 * Records one action as a Simple XML object: a required cmd plus optional index, flags, object and
 * view ids, owner id, key and modifier, prior state and text. toString writes it as XML and
 * parseString reads it back; both return null when the library fails.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.View;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// BMS Edit Actions
@Root
public class BmsAction {
    @Attribute(required = false)
    public int idx;
    @Attribute
    public String cmd;              // command

    @Attribute(required = false)
    int flags;                      // Optional Flags

    @Attribute(required = false)
    public int objId;               // focused Object Id
    @Attribute(required = false)
    public int id;                  // focused View Id

    @Attribute(required = false)
    public int ownerId;

    // Next Modifier Pressed
    @Attribute(required = false)
    public int key;
    @Attribute(required = false)
    public int mod;

    // previous State String
    @Attribute(required = false)
    public String state;

    // Text
    @Element(required = false)
    public String text;

    public BmsAction() {
        cmd = "";
        text = "";
        state = "";
    }

    /**
     * objId comes from BmsHashCode.get on newObj, and id stays 0 when v is null. text and state
     * start empty in both constructors.
     */
    public BmsAction(String newCmd, Object newObj, View v) {
        cmd = newCmd;
        objId = BmsHashCode.get(newObj);
        if (v != null)
            id = v.getId();
        text = "";
        state = "";
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter w = new StringWriter();
        String retStr = null;
        try {
            serializer.write(this, w);
            retStr = w.toString();
        } catch (Exception e) {
            // serialization failure returns null
        }
        return retStr;
    }

    public static BmsAction parseString(final String str) {
        BmsAction ss = null;
        try {
            Persister p = new Persister();
            ss = p.read(BmsAction.class, new StringReader(str));
        } catch (Exception e) {
            // parse failure returns null
        }
        return ss;
    }

}
