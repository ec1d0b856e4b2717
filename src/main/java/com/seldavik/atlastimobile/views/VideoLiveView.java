/*
 * Draws a horizontally scrollable, zoomable video timeline: a strip of frame thumbnails near the
 * top and quotation time ranges stacked in rows from the bottom edge. The point at the centre of
 * the view shows currentTime, and timeToPos and posToTime convert between milliseconds and pixels
 * using the scale that updateZoom derives from the view width and zoomFactor. onTouchEvent
 * finishes or updates drags for the current interactionMode, then passes every event to a gesture
 * detector and a scale detector. Their callbacks start creating, resizing or moving a quotation,
 * change the selection, scroll or zoom. Edits go to the listener, qs is re-sorted and
 * calculateZPos reassigns rows; scrolling while paused is debounced through a VideoNotifier thread
 * before the player seeks.
 */
package com.seldavik.atlastimobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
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
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A View whose whole state lives in package-visible fields shared by the drawing code, the touch
 * handlers, the two gesture listener inner classes and the notifier thread.
 */
public class VideoLiveView extends View {
	
	
	
	/* Live Video View
	 * - time-based scrollable view with variable zoom level
	 * - elements can overlap
	 * */

	
	int maxZCount = 20;
	
		
	/**
	 * Values of handleCorner, telling which edge of the selected quotation is being dragged during
	 * a resize.
	 */
	static final int HANDLE_LEFT = 0;
	static final int HANDLE_RIGHT = 1;
	
	/**
	 * Values of interactionMode; it returns to MODE_NONE on every ACTION_UP and when
	 * createLiveQDone is called.
	 */
	static final int MODE_NONE = 0;
	static final int MODE_CREATE_QUOTATION = 10;
	static final int MODE_MOVE_QUOTATION = 11;
	static final int MODE_RESIZE_QUOTATION = 12;
	
	/**
	 * Half-width in pixels of each hit zone that onDown tests around the left edge, right edge and
	 * centre of the selected quotation.
	 */
	static final int TOUCHABLE_RADIUS = 40;
	
	/**
	 * Row height in pixels. updateZoom rescales it from originalElementHeight and clamps it, so
	 * values set through setElementHeight last only until the next zoom change. The initializers
	 * can call getContext because field initializers run after the View constructor.
	 */
	float elementHeight = Util.convertDpToPixel(10, getContext());
	float originalElementHeight = Util.convertDpToPixel(10, getContext());
	/**
	 * These bounds are applied only by the scale listener; setZoomFactor stores whatever it is
	 * given.
	 */
	final static float MIN_ZOOM = 0.1f;
	final static int MAX_ZOOM = 10;
	final static int DEFAULT_ZOOM = 1;
	/**
	 * The clamp bounds for elementHeight are raw pixels, not dp.
	 */
	final float MAX_ELEMENT_HEIGHT = 120;
	final float MIN_ELEMENT_HEIGHT = 80;
	final int MAX_CODE_INDICATOR_WIDTH = 30;
	
	// duration of whole media (should be the same as duration of the whole video--also in milliseconds!)
	long duration = 0;
	
	// start time
	long startTime = 0;
	
	// the time in millisecond where seek would start
	volatile long currentTime = 0;
	
	/**
	 * Multiplier on pixels per minute; at 1, one view width spans one minute. With a 1080 px width
	 * and zoom 2 there are 2160 px per minute, so the screen spans 30 s.
	 */
	float zoomFactor = 1;
	

	/* quotations data */
	ArrayList<Quotation> qs;
	/**
	 * Row number for each quotation, parallel to qs by index, with row 1 at the bottom.
	 * calculateZPos builds it, so it has to be rebuilt whenever qs changes size or order.
	 */
	ArrayList<Integer> zs;
	
	
	/**
	 * Created in init. onTouchEvent feeds both detectors every event after its own handling.
	 */
	GestureDetector gDetector;
	ScaleGestureDetector sDetector;
	
	
	/**
	 * Receives created and edited quotations, selection changes, seek requests and media-time
	 * previews. Several call sites use it without a null check.
	 */
	AudioLiveView.AudioVideoLiveViewListener listener;
	
	
	
	/**
	 * Pixels cut from the bottom of each element so stacked rows don't touch. currentQIndex is the
	 * index in qs of the selected, editable quotation, or -1 for none. selectedCodeName, when not
	 * null, highlights every quotation that carries a code of that name.
	 */
	int elementMargin = 6;
	int currentQIndex = -1;
	String selectedCodeName = null;
	
	// pixel per minute
	double pxPerMinute = 0;
	
	// pixel per second
	double pxPerSecond = 0;
	
	// pixel per milisecond
	double pxPerMilisecond = 0;
	
	// milisecond per pixel
	double msPerPx = 0;
	
	
	// x position of center of screen
	int centerX = 0;
	
	// x position of left end of screen
	int leftEndX = 0;
	
	// x position of right end of screen
	int rightEndX = 0;
	
	
	// time at leftEndX
	long leftEndTime = 0;
	
	// time at rightEndX
	long rightEndTime = 0;
	
		
	/* paint for quotations */
	Paint elementPaint;
	/**
	 * osdPaint is shared by the strip, the drag outlines and the time indicators, and each of
	 * those resets it to green at stroke 1 afterwards. qRect is reused for every rounded
	 * rectangle.
	 */
	Paint codePaint;
	Paint osdPaint;
	Paint textPaint;
	RectF qRect;
	
	/* view dimension: actually visible rectangle, without padding */
	int viewWidth = 0;
	int viewHeight = 0;
	
	/* interaction */
	int interactionMode = MODE_NONE;
	
	// start and end position for new quotation created
	int createLiveQStart = -1;
	/**
	 * createLiveQStart is a time in milliseconds of a live quotation begun in another view.
	 * createQStart and createQEnd are pixel x positions of a long-press drag in this view, and
	 * createQY is the y of that press.
	 */
	int createLiveQEnd = -1;
	float createQStart = -1;
	float createQEnd = -1;
	float createQY = 0;
	
	
	/* handle dimension for resizing elements */
	float handleSize = Util.convertDpToPixel(4, getContext());
	
	
	// start and end position of quotation being resized
	float resizeQStart = -1;
	/**
	 * Pixel x positions: resizeQStart is the grabbed edge and resizeQEnd follows the finger. -1
	 * means no resize is in progress, which onDraw, onScroll, onLongPress and drawQuotation check.
	 */
	float resizeQEnd = -1;
	
	// handle being dragged (0 = left handle, 1 = right handle)
	int handleCorner = -1;
	
	// start and end position of quotation being moved
	float moveQStart = -1;
	/**
	 * Pixel x positions of the centre grab point and the finger. A value above -1 means a move is
	 * in progress.
	 */
	float moveQEnd = -1;
	
	HashMap<Integer,Quotation> selectedQs = new HashMap<Integer,Quotation>();
	
	
	// duration of each video strip frame in miliseconds
	int stripFrameDuration = 0;
	
	// how many frame per whole duration
	int totalFrameCount = 0;
	
	// minimum width of strip frame
	int videoStripMinFrameWidth = 50;
	
	
	int videoStripMaxFrameWidth = 300;
	
	
	Context context;
	
