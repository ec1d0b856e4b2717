/*
 * Shows the details of one document (name, info text, comment, header image and its quotation
 * list), either as a dialog or embedded, and lets the user edit the name and comment in place.
 * Name and comment each sit in a ViewSwitcher: a tap shows the edit field. Done, a touch on the
 * root view or the back key in a dialog calls leaveEditFields, which saves the open field through
 * the listener and switches back. Quotation taps, header image taps and text changes all go to the
 * DocDetailsListener. The factory sets the state directly, and onSaveInstanceState and onCreate
 * carry it over recreation, closing the activity when the project or document is missing.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.QuotationsListAdapter;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

public class DocDetailsFragment extends DialogFragment {
	
	public static final String FRAGMENT_TAG = "doc_details_fragment";

	TextView info;
	TextView comment;
	TextView name;
	EditText editName;
	EditText editComment;
	ImageView headerImage;
	ViewSwitcher editableComment;
	ViewSwitcher editableName;
	
	ListView qList;
	
	Doc d;
	Project p;
	
	boolean isDialog = false; 
	
	boolean isOnBackStack = false; 
	
	/**
	 * When true, the header image is hidden and gets no click handler.
	 */
	boolean isInViewerActivity = false; 
	
	/**
	 * List position to scroll to once the view is built; -1 means none.
	 */
	int qToFocus = -1;
	
	DocDetailsListener listener;
	
	public static DocDetailsFragment newInstance(Doc d, Project p, boolean isDialog, DocDetailsListener listener, 
			boolean onBackStack, int quotationToFocus, boolean isinViewer) {
		DocDetailsFragment f = new DocDetailsFragment();
		f.d = d;
		f.isDialog = isDialog;
		f.listener = listener;
		f.isOnBackStack = onBackStack;
		f.qToFocus = quotationToFocus;
		f.isInViewerActivity = isinViewer;
		
		f.p = p;
		
        return f;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// These keys must match those read in onCreate.
		super.onSaveInstanceState(outState);
		outState.putParcelable("atlas_project", p);
		outState.putParcelable("atlas_document", this.d);
		outState.putBoolean("isDialog", this.isDialog);
		outState.putBoolean("isOnBackStack", this.isOnBackStack);
		outState.putBoolean("isInViewerActivity", this.isInViewerActivity);
		outState.putInt("qToFocus", qToFocus);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Removes the dialog title bar; this style only matters when the fragment is shown as a
		// dialog.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		
		//p is only null here if the fragment was recreated without newInstance()
		if(p == null){
			if(savedInstanceState != null){
				p = (Project)savedInstanceState.getParcelable("atlas_project");
				d = (Doc)savedInstanceState.getParcelable("atlas_document");
				isInViewerActivity = savedInstanceState.getBoolean("isInViewerActivity");				
				isOnBackStack = savedInstanceState.getBoolean("isOnBackStack");
				isDialog = savedInstanceState.getBoolean("isDialog");
				qToFocus = savedInstanceState.getInt("qToFocus");
				
				// After recreation the listener can only come from the host activity.
				if(getActivity() instanceof DocDetailsListener){
					listener = (DocDetailsListener)getActivity();
				} else {
					Log.d("atlas.ti", "Couldn't restore Listener, close activity. DocsListFragment");
					getActivity().finish();
				}
			}
			//If project or document couldn't be found, close Activity.
			if(p == null || d == null){
				Log.d("atlas.ti", "Couldn't restore Project or Document, close activity. DocDetailsFragment");
				getActivity().finish();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Dialog mode only: a transparent window background lets the layout's own background show.
		if(getDialog() != null){
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		
		View v = inflater.inflate(R.layout.fragment_doc_details, container, false);
		
		editableName = (ViewSwitcher) v.findViewById(R.id.editable_doc_name);
		editName = (EditText) v.findViewById(R.id.edit_doc_name);
		name = (TextView) v.findViewById(R.id.docDetailName);
		
		qList = (ListView) v.findViewById(R.id.quotationsList);
		
		// Some layouts include the comment section. When it is absent, the comment header is
		// inflated and added to the list so it scrolls with the quotations, and this choice
		// decides whether clicks need the header offset.
		LinearLayout commentLayout = (LinearLayout) v.findViewById(R.id.commentLayout);
		if(commentLayout == null){
			LinearLayout commentHeader = (LinearLayout) inflater.inflate(R.layout.comment_header, null);
			editableComment = (ViewSwitcher) commentHeader.findViewById(R.id.editable_comment);
			editComment = (EditText) commentHeader.findViewById(R.id.edit_comment);
			comment = (TextView) commentHeader.findViewById(R.id.commentField);
			// addHeaderView runs before setAdapter below, so the list wraps the adapter in a
			// HeaderViewListAdapter; the click handler and notifyQuotationChanged check for that
			// wrapper.
			qList.addHeaderView(commentHeader);
		} else {
			editableComment = (ViewSwitcher) v.findViewById(R.id.editable_comment);
			editComment = (EditText) v.findViewById(R.id.edit_comment);
			comment = (TextView) v.findViewById(R.id.commentField);
		}
		
		info = (TextView) v.findViewById(R.id.docDetailInfo);
		
		headerImage = (ImageView) v.findViewById(R.id.docIcon);
		if(isInViewerActivity){
			headerImage.setVisibility(View.GONE);
		} else {
			headerImage.setVisibility(View.VISIBLE);
			View.OnClickListener editClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onOpenDocFromDocDetails(d);
				}
			};
			headerImage.setOnClickListener(editClickListener);
		}
		
		// Only a non-null comment is written; otherwise the field keeps its layout text.
		if(d.getComment() != null)
			updateComment(d.getComment());
	
		// Tapping comment or name switches it to its edit field
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editComment.setText(d.getComment());
                editableComment.showNext();
                Util.dispatchClickEvent(editComment, 100L);
			}
		});
		
		editName.setOnEditorActionListener(myEditorActionListener);
		editComment.setOnEditorActionListener(myEditorActionListener);
		
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editName.setText(d.getName());
                editableName.showNext();
                Util.dispatchClickEvent(editName, 100L);
			}
		});
		
		if(d != null){
			// The stored thumbnail shows at once, and loadDocHeader replaces it when the header
			// image finishes loading.
			headerImage.setImageBitmap(d.getThumbnail());
			loadDocHeader(d);
			name.setText(d.getName());
			updateInfo(d);
			
			qList.setAdapter(new QuotationsListAdapter(getActivity(), R.layout.quotations_list_item, d, listener));
			
			qList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// The header takes position 0 and holds no quotation, so pos - 1 maps the
					// click to the adapter item. Example: a tap on pos 3 opens item 2.
					if(pos < qList.getHeaderViewsCount())
						return;
					if(qList.getAdapter() instanceof HeaderViewListAdapter){ //comment header was added to the list
						listener.onShowQuotationDetails(((QuotationsListAdapter) ((HeaderViewListAdapter)qList.getAdapter()).getWrappedAdapter()).getItem(pos - 1), false);
					} else { //no header in the list
						listener.onShowQuotationDetails(((QuotationsListAdapter) qList.getAdapter()).getItem(pos), false);
					}
				}
			});
			
			// Only runs when a position was passed; the default -1 skips it.
			if(qToFocus > -1)
				this.scrollToQuotation(qToFocus);
		}
		
		// A touch anywhere on the root view closes and saves an open edit field; returning true
		// consumes the touch only when a field was open.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return leaveEditFields();
			}
		});
		
		if(getDialog() != null){
			//Detect back button to intercept
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
			{
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			    { 
			        // Back first closes an open edit field; when none is open it returns false so
			        // the dialog handles back as usual.
			        if (keyCode == KeyEvent.KEYCODE_BACK)
			        {
			        	return notifyBackPressed();
			        }
			        return false;
			    }
			});
		}
		
		return v;
	}
	
	/**
	 * For the host to call from its own back handling when the fragment is embedded; true means
	 * the press was used to close an edit field.
	 */
	public boolean notifyBackPressed(){
		return leaveEditFields();
	}
	
	/**
	 * The name is checked first, so if both fields are open, one call saves only the name; returns
	 * true when a field was closed.
	 */
	public boolean leaveEditFields(){
		if(editableName.getCurrentView() instanceof EditText){
			doneEditingName();
			return true;
		} else if(editableComment.getCurrentView() instanceof EditText){
			doneEditingComment();
			return true;
		}
		return false;
	}
	
	private void doneEditingName(){
		String newName = editName.getText().toString();
		// An empty or unchanged name is not sent to the listener, but the switcher still returns
		// to the text view.
		if(newName != null && !newName.equals(d.getName()) && newName.length() > 0){
			// The first argument is passed through to the listener to identify which field
			// changed.
			listener.onTextUpdated(DialogEditText.TYPE_CHANGE_D_NAME, newName, d);
			name.setText(newName);
		}
		editableName.showPrevious();
        Util.hideKeyboard(getActivity(), editName);
	}
	
	private void doneEditingComment(){
		String newComment = editComment.getText().toString();
		// Unlike the name, the comment is always passed on, even when empty or unchanged, so a
		// comment can be cleared.
		if(newComment == null)
			newComment = "";
		
		listener.onTextUpdated(DialogEditText.TYPE_CHANGE_COMMENT, newComment, d);
		comment.setText(newComment);
        editableComment.showPrevious();
        Util.hideKeyboard(getActivity(), editComment);
	}
	
	/**
	 * Leaves the edit field and saves its content when Done is pressed
	 */
	TextView.OnEditorActionListener myEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
            	return leaveEditFields();
            }
            return false;
        }
    };
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Dialog mode only: a touch outside the window does not dismiss it.
    	if(getDialog() != null)
	    	getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the held document, for example after a rename, and rewrites the name and the
     * three-line info text of author, modified date and MIME type.
     */
    public void updateInfo(Doc d){
		this.d = d;
		this.name.setText(d.getName());
		this.info.setText("Author: " + d.getAuthor()+
				"\nLast modified: " + d.getFormattedMDate()+
				" \nFiletype: "+d.getDataSource().getMime());
	}
    
    /**
     * Refreshes the quotation rows in place, unwrapping the adapter when the comment header is
     * present.
     */
    public void notifyQuotationChanged(){
		if(qList.getAdapter() instanceof HeaderViewListAdapter){
			((QuotationsListAdapter) ((HeaderViewListAdapter)qList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		} else {
			((QuotationsListAdapter) qList.getAdapter()).notifyDataSetChanged();
		}
	}
    
    public void updateComment(String newComment){
		this.comment.setText(newComment);
	}
    
    public void updateName(String newName){
		this.name.setText(newName);
	}
    
    /**
     * pos is a ListView position, so when the comment header sits at 0 it is counted; for example,
     * 2 selects the second quotation.
     */
    public void scrollToQuotation(int pos){
    	this.qList.setSelection(pos);
    }
    
    /**
     * Load the header image for a Document
     */
    private void loadDocHeader(Doc d){
    	// Only runs when the header image view exists; the file path comes from the project, so p
    	// must be set, and the callback checks headerImage again before setting the bitmap.
    	if(headerImage != null){
    		ThumbnailFactory factory = new ThumbnailFactory(null);
			//load doc header and set it
			factory.loadDocHeaderImg(p.getDocPath(d), d, new ThumbnailFactory.LoadHeaderListener() {
				@Override
				public void onHeaderLoaded(Bitmap header) {
					if(headerImage != null)
						headerImage.setImageBitmap(header);
				}
			}, getActivity());
    	}
    }
	
	/**
	 * Implemented by the host activity, which onCreate takes after recreation; it also receives
	 * quotation list events and text changes.
	 */
	public interface DocDetailsListener extends  DialogEditText.ChangeTextListener, QuotationsListFragment.QuotationListListener{
		public void onDeleteDocFromDetails(Doc d);
		public void onMapClicked(Locatable d);
		public void onOpenDocFromDocDetails(Doc d);
	}
}
