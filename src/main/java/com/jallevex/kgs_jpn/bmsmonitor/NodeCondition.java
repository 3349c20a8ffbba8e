/*
 * Base predicate over accessibility nodes; both test overloads return false, so a plain instance
 * matches nothing.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.accessibility.AccessibilityNodeInfo;

public class NodeCondition {

    public boolean test(AccessibilityNodeInfo node) {
        return false;
    }

    public boolean test(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        return false;
    }
}
