/*
 * Describes a key request as a key code, modifier and id, written as XML attributes. cmdFunc has
 * no annotation, so serialization leaves it out.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class BmsKeyReq {
    public BmsKeyReq(String cmdFunc, int key, int mod, int id) {
        this.cmdFunc = cmdFunc;
        this.key = key;
        this.mod = mod;
        this.id = id;
    }

    public BmsKeyReq(int key, int mod, int id) {
        this.key = key;
        this.mod = mod;
        this.id = id;
    }

    /**
     * Copies key, mod and id but not cmdFunc, which stays null in the copy.
     */
    public BmsKeyReq(BmsKeyReq item) {
        this.key = item.key;
        this.mod = item.mod;
        this.id = item.id;
    }

    ///// IN //////////////////////
    /** コマンドの機能 */
    public String cmdFunc;
    @Attribute
    public int key;
    @Attribute
    public int mod;
    @Attribute
    public int id;
}