	/**
	 * Long-press feedback: while the flag is set, onDraw draws a red ring of radius
	 * longPressAninamtionStep * 18 px at the drag end.
	 */
	boolean animateLongPressed = false;
	int longPressAninamtionStep = 10;
	
	/**
	 * A Handler made on the thread that constructs the view, so animateOnLongPress runs there as
	 * well.
	 */
	Handler handler = new Handler();
	
	/**
	 * Each run decrements the step and redraws, reposting itself every 30 ms while the step is
	 * above zero. The drawn ring shrinks from 162 px (step 9) to 18 px (step 1). At step 0 the
	 * step resets to 10 and the flag clears before the next draw, so no zero-radius ring is shown.
	 */
	Runnable animateOnLongPress = new Runnable() {
        @Override 
        public void run() {
        	longPressAninamtionStep--;
            refreshView();
            if(longPressAninamtionStep > 0){
                handler.postDelayed(animateOnLongPress, 30);
            }else{
            	longPressAninamtionStep = 10;
            	animateLongPressed = false;
            }
        }
    };
	
	/**
	 * Thumbnails in time order; frame i covers i*stripFrameDuration up to (i+1)*stripFrameDuration
	 * milliseconds.
	 */
	ArrayList<Bitmap> videoStrip;
	
	// percentage of the total video strip loaded
	int loadingVideoStripProgress = 0;
	
	// Set and cleared by the notifier thread as well as the UI thread.
	volatile VideoNotifier videoNotifier;
	
	/**
	 * Sprocket band drawn above and below each thumbnail.
	 */
	Bitmap filmRollBmp;
	

    /**
     * Reads the zoom from the AudioLiveView styleable attributes, so the same XML attribute sets
     * both views. It defaults to 1, and the TypedArray is recycled even if reading fails.
     */
    public VideoLiveView(Context context, AttributeSet attrs) {
    	
    	
        super(context, attrs);
        filmRollBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.film_roll_bg_transparent);
        
