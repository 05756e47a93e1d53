/*
 * Tracks a horizontal drag on the last child and moves it between 0 and minus the first child's
 * width, then snaps it open or shut on release. onInterceptTouchEvent records the down point, time
 * and starting translation, and takes the gesture once the finger passes the touch slop.
 * onTouchEvent then moves the surface and notifies listeners. startDrag and release rely on the
 * state set at ACTION_DOWN, and with swiping disabled or fewer than two children the layout acts
 * as a plain FrameLayout.
 */
package com.syvivia.mobile.android.custom.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose last child, the surface, slides left under the finger to reveal the first child,
 * the panel lying at its end. Released past half the panel's width it opens, otherwise it closes.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Start-open or start-close fires once when a drag begins, update fires on each move, and
     * hand-release is followed by open or close when the finger lifts.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
    /**
     * Distance in pixels the finger must move sideways from the down point before a drag begins,
     * so taps and vertical scrolls still reach the children.
     */
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    private boolean mDragging;
    private float mDownX;
    /**
     * Surface translation at the down event. The finger's delta is added to it, and a value of 0
     * makes the drag count as opening rather than closing.
     */
    private float mStartOffset;
    private long mDownTime;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Snaps shut at once, with no animation and no listener calls.
     */
    public void close() {
        if (getChildCount() > 1) {
            getSurface().setTranslationX(0);
        }
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Gives 0 before layout, which clamps the surface at 0 so it cannot move.
     */
    private int getPanelWidth() {
        return getChildAt(0).getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getChildCount() < 2) {
            return false;
        }
        // Returning true takes the rest of the gesture away from the child; this first happens on
        // a move past the slop.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownTime = event.getEventTime();
                mStartOffset = getSurface().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    startDrag();
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getChildCount() < 2) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    // Clamped to the range from minus the panel width to 0. With a 200 px panel, a
                    // start of -200 and a finger moved +50, the offset is -150; dragging left from
                    // closed stops at -200.
                    float offset = Math.max(-getPanelWidth(), Math.min(0, mStartOffset + event.getX() - mDownX));
                    getSurface().setTranslationX(offset);
                    for (SwipeListener listener : mListeners) {
                        listener.onUpdate(this, (int) offset, 0);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    release(event);
                }
                // Reset so the next gesture must cross the slop again.
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag() {
        mDragging = true;
        // Keeps the parent from intercepting the rest of this gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener listener : mListeners) {
            if (mStartOffset == 0) {
                listener.onStartOpen(this);
            } else {
                listener.onStartClose(this);
            }
        }
    }

    private void release(MotionEvent event) {
        // Elapsed seconds, at least 1 ms so the division never sees zero. The x velocity is the
        // average over the whole gesture: 150 px in 300 ms gives 500 px/s. The y velocity is
        // always 0.
        float elapsed = Math.max(1, event.getEventTime() - mDownTime) / 1000f;
        for (SwipeListener listener : mListeners) {
            listener.onHandRelease(this, (event.getX() - mDownX) / elapsed, 0);
        }
        // Opens when more than half the panel shows. With a 200 px panel, -101 opens and -100
        // closes.
        boolean open = -getSurface().getTranslationX() > getPanelWidth() / 2f;
        getSurface().setTranslationX(open ? -getPanelWidth() : 0);
        for (SwipeListener listener : mListeners) {
            if (open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }
}
