/*
 * A single string value stored as an XML attribute, with a no-argument constructor for reading.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

// 文字列アイテム
public class BmsStrItem {
    @Attribute
    public String value;

    public BmsStrItem() {
        value = "";
    }

    public BmsStrItem(String p) {
        value = p;
    }
}
