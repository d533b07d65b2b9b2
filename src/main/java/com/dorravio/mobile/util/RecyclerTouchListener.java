/*
 * Listens to a RecyclerView's touches and feeds each intercepted event to a GestureDetector. A tap
 * is reported from onInterceptTouchEvent and a long press from the detector's callback, each after
 * finding the row under the touch point. The listener never claims an event, so scrolling keeps
 * working.
 */
package com.dorravio.mobile.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dorravio.mobile.activity.EntryListActivity;

/**
 * Turns a tap on a row into clickListener.onClick and a long press into onLongClick, with the
 * row's view and adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private EntryListActivity.ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final EntryListActivity.ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report true for the up event
                // of a single tap, and that is the signal onInterceptTouchEvent uses to fire
                // onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up at the press point, so a long press on empty space finds no
                // child and does nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    // The adapter position is passed through as given. RecyclerView returns
                    // NO_POSITION (-1) for a row that is no longer bound to the adapter.
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuit evaluation, the detector only sees events over a row while a
        // listener is set. A press on empty space never reaches it, and so never reaches
        // onLongPress either.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false leaves the event with the RecyclerView for scrolling. This is why the
        // onTouchEvent below is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
