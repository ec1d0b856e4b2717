/*
 * Draws a document's quotations as translucent boxes over the text of an Android TextView, and
 * lets the user drag either end of the selected quotation to change its character range. onDraw
 * maps each quotation's absolute start and end character offsets to lines and x positions through
 * the text Layout. It paints a one-line quotation as a single rounded box, and a longer one as a
 * first-line box, full-width middle lines and a last-line box, with handles added for the selected
 * quotation. onTouchEvent shares isResizingLeft, isResizingRight and resizeOffset with onDraw: a
 * touch near an end starts a resize, moves update the offset and redraw a preview, and lifting the
 * finger writes the offset into the quotation and notifies both listeners. init must have run
 * before any quotation is drawn, because it creates the paints and the shared rectangle.
 */
package com.seldavik.atlastimobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.seldavik.atlastimobile.fragments.TxtLiveFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

/**
 * TextView whose drawing is layered with quotation highlights and whose touch handling can be
 * taken over by handle drags while a quotation is selected.
 */
public class TextLiveView extends TextView {

    /**
     * Callback for a quotation whose position was just committed by a finished drag; it runs after
     * the TxtViewerListener has been told.
     */
    public interface TextQuotationResizedListener {

        /**
         * Receives the quotation after its start or end offset and its name have already been
         * rewritten.
         */
        public void updateQPos(Quotation q);

    }

    /**
     * Document whose quotations are drawn; while it is null onDraw paints only the text.
     */
    Doc d;
    /**
     * Fill for quotations that are neither selected nor carry the selected code.
     */
    Paint paint;
    /**
     * Fill for the selected quotation, for quotations carrying the selected code, and for the
     * preview drawn during a drag.
     */
    Paint paintSelected;
    /**
     * Shared by every drawHandle call for bars, knobs and preview text; its style, colour and size
     * change from call to call, so each drawing step sets what it needs first.
     */
    Paint osdPaint;
    Paint bgPaint;

    /**
     * One rectangle reused by every rounded box in onDraw; values left by an earlier box stay in
     * it, so each use sets the sides it depends on.
     */
    RectF rect;

    /**
     * Corner radius in pixels, used for both the x and y rounding.
     */
    static final float roundedCornersRadius = 10.0f;

    /**
     * Quotation that gets handles and that drags resize; onDraw matches it against document
     * quotations by uuid, not by reference.
     */
    Quotation selected;

    /**
     * The name of the code whose quotations are painted like the selected one, or null.
     */
    String selectedCodeName;

    /**
     * Told about text selection changes and about every committed quotation edit.
     */
    TxtLiveFragment.TxtViewerListener listener;
    TextQuotationResizedListener quotationResizedListener;

    /**
     * Set on ACTION_DOWN near the start or end of the selected quotation and cleared on ACTION_UP
     * or ACTION_CANCEL; onDraw and drawHandle read them to choose the preview and the red handle.
     */
    boolean isResizingLeft = false;
    boolean isResizingRight = false;

    /**
     * Character offset under the finger, clamped against the opposite end of the quotation while
     * dragging; stays -1 until the first touch on a view with a selected quotation.
     */
    int resizeOffset = -1;

    Context context;

    /**
     * ARGB colours whose leading byte is the alpha, so both fills are partly transparent and the
     * text stays readable beneath them.
     */
    int qColor = 0x4466AAAA;
    int selectedQColor = 0x55DD2266;

    /**
     * When false, onDraw paints the plain text with no quotation boxes.
     */
    public boolean showQuotations = true;

    /**
     * Keeps the context for the dp-to-pixel conversion in drawHandle; it does not call init.
     */
    public TextLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    /**
     * Creates the paints and the shared rectangle; until it runs, drawing a quotation fails on the
     * null paints.
     */
    public void init() {


        paint = new Paint();
        paint.setColor(qColor);
        paint.setStyle(Paint.Style.FILL);

        paintSelected = new Paint();
        paintSelected.setColor(selectedQColor);
        paintSelected.setStyle(Paint.Style.FILL);

        osdPaint = new Paint();
        osdPaint.setStyle(Paint.Style.STROKE);
        osdPaint.setStrokeWidth(4.0f);
        osdPaint.setColor(selectedQColor);
        // Setting the alpha after the colour makes the handles opaque in the selected hue, while
        // the box fill keeps its own transparency.
        osdPaint.setAlpha(255);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);


