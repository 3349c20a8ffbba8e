/*
 * Holds one saved settings record, a key plus a list of name/type/value sub-items, and converts
 * itself to and from XML with the Simple XML Persister. Lookups scan the list linearly by name.
 * Serialization and parsing both swallow any exception and return null, so callers check for null
 * to detect failure.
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
public class AppSettingData {
    /**
     * A required attribute, so XML without itemKey makes parseString return null.
     */
    @Attribute
    public String itemKey;
    @ElementList
    public List<AppSettingSubItem> list;

    public AppSettingData() {
        itemKey = new String();
        list = new ArrayList<AppSettingSubItem>();
    }

    /**
     * Copies the array entries into a fresh list; a null array leaves the list empty.
     */
    public AppSettingData(String i_itemKey, AppSettingSubItem[] i_list) {
        itemKey = i_itemKey;
        list = new ArrayList<AppSettingSubItem>();
        if ( i_list != null ){
            for ( AppSettingSubItem item : i_list ){
                list.add(item);
            }
        }
    }

    /**
     * Returns the first sub-item whose name matches, or null. If two sub-items share a name, the
     * later one is never returned.
     */
    public AppSettingSubItem findSubItem(String entryName) {
        for (AppSettingSubItem subItem : list) {
            if (subItem.getName().equals(entryName)) {
                return subItem;
            }
        }
        return null;
    }

    public void add(AppSettingSubItem subItem) {
        list.add(subItem);
    }

    /**
     * Returns the XML document rather than a debug string, or null when serialization fails, so
     * callers must check the result before writing it.
     */
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        try {
            serializer.write(this, writer);
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static AppSettingData parseString(String xml) {
        try {
            Serializer serializer = new Persister();
            AppSettingData data = serializer.read(AppSettingData.class, new StringReader(xml));
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
