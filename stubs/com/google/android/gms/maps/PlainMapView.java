// Stand-in for Google Play services: a plain in-memory replacement written for this app, not the
// real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * The plain view of a GoogleMap: a flat background with one small label per marker, coloured by
 * the marker's hue and placed where the camera shows it, and the open info window above its
 * marker. Tapping a label, the info window or the background reports the click to the map.
 */
class PlainMapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFDCE6D2;

    private final GoogleMap map;
    private float touchX = -1;
    private float touchY = -1;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(BACKGROUND);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click without a touch (e.g. performClick) lands in the middle of the view.
                float x = touchX >= 0 ? touchX : getWidth() / 2f;
                float y = touchY >= 0 ? touchY : getHeight() / 2f;
                PlainMapView.this.map.clickMap(PlainMapView.this.map.fromScreen(x, y, getWidth(), getHeight()));
            }
        });
        map.onChange = new Runnable() {
            @Override
            public void run() {
                showMap();
            }
        };
        showMap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** Takes the size it is offered, as a map view does, whatever its labels measure. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getMeasuredWidth(), widthMeasureSpec),
                getDefaultSize(getMeasuredHeight(), heightMeasureSpec));
    }

    /** Rebuilds the labels and the info window from the map. */
    private void showMap() {
        removeAllViews();
        for (final Marker marker : map.getMarkers()) {
            TextView label = new TextView(getContext());
            label.setText(marker.getTitle());
            label.setTextSize(12);
            label.setTextColor(Color.BLACK);
            label.setPadding(6, 2, 6, 2);
            label.setBackgroundColor(Color.HSVToColor(new float[]{marker.getIcon().getHue(), 0.6f, 0.95f}));
            label.setTag(marker);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickMarker(marker);
                }
            });
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        final Marker open = map.infoWindowMarker;
        if (open != null) {
            View window = map.infoWindowView;
            if (window == null) {
                TextView text = new TextView(getContext());
                text.setText(open.getTitle());
                text.setTextColor(Color.BLACK);
                text.setBackgroundColor(Color.WHITE);
                text.setPadding(12, 8, 12, 8);
                window = text;
            }
            if (window.getParent() != null) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            window.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickInfoWindow(open);
                }
            });
            ViewGroup.LayoutParams lp = window.getLayoutParams();
            addView(window, lp != null ? new LayoutParams(lp) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Places each label centred on its marker's point and the info window just above it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Marker open = map.infoWindowMarker;
        int labelTop = 0;
        int labelX = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof Marker) {
                PointF p = map.toScreen(((Marker) child.getTag()).getPosition(), width, height);
                int x = Math.round(p.x) - child.getMeasuredWidth() / 2;
                int y = Math.round(p.y) - child.getMeasuredHeight() / 2;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                if (child.getTag() == open) {
                    labelTop = y;
                    labelX = Math.round(p.x);
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getTag() instanceof Marker)) {
                int x = labelX - child.getMeasuredWidth() / 2;
                int y = labelTop - child.getMeasuredHeight();
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }
}
