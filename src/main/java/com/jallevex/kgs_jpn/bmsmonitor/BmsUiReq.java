/*
 * A user confirmation request holding a list of key requests. Both add methods recompute keyCount
 * from the list so that it matches the serialized list.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

// ユーザ確認要求
public class BmsUiReq {
    // ユーザ応答Keyの個数
    @Attribute
    public int keyCount;

    // ユーザ応答Key(リスト)
    @ElementList
    public List<BmsKeyReq> keyList;

    public BmsUiReq() {
        keyList = new ArrayList<BmsKeyReq>();
    }

    public void addKeyReq(BmsKeyReq key) {
        keyList.add(key);
        keyCount = keyList.size();
    }

    /**
     * An empty array adds nothing but still sets keyCount to the current list size.
     */
    public void addKeyReq(BmsKeyReq[] key) {
        for(int ix = 0; ix < key.length; ix++) {
            keyList.add(key[ix]);
        }
        keyCount = keyList.size();
    }

}
