/*
 * Gathers the inputs for showing an edit box (title, initial value, control type, sizes, optional
 * purpose and label texts, key requests) and has a field for the result. The constructor sets the
 * required values. The chained setters then change the optional ones, and show() hands this whole
 * object to BmsEditBoxHandler.sendShowCommand. onResult is an empty hook that subclasses can
 * override.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;

public class BmsEditBoxParams implements BmsUiInterface {
    /////////////// IN ///////////////////////////
    protected Activity owner;
    public String title;
    public String value;
    //////////////////////////////////////////////
    public String editCtrlType = "SLEdit";
    public int editWidth = 600;
    public int editHeight = 50;
    public boolean showPurpose = false;
    /**
     * Starts at -1 and stays there unless setPurpose is given a non-negative width.
     */
    public int purposeWidth = -1;
    public int purposeHeight = 50;
    public String purposeText = "";
    public boolean showLabel = false;
    public int labelWidth = 210;
    public int labelHeight = 50;
    public String labelText = "";
    protected BmsKeyReq[] bmsKeyReq;

    //////////////////////////////////////////////
    /////////////// OUT //////////////////////////
    public int result;
    //////////////////////////////////////////////

    @Override
    public Activity getOwner() {
        return owner;
    }

    public BmsKeyReq[] getKeyRequest() {
        return bmsKeyReq;
    }

    /**
     * Replaces the whole array, including the default Escape entry set by the constructor, and
     * returns this so calls can be chained.
     */
    public BmsEditBoxParams setKeyRequest(BmsKeyReq[] bmsKeyReq) {
        this.bmsKeyReq = bmsKeyReq;
        return this;
    }

    /**
     * A null editCtrlType keeps the default "SLEdit". The key requests always start as a
     * one-element array.
     */
    public BmsEditBoxParams(Activity owner, String title, String value, String editCtrlType) {
        this.owner = owner;
        this.title = title;
        this.value = value;
        if (editCtrlType != null)
            this.editCtrlType = editCtrlType;
        // 27 = Escape key
        bmsKeyReq = new BmsKeyReq[1];
        bmsKeyReq[0] = new BmsKeyReq(27, 0, 0);
    }

    /**
     * A negative argument leaves that dimension unchanged. For example, setEditSize(-1, 80) keeps
     * the width at 600 and sets the height to 80.
     */
    public BmsEditBoxParams setEditSize(int w, int h) {
        if (w >= 0) {
            editWidth = w;
        }
        if (h >= 0) {
            editHeight = h;
        }
        return this;
    }

    /**
     * A null txt makes the whole call a no-op, so showPurpose stays false. Any non-null text, even
     * "", turns the purpose on, and negative sizes keep the current values.
     */
    public BmsEditBoxParams setPurpose(int w, int h, String txt) {
        if (txt != null) {
            showPurpose = true;
            if (w >= 0) {
                purposeWidth = w;
            }
            if (h >= 0) {
                purposeHeight = h;
            }
            purposeText = txt;
        }
        return this;
    }

    /**
     * Follows the same rules as setPurpose, but for the label fields: null text does nothing, and
     * negative sizes are ignored.
     */
    public BmsEditBoxParams setLabel(int w, int h, String txt) {
        if (txt != null) {
            showLabel = true;
            if (w >= 0) {
                labelWidth = w;
            }
            if (h >= 0) {
                labelHeight = h;
            }
            labelText = txt;
        }
        return this;
    }

    public void show() {
        BmsEditBoxHandler.sendShowCommand(this);
    }

    /**
     * Does nothing here. A subclass can override it to react once result has been filled in.
     */
    public void onResult() {
    }
}
