/*
 * A mode-switch message that round-trips through XML with Simple XML. It holds a required cmd, an
 * optional state, message and title, and two optional lists that addCmdUi and addHelpInfo create
 * on first use. toString writes the object as XML, and parseString reads it back; both return null
 * instead of throwing.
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

// ブレルメモからのモード切替通知
@Root
public class BmsMode {
    // コマンド
    @Attribute
    public String cmd = "";

    // 状態
    @Attribute(required = false)
    public int state;

    // 表示メッセージ
    @Attribute(required = false)
    public String message;

    // タイトル(任意)
    @Attribute(required = false)
    public String title;

    // UI要求リスト
    @ElementList(required = false)
    public List<CmdUiReq> cmdUiList;

    // ヘルプ情報リスト
    @ElementList(required = false)
    public List<BmsHelpInfo> bmsHelpList;

    /**
     * Persister needs a no-argument constructor to build the object before it fills in the
     * attributes read from the XML.
     */
    public BmsMode() {
        cmd = "";
    }

    public BmsMode(String c, int s) {
        cmd = c;
        state = s;
    }

    /**
     * The list is created on the first add, so a message with no UI requests keeps it null and,
     * being optional, leaves it out of the XML.
     */
    public void addCmdUi(CmdUiReq cmdUiReq) {
        if(cmdUiList == null) {
            cmdUiList = new ArrayList<CmdUiReq>();
        }

        cmdUiList.add(cmdUiReq);
    }

    public void addHelpInfo(BmsHelpInfo item) {
        if(bmsHelpList == null) {
            bmsHelpList = new ArrayList<BmsHelpInfo>();
        }

        bmsHelpList.add(item);
    }

    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter sw = new StringWriter();
        String ret = null;
        try {
            // Any serialization error is swallowed and the method returns null, so callers must
            // check for null before sending the text.
            serializer.write(this, sw);
            ret = sw.toString();

        } catch (Exception e) {
            ;
        }
        return ret;
    }

    public static BmsMode parseString(String param) {
        Serializer serializer = new Persister();
        BmsMode mode = null;
        try {
            // Malformed XML, a missing cmd attribute or a null param all end in the catch block,
            // and the method returns null.
            mode = serializer.read(BmsMode.class, new StringReader(param));

        } catch (Exception e) {
            ;
        }
        return mode;
    }
}
