/*
 * Shows a horizontally scrolling timeline of audio quotations over an optional waveform, with
 * currentTime always mapped to the center column, and lets the user pan, pinch-zoom, select,
 * create, move and resize quotations by touch. Times and x positions are converted through
 * pxPerMilisecond and msPerPx, which updateZoom derives from the view width and zoomFactor.
 * Quotations sit in qs with a parallel list zs of vertical lanes that calculateZPos rebuilds after
 * the list or a range changes. onTouchEvent tracks the drag of an interaction that the gesture
 * detectors started, applies it on ACTION_UP, reports it to the listener and resets every drag
 * field. Waveform heights are computed once a sound file arrives, and visible-quotation updates
 * are posted through a Handler when the listener asks for a dynamic list.
 */
package com.seldavik.atlastimobile.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.cheapsound.CheapSoundFile;
import com.seldavik.atlastimobile.listener.LiveViewListener;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Several paths call listener without a null check (selection changes, taps, long press), so
 * setOnQuotationListener must be called before the user touches the view.
 */
public class AudioLiveView extends View {

	static final int DEFAULT_ZOOM = 1;
	/**
	 * Pinch zoom in MyScaleGestureListener is clamped to MIN_ZOOM..MAX_ZOOM; the XML attribute and
	 * setZoomFactor are not clamped.
	 */
	static final float MIN_ZOOM = 0.05f;
	static final int MAX_ZOOM = 10;

	/**
	 * TOUCH INTERACTION MODES AND INTERACTION VARIABLES
	 */
	static final int MODE_NONE = 0;
	static final int MODE_CREATE_QUOTATION = 10;
	static final int MODE_MOVE_QUOTATION = 11;
	static final int MODE_RESIZE_QUOTATION = 12;
	/**
	 * Horizontal tolerance in pixels on each side of a handle that onDown accepts as a grab.
	 */
	static final int TOUCHABLE_RADIUS = 40;
	/**
	 * Values of handleCorner; -1 means no resize handle is held.
	 */
	static final int HANDLE_LEFT = 0;
	static final int HANDLE_RIGHT = 1;

	RectF qRect;
	Paint textPaint;
	/**
	 * Half the side of the square handles drawn on the editable quotation; getContext works in
	 * field initializers because they run after the View constructor has stored the context.
	 */
	float handleSize = Util.convertDpToPixel(4.0f, getContext());
	/**
	 * Pixel bounds for the lane height after zooming: whatever originalElementHeight * zoomFactor
	 * gives, updateZoom leaves elementHeight within 80..120.
	 */
	final float MAX_ELEMENT_HEIGHT = 120f;
	final float MIN_ELEMENT_HEIGHT = 80f;
	Paint elementPaint, osdPaint;
	Paint codePaint;
	Paint waveFormPaint;

	final int MAX_CODE_INDICATOR_WIDTH = 30;

	GestureDetector gDetector;
	ScaleGestureDetector sDetector;

	Context context;
	AudioVideoLiveViewListener listener;
	/**
	 * Quotations shown, indexed the same way as zs; moveQuotation and resizeQuotation re-sort it
	 * in place.
	 */
	ArrayList<Quotation> qs;
	/**
	 * Lane number per quotation, parallel to qs; lane 1 is drawn at the bottom and higher lanes
	 * stack upward.
	 */
	ArrayList<Integer> zs;
	/**
	 * Size of the lane occupancy array in calculateZPos, so lanes 1 to 19 can be assigned.
	 */
	int maxZCount = 20;

	/**
	 * Current lane height in pixels, recomputed by updateZoom from originalElementHeight.
	 */
	float elementHeight = Util.convertDpToPixel(10.0f, getContext());
	/**
	 * This is the ORIGINAL height. It is used as base for zooming.
	 * 
	 */
	float originalElementHeight = Util.convertDpToPixel(10.0f, getContext());
	/**
	 * Media length in milliseconds; scrolling and every drag are clamped to 0..duration.
	 */
	long duration = 0;
	long startTime = 0;
	/**
	 * Time in milliseconds drawn at centerX.
	 */
	long currentTime = 0;
	float zoomFactor = 1;
	/**
	 * Subtracted from each lane's bottom edge so stacked lanes keep a visible gap.
	 */
	int elementMargin = 6; // margin between quotation elements on vertical
							// dimension.

	int currentQIndex = -1;

	/**
	 * When non-null, quotations carrying a code of this name are drawn as selected without
	 * becoming editable.
	 */
	String selectedCodeName = null;

	/**
	 * calculations
	 */
	double pxPerMinute = 0;
	/**
	 * Derived by updateZoom; pxPerMilisecond and msPerPx drive timeToPos and posToTime.
	 */
	double pxPerSecond = 0;
	double pxPerMilisecond = 0;
	double msPerPx = 0;
	/**
	 * Pixels per waveform frame, recomputed on each drawWaveForm call.
	 */
	float pxPerFrame = 0;
	/**
	 * Frames per second of the loaded sound file, rounded to a whole number.
	 */
	double framesPerSecond = 0;
	/**
	 * Pixel column of currentTime, half the padded view width.
	 */
	int centerX = 0;
	int leftEndX = 0;
	int rightEndX = 0;
	/**
	 * Time window visible on screen, recomputed at the start of each onDraw and read by
	 * isQVisible.
	 */
	long leftEndTime = 0;
	long rightEndTime = 0;
	/**
	 * Width and height without padding, set in onSizeChanged.
	 */
	int viewWidth = 0;
	int viewHeight = 0;

	/**
	 * One of the MODE_ constants; set by the gesture handlers and by createLiveQStarted, cleared
	 * on ACTION_UP and by createLiveQDone.
	 */
	int interactionMode = MODE_NONE;

	/**
	 * Start time in milliseconds of a live quotation being recorded, or -1 when none is in
	 * progress.
	 */
	int createLiveQStartT = -1;
	/**
	 * Pixel x of where a long-press creation started and where the finger is now; -1 means unset,
	 * and the creation bar is drawn only when both are set.
	 */
	float createQStart = -1;
	float createQEnd = -1;
	/**
	 * Pixel y of the long press, where the creation bar and the shrinking circle are drawn.
	 */
	float createQY = 0;

	/**
	 * resizeQStart holds the grabbed handle's original x and resizeQEnd the current finger x,
	 * clamped to the media range.
	 */
	float resizeQStart = -1;
	float resizeQEnd = -1;
	/**
	 * Which end is being resized, HANDLE_LEFT or HANDLE_RIGHT.
	 */
	int handleCorner = -1;

	/**
	 * moveQStart holds the quotation's center x at touch down and moveQEnd the current x of that
	 * center; their difference is the pixel shift applied on release.
	 */
	float moveQStart = -1;
	float moveQEnd = -1;

	private CheapSoundFile soundFile = null;
	/**
	 * Per-frame waveform heights normalized to 0..1, filled by computeDoublesForAllZoomLevels.
	 */
	double[] heights;
	/**
	 * Waveform loading percentage; -1 hides the loading text.
	 */
	private int loadingWaveFormProgress = -1;

	HashMap<Integer, Quotation> selectedQs = new HashMap<Integer, Quotation>();

	boolean animateLongPressed = false;
	int longPressAninamtionStep = 10;
	Handler handler = new Handler();
	/**
	 * Each run lowers the step by one and redraws; onDraw draws a red circle of radius step * 18
	 * px, so the ring contracts roughly every 30 ms until the step reaches 0, when the step
	 * returns to 10 and the flag is cleared.
	 */
	Runnable animateOnLongPress = new Runnable() {

		@Override
		public void run() {
			longPressAninamtionStep--;
			refreshView();

			// Re-posts itself while steps remain, so a single animateLongPressed call drives the
			// whole animation.
			if (longPressAninamtionStep > 0) {
				handler.postDelayed(animateOnLongPress, 30);
			} else {
				longPressAninamtionStep = 10;
				animateLongPressed = false;
			}

		}
	};

