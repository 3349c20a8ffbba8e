/*
 * One choice of a selection request, a display name and a value, both stored as XML attributes.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

// 選択肢アイテム
public class BmsSelItem {
    @Attribute
    public String name;

    @Attribute
    public String value;

    /**
     * Persister uses this no-argument constructor when reading items from XML.
     */
    public  BmsSelItem() {
        name = "";
        value = "";
    }

    public BmsSelItem(String n, String v) {
        name = n;
        value = v;
    }
}