        rect = new RectF();

    }

    public void setDoc(Doc d) {

        this.d = d;

    }

    public void setListener(TxtLiveFragment.TxtViewerListener listener) {

        this.listener = listener;

    }

    public void setQuotationResizedListener(TextQuotationResizedListener listener) {

        quotationResizedListener = listener;

    }

    /**
     * Redraws so the handles follow the new selection; null removes them.
     */
    public void setSelected(Quotation q) {

        this.selected = q;

        invalidate();

    }

    /**
     * Paints the quotations that carry the named code like the selected one (null: none).
     */
    public void setSelectedCode(String codeName) {

        // A null name turns the code highlight off, because hasSelectedCode then returns false for
        // every quotation.
        this.selectedCodeName = codeName;

        invalidate();

    }

    /**
     * True only when a code name is set and the quotation has at least one code whose name equals
     * it; a quotation with a null code list is never a match.
     */
    private boolean hasSelectedCode(Quotation q) {

        if (selectedCodeName != null && q.getCodes() != null) {
            for (Code c : q.getCodes()) {
                if (selectedCodeName.equals(c.getName())) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Passes each change of the text selection to the listener after TextView has updated its own
     * state.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (listener != null) {

            listener.onTextSelectionChanged(selStart, selEnd);

        }

    }

    /**
     * Calls super first so that the boxes and handles are painted on top of the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Nothing to overlay when quotations are switched off or the document has none.
        if (!showQuotations || d == null || d.getQuotations() == null || d.getQuotations().size() <= 0) {

            return;

        }

        Layout layout = getLayout();

        for (Quotation q : d.getQuotations()) {

            // Quotations carrying the selected code borrow the selected fill but get no handles;
            // handles follow only from the uuid match below.
            Paint qPaint = hasSelectedCode(q) ? paintSelected : paint;

            String content = getText().toString();

            int startChar = q.getAbsoluteTextStartPos();
            int endChar = q.getAbsoluteTextEndPos();

            // Skips quotations whose range runs past the current text; with 100 characters, a
            // start of 98 and an end of 101 is skipped, while an end of exactly 100 is drawn.
            if (startChar < content.length() && endChar <= content.length()) {

                int startLine = layout.getLineForOffset(startChar);
                int endLine = layout.getLineForOffset(endChar);

                // Layout coordinates are relative to the text area, so the top padding is added to
                // place the boxes on the view's canvas.
                int yStartTop = layout.getLineTop(startLine) + getPaddingTop();
                int yStartBottom = layout.getLineBottom(startLine) + getPaddingTop();

                int yEndTop = layout.getLineTop(endLine) + getPaddingTop();
                int yEndBottom = layout.getLineBottom(endLine) + getPaddingTop();

                // getPrimaryHorizontal gives the x of the character's leading edge, so the box
                // ends just before the character at endChar.
                float xStart = layout.getPrimaryHorizontal(startChar) + getPaddingLeft();
                float xEnd = layout.getPrimaryHorizontal(endChar) + getPaddingLeft();

                // A one-line quotation, unless a drag moves one of its ends onto another line.
                if (startLine == endLine) {

                    // The selected quotation is drawn with handles, and during a drag its preview
                    // is drawn in place of the stored range.
                    if (selected != null && q.getUuid().equals(selected.getUuid())) {

                        if (isResizing()) {

                                int newLine = layout.getLineForOffset(resizeOffset);
                                int newYStartTop = layout.getLineTop(newLine) + getPaddingTop();
                                int newYStartBottom = layout.getLineBottom(newLine) + getPaddingTop();

                                float newX = layout.getPrimaryHorizontal(resizeOffset) + getPaddingLeft();

                                // Left drag: the start follows resizeOffset while the end stays at
                                // endChar and endLine.
                                if (isResizingLeft) {

                                    rect.left = newX;

                                    drawHandle(canvas, newX, newYStartTop, newYStartBottom, true, true);

                                    // The new start is on the end's line, so one box from the new
                                    // start to the old end is enough.
                                    if (newLine == endLine) {

                                        canvas.drawRect(newX, yEndTop, xEnd, yEndBottom, paintSelected);

                                    } else {

                                        int diff = endLine - newLine - 1;

                                        // First line of the preview runs from the new start to the
                                        // view's right edge.
                                        canvas.drawRect(newX, newYStartTop, getRight(), newYStartBottom, paintSelected);

                                        for (int i=1;i<=diff;i++) {

                                            rect.left = getLeft();
                                            rect.top = layout.getLineTop(endLine-i) + getPaddingTop();
                                            rect.bottom = layout.getLineBottom(endLine-i) + getPaddingTop();
                                            rect.right = getRight();

                                            canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                                        }

                                        // Last line runs from the left edge to the fixed end.
                                        canvas.drawRect(getLeft(), yEndTop, xEnd, yEndBottom, paintSelected);

                                    }

                                    drawHandle(canvas, xEnd, yStartTop, yStartBottom, false, false);

                                } else if (isResizingRight) {

                                    // Right drag mirrors the left case: the start stays at
                                    // startChar and the end follows resizeOffset.
                                    rect.right = newX;

                                    drawHandle(canvas, newX, newYStartTop, newYStartBottom, false, true);

                                    if (newLine == startLine) {

                                        canvas.drawRect(xStart, yStartTop, newX, yStartBottom, paintSelected);

                                    } else {

                                        int diff = newLine - startLine - 1;

                                        canvas.drawRect(xStart, yStartTop, getRight(), yStartBottom, paintSelected);

                                        for (int i=1;i<=diff;i++) {

                                            rect.left = getLeft();
                                            rect.top = layout.getLineTop(startLine+i) + getPaddingTop();
                                            rect.bottom = layout.getLineBottom(startLine+i) + getPaddingTop();
                                            rect.right = getRight();

                                            canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                                        }

                                        canvas.drawRect(getLeft(), newYStartTop, newX, newYStartBottom, paintSelected);

                                    }

                                    drawHandle(canvas, xStart, yStartTop, yStartBottom, true, false);

                            }

                        } else {

                            // No drag in progress: one rounded box over the stored range, with
                            // both handles drawn after it so they sit on top.
                            rect.left = xStart;
                            rect.top = yStartTop;
                            rect.right = xEnd;
                            rect.bottom = yStartBottom;

                            canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                            drawHandle(canvas, xStart, yStartTop, yStartBottom, true, false);
                            drawHandle(canvas, xEnd, yStartTop, yStartBottom, false, false);

                        }

                    } else {

                        // Any other one-line quotation: a single rounded box in the fill chosen by
                        // the code match.
                        rect.left = xStart;
                        rect.top = yStartTop;
                        rect.right = xEnd;
                        rect.bottom = yStartBottom;

                        canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, qPaint);

                    }

                } else {

                    int diff = endLine - startLine - 1;

                    // Preset as the first-line box from the start to the right edge; the non-drag
                    // branches below draw it before reusing rect.
                    rect.left = xStart;
                    rect.top = yStartTop;
                    rect.right = getRight();
                    rect.bottom = yStartBottom;

                    if (selected != null && q.getUuid().equals(selected.getUuid())) {

                        if (isResizing()) {

                            int newLine = layout.getLineForOffset(resizeOffset);
                            int newYStartTop = layout.getLineTop(newLine) + getPaddingTop();
                            int newYStartBottom = layout.getLineBottom(newLine) + getPaddingTop();

                            float newX = layout.getPrimaryHorizontal(resizeOffset) + getPaddingLeft();

                            if (isResizingLeft) {

                                rect.left = newX;

                                drawHandle(canvas, newX, newYStartTop, newYStartBottom, true, true);

                                if (newLine == endLine) {

                                    canvas.drawRect(newX, yEndTop, xEnd, yEndBottom, paintSelected);

                                } else {

                                    // Recounted from the dragged start line, because the first
                                    // line of the preview is no longer startLine.
                                    diff = endLine - newLine - 1;

                                    canvas.drawRect(newX, newYStartTop, getRight(), newYStartBottom, paintSelected);

                                    for (int i=1;i<=diff;i++) {

                                        rect.left = getLeft();
                                        rect.top = layout.getLineTop(endLine-i) + getPaddingTop();
                                        rect.bottom = layout.getLineBottom(endLine-i) + getPaddingTop();
                                        rect.right = getRight();

                                        canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                                    }

                                    canvas.drawRect(getLeft(), yEndTop, xEnd, yEndBottom, paintSelected);

                                }

                                // The fixed end handle sits on the end line, since here the end
                                // lies on a different line from the start.
                                drawHandle(canvas, xEnd, yEndTop, yEndBottom, false, false);

                            } else if (isResizingRight) {

                                rect.right = newX;

                                drawHandle(canvas, newX, newYStartTop, newYStartBottom, false, true);

                                if (newLine == startLine) {

                                    canvas.drawRect(xStart, yStartTop, newX, yStartBottom, paintSelected);

                                } else {

                                    // Recounted up to the dragged end line, for the same reason as
                                    // the left case.
                                    diff = newLine - startLine - 1;

                                    canvas.drawRect(xStart, yStartTop, getRight(), yStartBottom, paintSelected);

                                    for (int i=1;i<=diff;i++) {

                                        rect.left = getLeft();
                                        rect.top = layout.getLineTop(startLine+i) + getPaddingTop();
                                        rect.bottom = layout.getLineBottom(startLine+i) + getPaddingTop();
                                        rect.right = getRight();

                                        canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                                    }

                                    canvas.drawRect(getLeft(), newYStartTop, newX, newYStartBottom, paintSelected);

                                }

                                drawHandle(canvas, xStart, yStartTop, yStartBottom, true, false);

                            }

                        } else {

                            // Draws the first-line, last-line and middle boxes, then both handles,
                            // so the handles are not covered by the fill.
                            canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                            rect.left = getLeft();
                            rect.top = yEndTop;
                            rect.bottom = yEndBottom;
                            rect.right = xEnd;

                            canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                            if (diff > 0) {

                                for (int i=1;i<=diff;i++) {

                                    rect.left = getLeft();
                                    rect.top = layout.getLineTop(startLine+i) + getPaddingTop();
                                    rect.bottom = layout.getLineBottom(startLine+i) + getPaddingTop();
                                    rect.right = getRight();

                                    canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, paintSelected);

                                }

                            }

                            drawHandle(canvas, xStart, yStartTop, yStartBottom, true, false);
                            drawHandle(canvas, xEnd, yEndTop, yEndBottom, false, false);

                        }

                    } else {

                        // Non-selected multi-line quotation: first-line box, middle lines, then
                        // the last-line box, all in the fill chosen by the code match.
                        canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, qPaint);

                        if (diff > 0) {

                            for (int i=1;i<=diff;i++) {

                                rect.left = getLeft();
                                rect.top = layout.getLineTop(startLine+i) + getPaddingTop();
                                rect.bottom = layout.getLineBottom(startLine+i) + getPaddingTop();
                                rect.right = getRight();

                                canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, qPaint);

                            }

                        }

                        rect.left = getLeft();
                        rect.top = yEndTop;
                        rect.bottom = yEndBottom;
                        rect.right = xEnd;

                        canvas.drawRoundRect(rect, roundedCornersRadius, roundedCornersRadius, qPaint);

                    }

                }

            }

        }

    }

    /**
     * Draws a 3-pixel vertical bar at x over the line plus a marker. The left handle extends 10
     * pixels above the line, the right one 10 below, with a knob at that tip. The handle being
     * dragged (isActive) instead shows a text preview 35 pixels above the line, or an empty circle
     * there when resizeOffset is 0 or 1. The bar turns red while its side is being dragged.
     */
    private void drawHandle(Canvas canvas, float x, int yTop, int yBottom, boolean left, boolean isActive) {
        // 5 dp converted to pixels so the knob keeps its physical size on any screen density.
        float handleCircleRadius = Util.convertDpToPixel(5.0f, getContext());
        // Each call starts in fill mode; the stroke branches below switch back to fill after their
        // circle.
        osdPaint.setStyle(Paint.Style.FILL);

        if (left) {

            if (isResizingLeft) {
                osdPaint.setColor(Color.RED);
            } else {
                osdPaint.setColor(selectedQColor);
                // selectedQColor carries a low alpha, so the alpha is forced back to opaque for
                // the handle.
                osdPaint.setAlpha(255);
            }
            canvas.drawRect(x - 1.5f, yTop - 10, x + 1.5f, yBottom, osdPaint);

            if (isActive) {

                String content = getText().toString();

                if (resizeOffset > 1) {

                    int previewSize = 4;

                    // Up to 4 characters after the offset, cut to what the text has left; with 50
                    // characters and an offset of 48, previewSize becomes 2 and the text at
                    // offsets 48 and 49 is shown.
                    if (resizeOffset + previewSize > content.length()-1)
                        previewSize = content.length() - resizeOffset;

                    String txtPart = content.substring(resizeOffset, resizeOffset + previewSize);

                    // While dragging the start, the preview shows the text from the new start to
                    // the quotation's end, cut to 4 characters plus "..." when that span is longer
                    // than 6; with offset 10 and end 30 it shows offsets 10 to 13 followed by
                    // "...", while an end of 15 shows all 5 characters.
                    if (isResizingLeft) {

                        int previewEnd = selected.getAbsoluteTextEndPos();

                        String suffix = "";

                        if (previewEnd - resizeOffset > 6) {

                            previewEnd = resizeOffset + 4;
                            suffix = "...";

                        }

                        txtPart = content.substring(resizeOffset, previewEnd) + suffix;

                    }

                    osdPaint.setColor(Color.BLACK);
                    osdPaint.setTextSize(Util.convertDpToPixel(18.0f, context));
                    osdPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    canvas.drawText(txtPart, x, yTop - 35, osdPaint);
                    // Restores the handle colour after the black text.
                    osdPaint.setColor(selectedQColor);

                } else {

                    osdPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, yTop - 35, handleCircleRadius, osdPaint);
                    osdPaint.setStyle(Paint.Style.FILL);

                }

            } else {

                canvas.drawCircle(x, yTop - 10, handleCircleRadius, osdPaint);

            }

        } else {

            // End handle: same scheme as the start handle, mirrored below the line.
            if (isResizingRight) {
                osdPaint.setColor(Color.RED);
            } else {
                osdPaint.setColor(selectedQColor);
                osdPaint.setAlpha(255);
            }

            canvas.drawRect(x - 1.5f, yTop, x + 1.5f, yBottom + 10, osdPaint);

            if (isActive) {

                String content = getText().toString();

                if (resizeOffset > 1) {

                    int previewSize = 4;

                    // Up to 4 characters before the offset, cut at the start of the text.
                    if (resizeOffset - previewSize < 0)
                        previewSize = resizeOffset;

                    String txtPart = content.substring(resizeOffset-previewSize, resizeOffset);

                    if (isResizingRight) {

                        int previewStart = selected.getAbsoluteTextStartPos();

                        String prefix = "";

                        // With start 10 and offset 30, the preview reads "..." followed by offsets
                        // 26 to 29; a span of 6 or fewer characters is shown whole.
                        if (resizeOffset - previewStart > 6) {

                            previewStart = resizeOffset - 4;
                            prefix = "...";

                        }

                        txtPart = prefix + content.substring(previewStart, resizeOffset);

                    }

                    osdPaint.setColor(Color.BLACK);
                    osdPaint.setTextSize(40.0f);
                    osdPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    canvas.drawText(txtPart, x, yTop - 35, osdPaint);
                    osdPaint.setColor(selectedQColor);

                } else {

                    osdPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, yTop - 35, handleCircleRadius, osdPaint);
                    osdPaint.setStyle(Paint.Style.FILL);

                }

            } else {

                // The end handle's knob hangs below the line, opposite the start handle's knob
                // above it.
                canvas.drawCircle(x, yBottom + 10, handleCircleRadius, osdPaint);

            }

        }

    }

    /**
     * Top of the line that holds the offset, in layout coordinates without the view's top padding.
     */
    public int getYForOffset(int offset) {

        int line = getLayout().getLineForOffset(offset);
        return getLayout().getLineTop(line);

    }

    /**
     * While a quotation is selected, drags near its ends resize it instead of reaching TextView;
     * other touches go to the normal TextView handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        boolean handled;

        if (e.getAction() == MotionEvent.ACTION_DOWN) {

            if (selected != null) {

                // Maps the touch point to the character offset nearest to it.
                int tempNewOffset = getOffsetForPosition(e.getX(), e.getY());

                // Keeps a dragged start from passing the end and a dragged end from passing the
                // start; with end 40 a touch at 45 gives 39, and with start 12 a touch at 8 gives
                // 13.
                if (isResizingLeft) {

                    if (tempNewOffset > selected.getAbsoluteTextEndPos()) {

                        tempNewOffset = selected.getAbsoluteTextEndPos() - 1;

                    }

                } else if (isResizingRight) {

                    if (tempNewOffset < selected.getAbsoluteTextStartPos()) {

                        tempNewOffset = selected.getAbsoluteTextStartPos() + 1;

                    }

                }

                final int offset = tempNewOffset;

                // Stored even when the touch grabs neither handle, so drawHandle's preview checks
                // see the last touched offset.
                resizeOffset = tempNewOffset;

                // a touch within a few characters of either end grabs that end's handle
                if (offset >= selected.getAbsoluteTextStartPos()-3 && offset <= selected.getAbsoluteTextStartPos()+1) {

                    // With start 20 the window is offsets 17 to 21; the start is tested first, so
                    // on a very short quotation a touch in both windows grabs the start. Returning
                    // true keeps this down event away from TextView.
                    isResizingLeft = true;

                    invalidate();

                    return true;

                } else if (offset >= selected.getAbsoluteTextEndPos()-1 && offset <= selected.getAbsoluteTextEndPos()+3) {

                    // With end 50 the window is offsets 49 to 53.
                    isResizingRight = true;

                    invalidate();

                    return true;

                }

            }

        } else if (e.getAction() == MotionEvent.ACTION_UP) {

            if (isResizing() && selected != null) {

                // The release point is clamped the same way as on down and move before it is
                // committed.
                int tempNewOffset = getOffsetForPosition(e.getX(), e.getY());

                if (isResizingLeft) {

                    if (tempNewOffset > selected.getAbsoluteTextEndPos()) {

                        tempNewOffset = selected.getAbsoluteTextEndPos() - 1;

                    }

                } else if (isResizingRight) {

                    if (tempNewOffset < selected.getAbsoluteTextStartPos()) {

                        tempNewOffset = selected.getAbsoluteTextStartPos() + 1;

                    }

                }

                resizeOffset = tempNewOffset;

                // Only the dragged end changes; the other end keeps its stored offset.
                if (isResizingLeft) {

                    selected.setAbsoluteTextStartPos(resizeOffset);

                } else if (isResizingRight) {

                    selected.setAbsoluteTextEndPos(resizeOffset);

                }

                // The name becomes the quotation's text, capped at 20 characters plus "..."; a
                // range from 100 to 150 is named with offsets 100 to 119 followed by "...".
                int nameEnd = selected.getAbsoluteTextEndPos();

                boolean shortened = false;

                if (selected.getAbsoluteTextEndPos() - selected.getAbsoluteTextStartPos() > 20) {

                    nameEnd = selected.getAbsoluteTextStartPos() + 20;
                    shortened = true;

                }

                String suffix = "";

                if (shortened)
                    suffix = "...";

                selected.setName(getText().toString().substring(selected.getAbsoluteTextStartPos(), nameEnd) + suffix);
                // Done after the range and the name are updated, so the thumbnail flag and the
                // cache removal happen before either listener sees the quotation.
                selected.requestThumbUpdate = true;

                Quotation.removeFromCache(selected);

                // The fragment listener is told first, then the resize listener.
                if (listener != null) {

                    listener.onQuotationPosEdited(selected);

                }

                if (quotationResizedListener != null) {

                    quotationResizedListener.updateQPos(selected);

                }

                // Clearing the flags here lets this up event fall through to TextView at the end
                // of the method.
                isResizingLeft = false;
                isResizingRight = false;

                invalidate();

            }

        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

            // Each move only updates the preview offset and redraws; the quotation itself does not
            // change until the finger lifts.
            if (isResizing() && selected != null) {

                int tempNewOffset = getOffsetForPosition(e.getX(), e.getY());

                if (isResizingLeft) {

                    if (tempNewOffset > selected.getAbsoluteTextEndPos()) {

                        tempNewOffset = selected.getAbsoluteTextEndPos() - 1;

                    }

                } else if (isResizingRight) {

                    if (tempNewOffset < selected.getAbsoluteTextStartPos()) {

                        tempNewOffset = selected.getAbsoluteTextStartPos() + 1;

                    }

                }

                resizeOffset = tempNewOffset;

                invalidate();

                return true;

            }

        } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {

            // A cancelled drag leaves the quotation as it was and ends the resize.
            isResizingLeft = false;
            isResizingRight = false;

            invalidate();

        }

        // Events left over while a resize flag is still set are reported as unhandled and kept
        // from TextView; all others go to TextView.
        if (isResizing()) {

            handled = false;

        } else {

            handled = super.onTouchEvent(e);

        }

        return handled;

    }

    /**
     * True when the lines holding the quotation's start and end both lie within the vertical band
     * from scrollY to scrollY plus height; false before the text has a layout.
     */
    public boolean isQFullyVisible(Quotation q, int scrollY, int height) {

        boolean result = false;

        Layout layout = getLayout();

        if(layout != null){

            int firstVisibleLineNumber = layout.getLineForVertical(scrollY);
            int lastVisibleLineNumber = layout.getLineForVertical(scrollY + height);

            int startLine = layout.getLineForOffset(q.getAbsoluteTextStartPos());
            int endLine = layout.getLineForOffset(q.getAbsoluteTextEndPos());

            if (startLine >= firstVisibleLineNumber && endLine <= lastVisibleLineNumber) {

                result = true;

            }

        }


        return result;

    }

    /**
     * True while either end of the selected quotation is being dragged.
     */
    public boolean isResizing() {

        return isResizingLeft || isResizingRight;

    }

}
