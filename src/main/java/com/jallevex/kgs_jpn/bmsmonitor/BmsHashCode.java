/*
 * Returns BmsActivity's own getHashCode, otherwise the identity hash, which is 0 for null.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class BmsHashCode {
    static public int get(Object obj){
        if (obj instanceof BmsActivity){
            return ((BmsActivity)obj).getHashCode();
        }else {
            return System.identityHashCode(obj);
        }
    }
}
