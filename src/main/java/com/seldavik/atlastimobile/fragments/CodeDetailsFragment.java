/*
 * Shows one code's name, dates, comment and quotations, either as a dialog without a title or
 * embedded in an activity. onCreate starts loading the code's quotations; the callback may run
 * before or after the view exists, so it stores the list and swaps it into the adapter only when
 * the list view is there. The name and the comment are edited in place through view switchers, and
 * leaveEditFields commits whichever edit is active through the listener; it is called by the Done
 * key, by a touch on the root view and by the back key. After recreation the code comes from the
 * saved bundle and the listener from the host activity.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

import com.seldavik.atlastimobile.ProjectActivity;
import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.QuotationListAdapterCodeDetails;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class CodeDetailsFragment extends DialogFragment {
	Code c;
	public static final String FRAGMENT_TAG = "code_details_fragment";
	/**
	 * Set only through newInstance and not saved, so it is null after recreation; it is used when
	 * loading quotations and when choosing the document a quotation opens in.
	 */
	Doc priorityDoc;
	TextView info;
	ImageView codeHeader;
	TextView name;
	EditText editName;
	TextView comment;
	EditText editComment;
	ViewSwitcher editableName;
	ViewSwitcher editableComment;
	ListView qList;

	CodeDetailsListener listener;
	/**
	 * Null until the quotation load calls back; the adapter may be created with it still null.
	 */
	ArrayList<Quotation> qs;

	public static CodeDetailsFragment newInstance(Code c, CodeDetailsListener listener) {
		return newInstance(c, null, listener);
	}

	

	public static CodeDetailsFragment newInstance(Code c, Doc priorityDoc, CodeDetailsListener listener) {
		CodeDetailsFragment f = new CodeDetailsFragment();
		f.c = c;
		f.priorityDoc = priorityDoc;
		f.listener = listener;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		if (savedInstanceState != null) {
			c = savedInstanceState.getParcelable("atlas_code");
			// The host activity must implement the listener; otherwise it is finished and the
			// quotation load is skipped.
			if (getActivity() instanceof CodeDetailsListener) {
				listener = (CodeDetailsListener) getActivity();
			} else {
				getActivity().finish();
				return;
			}
		}

		DBUtil.getAllQuotationsForCode(getActivity(), c, priorityDoc, new GetQuotationListener() {

			@Override
			public void onAllQuotationsLoaded(ArrayList<Quotation> qs) {
				CodeDetailsFragment.this.qs = qs;

				if (qList != null) {
					// The list view is wrapped in a HeaderViewListAdapter when the comment header
					// was added, so the real adapter has to be unwrapped first.
					if (qList.getAdapter() instanceof HeaderViewListAdapter) {
						((QuotationListAdapterCodeDetails) ((HeaderViewListAdapter) qList.getAdapter()).getWrappedAdapter()).swapData(qs);
					} else {
						((QuotationListAdapterCodeDetails) qList.getAdapter()).swapData(qs);
					}
				}
			}
		}, null);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_code", c);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog fragment, clearing the dismiss message keeps the teardown of the
		// view from dismissing the dialog when it is recreated.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// remove border and bg
		if (getDialog() != null)
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View v = inflater.inflate(R.layout.fragment_code_details, container, false);

		if (getDialog() != null)
			getDialog().setTitle("Code");

		codeHeader = (ImageView) v.findViewById(R.id.codeHeader);
		name = (TextView) v.findViewById(R.id.codeDetailName);
		editName = (EditText) v.findViewById(R.id.edit_c_name);
		editableName = (ViewSwitcher) v.findViewById(R.id.editable_c_name);

		info = (TextView) v.findViewById(R.id.codeDetailInfo);

		// make code name editable...
		name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The edit field starts with the current name, and the switcher shows it in place
				// of the text view.
				editName.setText(c.getName());
				editableName.showNext();

				Util.dispatchClickEvent(editName, 100);
			}
		});

		editName.setOnEditorActionListener(myEditorActionListener);

		// Set the color of the header
		if (c.getColor() != -1) {
			codeHeader.setBackgroundColor(c.getColor());
		} else {
			codeHeader.setBackgroundColor(c.getColor());
		}

		codeHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Open the color picker only if this fragment is a dialog or
				// hosted by the ProjectActivity
				if (getDialog() != null || getActivity() instanceof ProjectActivity) {
					FragmentHelper.showColorPickerDialog(getActivity(), getActivity().getSupportFragmentManager(), c, new ColorPickerFragment.ColorPickerListener() {

						@Override
						public void onColorPicked(int color, Code c) {
							codeHeader.setBackgroundColor(color);
							listener.onCodeColorChanged(color, c);
						}
					});
				}
			}

		});

		qList = (ListView) v.findViewById(R.id.quotationsList);

		LinearLayout commentLayout = (LinearLayout) v.findViewById(R.id.commentLayout);

		// if the layout has no comment layout, the comment is shown as a
		// header of the list view
		if (commentLayout == null) {
			LinearLayout commentHeader = (LinearLayout) inflater.inflate(R.layout.comment_header, null);

			editableComment = (ViewSwitcher) commentHeader.findViewById(R.id.editable_comment);
			editComment = (EditText) commentHeader.findViewById(R.id.edit_comment);
			comment = (TextView) commentHeader.findViewById(R.id.commentField);

			qList.addHeaderView(commentHeader);
		} else {
			editableComment = (ViewSwitcher) v.findViewById(R.id.editable_comment);
			editComment = (EditText) v.findViewById(R.id.edit_comment);
			comment = (TextView) v.findViewById(R.id.commentField);
		}

		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editComment.setText(c.getComment());
				editableComment.showNext();
				Util.dispatchClickEvent(editComment, 100);
			}
		});

		editComment.setOnEditorActionListener(myEditorActionListener);

		if (c.getComment() != null) {
			updateComment(c.getComment());
		}

		// Placeholder text that updateInfo replaces at once when a code is present.
		name.setText(R.string.nothing_selected);
		if (c != null) {
			updateInfo(c);

			// qs may still be null here; the load callback later swaps the loaded list into this
			// adapter.
			qList.setAdapter(new QuotationListAdapterCodeDetails(getActivity(), R.layout.quotations_list_item, qs, true, listener));
			qList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// The comment header row holds no quotation.
					if (pos < qList.getHeaderViewsCount())
						return;

					Quotation q;
					if (qList.getAdapter() instanceof HeaderViewListAdapter) {
						// One is subtracted to skip the single comment header row, since the
						// wrapped adapter counts only quotations.
						q = ((QuotationListAdapterCodeDetails) ((HeaderViewListAdapter) qList.getAdapter()).getWrappedAdapter()).getItem(pos - 1);
					} else {
						q = ((QuotationListAdapterCodeDetails) qList.getAdapter()).getItem(pos);

					}
					// The quotation opens in the priority document only when its parent document
					// equals that document's name; otherwise null is passed and the listener
					// chooses the document.
					if (priorityDoc != null && q.getParentDocument().equals(priorityDoc.getName()))
						listener.onShowQInDocFromQList(q, priorityDoc, false);
					else
						listener.onShowQInDocFromQList(q, null, false);
				}
			});
		}

		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true, consuming the touch, only when an edit field was open and has been
				// committed.
				return leaveEditFields();
			}
		});

		if (getDialog() != null)
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The back key leaves an active edit field first
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// The key is consumed only when an edit was closed; otherwise false lets
						// the dialog handle back normally.
						return leaveEditFields();
					}
					return false;
				}

			});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tapping outside the dialog does not close it; such touches do not commit an open edit.
		if (getDialog() != null)
			getDialog().setCanceledOnTouchOutside(false);
	}
	
	public void updateInfo(Code c) {
		this.c = c;
		name.setText(c.getName());
		// Both dates are formatted by Util.getFormattedDate and shown on two lines as "Created: …"
		// and "Modified: …".
		info.setText("Created: " + Util.getFormattedDate(c.getcDate(), null) + " \nModified: " + Util.getFormattedDate(c.getmDate(), null));
	}

	public void notifyQuotationChanged() {
		if (qList.getAdapter() instanceof HeaderViewListAdapter) {
			((QuotationListAdapterCodeDetails) ((HeaderViewListAdapter) qList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		} else {
			((QuotationListAdapterCodeDetails) qList.getAdapter()).notifyDataSetChanged();
		}
	}

	public void updateComment(String newComment) {
		comment.setText(newComment);
	}

	public void updateName(String newName) {
		name.setText(newName);
	}

	public void scrollToQuotation(int pos) {
		// ListView positions include the comment header row when it exists, so pos counts it.
		qList.setSelection(pos);
	}

	public boolean notifyBackPressed() {
		return leaveEditFields();
	}

	/**
	 * Leaves all edit fields and sets back the view to show the textview,
	 * depending on the field that's currently active.
	 * 
	 * @return Returns true if an edit field was left, or false otherwise
	 */
	public boolean leaveEditFields() {
		// The name is checked first, so only one edit is committed per call; in practice only one
		// switcher is in edit mode at a time.
		if (editableName.getCurrentView() instanceof EditText) {
			doneEditingName();
		} else if (editableComment.getCurrentView() instanceof EditText) {
			doneEditingComment();
		} else {
			return false;
		}

		return true;
	}

	TextView.OnEditorActionListener myEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action commits; any other action is left to the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				return leaveEditFields();
			}
			return false;
		}
	};

	private void doneEditingName() {

		String newName = editName.getText().toString();

		if (newName != null) {
			// Only a non-empty name that differs from the current one is sent, e.g. "" or the same
			// name just closes the editor without notifying the listener.
			if (!newName.equals(c.getName()) && newName.length() > 0) {
				listener.onTextUpdated(DialogEditText.TYPE_CHANGE_C_NAME, newName, c);
				name.setText(newName);
			}
		}

		// The switcher goes back and the keyboard is hidden whether or not a new name was sent.
		editableName.showPrevious();

		Util.hideKeyboard(getActivity(), editName);
	}

	private void doneEditingComment() {

		String newComment = editComment.getText().toString();
		if (newComment == null) {
			newComment = "";
		}

		// The comment is always sent, even when unchanged or empty.
		listener.onTextUpdated(DialogEditText.TYPE_CHANGE_COMMENT, newComment, c);
		comment.setText(newComment);
		editableComment.showPrevious();

		Util.hideKeyboard(getActivity(), editComment);
	}

	/**
	 * Use this callback to notify the caller once all quotations of the code
	 * are loaded
	 */
	public static interface GetQuotationListener {
		/**
		 * Receives the quotations loaded for the code, ordered by whatever the loader returns.
		 */
		public void onAllQuotationsLoaded(ArrayList<Quotation> qs);
	}

	/**
	 * Use this callback to notify the caller of color changes, deletions,
	 * text edits and requests to show a quotation from the list
	 */
	public static interface CodeDetailsListener extends QuotationsListFragment.QuotationListListener, DialogEditText.ChangeTextListener {
		public void onDeleteCodeFromDetails(Code c);

		public void onCodeColorChanged(int color, Code c);
	}
}
