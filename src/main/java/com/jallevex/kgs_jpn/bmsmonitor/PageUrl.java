/*
 * Holds a page's title, URL and short name as XML attributes for the Simple XML serializer, each
 * starting as an empty string.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class PageUrl {
    @Attribute
    public String title;
    @Attribute
    public String url;
    @Attribute
    public String shortName;

    public PageUrl() {
        title = new String();
        url = new String();
        shortName = new String();
    }
}
