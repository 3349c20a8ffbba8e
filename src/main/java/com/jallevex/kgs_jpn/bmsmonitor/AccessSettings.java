/*
 * Carries one viewing option, off by default, for callers to set.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class AccessSettings {

    public boolean showAllNodes;


    /** デフォルトコンストラクタ */
    public AccessSettings() {
        this.showAllNodes = false;
    }

}
