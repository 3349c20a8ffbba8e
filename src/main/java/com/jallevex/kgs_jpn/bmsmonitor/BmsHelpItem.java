/*
 * Wraps one help text row as a Simple XML element.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Element;

public class BmsHelpItem {
    // ヘルプ情報
    @Element
    public String text;

    public BmsHelpItem(String row){
        text = row;
    }
}
