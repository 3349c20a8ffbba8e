/*
 * One list entry, written with its index as an XML attribute and its text as a child element.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class BmsListItem {
    @Attribute
    public int idx;
    @Element
    public String text;

    public BmsListItem(int idx, String text) {
        this.idx = idx;
        this.text = text;
    }
}
