/*
 * Reports the list's vertical scroll offset to one registered callbacks object during a touch
 * gesture. When the gesture ends it compares the end offset with the offset at the down event and
 * reports UP, DOWN or STOP. Each offset comes from computeVerticalScrollOffset at the moment of
 * the event. A down event resets the baseline, move events report only real changes, and up or
 * cancel reports the net direction. With no callbacks set, events go straight to ListView.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks how far it has scrolled and, when a gesture ends, in which
 * direction the gesture moved the content.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private int downScrollY;
    private int lastScrollY;
    private boolean dragging;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int scrollY = computeVerticalScrollOffset();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Both baselines reset here, so the first offset change after the down is
                    // reported with firstScroll true.
                    downScrollY = lastScrollY = scrollY;
                    dragging = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrollY != lastScrollY) {
                        // firstScroll is true whenever the last reported offset still equals the
                        // down offset. Example: down at 100, move to 120 gives true; a later move
                        // to 140 gives false, because lastScrollY is then 120.
                        callbacks.onScrollChanged(scrollY, lastScrollY == downScrollY, dragging);
                        lastScrollY = scrollY;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Only the net change since the down counts. Down at 100 and up at 250 gives
                    // UP, up at 40 gives DOWN, and up back at 100 gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // Every event still reaches ListView, whether or not callbacks are set, so the list
        // scrolls and takes clicks as usual.
        return super.onTouchEvent(ev);
    }
}
