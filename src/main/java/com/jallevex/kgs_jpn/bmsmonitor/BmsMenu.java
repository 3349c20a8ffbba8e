/*
 * Holds a menu definition mapped to XML: a title, the id of the view it belongs to, and its items,
 * added one at a time through addItem.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

// メニュー登録クラス
public class BmsMenu {
    /**
     * Carries no Simple XML annotation, so the serializer ignores it; only title, viewId and items
     * are written or read.
     */
    public Menu menu;

    // メニューID
    @Attribute
    public String title;

    // 対応するビューID
    @Attribute
    public int viewId;

    // メニュー定義項目
    @ElementList
    public List<BmsMenuItem> items;

    public BmsMenu(String id, Menu menu, View view) {
        this.menu = menu;
        this.title = id;
        // viewId stays 0 when no view is given.
        if(view != null) {
            viewId = view.getId();
        }
        items = new ArrayList<BmsMenuItem>();
    }

    public void addItem(BmsMenuItem item) {
        items.add(item);
    }
}
