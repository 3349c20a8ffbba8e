/*
 * Counts how many AccessibilityNodeInfo and AccessibilityWindowInfo objects are currently held, in
 * process-wide static counters. Each add wraps an acquisition and increments a count, and each
 * recycle decrements it and recycles the object. report lists any count that is not zero, and
 * clear resets both counts.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

public class QC {
    public static int accessibilityNodeCount = 0;
    public static int accessibilityWindowCount = 0;

    /**
     * Returns its argument, so it can wrap a call inline; a null is passed through without being
     * counted.
     */
    public static AccessibilityNodeInfo add(AccessibilityNodeInfo node) {
        if (node != null) {
            ++accessibilityNodeCount;
        }
        return node;
    }

    public static void recycle(AccessibilityNodeInfo node) {
        if (node != null) {
            --accessibilityNodeCount;
            node.recycle();
        }
    }

    public static AccessibilityWindowInfo add(AccessibilityWindowInfo node) {
        if (node != null) {
            ++accessibilityWindowCount;
        }
        return node;
    }

    public static void recycle(AccessibilityWindowInfo node) {
        if (node != null) {
            --accessibilityWindowCount;
            node.recycle();
        }
    }

    /**
     * Counts each non-null window in the list and returns the same list; the list itself must not
     * be null, or the for-each throws.
     */
    public static List<AccessibilityWindowInfo> add(List<AccessibilityWindowInfo> node) {
        for (AccessibilityWindowInfo window: node) {
            if (window != null) {
                ++accessibilityWindowCount;
            }
        }
        return node;
    }

    /**
     * Recycles each non-null entry but leaves the list holding the recycled objects.
     */
    public static void recycle(List<AccessibilityWindowInfo> node) {
        for (AccessibilityWindowInfo window: node) {
            if (window != null) {
                --accessibilityWindowCount;
                window.recycle();
            }
        }
    }

    /**
     * A positive count means more adds than recycles, and a negative count means more recycles
     * than adds. Each non-zero counter gets one line, and "No warning." appears only when both are
     * zero.
     */
    public static String report() {
        StringBuilder message = new StringBuilder();

        int worning = 0;
        if (accessibilityNodeCount != 0) {
            ++worning;
            message.append(String.format("accessibilityNodeCount: %d\n", accessibilityNodeCount));
        }
        if (accessibilityWindowCount != 0) {
            ++worning;
            message.append(String.format("accessibilityWindowCount: %d\n", accessibilityWindowCount));
        }
        if (worning == 0) {
            message.append("No warning.");
        }

        return message.toString();
    }

    public static void clear() {
        accessibilityNodeCount = 0;
        accessibilityWindowCount = 0;
    }
}
