/*
 * Attaches a touch listener to a view that records each motion event in a text log and then passes
 * it to a GestureDetector. Every gesture callback here is empty or returns false, so the detector
 * only carries the events through. getLog returns the log and empties it.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureDetectorUtil implements GestureDetector.OnGestureListener {

    public GestureDetectorUtil(Context context, View view) {
        GestureDetector gd = new GestureDetector(context, this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    dumpEvent(event);
                }
                return gd.onTouchEvent(event);
            }
        });
    }

    protected void dumpEvent(MotionEvent event) {
        // One line per event: action name, x and y truncated to int, and milliseconds since the
        // gesture's down event, as in "{ ACTION_MOVE: 120, 340, 85 }".
        sb.append(String.format("{ %s: %d, %d, %d }\r\n", MotionEvent.actionToString(event.getAction()),
                (int)event.getX(), (int)event.getY(), event.getEventTime() - event.getDownTime()));
    }

    public String getLog() {
        String r = sb.toString();
        sb.setLength(0);
        return r;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    StringBuilder sb = new StringBuilder();
}
