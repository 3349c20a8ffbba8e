/*
 * Holds help content: a title plus a list of text items, annotated for Simple XML. readFromAssets
 * builds it from a text asset, using the first line as the title and each later line as one
 * BmsHelpItem.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class BmsHelpInfo {
    // ヘルプ表示タイトル
    @Attribute
    public String title;
    // ヘルプ対象
    @Attribute(required = false)
    String target;
    // ヘルプ情報
    @ElementList
    public List<BmsHelpItem> list;

    public BmsHelpInfo() {
        list = new ArrayList<>();
    }

    static public BmsHelpInfo readFromAssets(Context context, String filename) {
        BmsHelpInfo rc = null;
        List<String> txtList = new ReadFromAssets(context.getApplicationContext()).readTextList(filename);
        // At least two lines are needed. An empty file or one with only a title gives null.
        if (txtList.size() > 1) {
            rc = new BmsHelpInfo();
            rc.title = txtList.get(0);
            for (int i = 1; i < txtList.size(); i++) {
                rc.list.add(new BmsHelpItem(txtList.get(i)));
            }
        }
        return rc;
    }
}
