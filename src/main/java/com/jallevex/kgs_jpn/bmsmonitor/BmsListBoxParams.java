/*
 * Holds the settings and result of the list dialog. Fluent setters change sizes and add optional
 * labels, and show passes the object to BmsListBoxHandler. When the user acts, the handler writes
 * selection and result and then calls onResult, which subclasses override to take the outcome.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;

import java.util.List;

public class BmsListBoxParams implements BmsUiInterface {

    protected Activity owner;
    protected BmsKeyReq bmsKeyReq[];

    /**
     * Set by BmsListBoxHandler to 1 on confirm or -1 on cancel; it is 0 before then.
     */
    public int result;
    public String title;
    public List<String> valueList;
    public int selection;//初期値　＆　返値

    //幅・高さ
    public int listWidth = 600;
    public int listHeight = 800;

    public boolean showPurpose = false;
    public int purposeWidth = -1;//指定なしの場合-1
    public int purposeHeight = 50;
    public String purposeText = "";
    public boolean showLabel = false;
    public int labelWidth = 210;
    public int labelHeight = 50;
    public String labelText = "";

    @Override
    public Activity getOwner() {
        return owner;
    }

    @Override
    public BmsKeyReq[] getKeyRequest() {
        return bmsKeyReq;
    }
    public BmsListBoxParams setKeyRequest(BmsKeyReq[] bmsKeyReq) {
        this.bmsKeyReq = bmsKeyReq;
        return this;
    }

    public BmsListBoxParams(Activity owner, String title, List<String> valuelist, int selection) {
        this.owner = owner;
        this.title = title;
        this.valueList = valuelist;
        this.selection = selection;
        // The default key request registers Esc. setKeyRequest replaces the whole array, so Esc
        // must be included again to keep it.
        this.bmsKeyReq = new BmsKeyReq[]{new BmsKeyReq(27, 0, 0)};//Esc=Cancel
    }
    public BmsListBoxParams setListSize(int width, int height) {
        // A negative argument keeps the current value, so -1 leaves a default in place.
        if (width >= 0)
            listWidth = width;
        if (height >= 0)
            listHeight = height;
        return this;
    }
    public BmsListBoxParams setPurpose(int width, int height, String text) {
        // A null text leaves the purpose hidden and ignores the sizes. Any non-null text, even an
        // empty one, shows it.
        if (text != null) {
            showPurpose = true;
            if (width >= 0)
                purposeWidth = width;
            if (height >= 0)
                purposeHeight = height;
            purposeText = text;
        }
        return this;
    }
    public BmsListBoxParams setLabel(int width, int height, String text) {
        // Same rules as setPurpose: a null text keeps the label hidden, and negative sizes keep
        // the defaults.
        if (text != null) {
            showLabel = true;
            if (width >= 0)
                labelWidth = width;
            if (height >= 0)
                labelHeight = height;
            labelText = text;
        }
        return this;
    }

    public void show() {
        BmsListBoxHandler.sendShowCommand(this);
    }

    @Override
    public void onResult() {
        //後継クラスが上書きする
    }
}
