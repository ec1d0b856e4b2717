package com.seldavik.atlastimobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view around a TextLiveView that reports scroll changes and leaves the gesture to the
 * text view while the user drags a quotation handle.
 */
public class MyTxtScrollView extends ScrollView {

    /**
     * Told about every change of the scroll position.
     */
    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private TextLiveView textView;
    private OnScrollListener scrollListener;

    public MyTxtScrollView(Context context) {
        super(context);
    }

    public MyTxtScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTxtScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the text view whose quotation resizing must not be taken over as a scroll.
     */
    public void setTextView(TextLiveView tv) {
        textView = tv;
    }

    /**
     * Sets the listener told about scroll changes; null removes it.
     */
    public void setScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a handle is dragged the moves stay with the text view, in its own coordinates,
        // instead of scrolling.
        if (textView != null && textView.isResizing()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
