/*
 * Builds a titled list of BmsAccCmd entries, either one at a time or from comma-separated
 * definition lines filtered by the running Android API level. It marks entries by command through
 * status bits and round-trips the whole menu as XML with Simple XML. size matches the list length
 * only through addItem and addDefs; direct edits to list leave it unchanged.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.os.Build;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// BMS Edit Actions
@Root
public class BmsAccMenu {
    // simpleXML Fields
    @Attribute
    public String title = "";         // Title

    @Attribute
    public int size;

    @ElementList
    public List<BmsAccCmd> list;

    public BmsAccMenu() {
        list = new ArrayList<BmsAccCmd>();
    }

    public void addItem(int level, String name, String oper, String cmd) {
        list.add(new BmsAccCmd(level, name, oper, cmd));
        size = list.size();
    }

    // Add tail items from LWC menu define strings
    public void addDefs(List<String> defs) {
        // Each line has the form minApi,level,name,oper,cmd. Lines starting with ';' or not
        // splitting into exactly five fields are skipped, and split drops trailing empty fields,
        // so "-,1,Name,-," counts as four fields and is skipped.
        String[] arr;
        for (String oneStr : defs) {
            if (oneStr.startsWith(";"))
                continue;
            arr = oneStr.split(",");
            if (arr == null || arr.length != 5)
                continue;
            if (arr[0].equals("-")) {
                // always add
            } else {
                // allow only when minVersion is the same as or less than currVersion
                int minApi = Integer.parseInt(arr[0]);
                // With minApi 21 on an API 19 device the line is skipped. A non-numeric minApi or
                // level throws NumberFormatException out of this method.
                if (Build.VERSION.SDK_INT < minApi)
                    continue;
            }
            int level = Integer.parseInt(arr[1]);
            String oper = arr[3];
            if (oper.equals("-"))
                oper = "";
            String cmd = arr[4];
            if (cmd.equals("-"))
                cmd = "";
            String name = arr[2];
            // An entry with a command keeps only level and cmd. "-,2,Open,K,-" gives name "Open"
            // and oper "K", while a non-dash cmd blanks both.
            if (cmd.length() > 0)
                name = oper = "";
            list.add(new BmsAccCmd(level, name, oper, cmd));
        }
        size = list.size();
    }

    /**
     * Returns the first entry whose cmd equals the argument, so with duplicate commands only the
     * first is marked; returns null when none match.
     */
    protected BmsAccCmd getCmd(final String cmd) {
        for (BmsAccCmd ps : list) {
            if (ps.cmd.equals(cmd)) {
                return ps;
            }
        }
        return null;
    }

    public void setChecked(final String cmd) {
        BmsAccCmd itm = getCmd(cmd);
        if (itm != null)
            itm.stat |= 0x03;
    }

    /**
     * Clears both low bits and then sets bit 0, so a stat of 3 becomes 1; higher bits such as 0x80
     * are kept.
     */
    public void setUnchecked(final String cmd) {
        BmsAccCmd itm = getCmd(cmd);
        if (itm != null) {
            itm.stat &= ~0x03;
            itm.stat |= 0x01;
        }
    }

    public void setGrayed(final String cmd) {
        BmsAccCmd itm = getCmd(cmd);
        if (itm != null)
            itm.stat |= 0x80;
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

    public static BmsAccMenu parseString(final String str) {
        BmsAccMenu ps = null;
        try {
            Persister p = new Persister();
            ps = p.read(BmsAccMenu.class, new StringReader(str));
        } catch (Exception e) {
            // parse failure returns null
        }
        return ps;
    }
}