	int lastWaveFormY = 1;
	int lastWaveFormYNegative = 1;

	boolean isUpdatingQList = false;
	long lastScrollEvent = -1;
	/**
	 * Milliseconds that must pass since lastScrollEvent before the visible list is reported; at 0
	 * the report goes out on the first run.
	 */
	final int DYNAMIC_Q_UPDATE_DELAY = 0;

	/**
	 * Collects the quotations that overlap the window from the most recent onDraw and hands them
	 * to the listener; otherwise it retries after 100 ms.
	 */
	private Runnable updateQList = new Runnable() {

		@Override
		public void run() {
			long timeFromLastScrollEvent = System.currentTimeMillis() - lastScrollEvent;

			if (timeFromLastScrollEvent > DYNAMIC_Q_UPDATE_DELAY) {
				ArrayList<Quotation> visibleQs = new ArrayList<Quotation>();
				for (Quotation q : qs) {
					if (isQVisible(q)) {
						visibleQs.add(q);
					}
				}

				listener.onUpdateVisibleQuotations(visibleQs);

				// Clears the pending flag and scroll timestamp so the next update starts fresh.
				isUpdatingQList = false;
				lastScrollEvent = -1;
			} else {
				Handler handler = new Handler();
				handler.postDelayed(updateQList, 100);
			}
		}
	};

