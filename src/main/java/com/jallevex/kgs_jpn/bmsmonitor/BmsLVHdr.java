package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * One list column header; idx and width are written as attributes and text as a child element.
 * width is the relative column width, scaled to the screen by BmsListProperty.
 */
public class BmsLVHdr {
    @Attribute
    public int idx;
    @Element
    public String text;
    @Attribute
    public int width;

    /**
     * The contact list passes 40, 30 and 30 as widths, so the name column gets the largest share.
     */
    public BmsLVHdr(int idx, String text, int width) {
        this.idx = idx;
        this.text = text;
        this.width = width;
    }
}
