/*
 * Holds the items of a submenu as an XML element list, starting empty and growing through addItem.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

// サブメニュークラス
public class BmsSubMenu {
    // サブメニュー定義項目
    @ElementList
    public List<BmsMenuItem> items;

    public BmsSubMenu() {
        items = new ArrayList<BmsMenuItem>();
    }

    /**
     * Items are kept in the order added, and duplicates are allowed.
     */
    public void addItem(BmsMenuItem item) {
        items.add(item);
    }
}
