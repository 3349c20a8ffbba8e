/*
 * One menu entry mapped to XML attributes (text, id, optional state), with an optional nested
 * submenu set through setSubMenu.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

// メニューアイテム
public class BmsMenuItem {
    // メニュータイトル
    @Attribute
    public String text;

    // メニューID
    @Attribute
    public int id;

    // メニュー状態
    @Attribute(required = false)
    public String state;

    // サブメニュー
    @Element(required = false)
    public BmsSubMenu subMenu;

    public BmsMenuItem(String it, int id, String me) {
        text = it;
        this.id = id;
        // state stays null when none is given; because it is optional, Simple XML then omits it
        // when writing.
        if(me != null) {
            state = me;
        }
    }

    public void setSubMenu(BmsSubMenu menu) {
        subMenu = menu;
    }
}
