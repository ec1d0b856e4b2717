/*
 * Shows a text document with its quotations highlighted as background spans and keeps those
 * quotations consistent while the text is edited. newInstance fills the fields, and onCreateView
 * reads the file into both a read-only TextLiveView and an EditText, then wires touch, scroll and
 * text-change handling. Each length-changing edit goes through updateQuotations, which shifts or
 * shrinks quotation offsets, rebuilds names, recomputes line and column via updateQPos and reports
 * every change to the listener. Taps are routed through a GestureDetector to onSingleTapConfirmed,
 * which selects a quotation or offers a popup when several overlap. When the host activity
 * finishes after an edit, onPause writes the text file and a thumbnail.
 */
package com.seldavik.atlastimobile.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.TextViewerActivity;
import com.seldavik.atlastimobile.listener.LiveViewListener;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.TextQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;
import com.seldavik.atlastimobile.views.MyTxtScrollView;
import com.seldavik.atlastimobile.views.TextLiveView;
import com.seldavik.atlastimobile.views.TextLiveView.TextQuotationResizedListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment and the two gesture interfaces declare no updateQPos, so the overridden updateQPos
 * below is the callback this class supplies as a TextQuotationResizedListener.
 */
public class TxtLiveFragment extends Fragment implements OnGestureListener, OnDoubleTapListener, TextQuotationResizedListener {

	public static final String FRAGMENT_TAG = "txt_live_view_tag";
	
	/**
	 * Callbacks the host must provide; after a restore, onCreateView takes the activity itself as
	 * this listener.
	 */
	public interface TxtViewerListener extends LiveViewListener {
		void onShowMultipleQuotationSelectedPopup(ArrayList<Quotation> clickedQs, ArrayList<Integer> positions);
		void onTextSelectionChanged(int selStart, int selEnd);
		void onDeleteQuotationFromEditText(Quotation q, Doc d);
		/**
		 * Consulted in onPause, where the file and thumbnail are written only if this returns
		 * true.
		 */
		boolean isFinishing();
		void setLiveViewFullscreen(boolean b);
		/**
		 * Called after a restore to get back the action-mode callback, which is not kept in the
		 * saved bundle.
		 */
		ActionMode.Callback requestingAmCallback();

	}
	
	TxtViewerListener listener;
		
	Doc d;
	
	/**
	 * Index into d.getQuotations(), or -1 for none. It is meaningful only while that list keeps
	 * its current order.
	 */
	int selectedQuotation = -1;
	/**
	 * Index to select once the text has been loaded in onCreateView; it is reset to -1 afterwards.
	 */
	int initialSelectedQuotation = -1;
	
	
	/**
	 * Set by length-changing edits and by quotationAdded; onPause saves only when this is set.
	 */
	boolean txtChanged = false;
	/**
	 * Cache for updateQPos: the first entry is 0, followed by the offset of each line separator in
	 * content.
	 */
	ArrayList<Integer> blocks = new ArrayList<Integer>();
	/**
	 * Set by the TextWatcher so that the next updateQPos call rebuilds the blocks cache from the
	 * new text.
	 */
	boolean txtChangedSinceLastBlockCalculation = false;
	
	boolean showQuotations = true;
		
	/**
	 * Last positive line count of the edit field, used by createThumb to choose a font size. The
	 * default of 15 gives size 6.
	 */
	int lineCount = 15;
	
	//LiveView Scrolling
	long lastScrollEvent = -1; //time of the last scroll event, used to check whether scrolling has finished
	boolean isUpdatingQList = false; //indicate that the list is being updated
	/**
	 * With 0, the runnable still reposts itself when it runs in the same millisecond as the last
	 * scroll, because a difference of 0 is not greater than 0.
	 */
	final int DYNAMIC_Q_UPDATE_DELAY = 0; //minimum time since the last scroll event before the list is updated

	MyTxtScrollView scrollView;
	TextLiveView txt;
	EditText editTxt;
	View popupAnchor;
	
	String txtPath;
	Project p;
	
	ImageButton addQButton;
	
	boolean isInEditMode = false;
	
	ActionMode.Callback amCallback;
	
	String content;
	/**
	 * Holds a fullscreen request that arrives before the button exists; onCreateView applies it
	 * and then clears it.
	 */
	boolean setFullscreenButtonAfterViewCreated = false;
	ImageButton toggleFullscreenButton;
	
	GestureDetector gDetector;
	
	/**
	 * Set by onLongPress so that the next onSingleTapConfirmed is ignored and the flag is cleared.
	 */
	boolean wasLongPress = false;
	