	public AudioLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// Reads the initial zoom from the alvZoomFactor layout attribute, defaulting to 1.
		TypedArray attributesArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioLiveView, 0, 0);
		try {
			zoomFactor = attributesArray.getFloat(R.styleable.AudioLiveView_alvZoomFactor, DEFAULT_ZOOM);
		} finally {
			// TypedArray must be recycled; finally does so even if reading the attribute throws.
			attributesArray.recycle();
		}

		init();
	}

	/**
	 * Creates the paints and gesture detectors; no scale exists yet, since updateZoom first runs
	 * in onSizeChanged once the view has a size.
	 */
	private void init() {
		qRect = new RectF();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(Util.convertDpToPixel(10.0f, context));

		elementPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		elementPaint.setColor(Color.DKGRAY);

		osdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		osdPaint.setColor(Color.GREEN);
		osdPaint.setStrokeWidth(1.0f);

		codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		codePaint.setStyle(Style.FILL);

		waveFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		waveFormPaint.setStyle(Style.STROKE);
		waveFormPaint.setColor(Color.WHITE);
		waveFormPaint.setAlpha(100);

		gDetector = new GestureDetector(context, new MyGestureListener());
		sDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
	}

	/**
	 * Example: w 1080 with 20 px padding on each side gives viewWidth 1040 and centerX 520, with
	 * the time window spanning the whole width.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int pLeft = getPaddingLeft();
		int pRight = getPaddingRight();
		int pTop = getPaddingTop();
		int pBottom = getPaddingBottom();

		viewWidth = w - (pLeft + pRight);
		viewHeight = h - (pTop + pBottom);

		updateZoom();
		centerX = viewWidth / 2;
		leftEndX = 0;
		rightEndX = viewWidth;
	}

	/**
	 * Zoom 1 fits one minute across the view. Example: viewWidth 1040 at zoom 2 gives pxPerMinute
	 * 2080, pxPerMilisecond about 0.0347 and msPerPx about 28.85, so about 30000 ms are visible.
	 */
	void updateZoom() {
		pxPerMinute = viewWidth * DEFAULT_ZOOM * zoomFactor;
		pxPerSecond = pxPerMinute / 60f;
		pxPerMilisecond = pxPerMinute / 60000.0;

		msPerPx = 1 / pxPerMilisecond;

		// The lane height follows the zoom but is clamped to MIN/MAX_ELEMENT_HEIGHT.
		elementHeight = originalElementHeight * zoomFactor;

		if (elementHeight > MAX_ELEMENT_HEIGHT) {
			elementHeight = MAX_ELEMENT_HEIGHT;
		} else if (elementHeight < MIN_ELEMENT_HEIGHT) {
			elementHeight = MIN_ELEMENT_HEIGHT;
		}
	}

	/**
	 * Draws from back to front: waveform, quotations, the overlay of the running interaction, then
	 * the time ruler and center line on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: currentTime 60000, viewWidth 1040 and msPerPx about 57.69 at zoom 1 give a
		// window of about 30000..90000 ms.
		leftEndTime = (long) (currentTime - (viewWidth / 2) * msPerPx);
		rightEndTime = (long) (currentTime + (viewWidth / 2) * msPerPx);

		if (soundFile != null) {
			drawWaveForm(canvas);
		} else {
			if (loadingWaveFormProgress > -1) {
				osdPaint.setTextSize(Util.convertDpToPixel(14.0f, getContext()));
				canvas.drawText("Loading waveform (" + loadingWaveFormProgress + "%)", viewWidth / 6, viewHeight / 2, osdPaint);
			}
		}

		// now draw the quotations
		if (qs != null) {
			for (int i = 0; i < qs.size(); i++) {

				boolean selected = false;
				boolean editable = false;
				Quotation q = qs.get(i);

				// The quotation at currentQIndex is both selected and editable; others are only
				// selected when they carry selectedCodeName.
				if (currentQIndex == i) {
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

				// draw only if it is currently visible
				if (!(editable && moveQStart > -1)) {
					// The quotation being moved is skipped here and drawn shifted by the move
					// overlay instead. Off-screen ones are not drawn.
					if (isQVisible(q)) {

						int currentZPos = zs.get(i);

						// Lanes stack upward from the bottom. Example: viewHeight 400,
						// elementHeight 80 and lane 2 give startY 240 and endY 240 + 80 - 6 = 314.
						int startY = (int) (viewHeight - elementHeight * currentZPos);
						int endY = (int) (startY + elementHeight - elementMargin);

						drawQuotation(canvas, q, timeToPos(q.getStartTime()), startY, timeToPos(q.getEndTime()), endY, editable, selected);
					}
				}
			}
		}

		/**
		 * NEW QUOTATION CREATION INDICATOR
		 */
		if (interactionMode == MODE_CREATE_QUOTATION && createQStart > -1 && createQEnd > -1) {
			// With a waveform, fillWaveForm highlights the range instead of this bar, which uses
			// the lane height as stroke width.
			if (soundFile == null) {
				osdPaint.setStrokeWidth(elementHeight);
				canvas.drawLine(createQStart, createQY, createQEnd, createQY, osdPaint);
			}
			if (animateLongPressed) {
				osdPaint.setStyle(Style.STROKE);
				osdPaint.setStrokeWidth(4.0f);
				osdPaint.setColor(Color.RED);
				// Radius shrinks with longPressAninamtionStep, ringed around the current drag end.
				canvas.drawCircle(createQEnd, createQY, longPressAninamtionStep * 18, osdPaint);
				osdPaint.setColor(Color.GREEN);
				osdPaint.setStrokeWidth(1.0f);
			}
		}

		/**
		 * LIVE QUOTATION ANIMATION AND INDICATION
		 */
		else if (interactionMode == MODE_CREATE_QUOTATION && createLiveQStartT > -1) {

		}
		/**
		 * QUOTATION RESIZE
		 */
		else if (interactionMode == MODE_RESIZE_QUOTATION && resizeQStart > -1 && resizeQEnd > -1) {

			// Resize overlay: the outline runs from the dragged x to the fixed end, with time
			// labels 10 px above both edges.
			osdPaint.setColor(getResources().getColor(R.color.img_q_selected));
			osdPaint.setStyle(Style.STROKE);
			osdPaint.setStrokeWidth(5.0f);
			osdPaint.setAlpha(255);
			// get the interacting quotation
			int currentZPos = zs.get(currentQIndex);
			Quotation q = qs.get(currentQIndex);

			int startX = timeToPos(q.getStartTime());
			int endX = timeToPos(q.getEndTime());

			int startY = (int) (viewHeight - elementHeight * currentZPos);
			int endY = (int) (startY + elementHeight - elementMargin);

			// For the left handle the right edge stays at the quotation's end; for the right
			// handle the left edge stays at its start.
			switch (handleCorner) {
			case HANDLE_LEFT:

				textPaint.setTextAlign(Align.CENTER);
				canvas.drawText(Util.getTimeString(posToTime(resizeQEnd)), resizeQEnd, startY - 10, textPaint);
				canvas.drawText(Util.getTimeString(posToTime(endX)), endX, startY - 10, textPaint);
				textPaint.setTextAlign(Align.LEFT);

				// draw the black rect
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1.0f);
				elementPaint.setColor(Color.BLACK);
				elementPaint.setAlpha(255);
				qRect.left = resizeQEnd + 1;
				qRect.top = startY + 1;
				qRect.bottom = endY + 1;
				qRect.right = endX + 1;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				// draw the white rect
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(255);
				qRect.left = resizeQEnd + 2;
				qRect.top = startY + 2;
				qRect.bottom = endY + 2;
				qRect.right = endX + 2;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				break;

			case HANDLE_RIGHT:

				textPaint.setTextAlign(Align.CENTER);
				canvas.drawText(Util.getTimeString(posToTime(resizeQEnd)), resizeQEnd, startY - 10, textPaint);
				canvas.drawText(Util.getTimeString(posToTime(startX)), startX, startY - 10, textPaint);
				textPaint.setTextAlign(Align.LEFT);

				// draw the black rect
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1.0f);
				elementPaint.setColor(Color.BLACK);
				elementPaint.setAlpha(255);
				qRect.left = startX + 1;
				qRect.top = startY + 1;
				qRect.bottom = endY + 1;
				qRect.right = resizeQEnd + 1;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				// draw the white rect
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(255);
				qRect.left = startX + 2;
				qRect.top = startY + 2;
				qRect.bottom = endY + 2;
				qRect.right = resizeQEnd + 2;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				break;

			default:
				break;
			}

			// Restores osdPaint so later drawing starts from green with a 1 px stroke.
			osdPaint.setColor(Color.GREEN);
			osdPaint.setStrokeWidth(1.0f);

		}
		/**
		 * QUOTATION MOVE
		 */
		else if (interactionMode == MODE_MOVE_QUOTATION && moveQStart > -1 && moveQEnd > -1) {

			// Move overlay: outline and labels are drawn shifted by the drag offset from the
			// quotation's stored position.
			osdPaint.setColor(getResources().getColor(R.color.img_q_selected));
			osdPaint.setStyle(Style.STROKE);
			osdPaint.setStrokeWidth(5.0f);
			osdPaint.setAlpha(255);

			// get the interacting quotation
			int currentZPos = zs.get(currentQIndex);
			Quotation q = qs.get(currentQIndex);

			int startX = timeToPos(q.getStartTime());
			int endX = timeToPos(q.getEndTime());

			int startY = (int) (viewHeight - elementHeight * currentZPos);
			int endY = (int) (startY + elementHeight - elementMargin);

			// Pixel offset of the dragged center from where it was grabbed; moveQuotation converts
			// the same offset to times.
			int deltaX = (int) (moveQEnd - moveQStart);

			// draw the label
			textPaint.setTextAlign(Align.CENTER);
			canvas.drawText(Util.getTimeString(posToTime(startX + deltaX)), startX + deltaX, startY - 10, textPaint);
			canvas.drawText(Util.getTimeString(posToTime(endX + deltaX)), endX + deltaX, startY - 10, textPaint);
			textPaint.setTextAlign(Align.LEFT);

			/**
			 * DRAW THE BORDERS (the rectangle that represents the
			 * interacting quotation)
			 */

			// draw the black rect
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setStrokeWidth(1.0f);
			elementPaint.setColor(Color.BLACK);
			elementPaint.setAlpha(255);
			qRect.left = startX + deltaX + 1;
			qRect.top = startY + 1;
			qRect.bottom = endY + 1;
			qRect.right = endX + deltaX + 1;
			canvas.drawRoundRect(qRect, 5, 5, elementPaint);

			// draw the white rect
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setColor(Color.WHITE);
			elementPaint.setAlpha(255);
			qRect.left = startX + deltaX + 2;
			qRect.top = startY + 2;
			qRect.bottom = endY + 2;
			qRect.right = endX + deltaX + 2;
			canvas.drawRoundRect(qRect, 5, 5, elementPaint);

			osdPaint.setColor(Color.GREEN);
			osdPaint.setStrokeWidth(1.0f);
		}

		/**
		 * DRAW TIME INDICATORS ON THE BOTTOM VIEW
		 */
		drawTimeIndicators(canvas);
	}

	/**
	 * Draws the mirrored waveform only between the x positions of time 0 and duration, picks the
	 * frames on screen and spaces them evenly across that span.
	 */
	private void drawWaveForm(Canvas canvas) {

		if (heights != null) {
			float wavePSX = 0;
			float wavePSEndX = viewWidth;

			// The right edge stops at the media end when it is on screen, and the left edge starts
			// at time 0 when that lies right of the view's left side.
			long wFEndT = timeToPos(duration);
			if (wFEndT < viewWidth) {
				wavePSEndX = wFEndT;
			}

			long wFStartT = timeToPos(0);
			if (wFStartT > 0) {
				wavePSX = wFStartT;
			}

			int startFrame = timeToFrame(posToTime(wavePSX));
			if (startFrame < 0) {
				startFrame = 0;
			}
			// endFrame comes from the right view edge and is then capped at the number of frames.
			int endFrame = timeToFrame(posToTime(viewWidth));
			if (endFrame > heights.length) {
				endFrame = heights.length;
			}

			int frameRange = endFrame - startFrame;

			// Example: if 1200 frames fall across 1040 px, pxPerFrame is about 0.87.
			pxPerFrame = (wavePSEndX - wavePSX) / frameRange; // pixel per on
			// screen
			// frame

			float waveX = wavePSX + pxPerFrame;
			// Two paths from the vertical middle, one upward and one downward, mirror each frame's
			// height.
			Path wavePathTop = new Path();
			Path wavePathBottom = new Path();

			wavePathTop.moveTo(0, viewHeight / 2);
			wavePathBottom.moveTo(0, viewHeight / 2);

			for (int i = startFrame; i < endFrame && i < heights.length; i++) {
				boolean drawThisFrame = false;

				// the more frames are on screen, the fewer of them are drawn
				if (frameRange > 10000) {
					// Frames are thinned as the range grows: over 1000 frames only every second is
					// drawn, over 10000 every eleventh. waveX still advances for every frame, so
					// line segments span the skipped ones.
					drawThisFrame = (i % 11) == 0;
				} else if (frameRange > 9000) {
					drawThisFrame = (i % 10) == 0;
				} else if (frameRange > 8000) {
					drawThisFrame = (i % 9) == 0;
				} else if (frameRange > 7000) {
					drawThisFrame = (i % 8) == 0;
				} else if (frameRange > 6000) {
					drawThisFrame = (i % 7) == 0;
				} else if (frameRange > 5000) {
					drawThisFrame = (i % 6) == 0;
				} else if (frameRange > 4000) {
					drawThisFrame = (i % 5) == 0;
				} else if (frameRange > 3000) {
					drawThisFrame = (i % 4) == 0;
				} else if (frameRange > 2000) {
					drawThisFrame = (i % 3) == 0;
				} else if (frameRange > 1000) {
					drawThisFrame = (i % 2) == 0;
				} else {
					drawThisFrame = true;
				}

				if (drawThisFrame) {
					// Heights reach at most a third of the view height above and below the middle;
					// a frame that rounds below 1 px is drawn at 3 px so quiet parts still show.
					int height = (int) (heights[i] * (viewHeight / 3));

					if (height < 1) {
						height = 3;
					}

					wavePathTop.lineTo(waveX, (viewHeight / 2) - height);
					wavePathBottom.lineTo(waveX, (viewHeight / 2) + height);

					// During a drag or live recording each drawn frame may be filled in green to
					// show the range affected.
					if (isInteracting()) {
						fillWaveForm(canvas, waveX, height);
					}

					lastWaveFormY = (viewHeight / 2) - height;
					lastWaveFormYNegative = (viewHeight / 2) + height;
				}
				waveX += pxPerFrame;
			}
			waveFormPaint.setColor(Color.WHITE);
			waveFormPaint.setAlpha(100);
			canvas.drawPath(wavePathTop, waveFormPaint);
			canvas.drawPath(wavePathBottom, waveFormPaint);
		}
	}

	/**
	 * True while a creation, move or resize drag has both its positions set, or while a live
	 * quotation is being recorded.
	 */
	private boolean isInteracting() {
		return (interactionMode == MODE_CREATE_QUOTATION && createQStart > -1 && createQEnd > -1) || createLiveQStartT > -1 || (interactionMode == MODE_MOVE_QUOTATION && moveQStart > -1 && moveQEnd > -1)
				|| (interactionMode == MODE_RESIZE_QUOTATION && resizeQStart > -1 && resizeQEnd > -1);
	}

	/**
	 * Paints a green vertical line for the frame at waveX when it lies inside the range being
	 * created (in either drag direction), recorded live, moved or resized.
	 */
	private void fillWaveForm(Canvas canvas, float waveX, int height) {
		// if we are creating a quotation
		if ((waveX > createQStart && waveX < createQEnd) || (waveX > createQEnd && waveX < createQStart)) {
			/**
			 * if it would be selected
			 */
			waveFormPaint.setColor(Color.GREEN);
			canvas.drawLine(waveX, (viewHeight / 2) - height + 1, waveX, (viewHeight / 2) + height - 1, waveFormPaint);
		} else
		/**
		 * if we are making a live quotation
		 */
		if (createLiveQStartT > 0 && waveX > timeToPos(createLiveQStartT) && waveX < timeToPos(currentTime)) {
			// Live recording highlights from its start time up to the current playback time.
			waveFormPaint.setColor(Color.GREEN);
			canvas.drawLine(waveX, (viewHeight / 2) - height + 1, waveX, (viewHeight / 2) + height - 1, waveFormPaint);
		} else
		/**
		 * if the quotation is moving
		 */
		if (currentQIndex >= 0) {
			// A move highlights the quotation's pixel width centered on the dragged center; a
			// resize highlights from the dragged edge to the fixed edge.
			Quotation targetQ = qs.get(currentQIndex);

			if (targetQ != null) {
				int qWidth = timeToPos(targetQ.getEndTime()) - timeToPos(targetQ.getStartTime());

				if (moveQStart > 0 && waveX > (moveQEnd - qWidth / 2) && waveX < (moveQEnd + qWidth / 2)) {
					waveFormPaint.setColor(Color.GREEN);
					canvas.drawLine(waveX, (viewHeight / 2) - height + 1, waveX, (viewHeight / 2) + height - 1, waveFormPaint);
				} else
				/**
				 * if the quotation is resized
				 */
				if (resizeQStart > 0) {
					if (handleCorner == HANDLE_LEFT) {
						if (waveX > resizeQEnd && waveX < timeToPos(targetQ.getEndTime())) {
							waveFormPaint.setColor(Color.GREEN);
							canvas.drawLine(waveX, (viewHeight / 2) - height + 1, waveX, (viewHeight / 2) + height - 1, waveFormPaint);
						}
					} else if (handleCorner == HANDLE_RIGHT) {
						if (waveX > timeToPos(targetQ.getStartTime()) && waveX < resizeQEnd) {
							waveFormPaint.setColor(Color.GREEN);
							canvas.drawLine(waveX, (viewHeight / 2) - height + 1, waveX, (viewHeight / 2) + height - 1, waveFormPaint);
						}
					}
				}
			}
		}
	}

	/**
	 * Visible when either end lies strictly inside the window from the last onDraw, or when the
	 * quotation spans the whole window.
	 */
	private boolean isQVisible(Quotation q) {
		return ((q.getStartTime() > leftEndTime && q.getStartTime() < rightEndTime) || (q.getEndTime() > leftEndTime && q.getEndTime() < rightEndTime))
				|| (q.getStartTime() < leftEndTime && q.getEndTime() > rightEndTime);
	}

	/**
	 * if all parts of a quotation is visible
	 */
	private boolean isQFullyVisible(Quotation q) {
		// Used by setCurrentQIndex to decide whether the selection needs scrolling into view.
		return q.getStartTime() > leftEndTime && q.getEndTime() < rightEndTime;
	}

	/**
	 * Draws the green center line, then gray ticks and time labels at multiples of a rounded
	 * interval across the visible range, starting no earlier than 0.
	 */
	private void drawTimeIndicators(Canvas canvas) {

		osdPaint.setStrokeWidth(1.0f);

		/**
		 * CENTER LINE
		 * 
		 */
		osdPaint.setColor(Color.GREEN);
		canvas.drawLine(centerX, 0, centerX, viewHeight, osdPaint);

		/**
		 * TIME INDICATORS
		 */
		osdPaint.setColor(Color.LTGRAY);
		osdPaint.setAlpha(100);

		textPaint.setTextSize(Util.convertDpToPixel(10.0f, context));

		long startFrom = 0;
		if (leftEndTime > 0) {
			startFrom = leftEndTime;
		}

		// find the distance between each indicator
		int interval = roundUp((int) ((rightEndTime - startFrom) / 5));

		// Steps one millisecond at a time, so the loop runs once per visible millisecond; ticks
		// land where the time is a multiple of the interval. Example: a 60000 ms span gives 12000,
		// rounded to 15000.
		for (long i = startFrom; i < rightEndTime; i++) {
			if (i > 0 && i % interval == 0) {
				// return the pixel coordinate of this number
				int x = timeToPos(i);
				canvas.drawLine(x, 0, x, 50, osdPaint);
				canvas.drawText(Util.getTimeString(i), x + 5, 25, textPaint);
			}
		}

		osdPaint.setAlpha(255);
		osdPaint.setColor(Color.GREEN);
	}

	/**
	 * Rounds up to the next multiple of 5000 ms: 12000 gives 15000 and 10000 stays 10000.
	 */
	int roundUp(int num) {
		return (int) (Math.ceil(num / 5000.0) * 5000);
	}

	/**
	 * return the pixel coordinates of the given time
	 */
	private int timeToPos(long time) {
		/**
		 * calculate the x coordinate of the given time.
		 */
		int x = 0;
		// Offsets from the center by the time difference times pxPerMilisecond, truncated to int.
		// Example: currentTime 60000, centerX 520 and 0.01733 px/ms map 75000 to x 780.
		if (time >= currentTime) {
			x = (int) (centerX + (time - currentTime) * pxPerMilisecond);
		} else if (time < currentTime) {
			x = (int) (centerX - (currentTime - time) * pxPerMilisecond);
		}
		return x;
	}

	/**
	 * Inverse of timeToPos: x 780 with msPerPx about 57.69 maps back to about 75000 ms.
	 */
	private long posToTime(float x) {
		/**
		 * calculate the time of the given x coordinate.
		 */
		long t = 0;
		if (x > centerX) {
			t = (long) (currentTime + (x - centerX) * msPerPx);
		} else if (x < centerX) {
			t = (long) (currentTime - (centerX - x) * msPerPx);
		} else {
			t = currentTime;
		}
		return t;
	}

	/**
	 * Converts milliseconds to a frame index rounded to the nearest frame. Example: 44100 Hz and
	 * 1024 samples per frame put 10000 ms at frame 431. Returns 1 when no sound file is loaded.
	 */
	private int timeToFrame(long time) {
		if (soundFile == null) {
			return 1;
		}
		return (int) ((((1.0 * (time / 1000.0))) * soundFile.getSampleRate() / soundFile.getSamplesPerFrame()) + 0.5);
	}

	/**
	 * Frames per second rounded to a whole number; needs soundFile to be set.
	 */
	private float framesPerSecond() {
		return (int) ((((1.0)) * soundFile.getSampleRate() / soundFile.getSamplesPerFrame()) + 0.5);
	}

	/**
	 * Assigns lanes by walking qs in index order: each quotation collects the earlier ones it
	 * overlaps and takes the lowest lane from 1 up not used by them. If all those overlaps sit
	 * above lane 1, it takes lane 1.
	 */
	public void calculateZPos() {
		if (qs != null && qs.size() > 0) {
			// All lanes start at 1; zs is rebuilt only when qs is non-empty.
			zs = new ArrayList<Integer>();
			for (int i = 0; i < qs.size(); i++) {
				zs.add(1);
			}

			ArrayList<ArrayList<Integer>> conflicts = new ArrayList<ArrayList<Integer>>();
			conflicts.add(null);
			for (int i = 1; i < qs.size(); i++) {
				Quotation q = qs.get(i);
				ArrayList<Integer> conflictsForCurrentQ = null;
				for (int j = i - 1; j >= 0; j--) {
					// Only this start is compared with each earlier end, so overlaps are found
					// correctly only when qs is ordered by start time.
					if (q.getStartTime() < qs.get(j).getEndTime()) {
						if (conflictsForCurrentQ == null) {
							conflictsForCurrentQ = new ArrayList<Integer>();
						}
						conflictsForCurrentQ.add(j);
					}
				}
				conflicts.add(conflictsForCurrentQ);
			}
			// Example: A 0..10 s, B 5..15 s, C 12..20 s. B overlaps A in lane 1 and gets lane 2; C
			// overlaps only B, whose lane 2 is above 1, so C gets lane 1.
			for (int i = 0; i < conflicts.size(); i++) {
				if (conflicts.get(i) != null) {
					// get the segments with highest ZPos
					ArrayList<Integer> currConflicts = conflicts.get(i);

					int lowestZ = 100;
					int highestZ = 0;
					boolean occupiedZs[] = new boolean[maxZCount];
					// Lane 0 is never assigned, as it would be drawn below the view's bottom edge.
					occupiedZs[0] = true;
					for (int j = 0; j < currConflicts.size(); j++) {
						occupiedZs[zs.get(currConflicts.get(j))] = true;

						if (zs.get(currConflicts.get(j)) < lowestZ) {
							lowestZ = zs.get(currConflicts.get(j));
						}
						if (zs.get(currConflicts.get(j)) > highestZ) {
							highestZ = zs.get(currConflicts.get(j));
						}
					}

					if (lowestZ > 1) {
						zs.set(i, 1);
					} else {
						// there are some empty z positions. Find the first one
						boolean zFound = false;
						// If lanes 1 to 19 are all taken, no free slot is found and the quotation
						// keeps lane 1.
						for (int j = 0; j < occupiedZs.length; j++) {
							if (occupiedZs[j] == false) {
								zs.set(i, j);
								zFound = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	private void addQuotation(long startTime, long endTime, String name) {
		// Ranges shorter than 1 ms are dropped, so a long press released without moving adds
		// nothing.
		if (Math.abs(endTime - startTime) >= 1) {
			currentQIndex = -1;

			Quotation q = new Quotation();

			// The author comes from the shared preference, falling back to the device name.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String author = sharedPreferences.getString(context.getString(R.string.pref_author), Util.getDeviceName());
			q.setAuthor(author);
			q.setName(name);

			q.setStartTime(startTime);
			q.setEndTime(endTime);

			// The quotation goes to the listener; this method does not insert it into qs, so
			// calculateZPos works on the list as it stands after the listener call.
			if (listener != null) {
				listener.onQuotationAdded(q);
			}

			calculateZPos();
			refreshView();
		}
	}

	/**
	 * Called after the list has changed outside the view, so lanes and the dynamic list catch up.
	 */
	public void newQuotationAdded() {
		calculateZPos();

		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}

	/**
	 * Three styles: the editable quotation (not being resized) gets a full fill, double outline,
	 * name, handles and code strips; other selected ones, and the editable one while resizing, get
	 * a faint fill; the rest are faint when something is selected and drawn normally otherwise.
	 */
	void drawQuotation(Canvas canvas, Quotation q, int xStart, int yStart, int xEnd, int yEnd, boolean editable, boolean selected) {
		if (selected) {
			// resizeQStart below 0 means no resize is running; during a resize the overlay in
			// onDraw draws the outline instead.
			if (resizeQStart < 0 && editable) {
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				elementPaint.setColor(getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1);
				elementPaint.setColor(Color.BLACK);
				elementPaint.setAlpha(255);
				qRect.left = xStart - 1;
				qRect.top = yStart - 1;
				qRect.bottom = yEnd + 1;
				qRect.right = xEnd + 1;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(255);
				qRect.left = xStart - 2;
				qRect.top = yStart - 2;
				qRect.bottom = yEnd + 2;
				qRect.right = xEnd + 2;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				if (q.getName() != null && !"".equals(q.getName())) {
					canvas.drawText(q.getName(), xStart + 10, (yStart + (elementHeight / 2)), textPaint);
				}

				// Cyan outlined squares of side 2 * handleSize mark the left, right and middle
				// handles, at the positions onDown tests with TOUCHABLE_RADIUS.
				elementPaint.setColor(Color.CYAN);
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(3.0f);

				// These locals shadow the field; the handles center on the drawn rectangle, which
				// is the lane height minus elementMargin.
				int elementHeight = yEnd - yStart;
				int elementWidth = xEnd - xStart;

				// left handle
				canvas.drawRect((xStart - handleSize), (yStart + elementHeight / 2) - handleSize, xStart + handleSize, (yStart + elementHeight / 2) + handleSize, elementPaint);
				// right handle
				canvas.drawRect((xEnd - handleSize), (yStart + elementHeight / 2) - handleSize, xEnd + handleSize, (yStart + elementHeight / 2) + handleSize, elementPaint);
				// middle handle
				canvas.drawRect((xStart + elementWidth / 2) - handleSize, (yStart + elementHeight / 2) - handleSize, (xStart + elementWidth / 2) + handleSize, (yStart + elementHeight / 2)
						+ handleSize, elementPaint);
				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);
				elementPaint.setColor(getResources().getColor(R.color.audio_q));
				elementPaint.setStyle(Style.FILL);
			} else {
				// Draw the normal quotation whereas it is being resized
				elementPaint.setColor(getResources().getColor(R.color.audio_q));
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;

				elementPaint.setColor(getResources().getColor(R.color.atlas_quotation_bg));
				// Alpha 50 fades the quotation while the resize overlay is on top.
				elementPaint.setAlpha(50);
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				if (q.getName() != null && !"".equals(q.getName())) {
					canvas.drawText(q.getName(), xStart + 10, (yStart + (elementHeight / 2)), textPaint);
				}

				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);
			}
		}

		/**
		 * QUOTATION IS NOT AMONG SELECTED ONES
		 */
		else {
			/**
			 * Make non-selected ones much more transparent.
			 */
			if (currentQIndex > -1 || selectedCodeName != null) {
				// Dims unselected quotations when a quotation or a code is selected; no name or
				// code strips are drawn for them.
				elementPaint.setColor(getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setAlpha(50);
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);
				elementPaint.setAlpha(255);
			}

			/**
			 * OTHERWISE DRAW NORMALLY
			 */
			else {

				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;

				elementPaint.setColor(getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);

				if (q.getName() != null && !"".equals(q.getName())) {
					canvas.drawText(q.getName(), xStart + 10, (yStart + (elementHeight / 2)), textPaint);
				}

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1);
				elementPaint.setColor(Color.BLACK);
				// The normal double outline is drawn at alpha 100, fainter than the editable
				// quotation's.
				elementPaint.setAlpha(100);
				qRect.left = xStart - 1;
				qRect.top = yStart - 1;
				qRect.bottom = yEnd + 1;
				qRect.right = xEnd + 1;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(100);
				qRect.left = xStart - 2;
				qRect.top = yStart - 2;
				qRect.bottom = yEnd + 2;
				qRect.right = xEnd + 2;
				canvas.drawRoundRect(qRect, 5, 5, elementPaint);

			}
		}

		// Leaves elementPaint on the audio quotation color for the next draw.
		elementPaint.setColor(getResources().getColor(R.color.audio_q));
	}

	/**
	 * Draws one colored strip per code along the quotation's top edge, inset 5 px and ending 6 dp
	 * below the top.
	 */
	private void drawCodeIndicator(Canvas canvas, Quotation q, int xStart, int xEnd, int yStart, int yEnd) {
		// draw code indicator
		int codeCount = q.getCodes().size();
		if (codeCount > 0) {
			int qWidth = xEnd - xStart;
			// Equal shares of the width, capped at half of it. Example: a 300 px quotation with 1
			// code gets a 150 px strip; with 4 codes each gets 75 px.
			int cWidth = qWidth / codeCount;

			int maxCWidth = qWidth / 2;
			if (cWidth > maxCWidth) {
				cWidth = maxCWidth;
			}

			final float yHeight = Util.convertDpToPixel(6, context);
			for (int i = 0; i < codeCount; i++) {
				// Codes with color -1 draw nothing but still keep their slot, so the following
				// strips do not shift.
				if (q.getCodes().get(i).getColor() != -1) {
					codePaint.setColor(q.getCodes().get(i).getColor());
					int codeStartX = xStart + (cWidth * i);
					canvas.drawRect(codeStartX + 5, yStart + 5, codeStartX + cWidth, yStart + yHeight, codePaint);
				}
			}
		}
	}

	public float getElementHeight() {
		return elementHeight;
	}

	/**
	 * The value lasts only until the next updateZoom recomputes the lane height.
	 */
	public void setElementHeight(float elementHeight) {
		this.elementHeight = elementHeight;
		refreshView();
	}

	public ArrayList<Quotation> getQs() {
		return qs;
	}

	/**
	 * Lanes are recomputed at once because onDraw reads zs for every index of qs.
	 */
	public void setQs(ArrayList<Quotation> qs) {
		this.qs = qs;
		calculateZPos();
		refreshView();
	}

	public long getCurrentTime() {
		return currentTime;
	}

	/**
	 * Used for user scrolling and scrollTo; unlike onTimeChanged it reports a seek to the listener
	 * so the player follows the view.
	 */
	private void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
		refreshView();

		if (listener != null) {
			listener.onPlayerSeek((int) currentTime, true, true);
		}

		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}

	/**
	 * For time updates coming from the player; it redraws without reporting a seek back.
	 */
	public void onTimeChanged(long currentTime) {
		this.currentTime = currentTime;
		refreshView();

		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}

	/**
	 * Clears any code selection, then acts only if the index really changes. With selectionMode
	 * the listener gets the new selection, or null when deselecting.
	 */
	public void setCurrentQIndex(int index, boolean selectionMode, boolean scrollTo) {
		selectedCodeName = null;

		if (currentQIndex != index) {
			currentQIndex = index;

			if (selectionMode) {
				if (index > -1) {
					ArrayList<Quotation> sQ = new ArrayList<Quotation>();
					sQ.add(qs.get(index));
					listener.onQuotationSelectionChanged(sQ);
				} else {
					listener.onQuotationSelectionChanged(null);
					refreshView();
				}
			}

			/**
			 * scroll to the quotation if it is not fully visible or if
			 * the we are scrolling while playing.
			 */
			if (index > -1 && scrollTo && (!isQFullyVisible(qs.get(index)) || listener.isPlaying())) {
				// Scrolls when the quotation is not fully on screen, or always while playing.
				scrollTo(index);
			}

			refreshView();
		}
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	/**
	 * Recomputes the scale and redraws; the value is used as given.
	 */
	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
		updateZoom();

		refreshView();
		
		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Centers the view on the quotation's start time and seeks the player there.
	 */
	public void scrollTo(int quotationPos) {
		if (qs != null) {
			setCurrentTime(qs.get(quotationPos).getStartTime());
			refreshView();

		}
	}

	public void setSelectedCode(String codeName) {
		// Deselecting first matters because setCurrentQIndex clears selectedCodeName; setting the
		// code afterwards keeps it.
		setCurrentQIndex(-1, true, false);
		selectedCodeName = codeName;

		invalidate();
	}

	/**
	 * Invalidates for a redraw and requests a layout unless one is already running.
	 */
	public void refreshView() {
		invalidate();

		if (!isInLayout()) {
			super.requestLayout();
		}
	}

	class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float startZoomFactor = 1.0f;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Zoom is computed from the factor at gesture start times the cumulative scale, so
			// steps do not compound. Example: start 2 and scale 1.5 give 3.
			startZoomFactor = getZoomFactor();
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newZoomFactor = startZoomFactor * detector.getScaleFactor();
			if (newZoomFactor < MIN_ZOOM) {
				newZoomFactor = MIN_ZOOM;
			} else if (newZoomFactor > MAX_ZOOM) {
				newZoomFactor = MAX_ZOOM;
			}

			setZoomFactor(newZoomFactor);

			return super.onScale(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// The final scale is applied once more with the same clamping.
			float newZoomFactor = startZoomFactor * detector.getScaleFactor();
			if (newZoomFactor < MIN_ZOOM) {
				newZoomFactor = MIN_ZOOM;
			} else if (newZoomFactor > MAX_ZOOM) {
				newZoomFactor = MAX_ZOOM;
			}

			setZoomFactor(newZoomFactor);
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {

			// Only the editable, visible quotation can be grabbed. Left, right and center are
			// tested in that order, so on a narrow quotation where the areas overlap the left
			// handle wins.
			if (currentQIndex > -1) {
				Quotation q = qs.get(currentQIndex);
				if (isQVisible(q)) {
					int currentZPos = zs.get(currentQIndex);

					int startX = timeToPos(q.getStartTime());
					int endX = timeToPos(q.getEndTime());

					int startY = (int) (viewHeight - elementHeight * currentZPos);
					int endY = (int) (startY + elementHeight - elementMargin);

					int elementWidth = (endX - startX);
					int centerX = startX + elementWidth / 2;

					// check if it is the left corner
					if (e.getX() > (startX - TOUCHABLE_RADIUS) && e.getX() < (startX + TOUCHABLE_RADIUS) && e.getY() > startY && e.getY() < endY) {

						// Both resize positions start at the handle's x, so the overlay begins at
						// the quotation's current edge.
						interactionMode = MODE_RESIZE_QUOTATION;
						handleCorner = HANDLE_LEFT;
						resizeQStart = startX;
						resizeQEnd = startX;
					}
					// check if it is the right corner
					else if (e.getX() > (endX - TOUCHABLE_RADIUS) && e.getX() < (endX + TOUCHABLE_RADIUS) && e.getY() > startY && e.getY() < endY) {
						interactionMode = MODE_RESIZE_QUOTATION;
						handleCorner = HANDLE_RIGHT;
						resizeQStart = endX;
						resizeQEnd = endX;
					}
					// check if it is the center handle track
					else if (e.getX() > (centerX - TOUCHABLE_RADIUS) && e.getX() < (centerX + TOUCHABLE_RADIUS) && e.getY() > startY && e.getY() < endY) {

						interactionMode = MODE_MOVE_QUOTATION;
						moveQStart = centerX;
						moveQEnd = centerX;
					}
				}
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Deselecting first makes the later selection always count as a change, so the
			// listener is notified and the view scrolls.
			setCurrentQIndex(-1, true, false);

			// check if there is any element under the double touch: lanes stack upward from the
			// bottom edge one element height apart, as onDraw draws them
			int zClicked = (int) Math.ceil((viewHeight - e.getY()) / elementHeight);

			// The lane comes from the distance above the bottom edge. Example: viewHeight 400,
			// elementHeight 80 and y 300 give ceil(1.25) = lane 2. A hit needs the tapped time
			// strictly inside the quotation.
			long tappedTime = posToTime(e.getX());

			for (int i = 0; i < qs.size(); i++) {
				if (zClicked == zs.get(i)) {
					// check if the tappedTime is between the start and end time of the
					// curr tapped element
					if (tappedTime > qs.get(i).getStartTime() && tappedTime < qs.get(i).getEndTime()) {
						// this element is double tapped select it and the media player will be
						// scrolled
						setCurrentQIndex(i, true, true);

						// A double tap on a quotation also asks the listener to play it.
						listener.onPlayQuotation(qs.get(currentQIndex));
						return true;
					}
				}
			}

			// no element found, deselect the currently selected
			setCurrentQIndex(-1, true, false);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// check if there is any element under the touch
			int zClicked = (int) Math.ceil((viewHeight - e.getY()) / elementHeight);
			// Same lane and time test as the double tap; tapping the already selected quotation
			// opens its details instead of reselecting it.
			long tappedTime = posToTime(e.getX());

			for (int i = 0; i < qs.size(); i++) {
				if (zClicked == zs.get(i)) {
					// check if the tappedTime is between the start and end time of the
					// curr tapped element
					if (tappedTime > qs.get(i).getStartTime() && tappedTime < qs.get(i).getEndTime()) {

						// show the details of an already selected element, otherwise select it
						if (currentQIndex == i) {
							listener.onShowQuotationDetails(qs.get(currentQIndex), false);
						} else {
							setCurrentQIndex(i, true, false);
						}
						return true;
					}
				}
			}

			// no element found, deselect the currently selected
			setCurrentQIndex(-1, true, false);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// Dragging pans the timeline unless a resize or move is in progress. A finger moving
			// left gives a positive distanceX and moves later. Example: 10 px at 57.69 ms/px adds
			// about 577 ms, clamped to 0..duration.
			if (resizeQStart < 0 && moveQStart < 0) {
				long newTime = (long) (getCurrentTime() + (distanceX * msPerPx));
				if (newTime < 0) {
					newTime = 0;
				} else if (newTime > duration) {
					newTime = duration;
				}

				setCurrentTime(newTime);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			// Flings are consumed without momentum scrolling.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Creation starts only when no create, move or resize is running and the media is
			// paused; while playing, a toast points elsewhere.
			if (createQStart < 0 && moveQStart < 0 && resizeQStart < 0) {
				if (!listener.isPlaying()) {
					// make some noise
					if (Util.hasVibrator(context)) {
						Util.vibrate(context, 50);
					} else {
						Util.playNotificationSound(context);
					}

					animateLongPressed();
					// if there is no other element in progress

					// if the long press started in the negative time dimension
					if (posToTime(e.getX()) < 0) {
						// save the Y for later
						createQStart = timeToPos(0);
						// A press left of time 0 snaps the start to x of time 0. A press past the
						// media end vibrates and animates but starts no creation.
						createQY = e.getY();
						interactionMode = MODE_CREATE_QUOTATION;
					}

					// if the long press started over a track
					else if (posToTime(e.getX()) <= duration) {
						// save the Y for later
						createQStart = e.getX();
						createQY = e.getY();
						interactionMode = MODE_CREATE_QUOTATION;
					}
				} else {
					Toast.makeText(context, R.string.use_live_q_while_playing, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void moveQuotation(Quotation q) {
		/**
		 * calculate the new time and select the new quotation
		 */
		int deltaX = (int) (moveQEnd - moveQStart);

		// Shifts both ends by the same pixel offset and converts back, so the length is kept up to
		// pixel rounding.
		int startPos = timeToPos(q.getStartTime());
		int endPos = timeToPos(q.getEndTime());

		long newStartTime = posToTime(startPos + deltaX);
		long newEndTime = posToTime(endPos + deltaX);

		/**
		 * update the quotation with the new range and notify the listener
		 */
		q.setStartTime(newStartTime);
		q.setEndTime(newEndTime);

		if (listener != null) {
			listener.onQuotationPosEdited(q);
		}

		/*
		 * sort the list by location.
		 */
		Collections.sort(qs, new AudioVideoQuotationComparatorLocAsc());

		/**
		 * get the updated quotation position.
		 */
		for (int i = 0; i < qs.size(); i++) {
			// Sorting changes positions, so the quotation is found again by id and reselected,
			// keeping currentQIndex pointing at it.
			if (qs.get(i).getId() == q.getId()) {
				setCurrentQIndex(i, true, false);
				break;
			}
		}

		// Lanes depend on order and ranges, so they are rebuilt after the sort.
		calculateZPos();
		refreshView();
	}

	private void resizeQuotation(Quotation q) {
		/**
		 * ignore a resize that would move one end past the other.
		 */
		switch (handleCorner) {
		case HANDLE_LEFT:

			// An inverted range returns early: no listener call, no sort and no lane update.
			if (resizeQEnd >= timeToPos(q.getEndTime())) {
				return;
			} else {
				q.setStartTime(posToTime(resizeQEnd));
			}

			break;

		case HANDLE_RIGHT:

			if (resizeQEnd <= timeToPos(q.getStartTime())) {
				return;
			} else {
				q.setEndTime(posToTime(resizeQEnd));
			}

			break;

		default:
			break;
		}

		// The listener is told after the new time is set and before the list is re-sorted.
		if (listener != null) {
			listener.onQuotationPosEdited(q);
		}

		/**
		 * sort the list by location.
		 */
		Collections.sort(qs, new AudioVideoQuotationComparatorLocAsc());

		/**
		 * get the updated quotation position
		 */
		for (int i = 0; i < qs.size(); i++) {
			if (qs.get(i).getId() == q.getId()) {
				setCurrentQIndex(i, true, false);
				break;
			}
		}

		calculateZPos();
		refreshView();
	}

	/**
	 * Tracks drags itself before passing every event to both detectors; returning true keeps the
	 * whole touch stream coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The end is clamped to the media range, and start and end are ordered so the new
			// quotation always runs forward in time.
			if (interactionMode == MODE_CREATE_QUOTATION && createQStart > -1) {
				/**
				 * Clamp the end position to the media range and add the
				 * new quotation. A live quotation started elsewhere has no
				 * createQStart and is left to its own button.
				 */
				if (posToTime(event.getX()) < 0) {
					createQEnd = timeToPos(0);
				} else if (posToTime(event.getX()) > duration) {
					createQEnd = timeToPos(duration);
				} else {
					createQEnd = event.getX();
				}

				if (createQEnd < createQStart) {
					addQuotation(posToTime(createQEnd), posToTime(createQStart), null);
				} else {
					addQuotation(posToTime(createQStart), posToTime(createQEnd), null);
				}

			} else if (interactionMode == MODE_RESIZE_QUOTATION) {
				// Resize and move are applied only on release; during the drag only the overlay
				// changes.
				resizeQuotation(qs.get(currentQIndex));
			} else if (interactionMode == MODE_MOVE_QUOTATION) {
				moveQuotation(qs.get(currentQIndex));
			}

			// Every drag field returns to -1 and the mode to none; createLiveQStartT is left
			// alone, so live recording outlasts touches.
			interactionMode = MODE_NONE;
			createQY = -1;
			createQStart = -1;
			createQEnd = -1;

			resizeQStart = -1;
			resizeQEnd = -1;
			moveQStart = -1;
			moveQEnd = -1;

			refreshView();
		} else if (interactionMode == MODE_CREATE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE) {
			// The creation end follows the finger, clamped to the x of time 0 and of the duration.
			if (posToTime(event.getX()) < 0) {
				createQEnd = timeToPos(0);
			} else if (posToTime(event.getX()) > duration) {
				createQEnd = timeToPos(duration);
			} else {
				createQEnd = event.getX();
			}
			refreshView();
		} else if (interactionMode == MODE_RESIZE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE) {

			if (posToTime(event.getX()) < 0) {
				resizeQEnd = timeToPos(0);
			} else if (posToTime(event.getX()) > duration) {
				resizeQEnd = timeToPos(duration);
			} else {
				resizeQEnd = event.getX();
			}
			refreshView();

		} else if (interactionMode == MODE_MOVE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE) {

			// The dragged center is clamped so the moved quotation stays within the media.
			// Example: a 10000 ms quotation dragged to time 3000 pins its center at 5000.
			long qDuration = qs.get(currentQIndex).getEndTime() - qs.get(currentQIndex).getStartTime();

			if (posToTime(event.getX()) - qDuration / 2 < 0) {
				moveQEnd = timeToPos(qDuration / 2 + 0);
			} else if (posToTime(event.getX()) + qDuration / 2 > duration) {
				moveQEnd = timeToPos(duration - qDuration / 2);
			} else {
				moveQEnd = event.getX();
			}
			refreshView();
		}

		// The detectors run after the drag handling, so onDown and onLongPress set up an
		// interaction that later ACTION_MOVE events update.
		gDetector.onTouchEvent(event);
		sDetector.onTouchEvent(event);

		return true;
	}

	/**
	 * Starts the shrinking-circle animation after a 20 ms delay.
	 */
	private void animateLongPressed() {
		animateLongPressed = true;
		handler.postDelayed(animateOnLongPress, 20);
	}

	public void setOnQuotationListener(AudioVideoLiveViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Enters create mode without createQStart, so the waveform highlights from this time to the
	 * playback time while touch release ignores it.
	 */
	public void createLiveQStarted(int time) {
		interactionMode = MODE_CREATE_QUOTATION;
		createLiveQStartT = time;
	}

	/**
	 * Ends live recording and rebuilds lanes from qs as it now stands.
	 */
	public void createLiveQDone(Quotation q) {
		interactionMode = MODE_NONE;
		createLiveQStartT = -1;
		calculateZPos();
		refreshView();
	}

	public void waveFormLoaded(CheapSoundFile file) {
		if (file != null) {
			soundFile = file;
			// Heights are computed before the redraw so the first frame with the file already has
			// data; a null file leaves the view unchanged.
			computeDoublesForAllZoomLevels();
			framesPerSecond = framesPerSecond();
			refreshView();
		}
	}

	public void loadingWaveFormProgress(double fraction) {
		// Example: a fraction of 0.456 shows 46%.
		loadingWaveFormProgress = (int) Math.round(100.0 * fraction);
		refreshView();
	}

	public interface AudioVideoLiveViewListener extends LiveViewListener {

		public boolean isPlaying();

		public void onUpdateMediaTimeOnly(int time);

		/**
		 * setCurrentTime passes true for both flags.
		 */
		public void onPlayerSeek(int time, boolean notify, boolean fromView);

	}

	/**
	 * Called once we have a waveform in soundFile. Computes the normalized
	 * height of each frame from the smoothed frame gains.
	 */
	private void computeDoublesForAllZoomLevels() {
		// Smooths the gains with a three-frame average, scales them into 0..255, picks the 5th and
		// 99th percentile levels from a histogram, then maps each frame to 0..1 and squares it.
		int numFrames = soundFile.getNumFrames();
		int[] frameGains = soundFile.getFrameGains();
		double[] smoothedGains = new double[numFrames];
		// One or two frames are copied unsmoothed; with more, the ends average two frames and the
		// rest three.
		if (numFrames == 1) {
			smoothedGains[0] = frameGains[0];
		} else if (numFrames == 2) {
			smoothedGains[0] = frameGains[0];
			smoothedGains[1] = frameGains[1];
		} else if (numFrames > 2) {
			smoothedGains[0] = (frameGains[0] / 2.0) + (frameGains[1] / 2.0);
			for (int i = 1; i < numFrames - 1; i++) {
				smoothedGains[i] = (frameGains[i - 1] / 3.0) + (frameGains[i] / 3.0) + (frameGains[i + 1] / 3.0);
			}
			smoothedGains[numFrames - 1] = (frameGains[numFrames - 2] / 2.0) + (frameGains[numFrames - 1] / 2.0);
		}

		// determine max
		double maxGain = 1.0;
		// maxGain starts at 1.0, so scaling only shrinks gains whose peak exceeds 255. Example: a
		// peak of 510 gives scaleFactor 0.5.
		for (int frame = 0; frame < numFrames; frame++) {
			if (smoothedGains[frame] > maxGain) {
				maxGain = smoothedGains[frame];
			}
		}
		double scaleFactor = 1.0;
		if (maxGain > 255.0) {
			scaleFactor = 255 / maxGain;
		}

		// Build histogram of 256 bins and figure out the new scaled max
		maxGain = 0;
		// Scaled gains are clamped to 0..255 so each one indexes a bin.
		int gainHist[] = new int[256];
		for (int i = 0; i < numFrames; i++) {
			int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
			if (smoothedGain < 0) {
				smoothedGain = 0;
			}
			if (smoothedGain > 255) {
				smoothedGain = 255;
			}

			if (smoothedGain > maxGain) {
				maxGain = smoothedGain;
			}

			gainHist[smoothedGain]++;
		}

		// Re-calibrate the min to be 5%
		double minGain = 0;
		// Example: with 1000 frames the low level rises until at least 50 frames are counted.
		int sum = 0;
		while (minGain < 255 && sum < numFrames / 20) {
			sum += gainHist[(int) minGain];
			minGain++;
		}

		// Re-calibrate the max to be 99%
		sum = 0;
		// The high level drops until at least 1% of frames lie above it, e.g. 10 of 1000, and
		// never below 2.
		while (maxGain > 2 && sum < numFrames / 100) {
			sum += gainHist[(int) maxGain];
			maxGain--;
		}

		// Compute the heights
		heights = new double[numFrames];
		// Values outside the calibrated range clamp to 0 or 1, and squaring stresses loud parts:
		// 0.5 becomes 0.25.
		double range = maxGain - minGain;

		for (int i = 0; i < numFrames; i++) {
			double value = (smoothedGains[i] * scaleFactor - minGain) / range;
			if (value < 0.0) {
				value = 0.0;
			}
			if (value > 1.0) {
				value = 1.0;
			}
			heights[i] = value * value;
		}
	}

	public void updateQList() {
		if (listener != null && listener.isDynamicQList()) {
			isUpdatingQList = true;
			// The Handler binds to the calling thread's Looper, so the visible-list report runs on
			// that thread.
			Handler h = new Handler();
			h.postDelayed(updateQList, DYNAMIC_Q_UPDATE_DELAY);
		}
	}
}
