package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.RequiresApi;

/**
 * Touch gestures dispatched by the accessibility service, drawn inside a gesture area of the
 * screen. Swipe codes 1..16 are the AccessibilityService.GESTURE_SWIPE_* numbers; the others are:
 * 17..20 two fingers up/down/left/right, 21/22 two fingers long up/down, 25..28 three fingers
 * up/down/left/right, 29/30 three fingers long up/down, 33 double tap, 34 double tap and hold,
 * 35 two-finger tap, 36 three-finger tap, 41/43/45 tap left upper/middle/lower, 42/44/46 tap
 * right upper/middle/lower.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class AccessGesture {
    // Directions of a stroke leg
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    /**
     * DX and DY are indexed by the direction constants above. Screen y grows downward, so UP moves
     * by -1 in y.
     */
    private static final float[] DX = { 0, 0, -1, 1 };
    private static final float[] DY = { -1, 1, 0, 0 };

    private final int TAP_DURATION = 50;       // millisecond
    private final int DOUBLE_TAP_GAP = 100;    // millisecond
    private final int LONG_PRESS_DURATION = 1000;

    private BmsAccess m_service;
    private Rect m_screen;
    private Rect m_area;
    private float m_fingerGap;
    private int m_swipeDuration;

    public AccessGesture(BmsAccess service) {
        m_service = service;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        m_screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        m_area = new Rect(m_screen);
        // The finger gap is 60 dp in pixels. For example, density 2.75 gives 165 px between
        // fingers.
        m_fingerGap = 60 * metrics.density;

        // Swipe speed setting: 0 low, 1 middle, 2 high
        ApplicationSettings apps = ApplicationSettings.getInstance(service);
        // Any setting value other than 0 or 2 gets the middle speed.
        switch (apps.swipeSpeed) {
        case 0: m_swipeDuration = 300; break;
        case 1:
        default: m_swipeDuration = 200; break;
        case 2: m_swipeDuration = 100; break;
        }
    }

    /**
     * 0 whole screen, 1 upper half, 2 centre half, 3 lower half, 4 the focused node. Without a
     * focused node, or for an unknown area, the area stays the whole screen and false is returned.
     */
    public boolean setArea(int area) {
        // The areas are cut from the real display size taken in the constructor, system bars
        // included.
        int w = m_screen.width();
        int h = m_screen.height();
        switch (area) {
        case 0:
            m_area.set(m_screen);
            break;
        case 1:
            m_area.set(0, 0, w, h / 2);
            break;
        case 2:
            // The centre half of the screen: for example, h 2000 gives rows 500 to 1500.
            m_area.set(0, h / 4, w, h * 3 / 4);
            break;
        case 3:
            m_area.set(0, h / 2, w, h);
            break;
        case 4:
            // Accessibility focus takes precedence over input focus.
            AccessibilityNodeInfo node = m_service.getAccessibilityFocus();
            if (node == null)
                node = QC.add(m_service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
            if (node == null)
                return false;
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            // The bounds are already copied into the Rect, so the node can be recycled before they
            // are used.
            QC.recycle(node);
            // intersect clips the node bounds to the screen. A node lying wholly off screen is
            // rejected.
            if (!bounds.intersect(m_screen))
                return false;
            m_area.set(bounds);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Codes not listed here (23, 24, 31, 32, 37 to 40 and the rest) dispatch nothing and return
     * false.
     */
    public boolean performSwipe(int code) {
        switch (code) {
        case 1: return swipe(1, 1, UP);
        case 2: return swipe(1, 1, DOWN);
        case 3: return swipe(1, 1, LEFT);
        case 4: return swipe(1, 1, RIGHT);
        case 5: return swipe(1, 1, LEFT, RIGHT);
        case 6: return swipe(1, 1, RIGHT, LEFT);
        case 7: return swipe(1, 1, UP, DOWN);
        case 8: return swipe(1, 1, DOWN, UP);
        case 9: return swipe(1, 1, LEFT, UP);
        case 10: return swipe(1, 1, LEFT, DOWN);
        case 11: return swipe(1, 1, RIGHT, UP);
        case 12: return swipe(1, 1, RIGHT, DOWN);
        case 13: return swipe(1, 1, UP, LEFT);
        case 14: return swipe(1, 1, UP, RIGHT);
        case 15: return swipe(1, 1, DOWN, LEFT);
        case 16: return swipe(1, 1, DOWN, RIGHT);
        case 17: return swipe(2, 1, UP);
        case 18: return swipe(2, 1, DOWN);
        case 19: return swipe(2, 1, LEFT);
        case 20: return swipe(2, 1, RIGHT);
        case 21: return swipe(2, 2, UP);
        case 22: return swipe(2, 2, DOWN);
        case 25: return swipe(3, 1, UP);
        case 26: return swipe(3, 1, DOWN);
        case 27: return swipe(3, 1, LEFT);
        case 28: return swipe(3, 1, RIGHT);
        case 29: return swipe(3, 2, UP);
        case 30: return swipe(3, 2, DOWN);
        case 33: return doubleTap(TAP_DURATION);
        case 34: return doubleTap(LONG_PRESS_DURATION);
        case 35: return tap(2);
        case 36: return tap(3);
        // Left taps fall at a quarter of the width and right taps at three quarters. The rows are
        // at 1/6, 1/2 and 5/6 of the height, so an area 1200 px tall with top 0 gets y 200, 600
        // and 1000.
        case 41: return tapAt(m_area.left + m_area.width() / 4f, m_area.top + m_area.height() / 6f);
        case 42: return tapAt(m_area.left + m_area.width() * 3 / 4f, m_area.top + m_area.height() / 6f);
        case 43: return tapAt(m_area.left + m_area.width() / 4f, m_area.exactCenterY());
        case 44: return tapAt(m_area.left + m_area.width() * 3 / 4f, m_area.exactCenterY());
        case 45: return tapAt(m_area.left + m_area.width() / 4f, m_area.top + m_area.height() * 5 / 6f);
        case 46: return tapAt(m_area.left + m_area.width() * 3 / 4f, m_area.top + m_area.height() * 5 / 6f);
        }
        return false;
    }

    /**
     * Scrolls the area so that the content beyond the given side comes into view. Bits 0-1 give
     * the side (0 up, 1 down, 2 left, 3 right); with bit 2 ("Most") the area is flung several
     * times to reach the end.
     */
    public boolean swipeToNext(int method) {
        // The finger moves away from the side to be shown.
        int[] opposite = { DOWN, UP, RIGHT, LEFT };
        // method & 3 picks the side. For example, method 5 is side 1 (down) with "Most" set, so
        // the finger moves UP.
        int dir = opposite[method & 3];
        if ((method & 4) == 0) {
            // A single scroll lasts twice the swipe duration, so 400 ms at the middle speed.
            return dispatch(new GestureDescription.StrokeDescription(
                swipePath(m_area.exactCenterX(), m_area.exactCenterY(), 1, dir), 0, m_swipeDuration * 2));
        }
        // Five 100 ms strokes start at 0, 300, 600, 900 and 1200 ms. They never overlap, and the
        // gesture ends at 1300 ms.
        GestureDescription.StrokeDescription[] strokes = new GestureDescription.StrokeDescription[5];
        for (int i = 0; i < strokes.length; i++) {
            strokes[i] = new GestureDescription.StrokeDescription(
                swipePath(m_area.exactCenterX(), m_area.exactCenterY(), 1, dir), i * 300, 100);
        }
        return dispatch(strokes);
    }

    public boolean pressLocation(Point pos) {
        return tapAt(pos.x, pos.y);
    }

    /**
     * A swipe of one or two legs from the area centre, made by parallel fingers. A single leg is
     * centred on the area; two legs start at the centre. length 2 makes a long swipe.
     */
    private boolean swipe(int fingers, int length, int... legs) {
        // The fingers are spread across the axis of the first leg.
        boolean vertical = (legs[0] == UP || legs[0] == DOWN);
        GestureDescription.StrokeDescription[] strokes = new GestureDescription.StrokeDescription[fingers];
        for (int i = 0; i < fingers; i++) {
            // Fingers side by side across the first leg
            float offset = (i - (fingers - 1) / 2f) * m_fingerGap;
            float x = m_area.exactCenterX() + (vertical ? offset : 0);
            float y = m_area.exactCenterY() + (vertical ? 0 : offset);
            strokes[i] = new GestureDescription.StrokeDescription(
                swipePath(x, y, length, legs), 0, (long)m_swipeDuration * length * legs.length);
        }
        return dispatch(strokes);
    }

    private Path swipePath(float x, float y, int length, int... legs) {
        Path path = new Path();
        // A single leg goes from half a leg before the centre to half a leg after it
        int span = (legs.length == 1) ? 2 : 1;
        if (legs.length == 1) {
            // Step back half a leg so that the single leg is centred on the given point.
            x -= DX[legs[0]] * halfSpan(legs[0]) * length;
            y -= DY[legs[0]] * halfSpan(legs[0]) * length;
        }
        // Every point is clamped to the screen, so a leg near an edge can come out shorter.
        path.moveTo(clampX(x), clampY(y));
        for (int leg : legs) {
            x += DX[leg] * halfSpan(leg) * length * span;
            y += DY[leg] * halfSpan(leg) * length * span;
            path.lineTo(clampX(x), clampY(y));
        }
        return path;
    }

    /**
     * Half the length of a swipe leg: 30% of the area, but at least 15% of the screen, so that a
     * small focused node still gets a swipe long enough to be recognised.
     */
    private float halfSpan(int dir) {
        if (dir == UP || dir == DOWN)
            return Math.max(m_area.height() * 0.3f, m_screen.height() * 0.15f);
        return Math.max(m_area.width() * 0.3f, m_screen.width() * 0.15f);
    }

    private float clampX(float x) {
        // The last usable pixel column is width - 1.
        return Math.min(Math.max(x, 0), m_screen.width() - 1);
    }

    private float clampY(float y) {
        return Math.min(Math.max(y, 0), m_screen.height() - 1);
    }

    private Path point(float x, float y) {
        Path path = new Path();
        path.moveTo(clampX(x), clampY(y));
        return path;
    }

    private boolean tapAt(float x, float y) {
        return dispatch(new GestureDescription.StrokeDescription(point(x, y), 0, TAP_DURATION));
    }

    /**
     * A tap in the area centre; the second tap lasts secondDuration ms, so a long one holds.
     */
    private boolean doubleTap(int secondDuration) {
        float x = m_area.exactCenterX();
        float y = m_area.exactCenterY();
        return dispatch(
            new GestureDescription.StrokeDescription(point(x, y), 0, TAP_DURATION),
            new GestureDescription.StrokeDescription(point(x, y), TAP_DURATION + DOUBLE_TAP_GAP, secondDuration));
    }

    private boolean tap(int fingers) {
        GestureDescription.StrokeDescription[] strokes = new GestureDescription.StrokeDescription[fingers];
        for (int i = 0; i < fingers; i++) {
            // Tap fingers are spread horizontally only.
            float offset = (i - (fingers - 1) / 2f) * m_fingerGap;
            strokes[i] = new GestureDescription.StrokeDescription(
                point(m_area.exactCenterX() + offset, m_area.exactCenterY()), 0, TAP_DURATION);
        }
        return dispatch(strokes);
    }

    private boolean dispatch(GestureDescription.StrokeDescription... strokes) {
        GestureDescription.Builder builder = new GestureDescription.Builder();
        for (GestureDescription.StrokeDescription stroke : strokes) {
            builder.addStroke(stroke);
        }
        // There is no callback, so the result only says whether the gesture was accepted for
        // dispatch.
        return m_service.dispatchGesture(builder.build(), null, null);
    }
}