	/**
	 * Writes straight into fields rather than into fragment arguments. After recreation, only the
	 * document, the selected index and the path come back through the bundle read in onCreateView.
	 */
	public static TxtLiveFragment newInstance(Doc d, int selectedQuotation, TxtViewerListener listener, String txtPath, ActionMode.Callback amCallback, Project p) {
		TxtLiveFragment f = new TxtLiveFragment();
		f.d = d;
		f.initialSelectedQuotation = selectedQuotation;
		f.listener = listener;
		f.txtPath = txtPath;
		f.amCallback = amCallback;
		f.p = p;
		return f;
	}
	

	
	/**
	 * Built before the view exists so the TextLiveView touch listener in onCreateView has a
	 * detector. This fragment receives both tap and double-tap callbacks.
	 */
	public void onCreate(Bundle savedInstanceState) {
        gDetector = new GestureDetector(getActivity(), this);
        gDetector.setOnDoubleTapListener(this);
        
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the view tree, restores saved state if there is any, and then loads the text.
	 * txt.init() and setDoc must run before the text and selection are set, because
	 * setSelectedQuotation asks txt about visibility and layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_doc_txt_live, container, false);
		
		popupAnchor = v.findViewById(R.id.popupMenuAnchor);
		txt = (TextLiveView) v.findViewById(R.id.LiveViewTxt);
		editTxt = (EditText) v.findViewById(R.id.LiveViewEdit);	
		
		
		addQButton = (ImageButton) v.findViewById(R.id.addQButton);
		addQButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createQuotation();
			}
		});
		
		editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		scrollView = (MyTxtScrollView) v.findViewById(R.id.txtdocScroll);
		scrollView.setTextView(txt);
		
		scrollView.setSmoothScrollingEnabled(true);

		// While the TextLiveView is resizing a quotation, touches are forwarded to it and
		// consumed, so dragging a handle does not also scroll the page.
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (txt.isResizing()) {
					txt.dispatchTouchEvent(e);
					return true;
				} else {
					return false;
				}
			}
		});
				
		
		// Only the first scroll event starts an update cycle. Later events merely refresh
		// lastScrollEvent until the runnable clears isUpdatingQList.
		scrollView.setScrollListener(new MyTxtScrollView.OnScrollListener() {
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if (listener != null && listener.isDynamicQList()) {
					lastScrollEvent = System.currentTimeMillis();
					if (!isUpdatingQList) {
						updateQList();
					}
				}
			}
		});
		
		// Restores the three values that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			d = savedInstanceState.getParcelable("atlas_document");
			initialSelectedQuotation = savedInstanceState.getInt("selectedQuotation");
			txtPath = savedInstanceState.getString("txtPath");
			
			// A host that does not implement TxtViewerListener is closed rather than left running
			// without callbacks.
			if (getActivity() instanceof TxtViewerListener) {
				listener = (TxtViewerListener) getActivity();
			} else {
				getActivity().finish();
			}
			
			if (listener != null) {
				amCallback = listener.requestingAmCallback();
			}
		}
		
		txt.init();
		
		txt.setDoc(d);
		txt.setListener(listener);
		txt.setQuotationResizedListener(this);
		txt.setTextIsSelectable(true);
		txt.setCustomSelectionActionModeCallback(amCallback);
		editTxt.setCustomSelectionActionModeCallback(amCallback);
		
		toggleFullscreenButton = (ImageButton) v.findViewById(R.id.toggleFullscreen);
		toggleFullscreenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.toggleLiveViewFullscreen();				
			}
		});
		
		// Applies a fullscreen state requested before the button had been inflated.
		if (setFullscreenButtonAfterViewCreated) {
			setFullScreenButtonState(true);
			setFullscreenButtonAfterViewCreated = false;
		}
		
		// Both views receive the same content. The initial selection scrolls into view, and the
		// edit field then gets its highlight spans.
		if (txtPath != null) {
			content = Util.readTxtFile(txtPath, getActivity(), null);
			txt.setText(content);
			editTxt.setText(content);
			setSelectedQuotation(initialSelectedQuotation, true);
			initialSelectedQuotation = -1;
			drawQuotationsInEditField(null);
		}
		
		// Setting a click listener also makes the view clickable.
		txt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Touch events go to the gesture detector except while a quotation is being resized. The
		// detector's return value decides whether the event is consumed.
		txt.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				
				if (!txt.isResizing()) {
					result = gDetector.onTouchEvent(event);
				}
				
			    return result;			    
			}
		});
		
		// Every change is mirrored into content and the TextLiveView. Quotations are shifted only
		// when the length changes. Typing one character at offset 10 calls updateQuotations(10,
		// 1), while replacing three characters with three others leaves every offset as it was.
		editTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				content = s.toString();
				txt.setText(content);
				if (count!=before) {
					txtChangedSinceLastBlockCalculation=true;
					updateQuotations(start, count - before);
					txtChanged = true;
					// A count of 0 is ignored, so lineCount keeps its last useful value.
					if (editTxt.getLineCount() > 0) {
						lineCount = editTxt.getLineCount();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return v;
	}
	
	/**
	 * Turns the scrolled window into a character range: the first and last visible lines are
	 * mapped to offsets at the left and right edges. The four clauses accept a quotation that lies
	 * inside the range, one that crosses either edge, or one that spans the whole range. With
	 * visible offsets 100 to 400, a quotation from 350 to 500 matches the third clause.
	 */
	private boolean isQVisible(Quotation q) {
		
		int firstVisibleLineNumber = txt.getLayout().getLineForVertical(scrollView.getScrollY());
		int lastVisibleLineNumber = txt.getLayout().getLineForVertical(scrollView.getScrollY() + scrollView.getHeight());
		int yTop = txt.getLayout().getLineTop(firstVisibleLineNumber) + txt.getPaddingTop();
		int yBottom = txt.getLayout().getLineBottom(lastVisibleLineNumber) + txt.getPaddingTop();
		int startOffset = txt.getOffsetForPosition(0, yTop); 
		int endOffset = txt.getOffsetForPosition(scrollView.getWidth(), yBottom); 
		
		return (q.getAbsoluteTextStartPos() > startOffset && q.getAbsoluteTextEndPos() < endOffset) || //q is fully visible
							   (q.getAbsoluteTextEndPos() > startOffset && q.getAbsoluteTextEndPos() < endOffset) || //startpos not visible, endpos visible
							   (q.getAbsoluteTextStartPos() < endOffset && q.getAbsoluteTextStartPos() > startOffset) || //endpos not visible, startpos visible
							   (q.getAbsoluteTextStartPos() < startOffset && q.getAbsoluteTextEndPos() > endOffset); //q extends beyond visible area
	}
	
	/**
	 * count is the signed change in length, and content already holds the new text. The list is
	 * walked from the last quotation back to the first and relies on it being sorted by location,
	 * as quotationAdded ensures. The walk stops at the first quotation wholly before the edit.
	 * Names are rebuilt from the first 20 characters, with "..." appended when the quotation is
	 * longer.
	 */
	private void updateQuotations(int start, int count) {
		int qSize = d.getQuotations().size();
		if (qSize > 0) {
			for (int i = qSize-1; i > -1; i--) {
				Quotation q = d.getQuotations().get(i);
				if (count > 0) { //adding chars
					// Inserting at or before the start moves the whole quotation. Inserting 3
					// characters at offset 5 turns a quotation at 10 to 15 into 13 to 18.
					if (start <= q.getAbsoluteTextStartPos()) { //quotation is right or behind start of insertion -> move whole q
						q.setAbsoluteTextStartPos(q.getAbsoluteTextStartPos()+count);
						q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
						
						int nameEnd = q.getAbsoluteTextEndPos();
						boolean shortened = false;
						if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
							nameEnd = q.getAbsoluteTextStartPos() + 20;
							shortened = true;
						}
												
						String suffix = "";
						if (shortened) {
							suffix = "...";
						}
						
						q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);

						updateQPos(q);
						if (listener != null) listener.onQuotationPosEdited(q);
						
					} else if (start < q.getAbsoluteTextEndPos() && start > q.getAbsoluteTextStartPos()) { //quotation is at insertion point -> extend q end
						q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
						
						int nameEnd = q.getAbsoluteTextEndPos();
						boolean shortened = false;
						if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
							nameEnd = q.getAbsoluteTextStartPos() + 20;
							shortened = true;
						}
												
						String suffix = "";
						if (shortened) {
							suffix = "...";
						}
						
						q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);							
						
						updateQPos(q);
						if (listener != null) listener.onQuotationPosEdited(q);
						
					} else {
						break;
					}
										
				} else if (count < 0) { //deleting chars	
					if (count < -1) { //multi char deletion
						final int deletedRange = count * -1; //number of deleted characters
						// A deletion that covers the whole quotation removes it through the
						// listener. The walk continues because earlier quotations may still
						// overlap the deletion.
						if (start <= q.getAbsoluteTextStartPos() && start + deletedRange >= q.getAbsoluteTextEndPos()) {  //completely encloses q -> destroy q
							listener.onDeleteQuotationFromEditText(q, d);
							continue;
						} else if (start + deletedRange <= q.getAbsoluteTextStartPos()) { //deleted before q -> move q
							q.setAbsoluteTextStartPos(q.getAbsoluteTextStartPos()+count);
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);							

							updateQPos(q);
							if (listener != null) listener.onQuotationPosEdited(q);
							
						} else if (start <= q.getAbsoluteTextStartPos() && start + deletedRange > q.getAbsoluteTextStartPos() && start + deletedRange < q.getAbsoluteTextEndPos()){ //deletion overlaps start of q -> move start and shrink q
							// The new start becomes the deletion start. For a quotation at 10 to
							// 20, deleting 3 characters at offset 8 gives deletedFromQ 1, start 10
							// - 3 + 1 = 8 and end 17.
							final int deletedFromQ = (start + deletedRange) - q.getAbsoluteTextStartPos();
							q.setAbsoluteTextStartPos(q.getAbsoluteTextStartPos()+count+deletedFromQ);
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);							

							updateQPos(q);
							if (listener != null) listener.onQuotationPosEdited(q);							
						} else if (start >= q.getAbsoluteTextStartPos() && start < q.getAbsoluteTextEndPos() && start + deletedRange >= q.getAbsoluteTextEndPos()) { //deletion range overlaps end of q -> shrink q at end
							// The end is cut back to the deletion start. For a quotation at 10 to
							// 20, deleting 8 characters at offset 15 leaves 10 to 15.
							final int deletedFromQ = q.getAbsoluteTextEndPos() - start;							
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()-deletedFromQ);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}							
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);			
							updateQPos(q);
							
							if (listener != null) listener.onQuotationPosEdited(q);
						} else if (start >= q.getAbsoluteTextStartPos() && start < q.getAbsoluteTextEndPos() && start + deletedRange < q.getAbsoluteTextEndPos()) { //deletion just inside q -> shrink q at q
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);							
							
							updateQPos(q);
							if (listener != null) listener.onQuotationPosEdited(q);
						} else {
							break; //outside of quotation range -> everything below is also outside
						}
					} else { //single char deletion 
						// A single deleted character before the start moves the whole quotation
						// back by one.
						if (start < q.getAbsoluteTextStartPos()) { //deletion is right or behind start of insertion -> move whole q
							q.setAbsoluteTextStartPos(q.getAbsoluteTextStartPos()+count);
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);
														
							updateQPos(q);
							if (listener != null) listener.onQuotationPosEdited(q);
							
						} else if (start < q.getAbsoluteTextEndPos()-1 && start >= q.getAbsoluteTextStartPos()) { //quotation is at deletion point -> shrink q end
							q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
							
							int nameEnd = q.getAbsoluteTextEndPos();
							boolean shortened = false;
							if (q.getAbsoluteTextEndPos() - q.getAbsoluteTextStartPos() > 20) {
								nameEnd = q.getAbsoluteTextStartPos() + 20;
								shortened = true;
							}
							
							String suffix = "";
							if (shortened) {
								suffix = "...";
							}							
							
							q.setName(content.toString().substring(q.getAbsoluteTextStartPos(), nameEnd) + suffix);			
							updateQPos(q);
							
							if (listener != null) listener.onQuotationPosEdited(q);
							
						} else if (start + 1 >= q.getAbsoluteTextEndPos() && start + 1 + count < q.getAbsoluteTextEndPos()) { 
							if (start + 1 >= q.getAbsoluteTextStartPos()) { //deletion of single char inside q, where start+1 is end of quotation -> shrink
								// For a one-character quotation at 10 to 11, deleting offset 10
								// makes end + count equal 10, which is not above the start, so the
								// quotation is deleted. In the other branch the end shrinks but
								// the name is left as it is.
								if (q.getAbsoluteTextEndPos() + count <= q.getAbsoluteTextStartPos()) {//one character left -> delete q
									listener.onDeleteQuotationFromEditText(q, d);
									continue;
								} else { //more characters to go -> shrink q end
									q.setAbsoluteTextEndPos(q.getAbsoluteTextEndPos()+count);
									updateQPos(q);
									if (listener != null) listener.onQuotationPosEdited(q);
								}
							} else {
								break; //deletion was right before q start
							}
						} else {
							break; //quotation is not behind char position -> we will not find something further down in the list
						}
					}					
				}		
			}
		}
	}
	
	/**
	 * Replacing the edit field's text fires the TextWatcher with equal before and count values.
	 * This refreshes content and the TextLiveView but shifts no offsets.
	 */
	private void drawQuotationsInEditField(Quotation selected) {
		Spannable formatedContent = layoutQuotations(new SpannableString(content), selected);
		editTxt.setText(formatedContent);
	}
	
	
	/**
	 * Adds a semi-transparent background span per quotation, with alpha 85 of 255 and a different
	 * colour for selected. A quotation is skipped unless both its start and its end are below
	 * content.length(), so one ending at the very last character is not drawn. Errors from setSpan
	 * are printed and the loop continues with the next quotation.
	 */
	private Spannable layoutQuotations(Spannable content, Quotation selected) {
		if (showQuotations && d != null && d.getQuotations() != null && d.getQuotations().size() > 0) {
			
			int qColor = Color.argb(85, 102, 170, 170);
			int selectedQColor = Color.argb(85, 221, 34, 102);
			
			for (Quotation q:d.getQuotations()) {
				
				int startChar = q.getAbsoluteTextStartPos();
				int endChar = q.getAbsoluteTextEndPos();

				try  {
					if (startChar < content.length() && endChar < content.length()) {
						if (selected != null && q.getUuid().equals(selected.getUuid())) {
							BackgroundColorSpan qSpan = new BackgroundColorSpan(selectedQColor);
							content.setSpan(qSpan, startChar, endChar, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							BackgroundColorSpan qSpan = new BackgroundColorSpan(qColor);
							content.setSpan(qSpan, startChar, endChar, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}						
					}

				} catch (Exception e) {
		    	    e.printStackTrace();
		        }
			}	
		}
		
		return content;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_document", d);
		outState.putInt("selectedQuotation", selectedQuotation);
		outState.putString("txtPath", txtPath);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves only when something changed and the host is actually finishing. Fullscreen is left
	 * first, so the thumbnail is drawn from the normal layout, and the result code reports the
	 * update to the caller.
	 */
	@Override
	public void onPause() {
		if (txtChanged && listener.isFinishing()) {
			listener.setLiveViewFullscreen(false);
			Util.writeTxtDocToFile(getActivity(), d,content);
			createThumb();			
			getActivity().setResult(Util.RESULT_UPDATE);
		}
		
		
		super.onPause();
	}
	

	

	/**
	 * Computes the 1-based line and column of both ends of q. For content "ab\ncd" with a "\n"
	 * separator, blocks is [0, 2]. A quotation at 3 to 5 gets endX 5 - 2 - 1 = 2, endY 2, startX 3
	 * - 2 = 1 and startY 2. A start offset of 0 is not greater than the first block, so startX and
	 * startY stay unchanged.
	 */
	@Override
	public void updateQPos(Quotation q) {
		if (blocks == null || blocks.size() == 0 || txtChangedSinceLastBlockCalculation) {
			blocks = new ArrayList<Integer>();

			String lineSep = System.getProperty("line.separator");
			
			int i = content.indexOf(lineSep);
			
			blocks.add(0);
			
			while (i > -1) { //get offset of every line break
				blocks.add(i);
				i = content.indexOf(lineSep,i+1);
			}			
			txtChangedSinceLastBlockCalculation = false;
		}
		
		//search backwards for first element before q.getStart()
		if (blocks.size() > 0) {		
			boolean endBlockUpdated = false;
			
			for (int i = blocks.size()-1; i > -1; i--) {
				if (!endBlockUpdated && q.getAbsoluteTextEndPos() > blocks.get(i)) {
					endBlockUpdated = true;
					q.setEndX(q.getAbsoluteTextEndPos()-blocks.get(i)-1); //the line starts one character after the line break
					q.setEndY(i+1);										  //lines are counted from 1
				}
				
				if (q.getAbsoluteTextStartPos() > blocks.get(i)) { 
					q.setStartX(q.getAbsoluteTextStartPos()-blocks.get(i));
					q.setStartY(i+1);
					break;
				}
			}
		}
	}

	/**
	 * Leaves edit mode and hides highlights so the thumbnail shows plain text. showQuotations is
	 * therefore false afterwards. The font size is chosen from lineCount: 3 lines give 10, 8 lines
	 * give 8, 15 lines give 6 and 25 lines give 4.
	 */
	private void createThumb() {
		if (editTxt != null && editTxt.getVisibility() == View.VISIBLE) {
			toggleEditMode();
		}
		
		if (showQuotations) {
			toggleShowQuotations();
		}				
		
		if (txt != null && txt.getVisibility() == View.VISIBLE) {
			txt.scrollTo(0, 0);
			
			txt.setPadding(2, 0, 2, 0);
			
			if (lineCount < 4) {
				txt.setTextSize(10);
			} else if (lineCount < 10) {
				txt.setTextSize(8);
			} else if (lineCount < 20){				
				txt.setTextSize(6);
			} else {
				txt.setTextSize(4);
			}
			
			// Evicted before the new bitmap is set, presumably so later reads of d do not return
			// the cached old thumbnail.
			Doc.removeFromCache(d);
			
			d.setThumbnail(loadBitmapFromView(txt), true);
			d.requestThumbUpdate = true;
			new ThumbnailFactory(null).saveTxtThumbToFile(getActivity(), p, d, d.getThumbnail());
		}
	}
	
	/**
	 * Measures and lays out the given view at exactly 350 by 150 dp and draws it into a new ARGB
	 * bitmap. This re-lays out the view passed in, rather than a copy of it.
	 */
	public Bitmap loadBitmapFromView(View v) {
		int height = (int) Util.convertDpToPixel(150, getActivity());
		int width = (int) Util.convertDpToPixel(350, getActivity());
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    
	    v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	    v.draw(c);
	    return b;
	}
	
	/**
	 * Each menu item id is the index into qs, which the click handler uses to find the quotation
	 * again. Unnamed quotations are labelled "start - end". Returning false from the click handler
	 * lets the menu carry on with its default handling.
	 */
	public void showMultipleQsPopup(final ArrayList<Quotation> qs, final ArrayList<Integer> positions) {
		PopupMenu popup = new PopupMenu(getActivity(), popupAnchor);
		for (int i = 0; i < qs.size(); i++) {

			String name = qs.get(i).getName();
			
			if (name != null && !"".equals(name)) {
				popup.getMenu().add(0, i, i, name).setOnMenuItemClickListener(new OnMenuItemClickListener() {  
	                @Override 
	                public boolean onMenuItemClick(MenuItem item) {
	                	setSelectedQuotation(Util.getQuotationPos(qs.get(item.getItemId()), d), false);
	                    return false; 
	                } 

	            });
			} else {
				popup.getMenu().add(0, i, i, qs.get(i).getAbsoluteTextStartPos() + " - " + qs.get(i).getAbsoluteTextEndPos()).setOnMenuItemClickListener(new OnMenuItemClickListener() {  
	                @Override 
	                public boolean onMenuItemClick(MenuItem item) {
	                	setSelectedQuotation(Util.getQuotationPos(qs.get(item.getItemId()), d), false);
	                    return false; 
	                } 

	            });
			}
		}
		
		popup.show();		
	}
	
	/**
	 * Sorting by location keeps the backward walk in updateQuotations and the early stop in
	 * updateQList valid. The new quotation is then selected at its index after sorting.
	 */
	public void quotationAdded(Doc d, Quotation q) {
		this.d = d;
		txtChanged = true;
		Collections.sort(d.getQuotations(), new TextQuotationComparatorLocAsc());
		setSelectedQuotation(Util.getQuotationPos(q, d), false);
		
		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}
		
	/**
	 * The old index may now point at another quotation, so the selection is cleared.
	 */
	public void quotationDeleted(Doc d) {
		this.d = d;
		setSelectedQuotation(-1, false);
		txt.invalidate();
		
		if (listener != null && listener.isDynamicQList()) {
			updateQList();
		}
	}

	public void toggleShowQuotations() {
		setShowQuotations(!showQuotations);
	}
	
	/**
	 * Hiding the highlights also clears the selection. Both views are updated only when the value
	 * actually changes.
	 */
	private void setShowQuotations(boolean showQs) {
		boolean hasChanged = showQs != showQuotations;
		showQuotations = showQs;
		
		if (hasChanged) {
			if (!showQuotations) {
				setSelectedQuotation(-1, false);
			}
			txt.showQuotations = showQuotations;
			txt.invalidate();
					
			
			drawQuotationsInEditField(null);
		}
	}
	
	public boolean isShowQuotations() {
		return showQuotations;
	}
	
	
	/**
	 * The keyboard is toggled according to the old mode before the flag flips. Entering edit mode
	 * redraws the highlight spans in the edit field and clears the selection. The activity must be
	 * a TextViewerActivity for the action-bar cast.
	 */
	public void toggleEditMode() {
		
		if (isInEditMode) {
			Util.hideKeyboard(getActivity(), txt);
		} else {
			Util.showKeyboard(getActivity(), txt);
		}
		
		isInEditMode = !isInEditMode;
		
		if (isAdded() && txt != null) {
			if (isInEditMode) {
				getActivity().setTitle("edit");
				ActionBar ab = ((TextViewerActivity) getActivity()).getSupportActionBar();
				ab.setSubtitle(d.getName());
				
				drawQuotationsInEditField(null);
				setSelectedQuotation(-1, false);
				txt.setVisibility(View.GONE);
				editTxt.setVisibility(View.VISIBLE);	
				Util.showKeyboard(getActivity(), editTxt);
			} else {
				getActivity().setTitle(d.getName());
				ActionBar ab = ((TextViewerActivity) getActivity()).getSupportActionBar();
				ab.setSubtitle("in " + p.getName());
				txt.setVisibility(View.VISIBLE);
				editTxt.setVisibility(View.GONE);	
			}		
		}		
	}
	
	public boolean isInEditMode() {
		return isInEditMode;
	}

	public Doc getDoc() {
		return d;
	}

	public void setDoc(Doc d) {
		this.d = d;
	}

	public int getSelectedQuotation() {
		return selectedQuotation;
	}

	/**
	 * Returns true only when the index changes, so passing the current index does nothing and
	 * notifies no one. The listener receives a one-element list, or null for -1.
	 */
	public boolean setSelectedQuotation(final int selectedQuotation, boolean doScroll) {
		boolean result = false;
		
		if (this.selectedQuotation != selectedQuotation) {
			this.selectedQuotation = selectedQuotation;			
					
			if (selectedQuotation > -1 && doScroll) {
				Quotation q = d.getQuotations().get(selectedQuotation);
				// A scroll happens only when doScroll is set and the quotation is not already
				// fully visible.
				if (!txt.isQFullyVisible(q, scrollView.getScrollY(), scrollView.getHeight())) {
					if (txt.getLayout() != null) {
						final int scrollTo = txt.getYForOffset(d.getQuotations().get(selectedQuotation).getAbsoluteTextStartPos());
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.smoothScrollTo(0, scrollTo);
							}
						});
					} else { 		//registering a listener waits for the App to layout once, so we make sure txt has the layout initialized
						ViewTreeObserver vto = txt.getViewTreeObserver();
						if (vto.isAlive()) {
							vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								@SuppressLint("NewApi")
								@Override 
								public void onGlobalLayout() {
									if (d.getQuotations() != null && selectedQuotation > -1 && 
										selectedQuotation < d.getQuotations().size()) {
										final int scrollTo = txt.getYForOffset(d.getQuotations().get(selectedQuotation).getAbsoluteTextStartPos());
										scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.smoothScrollTo(0, scrollTo);
											}
										});										
									}
									
							        if (txt.getViewTreeObserver() != null && txt.getViewTreeObserver().isAlive()) {
							        	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							        	    txt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							        	} else {
							        		txt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							        	}
									}
								}
							});
						}
					}
				}
			}
			if (selectedQuotation > -1) {
				ArrayList<Quotation> selectedQs = new ArrayList<Quotation>(1);
				selectedQs.add(d.getQuotations().get(selectedQuotation));
				listener.onQuotationSelectionChanged(selectedQs);

				if (txt != null) txt.setSelected(d.getQuotations().get(this.selectedQuotation));
				
				
			} else {
				if (txt != null) txt.setSelected(null);
				listener.onQuotationSelectionChanged(null);
			}
			
			result = true;
		}
		
		return result;
	}

	public void setSelectedCode(String codeName) {
		txt.setSelectedCode(codeName);
	}

	public void setListener(TxtViewerListener listener) {
		this.listener = listener;
	}
	
	public String getTxtPath() {
		return txtPath;
	}

	public void setTxtPath(String txtPath) {
		this.txtPath = txtPath;
	}

	public boolean isResizing() {
		return txt != null ? txt.isResizing() : false;
	}

	/**
	 * When the button does not exist yet, the state is kept and applied in onCreateView.
	 */
	public void setFullScreenButtonState(boolean isFullscreen) {
		if (toggleFullscreenButton != null) {
			if (isFullscreen) {
				toggleFullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.av_return_from_full_screen_bright));
			} else {
				toggleFullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.av_full_screen_bright));
			}
		} else {
			setFullscreenButtonAfterViewCreated = isFullscreen;
		}
	}
	
	/**
	 * Builds a quotation from the selection in whichever view is visible. A selection longer than
	 * 22 characters is named after its first 20 characters plus "...", so a 30-character selection
	 * gets 20 characters plus "...", while 21 or 22 characters are kept whole. In the read-only
	 * view the author comes from preferences, with the device name as the default.
	 */
	public void createQuotation() { //triggered by the add quotation button
		if (isAdded()) {
			if (txt != null && txt.getVisibility() == View.VISIBLE && txt.getSelectionStart() > -1 && txt.getSelectionEnd() > -1) {
				int start = txt.getSelectionStart();
				int end = txt.getSelectionEnd();	
				boolean shortened = false;
				
				Quotation q = new Quotation();
				
				String author = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_author), Util.getDeviceName());
				q.setAuthor(author);
				String name = "";
				
				int nameEnd = end;
				if (end - start > 22) {
					shortened = true;
					nameEnd = start + 20;
				}
				
				if (!shortened) {
					name = txt.getText().toString().substring(start, nameEnd);
				} else {
					name = txt.getText().toString().substring(start, nameEnd) + "...";
				}				
				
				q.setName(name);
				q.setAbsoluteTextStartPos(start);
				q.setAbsoluteTextEndPos(end);
	
				updateQPos(q);
				
				listener.onQuotationAdded(q);
			} else if (editTxt != null && editTxt.getVisibility() == View.VISIBLE && editTxt.getSelectionStart() > -1 && editTxt.getSelectionEnd() > -1) {
				int start = editTxt.getSelectionStart();
				int end = editTxt.getSelectionEnd();
				
				Quotation q = new Quotation();
				String name = "";
				
				int nameEnd = end;
				boolean shortened = false;
				if (end - start > 22) {
					shortened = true;
					nameEnd = start + 20;
				}
				
				if (!shortened) {
					name = editTxt.getText().toString().substring(start, nameEnd);
				} else {
					name = editTxt.getText().toString().substring(start, nameEnd) + "...";
				}			
				
				q.setName(name);
				q.setAbsoluteTextStartPos(start);
				q.setAbsoluteTextEndPos(end);
				
				updateQPos(q);
	
				listener.onQuotationAdded(q);
			}
		}
	}

	/**
	 * Consumes double taps so they do not reach any other handler.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * The tapped offset matches a quotation with both ends inclusive. Several matches open the
	 * popup, a single match is selected, and no match tells the listener nothing is selected,
	 * while selectedQuotation keeps its old value. Returns false when the tap belongs to a resize
	 * or follows a long press.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		boolean result = true;
		
        if (txt.isResizing() || wasLongPress) { //gesture is processed by the resize overlay or was a long press
        	wasLongPress = false;
        	result = false;
        } else {
            if (showQuotations) {
				int offset = txt.getOffsetForPosition(event.getX(), event.getY());
				
				ArrayList<Quotation> clickedQs = new ArrayList<Quotation>(); 
				
				for (Quotation q:d.getQuotations()) {
					if (q.getAbsoluteTextStartPos() <= offset && q.getAbsoluteTextEndPos() >= offset) {
						clickedQs.add(q);
					}
				}					
				
				if (clickedQs.size() > 0) { 
					if (clickedQs.size() > 1) {
						showMultipleQsPopup(clickedQs, null);
					} else {
						setSelectedQuotation(Util.getQuotationPos(clickedQs.get(0), d), false);
					}
				} else {
					listener.onQuotationSelectionChanged(null);

				}
			}
            wasLongPress = false;
        }
        
        return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		wasLongPress = true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void showAddQButton() {
		addQButton.setVisibility(View.VISIBLE);
	}
	
	public void hideAddQButton() {
		addQButton.setVisibility(View.GONE);
	}
	
	/**
	 * Reposts itself every 100 ms until the last scroll is older than DYNAMIC_Q_UPDATE_DELAY. It
	 * then collects visible quotations in list order and stops at the first invisible one after a
	 * visible run, which relies on the sorted order. Finally it reports the list and resets both
	 * scroll fields so the next scroll can start a new cycle.
	 */
	private Runnable updateQList = new Runnable() {
		
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			long diff = now - lastScrollEvent;
			if (diff > DYNAMIC_Q_UPDATE_DELAY) {
				ArrayList<Quotation> visibleQs = new ArrayList<Quotation>();
				for (int i = 0; i < d.getQuotations().size(); i++) {
					Quotation q = d.getQuotations().get(i);
					if (isQVisible(q)){
						visibleQs.add(q);
					} else {
						if (visibleQs != null && visibleQs.size() > 0) {
							break;
						}
					}
				}						

				listener.onUpdateVisibleQuotations(visibleQs);
				isUpdatingQList = false;
				lastScrollEvent = -1;
			} else {
				Handler handler = new Handler();			
				handler.postDelayed(updateQList, 100);
			}				
		}
	};
	
	
	
	/**
	 * Setting isUpdatingQList first keeps the scroll listener from posting a second runnable. The
	 * Handler uses the calling thread's looper.
	 */
	public void updateQList() {		
		if (listener != null && listener.isDynamicQList()) {
			isUpdatingQList = true;
			
			Handler handler = new Handler();			
			handler.postDelayed(updateQList, DYNAMIC_Q_UPDATE_DELAY);	
		}
	}
}
