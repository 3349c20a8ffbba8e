package com.jallevex.kgs_jpn.bmsmonitor.access;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the screen of another app as the accessibility framework shows it to an
 * accessibility service (test class path only). It replaces the framework's side of the link: the
 * node tree of the active window (given to Robolectric's ShadowAccessibilityService), the focus
 * search AccessibilityService.findFocus, which Robolectric leaves without a connection, and the
 * event the framework sends when a node takes the accessibility focus. Actions the service performs
 * act on the tree as on an app's views: ACTION_ACCESSIBILITY_FOCUS moves the accessibility focus,
 * ACTION_CLICK or ACTION_FOCUS on a field moves the input focus there, ACTION_SET_TEXT and
 * ACTION_SET_SELECTION edit a field; each action a node takes is listed in {@link #actions()}.
 *
 * Test classes that use it declare {@code @Config(shadows = ScreenStub.Service.class)}.
 */
public class ScreenStub {
    public final AccessibilityNodeInfo root;
    private final AccessibilityService m_service;
    private final String m_package;
    private final Rect m_screen;
    private final List<String> m_actions = new ArrayList<>();
    private AccessibilityNodeInfo m_accFocus;
    private AccessibilityNodeInfo m_inputFocus;
    private int m_rows;
    private static long s_nextId = 1;

    /** The active window of the app packageName, with its title, shown to the service. */
    public ScreenStub(AccessibilityService service, String packageName, String title) {
        m_service = service;
        m_package = packageName;
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        m_screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ShadowAccessibilityWindowInfo shadowWindow = Shadow.extract(window);
        shadowWindow.setId(1);
        shadowWindow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowWindow.setTitle(title);
        shadowWindow.setActive(true);
        shadowWindow.setFocused(true);
        shadowWindow.setAccessibilityFocused(true);
        shadowWindow.setBoundsInScreen(m_screen);
        root = node("android.widget.FrameLayout", null, null);
        root.setBoundsInScreen(m_screen);
        shadowWindow.setRoot(root);
        ((ShadowAccessibilityNodeInfo)Shadow.extract(root)).setAccessibilityWindowInfo(window);
        ShadowAccessibilityService shadow = Shadow.extract(service);
        shadow.setRootInActiveWindow(root);
        shadow.setWindows(Collections.singletonList(window));
    }

    /**
     * A view of the window, in a row below the ones added before: a Button is clickable, an
     * EditText an editable field; resName is the id name ("send" gives "package:id/send").
     */
    public AccessibilityNodeInfo add(AccessibilityNodeInfo parent, String className, String text, String resName) {
        AccessibilityNodeInfo node = node("android.widget." + className, text, resName);
        int h = m_screen.height() / 10;
        node.setBoundsInScreen(new Rect(0, h * m_rows, m_screen.width(), h * (m_rows + 1)));
        m_rows++;
        node.setClickable(className.endsWith("Button"));
        node.setEditable(className.equals("EditText"));
        node.setFocusable(className.equals("EditText"));
        ((ShadowAccessibilityNodeInfo)Shadow.extract(parent)).addChild(node);
        return node;
    }

    /** The node the user touches with a screen reader: it takes the accessibility focus. */
    public void focus(AccessibilityNodeInfo node) {
        node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
    }

    /** Sends the service an event of the app, such as an announcement with its text. */
    public void sendEvent(int type, AccessibilityNodeInfo source, String text) {
        final AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(m_package);
        if (text != null)
            event.getText().add(text);
        if (source != null)
            ((ShadowAccessibilityRecord)Shadow.extract(event)).setSourceNode(source);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                m_service.onAccessibilityEvent(event);
            }
        });
    }

    public AccessibilityNodeInfo inputFocus() {
        return m_inputFocus;
    }

    /** The actions the nodes took, in order: action id and node text, "16 Send" for a click on Send. */
    public List<String> actions() {
        return m_actions;
    }

    private AccessibilityNodeInfo node(String className, String text, String resName) {
        final AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSourceNodeId(s_nextId++, 1);
        node.setClassName(className);
        node.setPackageName(m_package);
        node.setText(text);
        if (resName != null)
            node.setViewIdResourceName(m_package + ":id/" + resName);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        ((ShadowAccessibilityNodeInfo)Shadow.extract(node)).setOnPerformActionListener(
            new ShadowAccessibilityNodeInfo.OnPerformActionListener() {
                @Override
                public boolean onPerformAccessibilityAction(int action, Bundle arguments) {
                    m_actions.add(action + " " + node.getText());
                    return perform(node, action, arguments);
                }
            });
        return node;
    }

    private boolean perform(AccessibilityNodeInfo node, int action, Bundle arguments) {
        switch (action) {
        // Unlike a framework view, which returns false when it already has the accessibility
        // focus, this returns true and sends the focused event again.
        case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
            if (m_accFocus != null)
                m_accFocus.setAccessibilityFocused(false);
            m_accFocus = node;
            node.setAccessibilityFocused(true);
            // The framework also sends TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED for the node that
            // loses the focus. This stub never sends it. It also sends no event for input focus,
            // clicks or text changes.
            sendEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, node, null);
            return true;
        case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
            if (m_accFocus != node)
                return false;
            node.setAccessibilityFocused(false);
            m_accFocus = null;
            return true;
        case AccessibilityNodeInfo.ACTION_CLICK:
        case AccessibilityNodeInfo.ACTION_FOCUS:
            if (node.isEditable()) {
                if (m_inputFocus != null)
                    m_inputFocus.setFocused(false);
                m_inputFocus = node;
                node.setFocused(true);
                return true;
            }
            return action == AccessibilityNodeInfo.ACTION_CLICK && node.isClickable();
        case AccessibilityNodeInfo.ACTION_SET_TEXT:
            if (!node.isEditable())
                return false;
            CharSequence text = (arguments != null) ? arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) : null;
            node.setText((text != null) ? text : "");
            node.setTextSelection(node.getText().length(), node.getText().length());
            return true;
        case AccessibilityNodeInfo.ACTION_SET_SELECTION:
            if (!node.isEditable())
                return false;
            node.setTextSelection(arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            return true;
        }
        return false;
    }

    /** Finds the focused node of the active window, as the framework does for the service. */
    @Implements(AccessibilityService.class)
    public static class Service extends ShadowAccessibilityService {
        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // Searches only the active window's tree, while the framework's findFocus searches
            // across all windows; with the single window made here the two agree.
            return find(getRootInActiveWindow(), focus);
        }

        private static AccessibilityNodeInfo find(AccessibilityNodeInfo node, int focus) {
            if (node == null)
                return null;
            if (focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY ? node.isAccessibilityFocused() : node.isFocused())
                return AccessibilityNodeInfo.obtain(node);
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo found = find(node.getChild(i), focus);
                if (found != null)
                    return found;
            }
            return null;
        }
    }
}