        this.context = context;
	    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioLiveView, 0, 0);
	    try {	      
	    	zoomFactor = a.getFloat(R.styleable.AudioLiveView_alvZoomFactor, DEFAULT_ZOOM);  	
	    } finally {
	        a.recycle();
	    }
	    
	    // The pixel scale stays 0 until onSizeChanged calls updateZoom, so drawing before the
	    // first layout has no usable mapping.
	    init();
	    
	    
	    
	    
	}
    
    /**
     * Sets up the reusable rectangle, paints and gesture detectors.
     */
    private void init(){
    	
    	
    	qRect = new RectF();
    	
    	textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setColor(Color.WHITE);
    	textPaint.setTextSize(Util.convertDpToPixel(10, context));
    	
    	
    	elementPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	elementPaint.setColor(Color.DKGRAY);
    	
    	osdPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	osdPaint.setColor(Color.GREEN);
    	osdPaint.setStrokeWidth(1);
    	
    	codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);                                            
    	codePaint.setStyle(Style.FILL);
    	
        gDetector = new GestureDetector(context, new MyGestureListener());
        sDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
    }
    

	/**
	 * Works in the padded content area. updateZoom must run here because pixels per millisecond
	 * depends on viewWidth, and centerX is where currentTime is drawn.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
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
	 * Example: width 1080 and zoom 1 give 1080 px/min, 18 px/s, 0.018 px/ms and about 55.6 ms per
	 * pixel.
	 */
	void updateZoom(){
		
				
		pxPerMinute = (viewWidth * DEFAULT_ZOOM) * zoomFactor;
		
		pxPerSecond = pxPerMinute/60;
		
		pxPerMilisecond = pxPerMinute/60000;
		
		msPerPx = 1/pxPerMilisecond;
		
		// Example: 10 dp is 30 px at density 3; at zoom 1 that is below 80, so the clamped height
		// is 80.
		elementHeight = originalElementHeight * zoomFactor;
		
		if(elementHeight>MAX_ELEMENT_HEIGHT){
			elementHeight = MAX_ELEMENT_HEIGHT;
		}else if(elementHeight<MIN_ELEMENT_HEIGHT){
			elementHeight = MIN_ELEMENT_HEIGHT;
		}
		
	
	}
	
	/**
	 * Paint order is thumbnails, quotations, the overlay of any drag in progress, and then the
	 * centre line and time ticks on top.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		
		
		
		// update visible screen data
		leftEndTime = (long) (currentTime-((viewWidth/2) * msPerPx));
		rightEndTime = (long) (currentTime+((viewWidth/2) * msPerPx));
		
		// Caps each thumbnail at 150 dp, centred on its time slot.
		float maxWidth = Util.convertDpToPixel(150, getContext());
		Util.convertDpToPixel(100, getContext());
		
		// Each visible frame is a column starting at y=50: a 20 dp sprocket band, a 60 dp
		// thumbnail and another 20 dp band.
		if(videoStrip!=null){
			
			osdPaint.setColor(Color.GREEN);
			for(int i=0; i<videoStrip.size(); i++){
				
				if(isStripFrameVisible(i)){
					
					Bitmap bb = null;
					
					long startTime =  stripFrameDuration * i;
					long endTime =  stripFrameDuration * i + stripFrameDuration;
					
					int startX = timeToPos(startTime);
					int endX = timeToPos(endTime);
					
					// Example with a 300 px cap: a slot from 100 to 500 has centre 300 and is
					// drawn from 150 to 450.
					if((endX-startX)>maxWidth){
						int center = startX + (endX-startX)/2;
						startX = (int)(center-maxWidth/2);
						endX = (int)(center+maxWidth/2);
					}
					
					
					if(videoStrip.size()>i){
				
						bb = videoStrip.get(i);
					}
					
					float filmStripHeight =  Util.convertDpToPixel(20, getContext());
					float filmStripThumbHeight =  Util.convertDpToPixel(60, getContext());
					
					canvas.drawBitmap(filmRollBmp, null, new Rect(startX, 50, endX, (int)(50f+filmStripHeight)), osdPaint);
					canvas.drawBitmap(bb, null, new Rect(startX, (int)(50f+filmStripHeight), endX, (int)(50f+filmStripHeight+filmStripThumbHeight)), osdPaint);
					
					canvas.drawBitmap(filmRollBmp, null, new Rect(startX, (int)(50f+filmStripHeight+filmStripThumbHeight), endX, (int)(50f+filmStripHeight+filmStripThumbHeight+filmStripHeight)), osdPaint);
				
				}
			}
		}else{
			// The progress starts at 0, so the loading text shows until a strip arrives; a value
			// of -1 hides it.
			if(loadingVideoStripProgress>-1){
				osdPaint.setTextSize(Util.convertDpToPixel(14, getContext()));
				canvas.drawText(getContext().getString(R.string.loading_videostrip) + loadingVideoStripProgress + "%)", viewWidth/6, viewHeight/2, osdPaint);
			}
		}
		
		// draw audio segments / quotation elements
		
		int currentZPos;
		int startX;
		int endX;
		int startY;
		int endY;
		
		boolean editable;
		boolean selected;
		
		Quotation q;
		
		// Only the quotation at currentQIndex is editable. Otherwise a quotation is marked
		// selected when any of its codes has the selected code name.
		if(qs!=null){
			for(int i=0; i<qs.size(); i++){
				
				editable = false;
				selected = false;
				
		
				
				q = qs.get(i);
				
				// the current quotation is selected and editable
				if (currentQIndex == i) {
					
					selected = true;
					editable = true;
					
				} else if(selectedCodeName!=null){
					
					ArrayList<Code> cs = q.getCodes();
					
					if(cs!=null && cs.size()>0){
						for(int j=0; j<cs.size(); j++){
							
							if(selectedCodeName.equals(cs.get(j).getName())){
								selected = true;
								break;
							}
							
						}
					}
					
				}
				
				
				// Rows stack up from the bottom. Example: viewHeight 600, elementHeight 80, row 2
				// gives startY 440 and endY 514.
				if(isQVisible(q)){
					
					currentZPos = zs.get(i);
					startY = (int)(viewHeight - (elementHeight*currentZPos));
					endY = (int)(startY + elementHeight - elementMargin);
					
					// the quotation being moved is drawn as an outline further below
					if(!(editable && moveQStart>-1)){
					
						drawQuotation(canvas, q, timeToPos(q.getStartTime()), startY, timeToPos(q.getEndTime()), endY, editable, selected);
						
					}
				}
				
			}
		}
		
		
		
		// Long-press drag overlay: a 1 px black rounded outline just outside the span and a white
		// one 2 px out, plus the shrinking ring while the press animation runs.
		if(interactionMode == MODE_CREATE_QUOTATION && createQStart>-1 && createQEnd>-1){
			
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setStrokeWidth(1);
			elementPaint.setColor(Color.BLACK);
			elementPaint.setAlpha(255);
			qRect.left = createQStart - 1;
			qRect.top = createQY - 1;
			qRect.bottom = createQY  + elementHeight + 1;
			qRect.right = createQEnd + 1;
			canvas.drawRoundRect(qRect, 5,5,elementPaint);	
			
				
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setColor(Color.WHITE);
			elementPaint.setAlpha(255);
			qRect.left = createQStart - 2;
			qRect.top = createQY - 2;
			qRect.bottom = createQY  + elementHeight + 2;
			qRect.right = createQEnd + 2;
			
			
			canvas.drawRoundRect(qRect, 5,5,elementPaint);			
			
			if(animateLongPressed){
				osdPaint.setStyle(Style.STROKE);
				osdPaint.setStrokeWidth(4);
				osdPaint.setColor(Color.RED);
				
				
				
				canvas.drawCircle(createQEnd, createQY, longPressAninamtionStep * 18, osdPaint);
				
				osdPaint.setColor(Color.GREEN);
				osdPaint.setStrokeWidth(1);
	
			}
		}else if(interactionMode == MODE_CREATE_QUOTATION && createLiveQStart>-1){
			
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setStrokeWidth(1);
			elementPaint.setColor(Color.BLACK);
			elementPaint.setAlpha(255);
			qRect.left = timeToPos(createLiveQStart)-1;
			qRect.top = (viewHeight/2)-1;
			qRect.bottom = (viewHeight/2)  + elementHeight+1;
			qRect.right = timeToPos(currentTime)+1;
			canvas.drawRoundRect(qRect, 5,5,elementPaint);	
			
				
			elementPaint.setStyle(Style.STROKE);
			elementPaint.setColor(Color.WHITE);
			elementPaint.setAlpha(255);
			qRect.left = timeToPos(createLiveQStart)-2;
			qRect.top = (viewHeight/2)-2;
			qRect.bottom = (viewHeight/2)  + elementHeight+2;
			qRect.right = timeToPos(currentTime)+2;
			
			
			canvas.drawRoundRect(qRect, 5,5,elementPaint);	
		
			
		}else if(interactionMode == MODE_RESIZE_QUOTATION && resizeQStart>-1 && resizeQEnd>-1){
		
			osdPaint.setColor(getResources().getColor(R.color.img_q_selected));
			osdPaint.setStyle(Paint.Style.STROKE);
			osdPaint.setStrokeWidth(5);
			osdPaint.setAlpha(255);
			
			
			currentZPos = zs.get(currentQIndex);
			
		
			q = qs.get(currentQIndex);
			startX = timeToPos(q.getStartTime());
			endX = timeToPos(q.getEndTime());	
			
			startY = (int)(viewHeight - (elementHeight*currentZPos));
			endY = (int)(startY + elementHeight - elementMargin);
			
	
			// With the left handle, resizeQEnd is the new start and endX stays fixed; with the
			// right handle, startX stays fixed.
			switch(handleCorner){
				
				// left handle being dragged
				case HANDLE_LEFT:
					
					textPaint.setTextAlign(Align.CENTER);
					canvas.drawText(Util.getTimeString(posToTime(resizeQEnd)), resizeQEnd, startY-10, textPaint);
					canvas.drawText(Util.getTimeString(posToTime(endX)), endX, startY-10, textPaint);	
					textPaint.setTextAlign(Align.LEFT);
					canvas.drawRect(resizeQEnd, startY, endX, endY, osdPaint);
					
					break;
					
				// right handle being dragged
				case HANDLE_RIGHT:
					
					textPaint.setTextAlign(Align.CENTER);
					canvas.drawText(Util.getTimeString(posToTime(resizeQEnd)), resizeQEnd, startY-10, textPaint);
					canvas.drawText(Util.getTimeString(posToTime(startX)), startX, startY-10, textPaint);	
					textPaint.setTextAlign(Align.LEFT);
					canvas.drawRect(startX, startY, resizeQEnd, endY, osdPaint);
					
					break;
					
				
			}
			
			osdPaint.setColor(Color.GREEN);
			osdPaint.setStrokeWidth(1);
			
		
		}else if(interactionMode == MODE_MOVE_QUOTATION && moveQStart>-1 && moveQEnd>-1){
			
			osdPaint.setColor(getResources().getColor(R.color.img_q_selected));
			osdPaint.setStyle(Paint.Style.STROKE);
			osdPaint.setStrokeWidth(5);
			osdPaint.setAlpha(255);
			
			
			currentZPos = zs.get(currentQIndex);
			
		
			q = qs.get(currentQIndex);
			startX = timeToPos(q.getStartTime());
			endX = timeToPos(q.getEndTime());	
			
			startY = (int)(viewHeight - (elementHeight*currentZPos));
			endY = (int)(startY + elementHeight - elementMargin);
			
			// Example: grabbed at centre 300 with the finger now at 360 gives 60 px, about 3333 ms
			// later at 0.018 px/ms.
			int deltaX = (int) (moveQEnd-moveQStart);
			
			textPaint.setTextAlign(Align.CENTER);
			canvas.drawText(Util.getTimeString(posToTime(startX + deltaX)), startX + deltaX, startY-10, textPaint);
			canvas.drawText(Util.getTimeString(posToTime(endX + deltaX)), endX + deltaX, startY-10, textPaint);	
			textPaint.setTextAlign(Align.LEFT);
			
			canvas.drawRect( startX + deltaX, startY, endX + deltaX, endY, osdPaint);
			
			osdPaint.setColor(Color.GREEN);
			osdPaint.setStrokeWidth(1);
			
		}
		
		// time indicators
		drawTimeIndicators(canvas);
		
	}
	
	/**
	 * True when the start or end lies strictly inside the visible window, or when the quotation
	 * spans the whole window.
	 */
	private boolean isQVisible(Quotation q){
		
		return (q.getStartTime() > leftEndTime && q.getStartTime() < rightEndTime) || (q.getEndTime() > leftEndTime && q.getEndTime() < rightEndTime) || (q.getStartTime() < leftEndTime && q.getEndTime() > rightEndTime);
		
	}
	
	/**
	 * Same visibility test as isQVisible, applied to the time slot of strip frame i.
	 */
	private boolean isStripFrameVisible(int i){
		return ((stripFrameDuration * i) > leftEndTime && (stripFrameDuration * i) < rightEndTime) 
				|| ((stripFrameDuration * i + stripFrameDuration) > leftEndTime && (stripFrameDuration * i + stripFrameDuration) < rightEndTime) 
				|| ((stripFrameDuration * i) < leftEndTime && (stripFrameDuration * i + stripFrameDuration) > rightEndTime);
		
	}
	
	/**
	 * Steps through every millisecond from max(0, leftEndTime) to rightEndTime and draws a 50 px
	 * tick and label at each positive multiple of fairDiv. Example: a 60000 ms window gives
	 * 60000/5 = 12000, rounded up to 15000, so ticks appear at 15000, 30000 and so on.
	 */
	private void drawTimeIndicators(Canvas canvas){
		
		// indicator in the middle
		osdPaint.setStrokeWidth(1);
	
		osdPaint.setColor(Color.GREEN);
		canvas.drawLine(centerX, 0, centerX, viewHeight, osdPaint);
		osdPaint.setColor(Color.LTGRAY);
			osdPaint.setAlpha(100);
		textPaint.setTextSize(Util.convertDpToPixel(10, context));
		
		long low = 0;
		
		if(leftEndTime>0){
			low = leftEndTime;
		}
		
		// 5 indicators a screen space
		int fairDiv = roundUp((int)((rightEndTime-low)/5));
		
		int x;
		
		for(long i=low; i<rightEndTime; i++ ){
			
			
			if(i>0 && (i % fairDiv ==0)){	
								
				x = timeToPos(i);
				
				canvas.drawLine(x, 0, x, 50, osdPaint);
				canvas.drawText(Util.getTimeString(i), x + 5, 25, textPaint);
				
			}
		}
		
		osdPaint.setAlpha(255);
		osdPaint.setColor(Color.GREEN);
		
				
	}
	
	
	
	
	
	/**
	 * Rounds up to a multiple of 5000 ms: 12000 becomes 15000, 5000 stays 5000, 1 becomes 5000.
	 */
	int roundUp(int num){
		
		//5000 is the smallest indicator
		double v = Math.ceil( num / 5000.0 );
		
		return (int) (v * 5000);
	}
	
		
	
	/**
	 * Offsets from centerX by the time difference times pixels per millisecond, truncated to int.
	 * Example: currentTime 10000, t 12000 and 0.018 px/ms give centerX+36. Times far from
	 * currentTime map off-screen, including to negative x.
	 */
	private int timeToPos(long t){
		
		int x = 0;
		
		if(t >= currentTime){
			
			x = (int) (centerX + ((t-currentTime) * pxPerMilisecond));
			
		}else if(t < currentTime){
			
			x = (int) (centerX - ((currentTime-t) * pxPerMilisecond));
			
		}
		
		return x;
	}
	
	/**
	 * Inverse of timeToPos: centerX+36 at about 55.6 ms/px gives about 10000+2000. Round trips can
	 * drift by up to one pixel's worth of time.
	 */
	private long posToTime(float x){
		
		long t;
		
		if(x > centerX){
			
			t = (long) (currentTime + ((x-centerX) * msPerPx));
			
		}else if(x < centerX){
			
			t = (long) (currentTime - ((centerX-x) * msPerPx));
			
		}else{
			t = currentTime;
		}
		
		return t;
	}
	
	
	// call this when new Quotation arrays are passed!
	public void calculateZPos(){
		
		// An empty or null qs leaves zs as it was. Example: A 0–10 s, B 5–15 s, C 12–20 s start in
		// row 1. B conflicts with A, so B takes the first free row, 2. C conflicts only with B,
		// which is on row 2, so C stays on row 1.
		if(qs!=null && qs.size()>0){
			zs = new ArrayList<Integer>();
			
			// set all zs to 1
			for(int i=0; i<qs.size(); i++){
				zs.add(1);
			}
			
			/* if conflicts[i] is null, it means Q[i] doesn't overlap with any other Q's before it */
			ArrayList<ArrayList<Integer>> conflicts = new ArrayList<ArrayList<Integer>>();
			
			// first q conflicts with nothing
			conflicts.add(null);
			
			// fill conflicts array by comparing times
			for(int i=1; i<qs.size(); i++){
				
				Quotation q = qs.get(i);
				ArrayList<Integer> conflictsForCurrentQ = null;
				
				// An earlier entry counts as a conflict when this quotation starts before it ends.
				// That matches a true overlap only when earlier indices don't start later.
				for(int j=i-1; j>=0; j--){
					
					// check overlap with previous qs
					if(q.getStartTime() < qs.get(j).getEndTime()){
						
						if(conflictsForCurrentQ==null){
							conflictsForCurrentQ = new ArrayList<Integer>();
						}
						
						conflictsForCurrentQ.add(j);
					}
					
					
				}
				
				// add whatever conflicts with q whatever it is
				conflicts.add(conflictsForCurrentQ);
			}
			// iterate thru conflicts array: any row not null is a conflicting set that needs to be resolved
			for(int i=0; i<conflicts.size(); i++){
				
				if(conflicts.get(i)!=null){
					
					// there's a series of conflicts to deal with
					ArrayList<Integer> currConflicts = conflicts.get(i);
					
					// lowestZ starts above any reachable row so the first conflict always replaces
					// it.
					int lowestZ=100;
					int highestZ=0;
					// Slot 0 is pre-marked so the search below never assigns row 0.
					boolean[] occupiedZs = new boolean[maxZCount];
					occupiedZs[0] = true;
					
					
					
					// mark occupied zs
					for(int j=0; j<currConflicts.size(); j++){
						
						occupiedZs[zs.get(currConflicts.get(j))] = true;						
						
						if(zs.get(currConflicts.get(j))<lowestZ){
							lowestZ = zs.get(currConflicts.get(j));
						}
						
						if(zs.get(currConflicts.get(j))>highestZ){
							highestZ = zs.get(currConflicts.get(j));
						}
						
						
					}
					
					// a conflicting quotation occupies the bottom row
					if(lowestZ<=1){
						
						// assign to the first available row
						boolean zFound  = false;
						
						// Takes the lowest row not used by any conflicting quotation. Rows are
						// settled in index order, so earlier quotations already have their final
						// rows.
						for(int j=0; j<occupiedZs.length; j++){
							if(occupiedZs[j]==false){
								zs.set(i, j);
								zFound = true;
								break;
							}
						}
						
					}else{
						// None of the conflicting quotations is on row 1, so this one can sit on
						// the bottom row.
						zs.set(i, 1);
					}

				}
			}
		}
		
	}
	
	
	/**
	 * Ranges shorter than 1 ms are ignored. The quotation is handed to the listener and not added
	 * to qs here, so the row recount that follows works on qs as the listener left it. The author
	 * comes from preferences, with the device name as the default.
	 */
	private void addQuotation(long startTime, long endTime, String name){
		
		if(Math.abs(endTime-startTime)<1){
			// do nothing
		}else{
				
			currentQIndex = -1;
			
			// create new quotation
			Quotation q = new Quotation();
			
			
			
			String author = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_author), Util.getDeviceName());
			
			q.setAuthor(author);
			
			q.setName(name);
			
				
			q.setStartTime(startTime);
			
			
			q.setEndTime(endTime);
					
		
			if(listener!=null){
				listener.onQuotationAdded(q);
			}
			
			calculateZPos();
			
			refreshView();
		}
	}
	
	/**
	 * Recomputes rows after a quotation was added from outside this view.
	 */
	public void newQuotationAdded(){
		calculateZPos();
	}
	
	/**
	 * Recomputes rows from the current qs and redraws.
	 */
	public void addQuotationFromVideoView(Quotation q){
		
		calculateZPos();
		
		refreshView();
	}
	
	/**
	 * Picks one of four looks. An editable one outside a resize gets a full fill, a black and
	 * white border, cyan handles at the left, right and centre, code bars and its name. Otherwise
	 * a selected one gets a faded fill, code bars and name. An unselected one with no selection
	 * anywhere gets a full fill, code bars, name and a faint border. An unselected one while
	 * something else is selected gets only a faded fill.
	 */
	void drawQuotation(Canvas canvas, Quotation q, int xStart, int yStart, int xEnd, int yEnd, boolean editable, boolean selected){
		
		
		/* a second check for selection*/
		if(selected){
			
			// During a resize the selected quotation is drawn faded, and onDraw draws the drag
			// outline over it.
			if(resizeQStart<0 && editable){
				
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				
				elementPaint.setColor(this.getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
				// draw border
				
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1);
				elementPaint.setColor(Color.BLACK);
				elementPaint.setAlpha(255);
				qRect.left = xStart - 1;
				qRect.top = yStart - 1;
				qRect.bottom = yEnd  + 1;
				qRect.right = xEnd + 1;
				canvas.drawRoundRect(qRect, 5,5,elementPaint);	
				
					
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(255);
				qRect.left = xStart - 2;
				qRect.top = yStart - 2;
				qRect.bottom = yEnd  + 2;
				qRect.right = xEnd + 2;
				
				
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
				
				if(q.getName()!=null && !"".equals(q.getName())){
					canvas.drawText(q.getName(), xStart+10, yStart + (elementHeight/2), textPaint);
				}
				
				elementPaint.setColor(Color.CYAN);
				elementPaint.setStyle(Paint.Style.STROKE);
				elementPaint.setStrokeWidth(3);
				// This local height excludes elementMargin and shadows the field; the handles are
				// centred vertically within it.
				int elementHeight = yEnd-yStart;
				int elementWidth = xEnd-xStart;
				
				canvas.drawRect(xStart-handleSize, (elementHeight/2)+yStart-handleSize, 
								xStart+handleSize, (elementHeight/2)+yStart+handleSize, elementPaint);
				canvas.drawRect(xEnd-handleSize, (elementHeight/2)+yStart-handleSize, 
								xEnd+handleSize, (elementHeight/2)+yStart+handleSize, elementPaint);
				canvas.drawRect((elementWidth/2)+xStart-handleSize, (elementHeight/2)+yStart-handleSize, 
								(elementWidth/2)+xStart+handleSize, (elementHeight/2)+yStart+handleSize, elementPaint);
				
				
				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);
				
				elementPaint.setColor(getResources().getColor(R.color.audio_q));
				elementPaint.setStyle(Paint.Style.FILL);
							
			}else{	
				
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				
				elementPaint.setColor(this.getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setAlpha(50);
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
				
				if(q.getName()!=null && !"".equals(q.getName())){
					canvas.drawText(q.getName(), xStart+10, yStart + (elementHeight/2), textPaint);
				}
				
				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);
			}
			
		}else{
			
			// no selections at all
			if(currentQIndex<=-1 && selectedCodeName==null){
				
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				
				elementPaint.setColor(this.getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
				
				drawCodeIndicator(canvas, q, xStart, xEnd, yStart, yEnd);
				
				if(q.getName()!=null && !"".equals(q.getName())){
					canvas.drawText(q.getName(), xStart+10, yStart + (elementHeight/2), textPaint);
				}
				
				
				// draw border
				
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setStrokeWidth(1);
				elementPaint.setColor(Color.BLACK);
				elementPaint.setAlpha(100);
				qRect.left = xStart - 1;
				qRect.top = yStart - 1;
				qRect.bottom = yEnd  + 1;
				qRect.right = xEnd + 1;
				canvas.drawRoundRect(qRect, 5,5,elementPaint);	
				
					
				elementPaint.setStyle(Style.STROKE);
				elementPaint.setColor(Color.WHITE);
				elementPaint.setAlpha(100);
				qRect.left = xStart - 2;
				qRect.top = yStart - 2;
				qRect.bottom = yEnd  + 2;
				qRect.right = xEnd + 2;
				
				
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
				
			// selection active on other ques	
			}else{
				qRect.left = xStart;
				qRect.top = yStart;
				qRect.right = xEnd;
				qRect.bottom = yEnd;
				
				elementPaint.setColor(this.getResources().getColor(R.color.atlas_quotation_bg));
				elementPaint.setAlpha(50);
				elementPaint.setStyle(Style.FILL);
				canvas.drawRoundRect(qRect, 5,5,elementPaint);
			}
			
		}
	}

	
	/**
	 * Splits the width into one bar per code, capped at half the width. Example: 300 px with 3
	 * codes gives 100 px bars; with 1 code, 300 is capped to 150. Codes whose colour is -1 leave
	 * their slot empty. Each bar is inset 5 px and ends 6 dp below the top.
	 */
	private void drawCodeIndicator(Canvas canvas, Quotation q, int xStart, int xEnd, int yStart, int yEnd){
		
		int codeCount = q.getCodes().size();
		
		if(codeCount>0){
			
			int qWidth = xEnd - xStart;
			int cWidth = qWidth / codeCount;
			
			int maxCWidth = qWidth/2;
			
			if(cWidth>maxCWidth){
				cWidth = maxCWidth;
			}
			
			for(int i=0; i< codeCount; i++){
				if(q.getCodes().get(i).getColor()!=-1){
				
					codePaint.setColor(q.getCodes().get(i).getColor());
					
					int codeStartX = xStart+(cWidth*i);
					
					 
					canvas.drawRect(codeStartX+5, yStart+5, codeStartX+cWidth, yStart+Util.convertDpToPixel(6, context), codePaint);
				}
	
			}
			
		}
	}
	
	
	/**
	 * @return the elementHeight
	 */
	public float getElementHeight() {
		return elementHeight;
	}
	
	

	/**
	 * @param elementHeight the elementHeight to set
	 */
	public void setElementHeight(float elementHeight) {
		// The next updateZoom recomputes the height and replaces this value.
		this.elementHeight = elementHeight;
		refreshView();
	}



	/**
	 * @return the qs
	 */
	public ArrayList<Quotation> getQs() {
		return qs;
	}

	/**
	 * @param qs the qs to set
	 */
	public void setQs(ArrayList<Quotation> qs) {
		
		// The caller's list object is stored, so the sorts in moveQuotation and resizeQuotation
		// reorder that same list.
		this.qs = qs;
		
		calculateZPos();	
		refreshView();
	}

	/**
	 * @return the currentTime
	 */
	public long getCurrentTime() {
		return currentTime;
	}

	/**
	 * @param currentTime the currentTime to set
	 */
	private void setCurrentTime(long currentTime) {
		
		// Only the scroll gesture and scrollTo reach this method. External time updates go through
		// onTimeChanged, which never seeks.
		this.currentTime = currentTime;
		refreshView();
		
		// jump videoplayer here
		
		if(this.listener!=null){
			
			
			
			// read once: the notifier thread clears the field when it ends
			VideoNotifier notifier = videoNotifier;
			
			// notifier has ended but not yet cleared the field, start a fresh one
			if(notifier!=null && !notifier.isRunning){
				// A finished Thread cannot run again, so a new notifier takes the fresh scroll
				// stamp on its own thread.
				videoNotifier = new VideoNotifier(System.currentTimeMillis());
				videoNotifier.start();
			// notifier is running, just update the latest scroll time
			}else if(notifier!=null && notifier.isRunning){
				notifier.latestScrollTime = System.currentTimeMillis();
			// nothing happened yet, start notifier queue
			}else if(notifier==null){
				
				// if it's not yet playing, loop thru timer to prevent firing for every currentTime btw
				if(!listener.isPlaying()){
					videoNotifier = new VideoNotifier(System.currentTimeMillis());
					videoNotifier.start();
			
				// video is playing, go ahead and seek
				}else{
					listener.onPlayerSeek((int)currentTime, true, false);
				}
				
				
			
				
			}
			
			
		}
		
	}
	
	/**
	 * Moves the playhead for time changes that come from outside this view, without calling the
	 * listener back, so no seek is triggered.
	 */
	public void onTimeChanged(long currentTime){

		this.currentTime = currentTime;
		refreshView();
	}


	/**
	 * @param i the currentQIndex to set
	 */
	public void setCurrentQIndex(int i, boolean selectionMode, boolean scrollTo) {
		
		selectedCodeName = null;
		
		if(currentQIndex!=i){
			
			currentQIndex = i;
			
			if(selectionMode){
				if(i>-1){
					
					ArrayList<Quotation> sQ = new ArrayList<Quotation>();
					sQ.add(qs.get(i));

					listener.onQuotationSelectionChanged(sQ);
				}else{
					listener.onQuotationSelectionChanged(null);		
					refreshView();
				}
			}
			
			if(i>-1 && scrollTo){
			// scroll time to current Q start position
				
				scrollTo(i);
			}
			
			refreshView();
		}
	}



	/**
	 * @return the zoomFactor
	 */
	public float getZoomFactor() {
		return zoomFactor;
	}

	/**
	 * @param zoomFactor the zoomFactor to set
	 */
	public void setZoomFactor(float zoomFactor) {
		
		
		// No clamping here; only the scale listener keeps the value within MIN_ZOOM..MAX_ZOOM.
		this.zoomFactor = zoomFactor;
		updateZoom();
		

		refreshView();
		
	}

	
	public long getDuration() {
		return duration;
	}

	/**
	 * Must be set before setVideoStrip, which divides it into frame slots. Scroll, drag and
	 * long-press clamps also read it.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}
	

	/**
	 * Null or empty strips are ignored. The slot length is duration divided by the larger of the
	 * loaded count and totalFrameCount. Example: 120000 ms and 24 frames give 5000 ms per frame.
	 */
	public void setVideoStrip(ArrayList<Bitmap> strip, int totalFrameCount){
		
		if(strip!=null && strip.size()>0){
			
			videoStrip = strip;
			this.totalFrameCount = totalFrameCount;
			int i;
			
			if(strip.size()>totalFrameCount){
				i = strip.size();
			}else{
				i = totalFrameCount;
			}
			
			// The cast applies to duration before the division, so this is integer division and
			// the remainder is dropped.
			this.stripFrameDuration = (int)duration/i;	
			
			refreshView();
		}
		
	}
	
	public void loadingVideoStripProgress(int percent){
		
		this.loadingVideoStripProgress = percent;
		refreshView();
	}
	
	/**
	 * Scrolls to the start time of the quotation at the given position
	 * @param quotationPos
	 */
	public void scrollTo(int quotationPos){
		
		if(qs!=null){
			
			setCurrentTime(qs.get(quotationPos).getStartTime());

			refreshView();
			
		}
	}
	
	/* When q is selected through code palette, 
	 * set this to highlight similarly-coded quotations*/
	public void setSelectedCode(String codeName){
		
		// This call resets selectedCodeName, so it must come before the assignment below.
		setCurrentQIndex(-1, true, false);
		this.selectedCodeName = codeName;
		invalidate();
	}
	
	
	public void refreshView(){
		invalidate();
		requestLayout();
	}
	
	
	/**
	 * Applies the pixel offset to both edges and converts back to times, so the new times fall on
	 * pixel steps, about 55.6 ms at zoom 1 on 1080 px. After notifying the listener it re-sorts
	 * qs, finds the quotation again by id to keep it selected, and recomputes rows.
	 */
	private void moveQuotation(Quotation q){
		
		int deltaX = (int) (moveQEnd-moveQStart);
		
		int startPos = timeToPos(q.getStartTime());
		int endPos = timeToPos(q.getEndTime());
		
		long newStartTime = posToTime(startPos + deltaX);
		long newEndTime = posToTime(endPos + deltaX);
		
		q.setStartTime(newStartTime);
		q.setEndTime(newEndTime);
		
		if(listener!=null){
			listener.onQuotationPosEdited(q);
		}
		
		Collections.sort(qs, new AudioVideoQuotationComparatorLocAsc());
		
		
		for(int i=0; i<qs.size(); i++){
			
			if(qs.get(i).getId()==q.getId()){
				setCurrentQIndex(i, true, false);
				break;
			}
		}
		
		calculateZPos();
		refreshView();
		
	}
	
	
	/**
	 * Accepts the dragged edge only if it stays on its own side of the other edge. Otherwise it
	 * returns before notifying the listener, and the quotation is unchanged.
	 */
	private void resizeQuotation(Quotation q){
		
		switch (handleCorner) {
        case HANDLE_LEFT:
        	if(resizeQEnd < timeToPos(q.getEndTime())){
         		q.setStartTime(posToTime(resizeQEnd));
        	}else{
        		return;
        	}
        	
             break;
        case HANDLE_RIGHT:
        	if(resizeQEnd > timeToPos(q.getStartTime())){
         		q.setEndTime(posToTime(resizeQEnd));
        	}else{
        		return;
        	}
            	
                break;
         
        }
		
		if(listener!=null){
			listener.onQuotationPosEdited(q);
		}
		
		Collections.sort(qs, new AudioVideoQuotationComparatorLocAsc());
		
		
		for(int i=0; i<qs.size(); i++){
			
			if(qs.get(i).getId()==q.getId()){
				setCurrentQIndex(i, true, false);
				break;
			}
		}
		
		calculateZPos();
		refreshView();
		
	}
	
	/* INTERACTIONS */
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		// ACTION_UP finishes the current drag and ACTION_MOVE updates it for the current mode. The
		// detectors then see every event, so onDown sets the mode before the first move. Returning
		// true keeps the gesture stream coming.
		if(event.getAction() == MotionEvent.ACTION_DOWN){

			// touch down is handled by the gesture detectors

		} else if(event.getAction() == MotionEvent.ACTION_UP){
			// A live quotation started in another view has no createQStart; its overlay stays.
			if(interactionMode == MODE_CREATE_QUOTATION && createQStart>-1){
				
				interactionMode = MODE_NONE;
				
				// Before time 0 the end snaps to time 0, as in onLongPress and the ACTION_MOVE
				// clamp.
				if(posToTime(event.getX())<0){
					createQEnd = timeToPos(0);
				}else if(posToTime(event.getX())>duration){
					createQEnd = timeToPos(duration);
				}else{
					createQEnd = event.getX();
				}
			
				// Orders the edges so a leftward drag works. Dragging from 500 px to 300 px makes
				// the quotation start at the time at 300 px.
				if(createQEnd>createQStart){
					addQuotation(posToTime(createQStart), posToTime(createQEnd), null);
				}else{
					addQuotation(posToTime(createQEnd), posToTime(createQStart), null);
				}
				

				
			}else if(interactionMode == MODE_RESIZE_QUOTATION){
				
				interactionMode = MODE_NONE;
				
				resizeQuotation(qs.get(currentQIndex));

				
			}else if(interactionMode == MODE_MOVE_QUOTATION){
				
				interactionMode = MODE_NONE;

				moveQuotation(qs.get(currentQIndex));
				
								
			}
			
			// Every drag marker returns to -1 on each release, so the next gesture starts from a
			// clean state. createLiveQStart is left as it is.
			createQY = -1;
			createQStart = -1;
			createQEnd = -1;
			
			resizeQStart = -1;
			resizeQEnd = -1;
			
			moveQStart = -1;
			moveQEnd = -1;
			
			refreshView();
			
		} else if(interactionMode == MODE_CREATE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE){
			
			// Keeps the drag end within 0..duration and sends the time under the finger to the
			// listener as a preview.
			if(posToTime(event.getX())<0){
				createQEnd = timeToPos(0);
			}else if(posToTime(event.getX())>duration){
				createQEnd = timeToPos(duration);
			}else{
				createQEnd = event.getX();	
			}
			
			if(listener!=null){
				listener.onUpdateMediaTimeOnly((int) posToTime(createQEnd));
			}

			refreshView();
		
		} else if(interactionMode == MODE_RESIZE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE){
			
			if(posToTime(event.getX())<0){
				resizeQEnd = timeToPos(0);
			}else if(posToTime(event.getX())>duration){
				resizeQEnd = timeToPos(duration);
			}else{
				resizeQEnd = event.getX();	
			}
			
			if(listener!=null){
				listener.onUpdateMediaTimeOnly((int) posToTime(resizeQEnd));
			}
			
		
			refreshView();
		
		}else if(interactionMode == MODE_MOVE_QUOTATION && event.getAction() == MotionEvent.ACTION_MOVE){
			
			// The finger is treated as the quotation's centre and kept far enough inside
			// 0..duration for the whole span to fit. Example: 10000 ms long with the finger at
			// 3000 ms puts moveQEnd at the position of 5000 ms.
			long qDuration = qs.get(currentQIndex).getEndTime() - qs.get(currentQIndex).getStartTime() ;
			
			if((posToTime(event.getX()) - qDuration/2)<0){
				moveQEnd = timeToPos(0 + qDuration/2);
			}else if((posToTime(event.getX()) + qDuration/2)>duration){
				moveQEnd = timeToPos(duration - qDuration/2);	
			}else{
				moveQEnd = event.getX();
			}
			
			if(listener!=null){
				listener.onUpdateMediaTimeOnly((int) posToTime(moveQEnd));
			}
			
		
			refreshView();
		
		}
			
			
		
		gDetector.onTouchEvent(event);
		sDetector.onTouchEvent(event);
		return true;
		
	}
	
	
	
	class MyGestureListener
    extends GestureDetector.SimpleOnGestureListener {

        /**
         * Hit-tests only the selected quotation and only when it is visible, vertically between
         * its top and bottom. The left edge is tested first, then the right, then the centre, so
         * on an element narrower than 80 px an edge wins over the move zone.
         */
        @Override
        public boolean onDown(MotionEvent event) {
        	
        	
    
        	
        	if(currentQIndex>-1){
        		
        		Quotation q = qs.get(currentQIndex);
        	
        		if (isQVisible(q)) {
        			
				
        			
        			int currentZPos = zs.get(currentQIndex);
        			int startX = timeToPos(q.getStartTime());
        			int endX = timeToPos(q.getEndTime());
        		
        			int startY = (int)(viewHeight - (elementHeight*currentZPos));
        			int endY = (int)(startY + elementHeight - elementMargin);
        			
        			// This local centre of the element shadows the view's centerX field.
        			int centerX = startX+((endX-startX)/2);
        			
        			if(event.getX()>startX - TOUCHABLE_RADIUS
        					&& event.getX()<startX + TOUCHABLE_RADIUS
        					&& event.getY()>startY
        					&& event.getY()<endY){
        				
        				interactionMode = MODE_RESIZE_QUOTATION;
        				
        				handleCorner = HANDLE_LEFT;

        				resizeQStart = startX;
        				resizeQEnd = startX;
        				
        			}else if(event.getX()>endX - TOUCHABLE_RADIUS
        					&& event.getX()<endX + TOUCHABLE_RADIUS
        					&& event.getY()>startY
        					&& event.getY()<endY){
        				
        				
        				
        				interactionMode = MODE_RESIZE_QUOTATION;	
        							
        				handleCorner = HANDLE_RIGHT;

        				resizeQStart = endX;
        				resizeQEnd = endX;
        				
        			}else if(event.getX()>centerX - TOUCHABLE_RADIUS
        					&& event.getX()<centerX + TOUCHABLE_RADIUS
        					&& event.getY()>startY
        					&& event.getY()<endY){
        			
        				interactionMode = MODE_MOVE_QUOTATION;
        				
        				moveQStart = centerX;
        				moveQEnd = centerX;

        			}
        			

        		}						
        	}
        	

            return true;
            
        }
        
        /**
         * Clears the selection, then selects, scrolls to and plays the quotation under the tap, or
         * leaves nothing selected if no quotation is there.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
    	
        	setCurrentQIndex(-1, true, false);
    	
        	
  
        	// detect which z button was clicked: rows stack upward from the bottom edge one
        	// element height apart, as onDraw draws them
        	int zClicked = (int)Math.ceil((viewHeight - event.getY())/elementHeight);
        	
        	long tappedTime = posToTime(event.getX());
        	
        	
        	  
        	
        	// Example: viewHeight 600, elementHeight 80, tap at y=500 gives ceil(100/80) = row 2.
        	// Matching needs the same row and a time strictly inside the range.
        	for(int i=0; i<qs.size(); i++){
        		
        		if(zClicked==zs.get(i) 
        						&& tappedTime > qs.get(i).getStartTime() 
        						&& tappedTime < qs.get(i).getEndTime()){
        			
        			// select the tapped quotation and play it
        			
        			setCurrentQIndex(i, true, true);		
        			
        			listener.onPlayQuotation(qs.get(currentQIndex));
        			
        			return true;
        			
        			
        		}
        	}
        	
        	
        	setCurrentQIndex(-1, true, false);
        	
        	
		 
        	return true;
        }
        
        /**
         * Fired only once a double tap is ruled out. Tapping the selected quotation again asks for
         * its details, tapping another selects it, and tapping empty space clears the selection.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

        	// detect which z button was clicked: rows stack upward from the bottom edge one
        	// element height apart, as onDraw draws them
        	int zClicked = (int)Math.ceil((viewHeight - event.getY())/elementHeight);
        	
        	long tappedTime = posToTime(event.getX());
        	
        	  
        	
        	for(int i=0; i<qs.size(); i++){
        		
        		if(zClicked==zs.get(i) && tappedTime>qs.get(i).getStartTime() && tappedTime<qs.get(i).getEndTime()){
        			
        			// show details of an already selected quotation, otherwise select it
        			if(currentQIndex==i){
        				
        				listener.onShowQuotationDetails(qs.get(currentQIndex), false);
        				
        			}else{
        				
        				setCurrentQIndex(i, true, false);
        			}
        			
        			
        			
        			return true;
        			
        			
        		}
        	}
        	
        	setCurrentQIndex(-1, true, false);
        	
        	
		 
        	return true;
        	
        }
        
        /**
         * distanceX is positive when the finger moves left, which advances time by distanceX *
         * msPerPx, clamped to 0..duration. Scrolling is suppressed while a resize or move is in
         * progress.
         */
        @Override
	     public boolean onScroll(MotionEvent e1, MotionEvent e2,
	                             float distanceX, float distanceY) {
        	
        	
        		
				// no ongoing interaction
				if(resizeQStart<0 && moveQStart<0){
					
		        	// MOVE VIEW
		        	long newTime =(long) (currentTime + (distanceX * msPerPx));
		        	
		        	if(newTime<0){
		    			newTime = 0;
		    		}else if(newTime>duration){		
		    			newTime = duration;
		    		}
		    		
		        	setCurrentTime(newTime);	
					
				}
				
				
        	

	         return true;
	     }
        
        /**
         * Consumes flings without any momentum scrolling.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
	                             float vX, float vY) {
        	return true;
	     
        }

        /**
         * Starts a quotation drag only when no other drag is in progress and the player is paused.
         * A press before time 0 snaps to 0, and a press past the end does nothing.
         */
        @Override
        public void onLongPress(MotionEvent e) {
        	
        	// if any of these interactionMode / creates is currently ongoing, ignore long press
        	if(createQStart<0 && moveQStart<0 && resizeQStart<0){
				if(!listener.isPlaying()){
					
					if(Util.hasVibrator(context)){
						Util.vibrate(context, 50);
					}else{
						Util.playNotificationSound(context);
					}
					
					/* ANIMATE PRESS HERE */
					animateLongPressed();
					
		        	
		        	if(posToTime(e.getX())<0){
		        		createQStart = timeToPos(0);
		        		createQY = e.getY();
		        		interactionMode = MODE_CREATE_QUOTATION;
		        	}else if(posToTime(e.getX())>duration){
		        		return;
		        	}else{
		        		createQStart = e.getX();
		        		createQY = e.getY();
		        		interactionMode = MODE_CREATE_QUOTATION;
		        	}
					
					
				}else{
					Toast.makeText(context, R.string.use_live_q_while_playing, Toast.LENGTH_LONG).show();
				}
			
        	}
        	
        	
        }
        
    }
	



	/**
	 * The first animation step runs after 20 ms, and later steps every 30 ms.
	 */
	private void animateLongPressed(){
		
		animateLongPressed = true;
		
		handler.postDelayed(animateOnLongPress, 20);
	}
	
	
	/**
	 * Records the zoom at the start of a pinch and sets the zoom from it on each step and at the
	 * end, clamped to MIN_ZOOM..MAX_ZOOM.
	 */
	class MyScaleGestureListener
    extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
	
		
		float startZoomFactor = 1;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector){
			
		
			
			startZoomFactor = getZoomFactor();
			
			return super.onScaleBegin(detector);
		}
		
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	
        	float newZoomFactor = startZoomFactor * detector.getScaleFactor();
        	
        	if(newZoomFactor<MIN_ZOOM){
        		newZoomFactor = MIN_ZOOM;
        	}else if(newZoomFactor>MAX_ZOOM){
        		newZoomFactor = MAX_ZOOM;
        	}
        	
        	
        	setZoomFactor(newZoomFactor);
        	
        	
        	return super.onScale(detector);
        	
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	
        	float newZoomFactor = (startZoomFactor * detector.getScaleFactor());
        	
        	if(newZoomFactor<MIN_ZOOM){
        		newZoomFactor = MIN_ZOOM;
        	}else if(newZoomFactor>MAX_ZOOM){
        		newZoomFactor = MAX_ZOOM;
        	}
        	
        	
        	setZoomFactor(newZoomFactor);
        }
    }
	
	
	public void setOnQuotationListener(AudioLiveView.AudioVideoLiveViewListener listener){
		this.listener = listener;
	}
	

	// some stuff happened in other live views, render overlay
	public void createLiveQStarted(int t) {
		// t is a time in milliseconds. The overlay appears on the next redraw, for example when
		// onTimeChanged runs.
		interactionMode = MODE_CREATE_QUOTATION;
		createLiveQStart = t;
		
	}

	/**
	 * Ends the live overlay and recomputes rows so the new quotation gets a row.
	 */
	public void createLiveQDone(Quotation q) {
		interactionMode = MODE_NONE;
		
		calculateZPos();
		refreshView();
		
		
	}

	/**
	 * Debounces seeks while paused. The UI thread keeps updating latestScrollTime, and this thread
	 * seeks repeatedly until the stamp stops changing, then seeks once more. The listener is
	 * called on this thread.
	 */
	class VideoNotifier extends Thread{

		/**
		 * Written by the UI thread and read here. lastScrollTime is touched only by this thread.
		 */
		volatile long latestScrollTime = -1;
		long lastScrollTime = -1;
		
		// true from creation, so a scroll before run() begins only updates the stamp
		public volatile boolean isRunning = true;
		
		public VideoNotifier(long scrollTime){
			latestScrollTime = scrollTime;
		}
		
		@Override
		public void run(){
			
			
			try {
				isRunning = true;
				
				// Ends once a whole 50 ms sleep passes with no new scroll stamp. Example: scrolls
				// at 0, 20 and 40 ms keep it looping; the first pass after a quiet 50 ms exits.
				while(latestScrollTime!=lastScrollTime){
					lastScrollTime = latestScrollTime;
					
					// currentTime is read at each pass, so the seek goes to the latest scrolled
					// position, not the one current when the stamp was set.
					listener.onPlayerSeek((int)currentTime, false, false);
					
					sleep(50);
					
				}

			} catch (InterruptedException e) {
				// An interrupt only ends the loop early; the final seek below still runs.
				e.printStackTrace();
				
			}
			
			
			// The final seek passes true as its second argument, as a seek while playing does.
			listener.onPlayerSeek((int)currentTime, true, false);
			isRunning = false;
			// Clearing the field lets the next setCurrentTime call start a fresh notifier rather
			// than reuse this finished thread, unless a scroll has already started one.
			if(videoNotifier==this){
				videoNotifier = null;
			}
		}
	}


	
}
