/*
 * A request to pick one entry from a list, mapped to XML for sending and receiving. Choices are
 * added through addItem, which keeps the size attribute in step with the list. toString and
 * parseString convert to and from XML and return null on any failure.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// テーブル項目選択リクエストクラス
@Root
public class BmsSelReq {
    // 選択肢の個数
    @Attribute
    public int size;

    // コマンド
    @Attribute
    public String cmd;

    // コントロールコマンド
    @Attribute(required = false)
    public String ctrlCmd;

    // 説明
    @Attribute
    public String title;

    // 用途
    @Attribute
    public String purpose;

    // 選択肢表示文字列リスト(ユーザが選択)
    @ElementList
    public List<BmsSelItem> list;

    // ラベル文字列
    @Attribute
    public String label;

    // 選択値
    @Attribute
    public String value;

    // 初期値のアイテムインデックス
    @Attribute
    public int initpos;

    /**
     * All required attributes get non-null defaults so the request can be serialized without
     * setting each one. initpos is -1, which is not a valid index into list.
     */
    public BmsSelReq() {
        cmd = "";
        ctrlCmd = "";
        title = "";
        purpose = "";
        label = "";
        value = "";
        initpos = -1;
        list = new ArrayList<BmsSelItem>();
    }

    public void addItem(String pr, String co) {
        list.add(new BmsSelItem(pr, co));
        size = list.size();
    }

    /**
     * Counts the list directly, so it can differ from the size field if the list was changed
     * without addItem or the parsed XML held a different count.
     */
    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter sw = new StringWriter();
        String ret = null;
        try {
            serializer.write(this, sw);
            ret = sw.toString();

        } catch (Exception e) {
            ;
        }
        return ret;
    }

    /**
     * Returns null when parsing fails, including when any required attribute such as title,
     * purpose, label, value or initpos is missing.
     */
    public static BmsSelReq parseString(String param) {
        Serializer serializer = new Persister();
        BmsSelReq sel = null;
        try {
            sel = serializer.read(BmsSelReq.class, new StringReader(param));

        } catch (Exception e) {
            ;
        }
        return sel;
    }
}
