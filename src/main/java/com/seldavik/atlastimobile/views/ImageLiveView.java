/*
 * Displays one bitmap in an ImageView under a pan-and-zoom matrix and draws rectangular quotations
 * over it, letting the user select, create, move and resize them by touch. Quotation corners are
 * stored in full-resolution image coordinates and converted to and from view coordinates through
 * the current image matrix and the decode sample size. Touches go first to a gesture detector and
 * a scale detector, whose callbacks start an edit by setting a create, move or resize start point;
 * onTouchEvent then tracks the finger and commits the edit on release, while onDraw paints a live
 * preview. Sizing the view fits the bitmap, loading it in the background from imgPath if none is
 * set, and reapplies a remembered zoom and selection. Changes are reported through an
 * ImageLiveViewListener, which must be set before any selection is made.
 */
package com.seldavik.atlastimobile.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.listener.LiveViewListener;
import com.seldavik.atlastimobile.model.AtlasBitmap;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.ImageQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ImageLiveView extends ImageView {
	Context context;
	/**
	 * Image matrix for the displayed bitmap; every conversion, drawing call and clamp reads it,
	 * and it is pushed to the ImageView with setImageMatrix after changes.
	 */
	Matrix matrix = new Matrix();
	/**
	 * centerImgPointF is the image point at the view centre, recomputed on each draw;
	 * lastCenterImgPointF is set from outside and, when present, wins over it when initialZoom
	 * restores a zoom, after which it is cleared.
	 */
	public PointF lastCenterImgPointF = null, centerImgPointF = null;
	PointF centerViewPointF = null;
	/**
	 * Relative zoom of the last drawn frame and a second remembered zoom; initialZoom reapplies
	 * whichever is above 1, preferring lastScale, and 1 in both means there is no zoom to restore.
	 */
	public float lastScale = 1, configProofLastScale = 1;
	float[] matrixValues;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	/**
	 * Corner being dragged during a resize, one of the HANDLE_ constants, or -1 when no resize is
	 * active.
	 */
	int handleCorner = -1;
	final static int HANDLE_LEFT_TOP = 0;
	final static int HANDLE_LEFT_BOTTOM = 1;
	final static int HANDLE_RIGHT_TOP = 2;
	final static int HANDLE_RIGHT_BOTTOM = 3;
	PointF last = new PointF();
	/**
	 * A non-null start point marks the edit in progress. Create points are the view corners of the
	 * dragged rectangle; move points are the region centre and the finger; resize start is the
	 * grabbed handle, and fixPoint is the opposite corner that stays put.
	 */
	PointF createQStart, createQEnd;
	PointF moveQStart, moveQEnd;
	PointF moveQStartTopLeft, moveQStartBottomRight;
	PointF resizeQStart, resizeQEnd;
	PointF fixPoint;
	PointF start = new PointF();
	/**
	 * Zoom on top of the fit-to-view scale set by initialZoom; saveScale stays within minScale and
	 * maxScale, so 1 is the fitted image and 50 is fifty times that.
	 */
	float minScale = 1f;
	float maxScale = 50f;
	float saveScale = 1f;
	/**
	 * right and bottom are the largest leftward and upward translation allowed at the current
	 * zoom; origWidth and origHeight are the fitted image size on screen at saveScale 1; the bm
	 * sizes are the decoded bitmap and the origBm sizes are those times inSampleSize.
	 */
	float right, bottom, origWidth, origHeight, bmWidth, bmHeight,
			origBmWidth, origBmHeight;
	/**
	 * Empty margin on each side of the fitted image, along x and y, when its aspect ratio differs
	 * from the view's.
	 */
	float redundantXSpace, redundantYSpace;
	float viewWidth, viewHeight;
	/**
	 * Half the side, in pixels, of the square around each corner in which a press grabs that
	 * corner for resizing.
	 */
	static final int TOUCHABLE_RADIUS = 40;
	static final int CLICK_DIFF = 5;
	/**
	 * Index into qs of the selected quotation, or -1; it must be recomputed whenever qs is
	 * re-sorted.
	 */
	int selectedQIndex = -1;
	/**
	 * Quotation index to select on the next initialZoom; it is reset to -1 once applied.
	 */
	public int initalSelectedQ = -1;
	/**
	 * When set, onDraw highlights every quotation carrying a code of this name.
	 */
	String selectedCodeName = null;
	ArrayList<Quotation> qs;
	Paint elementPaint, osdPaint, textPaint;
	float handleSize = Util.convertDpToPixel(4, getContext());
	/**
	 * Downsampling factor of the decoded bitmap; it must be set before setImageBitmap so the
	 * full-resolution sizes and point conversions use the right factor.
	 */
	int inSampleSize = 1;
	HashMap<Integer, Quotation> selectedQs = new HashMap<Integer, Quotation>();
	boolean showQuotations = true;
	RectF qRect;
	public boolean isRecycled = false;
	Handler handler;
	ImageLiveViewListener liveViewListener;
	boolean isAnimatingLongPress = false;
	/**
	 * Counts down from 10 while the long-press circle shrinks and is restored to 10 when the
	 * animation ends.
	 */
	int longPressAninamtionStep = 10;
	LongPressAnimator longPressAnimator = null;
	boolean isAnimatingZoom = false;
	/**
	 * Remaining zoom animation steps, restored to ANIMATE_ZOOM_STEPS when an animation finishes.
	 */
	int animateZoomStep = ANIMATE_ZOOM_STEPS;
	float zoomToScaleFactor = -1, zoomToFocusX = -1, zoomToFocusY = -1;
	float zoomToStepDistanceX = -1, zoomToStepDistanceY = -1;
	boolean isLoadingBitmap = false;
	boolean isUpdatingQList = false;
	static final int ANIMATE_ZOOM_STEPS = 20;

	public ImageLiveView(Context context, AttributeSet attr) {

		super(context, attr);
		this.context = context;
		initView();
	}

	/**
	 * Called from the constructor; qs is only created when none has been set, so an existing list
	 * survives.
	 */
	public void initView() {
		super.setClickable(true);
		this.isRecycled = false;
		handler = new Handler();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new MyGestureListener());
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		if (qs == null) {
			qs = new ArrayList<Quotation>();
		}

		osdPaint = new Paint();
		osdPaint.setStyle(Paint.Style.STROKE);
		osdPaint.setStrokeWidth(4);
		osdPaint.setColor(Color.RED);
		osdPaint.setAlpha(255);

		elementPaint = new Paint();
		elementPaint.setColor(getResources().getColor(R.color.img_q));
		elementPaint.setAlpha(100);

		textPaint = new Paint();
		textPaint.setTextSize(Util.convertDpToPixel(8, context));
		textPaint.setColor(Color.WHITE);
		qRect = new RectF();
	}

	/**
	 * The detectors see each event first, so onDown, onLongPress and onScale have already set or
	 * refused an edit before the switch below reads the edit start points.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		matrix.getValues(matrixValues);

		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			start.set(last);
			break;

		case MotionEvent.ACTION_MOVE:
			// Creating: the finger is clamped to the image's on-screen bounds, so the new
			// rectangle cannot extend past the image.
			if (createQStart != null) {
				PointF viewLeftTopImg = imgPointToViewPointF(new PointF(0, 0));
				PointF viewRightBottomImg = imgPointToViewPointF(new PointF(
						origBmWidth, origBmHeight));

				float x = event.getX();
				float y = event.getY();

				if (x < viewLeftTopImg.x) {
					x = viewLeftTopImg.x;
				}

				if (x > viewRightBottomImg.x) {
					x = viewRightBottomImg.x;
				}

				if (y < viewLeftTopImg.y) {
					y = viewLeftTopImg.y;
				}

				if (y > viewRightBottomImg.y) {
					y = viewRightBottomImg.y;
				}

				if (createQEnd == null) {
					createQEnd = new PointF(x, y);
				} else {
					createQEnd.x = x;
					createQEnd.y = y;
				}

				// switchX and switchY record whether the finger is left of or above the start, so
				// drawing and addQuotation can swap the corners into a top-left and bottom-right
				// pair.
				switchX = false;
				switchY = false;
				if (createQStart.x > createQEnd.x) {
					switchX = true;
				}

				if (createQStart.y > createQEnd.y) {
					switchY = true;
				}
			} else if (resizeQStart != null) {
				PointF viewLeftTopImg = imgPointToViewPointF(new PointF(0, 0));
				PointF viewRightBottomImg = imgPointToViewPointF(new PointF(
						origBmWidth, origBmHeight));

				float x = event.getX();
				float y = event.getY();

				if (x < viewLeftTopImg.x) {
					x = viewLeftTopImg.x;
				}

				if (x > viewRightBottomImg.x) {
					x = viewRightBottomImg.x;
				}

				if (y < viewLeftTopImg.y) {
					y = viewLeftTopImg.y;
				}

				if (y > viewRightBottomImg.y) {
					y = viewRightBottomImg.y;
				}

				if (resizeQEnd == null) {
					resizeQEnd = new PointF(x, y);
				} else {
					resizeQEnd.x = x;
					resizeQEnd.y = y;
				}
			} else if (moveQStart != null) {
				PointF viewLeftTopImg = imgPointToViewPointF(new PointF(0, 0));
				PointF viewRightBottomImg = imgPointToViewPointF(new PointF(
						origBmWidth, origBmHeight));

				float x = event.getX();
				float y = event.getY();
				PointF rb = new PointF(qs.get(selectedQIndex).getEndX(), qs
						.get(selectedQIndex).getEndY());
				PointF lt = new PointF(qs.get(selectedQIndex).getStartX(), qs
						.get(selectedQIndex).getStartY());

				// Region size in view pixels, so the clamp below keeps the centre at least half a
				// region from each image edge. Example: an image spanning x 0 to 1000 on screen
				// and a 200 pixel wide region limit the finger to x 100 to 900.
				float qWidth = imgPointToViewPointF(rb).x
						- imgPointToViewPointF(lt).x;
				float qHeight = imgPointToViewPointF(rb).y
						- imgPointToViewPointF(lt).y;

				if (x < viewLeftTopImg.x + qWidth / 2) {
					x = viewLeftTopImg.x + qWidth / 2;
				}

				if (x > viewRightBottomImg.x - qWidth / 2) {
					x = viewRightBottomImg.x - qWidth / 2;
				}

				if (y < viewLeftTopImg.y + qHeight / 2) {
					y = viewLeftTopImg.y + qHeight / 2;
				}

				if (y > viewRightBottomImg.y - qHeight / 2) {
					y = viewRightBottomImg.y - qHeight / 2;
				}

				// moveQEnd is the finger and the region is drawn with its centre under it, so the
				// offset from moveQStart, the original centre, is the move distance.
				if (moveQEnd == null) {
					moveQEnd = new PointF(x, y);
				} else {
					moveQEnd.x = x;
					moveQEnd.y = y;
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			last.set(event.getX(), event.getY());
			start.set(last);
			break;

		case MotionEvent.ACTION_UP:
			// addQuotation reads createQStart and createQEnd, so it must run before they are
			// cleared.
			if (createQStart != null) {
				addQuotation(createQStart, createQEnd, null);
				createQStart = null;
				createQEnd = null;
			}
			// An edit is committed only while a quotation is selected; its state is cleared either
			// way so the next gesture starts fresh.
			if (resizeQStart != null) {
				if (selectedQIndex >= 0) {
					resizeQuotation(qs.get(selectedQIndex));
				}
				resizeQStart = null;
				resizeQEnd = null;
				handleCorner = -1;
			}

			if (moveQStart != null) {
				if (selectedQIndex >= 0) {
					moveQuotation(qs.get(selectedQIndex));
				}
				moveQStart = null;
				moveQEnd = null;
				fixPoint = null;
			}

			float xDiff = Math.abs(curr.x - start.x);
			float yDiff = Math.abs(curr.y - start.y);
			break;
		}

		setImageMatrix(matrix);
		invalidate();

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showQuotations && getDrawable() != null) {

			if (qs != null) {
				// Selection by index makes a quotation editable; matching the selected code name
				// only highlights it.
				for (int i = 0; i < qs.size(); i++) {
					boolean selected = false;
					boolean editable = false;
					Quotation q = qs.get(i);
					if (selectedQIndex == i) {
						selected = true;
						editable = true;
					} else if (selectedCodeName != null) {

						ArrayList<Code> cs = q.getCodes();
						if (cs != null && cs.size() > 0) {
							for (int j = 0; j < cs.size(); j++) {
								if (selectedCodeName.equals(cs.get(j).getName())) {
									selected = true;
									break;
								}
							}
						}
					}

					// Off-screen quotations are skipped, and the one being moved is left out
					// because its shifted outline is drawn below instead.
					if (isQVisible(q) && !(selected && moveQStart != null)) {
						drawQuotation(canvas, q, selected, editable);
					}
				}
			}

			// Live preview of the rectangle being created, with corners swapped per switchX and
			// switchY, drawn as black and yellow outlines offset by 1 and 2 pixels over a
			// translucent fill.
			if (createQStart != null) {
				float startX = createQStart.x;
				float startY = createQStart.y;
				float endX = createQEnd.x;
				float endY = createQEnd.y;

				if (switchX) {
					startX = createQEnd.x;
					endX = createQStart.x;
				}

				if (switchY) {
					startY = createQEnd.y;
					endY = createQStart.y;
				}

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1f);
				elementPaint.setColor(Color.BLACK);
				qRect.left = (startX + 1);
				qRect.top = (startY + 1);
				qRect.bottom = (endY + 1);
				qRect.right = (endX + 1);
				canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.YELLOW);
				qRect.left = (startX + 2);
				qRect.top = (startY + 2);
				qRect.bottom = (endY + 2);
				qRect.right = (endX + 2);
				canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

				elementPaint.setColor(Color.LTGRAY);
				elementPaint.setAlpha(70);
				elementPaint.setStyle(Style.FILL);
				canvas.drawRect(startX, startY, endX, endY, elementPaint);

				// Long-press feedback: a red circle on the new rectangle's corner with radius step
				// times 18, so it shrinks from 180 pixels by 18 on each tick.
				if (isAnimatingLongPress) {
					osdPaint.setColor(Color.RED);
					canvas.drawCircle(createQEnd.x, createQEnd.y,
							(longPressAninamtionStep * 18), osdPaint);
				}
			} else if (resizeQStart != null) {
				// Resize preview: a rectangle between the fixed corner and the dragged one, with
				// arguments ordered per handle so left and top come first while the finger stays
				// on its side.
				elementPaint.setColor(getResources().getColor(
						R.color.img_q_selected));
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(5);
				elementPaint.setAlpha(200);

				float endX = resizeQEnd.x;
				float endY = resizeQEnd.y;
				switch (handleCorner) {
				case HANDLE_LEFT_TOP:
					canvas.drawRect(endX, endY, fixPoint.x, fixPoint.y,
							elementPaint);
					break;
				case HANDLE_LEFT_BOTTOM:
					canvas.drawRect(endX, fixPoint.y, fixPoint.x, endY,
							elementPaint);
					break;
				case HANDLE_RIGHT_TOP:
					canvas.drawRect(fixPoint.x, endY, endX, fixPoint.y,
							elementPaint);
					break;
				case HANDLE_RIGHT_BOTTOM:
					canvas.drawRect(fixPoint.x, fixPoint.y, endX, endY,
							elementPaint);
					break;
				}

				// The paint is shared with drawQuotation, so it is put back to the normal region
				// colour and fill.
				elementPaint.setColor(getResources().getColor(
						R.color.img_q));
				elementPaint.setStyle(Style.FILL);
			} else if (moveQStart != null) {
				elementPaint.setColor(getResources().getColor(
						R.color.img_q_selected));
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(5);
				elementPaint.setAlpha(200);

				// The moved outline is the original rectangle shifted by the finger's offset from
				// the original centre, with a line back to that centre.
				float deltaX = moveQEnd.x - moveQStart.x;
				float deltaY = moveQEnd.y - moveQStart.y;

				canvas.drawRect(moveQStartTopLeft.x + deltaX, moveQStartTopLeft.y
						+ deltaY, moveQStartBottomRight.x + deltaX,
						moveQStartBottomRight.y + deltaY, elementPaint);

				canvas.drawLine(moveQEnd.x, moveQEnd.y, moveQStart.x,
						moveQStart.y, elementPaint);

				elementPaint.setColor(getResources().getColor(R.color.img_q));
				elementPaint.setStyle(Style.FILL);
			}
		}

		if (isAnimatingLongPress) {

		}

		// Records the image point at the view centre and the current zoom after each draw;
		// initialZoom uses them to restore the view after a size change.
		if (centerViewPointF == null) {
			centerViewPointF = new PointF(viewWidth / 2, viewHeight / 2);
			centerImgPointF = viewPointToImgPointF(centerViewPointF);
		} else {
			centerViewPointF.x = viewWidth / 2;
			centerViewPointF.y = viewHeight / 2;
			centerImgPointF = viewPointToImgPointF(centerViewPointF);
		}

		lastScale = saveScale;
	}

	/**
	 * Corner order of the rectangle being created; set on each move and cleared by addQuotation.
	 */
	boolean switchX = false;
	boolean switchY = false;

	/**
	 * Draws one quotation in one of three styles: selected, with a double outline and, when
	 * editable, handles at four corners and the centre; dimmed, as a plain translucent box while
	 * something else is selected, filtered or being created; otherwise a translucent box with
	 * black and white borders. A selected quotation gets no outline during a resize, since the
	 * resize preview stands in for it.
	 */
	private void drawQuotation(Canvas canvas, Quotation q, boolean selected,
			boolean editable) {

		PointF startPointView = imgPointToViewPointF(new PointF(
				q.getStartX(), q.getStartY()));
		PointF endPointView = imgPointToViewPointF(new PointF(q.getEndX(),
				q.getEndY()));

		float width = endPointView.x - startPointView.x;
		float height = endPointView.y - startPointView.y;
		PointF centerPointView = new PointF(startPointView.x + width / 2,
				startPointView.y + height / 2);

		if (selected) {
			elementPaint.setColor(Color.LTGRAY);
			elementPaint.setAlpha(255);
			if (resizeQStart == null) {
				// draw selected region
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1f);
				elementPaint.setColor(Color.BLACK);
				qRect.left = (startPointView.x + 1);
				qRect.top = (startPointView.y + 1);
				qRect.bottom = (endPointView.y + 1);
				qRect.right = (endPointView.x + 1);
				canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.YELLOW);
				qRect.left = (startPointView.x + 2);
				qRect.top = (startPointView.y + 2);
				qRect.bottom = (endPointView.y + 2);
				qRect.right = (endPointView.x + 2);
				canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

				if (editable) {
					// draw selection handles
					elementPaint.setColor(getResources().getColor(R.color.img_q));
					elementPaint.setStyle(Style.STROKE);
					elementPaint.setStrokeWidth(3);
					canvas.drawRect(startPointView.x - handleSize,
							startPointView.y - handleSize, startPointView.x
									+ handleSize, startPointView.y + handleSize,
							elementPaint);
					canvas.drawRect(endPointView.x - handleSize,
							startPointView.y - handleSize, endPointView.x
									+ handleSize, startPointView.y + handleSize,
							elementPaint);
					canvas.drawRect(startPointView.x - handleSize,
							endPointView.y - handleSize, startPointView.x
									+ handleSize, endPointView.y + handleSize,
							elementPaint);
					canvas.drawRect(endPointView.x - handleSize, endPointView.y
							- handleSize, endPointView.x + handleSize,
							endPointView.y + handleSize, elementPaint);
					canvas.drawRect(centerPointView.x - handleSize,
							centerPointView.y - handleSize, centerPointView.x
									+ handleSize, centerPointView.y + handleSize,
							elementPaint);
					elementPaint.setColor(Color.LTGRAY);
					elementPaint.setAlpha(100);
					elementPaint.setStyle(Style.FILL);
				}
			}
		} else if (selectedQIndex > -1 || selectedCodeName != null
				|| createQStart != null) {
			qRect.left = (startPointView.x);
			qRect.top = (startPointView.y);
			qRect.bottom = (endPointView.y);
			qRect.right = (endPointView.x);
			elementPaint.setColor(Color.LTGRAY);
			elementPaint.setAlpha(90);
			elementPaint.setStyle(Style.FILL);
			canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);
		} else {
			// draw region

			// draw transparent region
			qRect.left = (startPointView.x);
			qRect.top = (startPointView.y);
			qRect.bottom = (endPointView.y);
			qRect.right = (endPointView.x);
			elementPaint.setColor(Color.LTGRAY);
			elementPaint.setAlpha(90);
			elementPaint.setStyle(Style.FILL);
			canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

			// draw black border
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setStrokeWidth(1f);
			elementPaint.setColor(Color.BLACK);
			elementPaint.setAlpha(255);
			qRect.left = (startPointView.x - 1);
			qRect.top = (startPointView.y - 1);
			qRect.bottom = (endPointView.y + 1);
			qRect.right = (endPointView.x + 1);
			canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);

			// draw white border
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setColor(Color.WHITE);
			elementPaint.setAlpha(255);
			qRect.left = (startPointView.x - 2);
			qRect.top = (startPointView.y - 2);
			qRect.bottom = (endPointView.y + 2);
			qRect.right = (endPointView.x + 2);
			canvas.drawRoundRect(qRect, 5f, 5f, elementPaint);
		}

		qRect.left = (startPointView.x);
		qRect.top = (startPointView.y);
		qRect.bottom = (endPointView.y);
		qRect.right = (endPointView.x);

		// The name is drawn inside the top-left corner, 5 dp across and 20 dp down.
		if (q.getName() != null && !"".equals(q.getName())) {
			canvas.drawText(q.getName(),
					(startPointView.x + Util.convertDpToPixel(5, context)),
					(startPointView.y + 2 * Util.convertDpToPixel(10, context)),
					textPaint);
		}

		// Code bars appear only when nothing is selected or filtered, or on the selected quotation
		// itself.
		if ((selectedCodeName == null && selectedQIndex == -1) || selected) {
			// paint a color bar for each code
			ArrayList<Code> cs = q.getCodes();
			if (cs != null && cs.size() > 0) {
				// Each bar gets an equal share of the width less 2 pixel gaps, capped at half the
				// width. Example: width 100 with one code gives 98, capped to 50; with three
				// codes, 31.3 each against a cap of 48.
				float maxWidth = (width - ((cs.size() - 1) * 2)) / 2;
				float cWidth = (width - cs.size() * 2) / cs.size();
				if (cWidth > maxWidth) {
					cWidth = maxWidth;
				}
				for (int i = 0; i < cs.size(); i++) {
					// A code whose colour is -1 gets no bar but still takes its slot.
					if (cs.get(i).getColor() != -1) {
						osdPaint.setColor(cs.get(i).getColor());
						osdPaint.setStyle(Style.FILL);
						int leftMargin = 0;
						if (i == 0) {
							leftMargin = 3;
						}
						canvas.drawRect(leftMargin + startPointView.x + i
								* cWidth + 2, startPointView.y + 4,
								startPointView.x + i * cWidth + cWidth,
								startPointView.y + Util.convertDpToPixel(6, context),
								osdPaint);
					}
				}
			}
		}
	}

	/**
	 * True when the region overlaps the view at all, judged by its on-screen corners; partly
	 * visible regions count.
	 */
	private boolean isQVisible(Quotation q) {
		PointF startPointView = imgPointToViewPointF(new PointF(
				q.getStartX(), q.getStartY()));
		PointF endPointView = imgPointToViewPointF(new PointF(q.getEndX(),
				q.getEndY()));

		if (startPointView.x > viewWidth || startPointView.y > viewHeight
				|| endPointView.x < 0 || endPointView.y < 0) {
			return false;
		}

		return true;
	}

	/**
	 * True only when the whole region lies inside the view.
	 */
	private boolean isQFullyVisible(Quotation q) {
		PointF startPointView = imgPointToViewPointF(new PointF(
				q.getStartX(), q.getStartY()));
		PointF endPointView = imgPointToViewPointF(new PointF(q.getEndX(),
				q.getEndY()));

		if (startPointView.x < 0 || startPointView.y < 0
				|| endPointView.x >= viewWidth || endPointView.y >= viewHeight) {
			return false;
		}

		return true;
	}

	/**
	 * Records the decoded size and, scaled by the current inSampleSize, the full-resolution size;
	 * a null bitmap leaves the old sizes in place.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			bmWidth = bm.getWidth();
			bmHeight = bm.getHeight();

			origBmWidth = bmWidth * inSampleSize;
			origBmHeight = bmHeight * inSampleSize;
		}

		super.setImageBitmap(bm);
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	/**
	 * Starts the shrinking circle; it runs on the handler, so nothing animates once recycleLV has
	 * dropped it.
	 */
	private void animateLongPressed() {
		this.isAnimatingLongPress = true;
		longPressAnimator = null;
		this.longPressAnimator = new LongPressAnimator();
		if (handler != null) {
			handler.post(longPressAnimator);
		}
	}

	/**
	 * scaleFactor is a target matrix scale and focusX/focusY are the image coordinates of the
	 * point to bring toward the view centre.
	 */
	private void animateZoom(float scaleFactor, float focusX, float focusY) {
		this.isAnimatingZoom = true;
		zoomToScaleFactor = scaleFactor;
		zoomToFocusX = focusX;
		zoomToFocusY = focusY;
		zoomAnimator = null;
		this.zoomAnimator = new ZoomAnimator();
		if (handler != null) {
			handler.post(zoomAnimator);
		}
	}

	ZoomAnimator zoomAnimator;

	/**
	 * Each run applies a step factor of 1 plus the remaining scale gap over the remaining steps,
	 * pans by the focus's remaining distance from the centre over the same count, then reposts
	 * itself after 30 ms. Example: a gap of 2 with 20 steps left gives a factor of 1 + 2/20 = 1.1.
	 */
	private class ZoomAnimator implements Runnable {
		@Override
		public void run() {
			try {
				if (animateZoomStep > 0) {
					matrix.getValues(matrixValues);
					float scale = matrixValues[Matrix.MSCALE_X];
					PointF currImgPoint = viewPointToImgPointF(new PointF(
							viewWidth / 2, viewHeight / 2));
					float scaleDiff = zoomToScaleFactor - scale;
					PointF zoomFocusViewPoint = imgPointToViewPointF(new PointF(
							zoomToFocusX, zoomToFocusY));
					float xDiff = zoomFocusViewPoint.x - viewWidth / 2;
					float yDiff = zoomFocusViewPoint.y - viewHeight / 2;

					zoomToStepDistanceX = (xDiff / animateZoomStep);
					zoomToStepDistanceY = (yDiff / animateZoomStep);
					float tempScale = 1 + scaleDiff / animateZoomStep;
					zoom(tempScale);

					// myScrollBy negates its distances, so a positive difference shifts the image
					// left or up, drawing the focus toward the centre; the pan is clamped like any
					// scroll.
					myScrollBy(zoomToStepDistanceX, zoomToStepDistanceY,
							new PointF(currImgPoint.x, currImgPoint.y));
					setImageMatrix(matrix);

					animateZoomStep--;

					if (handler != null) {
						handler.postDelayed(this, 30);
					}
				} else {
					animateZoomStep = ANIMATE_ZOOM_STEPS;
					zoomToScaleFactor = -1;
					zoomToFocusX = -1;
					zoomToFocusY = -1;
					zoomToStepDistanceX = -1;
					zoomToStepDistanceY = -1;
					isAnimatingZoom = false;
					zoomAnimator = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Ticks every 30 ms, redrawing each time, until the step count reaches zero after ten ticks,
	 * then clears the flag.
	 */
	private class LongPressAnimator implements Runnable {
		@Override
		public void run() {
			longPressAninamtionStep--;
			invalidate();
			if (longPressAninamtionStep > 0) {
				if (handler != null) {
					handler.postDelayed(this, 30);
				}
			} else {
				longPressAninamtionStep = 10;
				isAnimatingLongPress = false;
			}
		}
	}

	/**
	 * Selects the quotation silently, without notifying or scrolling, then asks the listener to
	 * show its details; pos must be a valid index into qs.
	 */
	public void showQuotationDetails(int pos) {
		setCurrentQIndex(pos, false, false);
		liveViewListener.onShowQuotationDetails(qs.get(selectedQIndex), false);
	}

	/**
	 * Passing -1 for the focus makes zoomTo scale about the view centre.
	 */
	void zoom(float scaleFactor) {
		zoomTo(scaleFactor, -1f, -1f);
	}

	/**
	 * Multiplies the relative zoom by scaleFactor, clamping it to minScale..maxScale and shrinking
	 * the factor to match. Example: saveScale 40 times 1.5 would be 60, so it becomes 50 and the
	 * applied factor 50/40 = 1.25.
	 */
	void zoomTo(float scaleFactor, float focusX, float focusY) {
		float origScale = saveScale;
		saveScale *= scaleFactor;

		if (saveScale > maxScale) {
			saveScale = maxScale;
			scaleFactor = maxScale / origScale;
		} else if (saveScale < minScale) {
			saveScale = minScale;
			scaleFactor = minScale / origScale;
		}

		// Translations are kept between the negatives of these limits and 0, so the zoomed image
		// never leaves a gap at an edge it covers.
		right = viewWidth * saveScale - viewWidth - (redundantXSpace * 2)
				* saveScale;
		bottom = viewHeight * saveScale - viewHeight - (redundantYSpace * 2)
				* saveScale;

		// While the zoomed image is still narrower or shorter than the view, zoom is about the
		// view centre and, when zooming out, only the axis that overflows the view is pulled back
		// within its bounds.
		if (origWidth * saveScale <= viewWidth
				|| origHeight * saveScale <= viewHeight) {
			matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2,
					viewHeight / 2);

			if (scaleFactor < 1) {
				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				if (scaleFactor < 1) {

					if (Math.round(origWidth * saveScale) < viewWidth) {

						if (y < -bottom) {
							matrix.postTranslate(0, -(y + bottom));
						} else if (y > 0) {
							matrix.postTranslate(0, -y);
						}
					} else {
						if (x < -right) {
							matrix.postTranslate(-(x + right), 0);
						} else if (x > 0) {
							matrix.postTranslate(-x, 0);
						}
					}

				}
			}
		} else {
			// Once the image covers the view, zoom follows the pinch focus, and zooming out pulls
			// both axes back inside their bounds.
			if (focusX > -1 && focusY > -1) {
				matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			} else {
				matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2,
						viewHeight / 2);
			}

			matrix.getValues(matrixValues);
			float x = matrixValues[Matrix.MTRANS_X];
			float y = matrixValues[Matrix.MTRANS_Y];
			if (scaleFactor < 1) {
				if (x < -right) {
					matrix.postTranslate(-(x + right), 0);
				} else if (x > 0) {
					matrix.postTranslate(-x, 0);
				}

				if (y < -bottom) {
					matrix.postTranslate(0, -(y + bottom));
				} else if (y > 0) {
					matrix.postTranslate(0, -y);
				}
			}
		}

		// Zoom changes which quotations are on screen, so a dynamic list is refreshed.
		if (liveViewListener != null && liveViewListener.isDynamicQList()) {
			updateQList();
		}
	}

	/**
	 * Pans by the scroll distances, negated because GestureDetector reports the old position minus
	 * the new one. When the scaled width is below the view width x is frozen, otherwise when the
	 * height is, y is frozen; each moving axis is clamped between -right or -bottom and 0.
	 * Example: x of -10 and a shift of +30 would reach 20, so the shift is cut to 10, stopping the
	 * left edge at 0.
	 */
	private void myScrollBy(float dX, float dY, PointF curr) {

		matrix.getValues(matrixValues);
		float x = matrixValues[Matrix.MTRANS_X];
		float y = matrixValues[Matrix.MTRANS_Y];

		dY = -dY;
		dX = -dX;

		float scaleWidth = Math.round(origWidth * saveScale);
		float scaleHeight = Math.round(origHeight * saveScale);

		if (scaleWidth < viewWidth) {
			dX = 0;
			if ((y + dY) > 0) {
				dY = -y;
			} else if (y + dY < -bottom) {
				dY = -(y + bottom);
			}
		} else if (scaleHeight < viewHeight) {
			dY = 0;
			if ((x + dX) > 0) {
				dX = -x;
			} else if ((x + dX) < -right) {
				dX = -(x + right);
			}
		} else {
			if ((x + dX) > 0) {
				dX = -x;
			} else if ((x + dX) < -right) {
				dX = -(x + right);
			}

			if ((y + dY) > 0) {
				dY = -y;
			} else if ((y + dY) < -bottom) {
				dY = -(y + bottom);
			}
		}

		matrix.postTranslate(dX, dY);
		last.set(curr.x, curr.y);

		if (liveViewListener != null && liveViewListener.isDynamicQList()) {
			updateQList();
		}
	}

	/**
	 * Every size change refits the image, which also restores zoom and selection.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initialZoom(w, h);
	}

	/**
	 * Fits the bitmap to the view keeping its aspect ratio and centring it. Example: a 1080 by
	 * 1920 view and a 2000 by 1000 bitmap give scale min(0.54, 1.92) = 0.54, a 540 pixel tall
	 * image and a 690 pixel margin above and below.
	 */
	private void initialZoom(int w, int h) {
		viewWidth = w;
		viewHeight = h;

		if (bmWidth > 0 && bmHeight > 0) {
			float scaleX = viewWidth / bmWidth;
			float scaleY = viewHeight / bmHeight;
			float scale = Math.min(scaleX, scaleY);
			// The matrix is rebuilt from scratch, so saveScale returns to 1; any earlier zoom is
			// reapplied below through zoomTo.
			saveScale = 1;

			redundantYSpace = viewHeight - (scale * bmHeight);
			redundantXSpace = viewWidth - (scale * bmWidth);
			redundantYSpace /= 2;
			redundantXSpace /= 2;

			origWidth = viewWidth - 2 * redundantXSpace;
			origHeight = viewHeight - 2 * redundantYSpace;
			right = viewWidth * saveScale - viewWidth - (redundantXSpace * 2)
					* saveScale;
			bottom = viewHeight * saveScale - viewHeight - (redundantYSpace * 2)
					* saveScale;

			matrix.setScale(scale, scale);
			matrix.postTranslate(redundantXSpace, redundantYSpace);

			setImageMatrix(matrix);

			// A pending selection scrolls to its quotation only when there is no earlier zoom to
			// restore; otherwise it is selected without scrolling so the restored view is kept.
			if (initalSelectedQ > -1 && lastScale == 1
					&& configProofLastScale == 1) {
				setSelectedQuotation(initalSelectedQ);
			} else if (initalSelectedQ > -1) {
				setCurrentQIndex(initalSelectedQ, true, false);
			}

			initalSelectedQ = -1;
			
			// A remembered zoom above 1 is reapplied around the remembered centre, converted to
			// view coordinates under the new fit; lastCenterImgPointF is used once and cleared,
			// and lastScale wins over configProofLastScale.
			if ((lastScale > 1 || configProofLastScale > 1)
					&& lastCenterImgPointF != null) {
				PointF lastCenterViewPoint = imgPointToViewPointF(lastCenterImgPointF);
				lastCenterImgPointF = null;
				if (lastScale > 1) {
					zoomTo(lastScale, lastCenterViewPoint.x,
							lastCenterViewPoint.y);
				} else {
					zoomTo(configProofLastScale, lastCenterViewPoint.x,
							lastCenterViewPoint.y);
				}
				setImageMatrix(matrix);
			} else if ((lastScale > 1 || configProofLastScale > 1)
					&& centerImgPointF != null) {
				PointF lastCenterViewPoint = imgPointToViewPointF(centerImgPointF);
				if (lastScale > 1) {
					zoomTo(lastScale, lastCenterViewPoint.x,
							lastCenterViewPoint.y);
				} else {
					zoomTo(configProofLastScale, lastCenterViewPoint.x,
							lastCenterViewPoint.y);
				}

				setImageMatrix(matrix);
			}
		}

		// With no drawable yet, the bitmap is decoded off the main thread from imgPath, passing
		// the view size; isLoadingBitmap keeps repeated size changes from starting parallel loads.
		if (getDrawable() == null && !isLoadingBitmap) {
			new AsyncTask<String, Integer, AtlasBitmap>() {

				@Override
				protected void onPreExecute() {
					isLoadingBitmap = true;
				}

				@Override
				protected AtlasBitmap doInBackground(String... params) {
					String path = params[0];
					// A null path yields no bitmap.
					return path != null ? Util.loadBitmap(path,
							(int) viewWidth, (int) viewHeight) : null;
				}

				@Override
				protected void onPostExecute(AtlasBitmap result) {
					isLoadingBitmap = false;
					if (result != null) {
						inSampleSize = result.sampleSize;
						bmp = result.bmp;
						ImageLiveView.this.setImageBitmap(bmp);
						initialZoom(w, h);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgPath);
		}
	}

	Bitmap bmp;
	String imgPath;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Read when initialZoom starts a load, which happens on a size change while no drawable is
	 * set.
	 */
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	/**
	 * Selects the quotation, notifies the listener and scrolls to it.
	 */
	public void setSelectedQuotation(int selectedIndex) {
		setCurrentQIndex(selectedIndex, true, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public ArrayList<Quotation> getQs() {
		return qs;
	}

	/**
	 * Replaces the list and requests a layout; selectedQIndex is kept as it was.
	 */
	public void setQs(ArrayList<Quotation> qs) {
		this.qs = qs;
		invalidate();
		requestLayout();
	}

	/**
	 * Turns the dragged rectangle into a quotation after clearing any selection. Rectangles under
	 * 1 pixel, or not both wider and taller than 10 view pixels, are dropped.
	 */
	private void addQuotation(PointF start, PointF end, String name) {
		selectedQIndex = -1;
		float startX = createQStart.x;
		float startY = createQStart.y;
		float endX = createQEnd.x;
		float endY = createQEnd.y;

		if (switchX) {
			startX = createQEnd.x;
			endX = createQStart.x;
		}

		if (switchY) {
			startY = createQEnd.y;
			endY = createQStart.y;
		}

		switchX = false;
		switchY = false;

		if (endX - startX < 1 || endY - startY < 1) {
			// invalid quotation dimensions;
		} else {

			float width = endX - startX;
			float height = endY - startY;

			if (width > 10 && height > 10) {
				Quotation q = new Quotation();

				// The author comes from the default preferences, falling back to the device name.
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(context);
				String author = sharedPref.getString(
						context.getString(R.string.pref_author),
						Util.getDeviceName());
				q.setAuthor(author);
				q.setName(name);

				// Corners are stored in full-resolution image coordinates, so the quotation keeps
				// its place under later zooms.
				q.setStartPoint(viewPointToImgPointF(new PointF(startX, startY)));
				q.setEndPoint(viewPointToImgPointF(new PointF(endX, endY)));

				// The new quotation is handed to the listener; this method does not put it into qs
				// itself, and only sorts qs afterwards.
				if (liveViewListener != null) {
					liveViewListener.onQuotationAdded(q);
				}

				Collections.sort(qs, new ImageQuotationComparatorDateAsc());

				if (liveViewListener != null && liveViewListener.isDynamicQList()) {
					updateQList();
				}
			}
		}
	}

	/**
	 * Sets the corners from the fixed point and the dragged corner. If the drag reached or crossed
	 * the fixed corner on either axis, the quotation is left unchanged and nothing is reported,
	 * since the corners would no longer be top-left and bottom-right.
	 */
	private void resizeQuotation(Quotation quotation) {

		float endX = resizeQEnd.x;
		float endY = resizeQEnd.y;

		switch (handleCorner) {
		case HANDLE_LEFT_TOP:
			if (fixPoint.x <= endX || fixPoint.y <= endY) {
				return;
			}
			quotation.setStartPoint(viewPointToImgPointF(new PointF(endX, endY)));
			quotation.setEndPoint(viewPointToImgPointF(new PointF(fixPoint.x,
					fixPoint.y)));
			break;
		case HANDLE_LEFT_BOTTOM:
			if (fixPoint.x <= endX || endY <= fixPoint.y) {
				return;
			}
			quotation.setStartPoint(viewPointToImgPointF(new PointF(endX,
					fixPoint.y)));
			quotation.setEndPoint(viewPointToImgPointF(new PointF(fixPoint.x,
					endY)));
			break;
		case HANDLE_RIGHT_TOP:
			if (endX <= fixPoint.x || fixPoint.y <= endY) {
				return;
			}
			quotation.setStartPoint(viewPointToImgPointF(new PointF(
					fixPoint.x, endY)));
			quotation.setEndPoint(viewPointToImgPointF(new PointF(endX,
					fixPoint.y)));
			break;
		case HANDLE_RIGHT_BOTTOM:
			if (endX <= fixPoint.x || endY <= fixPoint.y) {
				return;
			}
			quotation.setStartPoint(viewPointToImgPointF(new PointF(
					fixPoint.x, fixPoint.y)));
			quotation.setEndPoint(viewPointToImgPointF(new PointF(endX, endY)));
			break;
		}

		if (liveViewListener != null) {
			liveViewListener.onQuotationPosEdited(quotation);
		}

		// Sorting can move the quotation, so its index is found again by id and reselected without
		// scrolling; listeners hear of it only when that index differs from the old one.
		Collections.sort(qs, new ImageQuotationComparatorDateAsc());
		for (int i = 0; i < qs.size(); i++) {
			if (qs.get(i).getId() == quotation.getId()) {
				setCurrentQIndex(i, true, false);
				break;
			}
		}

		invalidate();
	}

	/**
	 * Shifts both original on-screen corners by the finger's offset from the region centre and
	 * stores them back in image coordinates; the clamp in onTouchEvent keeps the result inside the
	 * image.
	 */
	private void moveQuotation(Quotation quotation) {
		float deltaX = moveQEnd.x - moveQStart.x;
		float deltaY = moveQEnd.y - moveQStart.y;
		quotation.setStartPoint(viewPointToImgPointF(new PointF(
				moveQStartTopLeft.x + deltaX, moveQStartTopLeft.y + deltaY)));
		quotation.setEndPoint(viewPointToImgPointF(new PointF(moveQStartBottomRight.x
				+ deltaX, moveQStartBottomRight.y + deltaY)));

		if (liveViewListener != null) {
			liveViewListener.onQuotationPosEdited(quotation);
		}

		// As in resizeQuotation, the index is recovered by id after sorting.
		Collections.sort(qs, new ImageQuotationComparatorDateAsc());
		for (int i = 0; i < qs.size(); i++) {
			if (qs.get(i).getId() == quotation.getId()) {
				setCurrentQIndex(i, true, false);
				break;
			}
		}

		invalidate();
	}

	/**
	 * Maps a view point through the inverse image matrix to decoded-bitmap coordinates, then
	 * scales it up by inSampleSize. Example: with scale 0.5, no translation and inSampleSize 4,
	 * view point (100, 100) becomes (200, 200) in the bitmap and (800, 800) in the image.
	 */
	private PointF viewPointToImgPointF(PointF viewPoint) {
		float[] coords = new float[2];
		coords[0] = viewPoint.x;
		coords[1] = viewPoint.y;

		Matrix mtx = new Matrix();
		this.getImageMatrix().invert(mtx);

		mtx.mapPoints(coords);

		return (coords != null && coords.length > 1) ? new PointF(coords[0]
				* inSampleSize, coords[1] * inSampleSize) : null;
	}

	/**
	 * Inverse of viewPointToImgPointF: divides by inSampleSize, then maps through the image
	 * matrix.
	 */
	private PointF imgPointToViewPointF(PointF imgPoint) {
		float[] coords = new float[2];
		coords[0] = imgPoint.x / inSampleSize;
		coords[1] = imgPoint.y / inSampleSize;

		getImageMatrix().mapPoints(coords);

		return (coords != null && coords.length > 1) ? new PointF(coords[0],
				coords[1]) : null;
	}

	/**
	 * Returns -1 when nothing is selected.
	 */
	public int getCurrentlySelectedQIndec() {
		return selectedQIndex;
	}

	/**
	 * Always clears the code filter, but does the rest only when the index changes. In selection
	 * mode it shows quotations and reports the new single selection, or null for -1, and can
	 * scroll to it; otherwise it only records the index and redraws. The listener must be set when
	 * selectionMode is true.
	 */
	public void setCurrentQIndex(int newSelection, boolean selectionMode,
			boolean scrollTo) {
		selectedCodeName = null;
		if (selectedQIndex != newSelection) {
			selectedQIndex = newSelection;
			if (selectionMode) {
				if (newSelection > -1) {
					setShowQuotations(true);
					ArrayList<Quotation> sQ = new ArrayList<Quotation>();
					sQ.add(qs.get(newSelection));
					liveViewListener.onQuotationSelectionChanged(sQ);
					if (scrollTo) {
						scrollToQuotation(qs.get(newSelection));
					}
				} else {
					selectedQs = null;
					liveViewListener.onQuotationSelectionChanged(null);
				}
			}

			setImageMatrix(matrix);
			invalidate();
		}
	}

	public void toggleShowQuotations() {
		setShowQuotations(!showQuotations);
	}

	/**
	 * Hiding quotations also clears the selection and tells the listener.
	 */
	private void setShowQuotations(boolean showQs) {
		showQuotations = showQs;
		if (!showQuotations) {
			setCurrentQIndex(-1, true, false);
		}

		invalidate();
	}

	public boolean isShowQuotations() {
		return showQuotations;
	}

	/**
	 * A rectangle with all four coordinates 0 is treated as having no position and ignored. The
	 * view zooms when the quotation is not fully visible, or when the view is more than four times
	 * its size in the tighter direction.
	 */
	public void scrollToQuotation(Quotation q) {
		PointF qStart = new PointF(q.getStartX(), q.getStartY());
		PointF qEnd = new PointF(q.getEndX(), q.getEndY());

		if (!(qStart.x == 0 && qStart.y == 0 && qEnd.x == 0 && qEnd.y == 0)) {
			float qWidth = qEnd.x - qStart.x;
			float qHeight = qEnd.y - qStart.y;

			PointF viewQStart = imgPointToViewPointF(qStart);
			PointF viewQEnd = imgPointToViewPointF(qEnd);

			float viewQWidth = viewQEnd.x - viewQStart.x;
			float viewQHeight = viewQEnd.y - viewQStart.y;
			float heightRatio = viewHeight / viewQHeight;
			float widthRatio = viewWidth / viewQWidth;

			float smallestRatio = Math.min(heightRatio, widthRatio);
			boolean isQVisible = isQFullyVisible(q);

			if (!isQVisible || smallestRatio > 4) {
				// Takes the smaller of the two ratios. Example: a fitted width of 1000,
				// inSampleSize 2 and a 100 pixel wide region give 2000 / 400 = 5.
				float zoomX = (origWidth * inSampleSize) / (4 * qWidth);
				float zoomY = (origHeight * inSampleSize) / (4 * qHeight);
				float zoom = Math.min(zoomX, zoomY);

				// The focus is the region centre in image coordinates, which the animation pans
				// toward the view centre.
				animateZoom(zoom, q.getStartX()
						+ qWidth / 2, q.getStartY() + qHeight / 2);
			}
		}
	}

	public void setLiveViewListener(ImageLiveViewListener listener) {
		liveViewListener = listener;
	}

	/**
	 * Adds the callback for a tap that hits several overlapping quotations; it receives them and
	 * their indexes in qs.
	 */
	public interface ImageLiveViewListener extends LiveViewListener {
		void onShowMultipleQuotationSelectedPopup(ArrayList<Quotation> sQs,
				ArrayList<Integer> overlappingQs);
	}

	/**
	 * Replaces the list and redraws without a new layout pass.
	 */
	public void swapQs(ArrayList<Quotation> quotations) {
		qs = quotations;
		invalidate();
	}

	/**
	 * Clears any index selection, notifying the listener if one was set, then highlights
	 * quotations with this code.
	 */
	public void setSelectedCode(String codeName) {
		setCurrentQIndex(-1, true, false);
		selectedCodeName = codeName;
		invalidate();
	}

	/**
	 * Releases the bitmap and stops animations, since the animators only repost while the handler
	 * is set. The detectors are dropped too, so the view must not receive further touches.
	 */
	public void recycleLV() {
		Drawable d = getDrawable();

		if (handler != null) {
			handler = null;
		}

		if (d != null && d instanceof BitmapDrawable) {
			unbindDrawable(d);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
			Bitmap b = bitmapDrawable.getBitmap();
			if (b != null) {
				b.recycle();
			}
			setImageBitmap(null);
		}

		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}

		gestureDetector = null;
		scaleDetector = null;

		longPressAnimator = null;
		zoomAnimator = null;

		setImageBitmap(null);
		this.isRecycled = true;
	}

	/**
	 * Detaches the drawable's callback before its bitmap is recycled.
	 */
	private static void unbindDrawable(Drawable d) {
		if (d != null) {
			d.setCallback(null);
		}
	}

	class MyGestureListener extends SimpleOnGestureListener {

		/**
		 * With a quotation selected, decides which edit a press starts: a press within
		 * TOUCHABLE_RADIUS of a corner starts a resize with the opposite corner fixed, checked in
		 * the order top-left, bottom-left, top-right, bottom-right; a press inside starts a move;
		 * elsewhere nothing starts. Returning true keeps the detector tracking the gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			if (selectedQIndex > -1) {
				Quotation selectedQ = qs.get(selectedQIndex);
				PointF start = new PointF(selectedQ.getStartX(),
						selectedQ.getStartY());
				PointF end = new PointF(selectedQ.getEndX(), selectedQ.getEndY());

				moveQStartTopLeft = imgPointToViewPointF(start);
				moveQStartBottomRight = imgPointToViewPointF(end);

				PointF viewStart = imgPointToViewPointF(start);
				PointF viewEnd = imgPointToViewPointF(end);

				// Tap on left-top handle
				if (e.getX() > (moveQStartTopLeft.x - TOUCHABLE_RADIUS)
						&& e.getX() < (moveQStartTopLeft.x + TOUCHABLE_RADIUS)
						&& e.getY() > (moveQStartTopLeft.y - TOUCHABLE_RADIUS)
						&& e.getY() < (moveQStartTopLeft.y + TOUCHABLE_RADIUS)) {
					resizeQStart = new PointF(e.getX(), e.getY());
					resizeQEnd = new PointF(e.getX(), e.getY());
					fixPoint = imgPointToViewPointF(new PointF(
							selectedQ.getEndX(), selectedQ.getEndY()));
					handleCorner = HANDLE_LEFT_TOP;
				}
				// Tap on left-bottom handle
				else if (e.getX() > (moveQStartTopLeft.x - TOUCHABLE_RADIUS)
						&& e.getX() < (moveQStartTopLeft.x + TOUCHABLE_RADIUS)
						&& e.getY() > (moveQStartBottomRight.y - TOUCHABLE_RADIUS)
						&& e.getY() < (moveQStartBottomRight.y + TOUCHABLE_RADIUS)) {
					resizeQStart = new PointF(e.getX(), e.getY());
					resizeQEnd = new PointF(e.getX(), e.getY());
					fixPoint = imgPointToViewPointF(new PointF(
							selectedQ.getEndX(), selectedQ.getStartY()));
					handleCorner = HANDLE_LEFT_BOTTOM;
				}
				// Tap on right-top handle
				else if (e.getX() > (moveQStartBottomRight.x - TOUCHABLE_RADIUS)
						&& e.getX() < (moveQStartBottomRight.x + TOUCHABLE_RADIUS)
						&& e.getY() > (moveQStartTopLeft.y - TOUCHABLE_RADIUS)
						&& e.getY() < (moveQStartTopLeft.y + TOUCHABLE_RADIUS)) {
					resizeQStart = new PointF(e.getX(), e.getY());
					resizeQEnd = new PointF(e.getX(), e.getY());
					fixPoint = imgPointToViewPointF(new PointF(
							selectedQ.getStartX(), selectedQ.getEndY()));
					handleCorner = HANDLE_RIGHT_TOP;
				}
				// Tap on right-bottom handle
				else if (e.getX() > (moveQStartBottomRight.x - TOUCHABLE_RADIUS)
						&& e.getX() < (moveQStartBottomRight.x + TOUCHABLE_RADIUS)
						&& e.getY() > (moveQStartBottomRight.y - TOUCHABLE_RADIUS)
						&& e.getY() < (moveQStartBottomRight.y + TOUCHABLE_RADIUS)) {
					resizeQStart = new PointF(e.getX(), e.getY());
					resizeQEnd = new PointF(e.getX(), e.getY());
					fixPoint = imgPointToViewPointF(new PointF(
							selectedQ.getStartX(), selectedQ.getStartY()));
					handleCorner = HANDLE_RIGHT_BOTTOM;
				}
				// Tap within the region
				else if (e.getX() > moveQStartTopLeft.x
						&& e.getX() < moveQStartBottomRight.x
						&& e.getY() > moveQStartTopLeft.y
						&& e.getY() < moveQStartBottomRight.y) {
					// The move starts from the region centre, not the touch point.
					float qWidth = moveQStartBottomRight.x - moveQStartTopLeft.x;
					float qHeight = moveQStartBottomRight.y - moveQStartTopLeft.y;
					moveQStart = new PointF(moveQStartTopLeft.x + qWidth / 2,
							moveQStartTopLeft.y + qHeight / 2);
					moveQEnd = new PointF(moveQStartTopLeft.x + qWidth / 2,
							moveQStartTopLeft.y + qHeight / 2);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (showQuotations) {
				PointF imgCoordinates = viewPointToImgPointF(new PointF(
						e.getX(), e.getY()));
				ArrayList<Integer> overlappingQs = new ArrayList<Integer>();

				for (int i = 0; i < qs.size(); i++) {
					if (imgCoordinates.x > qs.get(i).getStartX()
							&& imgCoordinates.x < qs.get(i).getEndX()
							&& imgCoordinates.y > qs.get(i).getStartY()
							&& imgCoordinates.y < qs.get(i).getEndY()) {
						overlappingQs.add(i);
					}
				}

				if (overlappingQs.size() > 0) {
					if (overlappingQs.size() == 1) {
						if (selectedQIndex > -1
								&& selectedQIndex == overlappingQs.get(0)) {
							showQuotationDetails(overlappingQs.get(0));
						}
						setCurrentQIndex(overlappingQs.get(0), true, false);
					} else {
						ArrayList<Quotation> sQs = new ArrayList<Quotation>();
						for (int i = 0; i < overlappingQs.size(); i++) {
							sQs.add(qs.get(overlappingQs.get(i)));
						}

						liveViewListener.onShowMultipleQuotationSelectedPopup(
								sQs, overlappingQs);
					}
				} else {
					setCurrentQIndex(-1, true, false);
				}

				setImageMatrix(matrix);
				invalidate();
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Panning is off while a quotation is being created, moved or resized, so the drag
			// edits instead.
			if (resizeQStart == null && createQStart == null
					&& moveQStart == null) {
				PointF curr = new PointF(e2.getX(), e2.getY());
				myScrollBy(distanceX, distanceY, curr);
			}
			return true;
		}

		/**
		 * Flings are consumed without effect.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (resizeQStart == null && createQStart == null
					&& moveQStart == null) {
				setShowQuotations(true);
				PointF imgPoint = viewPointToImgPointF(new PointF(e.getX(), e
						.getY()));
				float x = e.getX();
				float y = e.getY();

				if (imgPoint.x < 0) {
					x = -1;
				}

				if (imgPoint.x > origBmWidth + (redundantXSpace / 2)) {
					x = -1;
				}

				if (imgPoint.y < 0) {
					y = -1;
				}

				if (imgPoint.y > origBmHeight + (redundantYSpace / 2)) {
					y = -1;
				}

				// x or y was set to -1 for an off-image point, and both must stay positive to
				// begin.
				if (x > 0 && y > 0) {
					// Feedback is a short vibration, or a notification sound on devices without a
					// vibrator.
					if (Util.hasVibrator(context)) {
						Util.vibrate(context, 50);
					} else {
						Util.playNotificationSound(context);
					}
					animateLongPressed();
					createQStart = new PointF(x, y);
					createQEnd = new PointF(x, y);
				}
			}
		}
	}

	/**
	 * Pinch zoom around the gesture focus, ignored during an edit; onScaleBegin returns true so
	 * scale events keep coming.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (resizeQStart == null && createQStart == null
					&& moveQStart == null) {
				float scaleFactor = detector.getScaleFactor();
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();

				zoomTo(scaleFactor, focusX, focusY);
			}
			return true;
		}
	}

	/**
	 * updateQList reports at once when more than DYNAMIC_Q_UPDATE_DELAY has passed since
	 * lastScrollEvent.
	 */
	long lastScrollEvent = -1;
	final int DYNAMIC_Q_UPDATE_DELAY = 0;

	/**
	 * Collects the quotations overlapping the view and reports them to the listener; when not
	 * enough time has passed it retries after 100 ms instead.
	 */
	private Runnable updateQList = new Runnable() {

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			if (now - lastScrollEvent > DYNAMIC_Q_UPDATE_DELAY) {
				ArrayList<Quotation> visibleQs = new ArrayList<Quotation>();
				for (Quotation q : qs) {
					if (isQVisible(q)) {
						visibleQs.add(q);
					}
				}

				liveViewListener.onUpdateVisibleQuotations(visibleQs);
				isUpdatingQList = false;
				lastScrollEvent = -1;
			} else {
				Handler handler = new Handler();
				handler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * Does nothing unless the listener asks for a dynamic list. Each call posts one refresh on a
	 * new Handler bound to the calling thread's looper, so it must be called on a thread with a
	 * looper.
	 */
	public void updateQList() {
		if (liveViewListener != null && liveViewListener.isDynamicQList()) {
			isUpdatingQList = true;
			Handler handler = new Handler();
			handler.postDelayed(updateQList, DYNAMIC_Q_UPDATE_DELAY);
		}
	}
}
