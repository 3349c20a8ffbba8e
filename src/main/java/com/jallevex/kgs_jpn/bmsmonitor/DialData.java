package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

/**
 * One quick-dial entry: name is the key ("Shortcut1".."Shortcut3"), title the person's name.
 */
public class DialData {
    @Attribute
    public String name;
    @Attribute(required=false)
    public String title;
    @Attribute(required=false)
    public String dialNumber;

    public DialData() {
        name = "";
        title = "";
        dialNumber = "";
    }

    /**
     * title and dialNumber start empty, never null.
     */
    public DialData(String name) {
        this.name = name;
        title = "";
        dialNumber = "";
    }
}
