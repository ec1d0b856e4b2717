/*
 * Shows a one-field dialog for editing a text on a Commentable object; the type constant travels
 * with the text so the listener knows which field changed. Save and cancel both hide the keyboard
 * and dismiss before calling the listener. The object, the type and the field's current text are
 * saved across recreation, and the listener is then taken from the hosting activity.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.util.Util;

public class DialogEditText extends DialogFragment {
	public static final int TYPE_CHANGE_COMMENT = 1;
	public static final int TYPE_CHANGE_Q_NAME 	= 2;
	public static final int TYPE_CHANGE_P_NAME 	= 3;
	public static final int TYPE_CHANGE_D_NAME 	= 4;
	public static final int TYPE_CHANGE_C_NAME 	= 5;
	public static final int TYPE_CHANGE_M_NAME 	= 6;
	public static final String FRAGMENT_TAG = "edit_txt_fragment";
	EditText editTxt;
	String initialTxt;
	/**
	 * One of the TYPE_ constants; it decides whether an empty text is accepted and is passed back
	 * unchanged to the listener.
	 */
	int type;
	Commentable toChange;
	public interface ChangeTextListener {
		public abstract void onTextUpdated(int type, String newTxt, Commentable toChange);
		public abstract void onCancelEditText();
    }
	ChangeTextListener listener;
	
	public static DialogEditText newInstance(ChangeTextListener listener, String initialTxt, int type,
			Commentable toChange) {
		DialogEditText f = new DialogEditText();
		f.initialTxt = initialTxt;
		f.listener = listener;
		f.type = type;
		f.toChange = toChange;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		if (savedInstanceState != null) {
			this.initialTxt = savedInstanceState.getString("atlas_extra_comment_txt");
			this.type = savedInstanceState.getInt("atlas_extra_comment_type");
			this.toChange = (Commentable) savedInstanceState.getParcelable("atlas_extra_commentable");
			if (getActivity() instanceof ChangeTextListener) {
				this.listener = (ChangeTextListener) getActivity();
			} else {
				dismiss();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fragment_edit_txt, container, false);
		editTxt = (EditText)v.findViewById(R.id.editTxt);
		editTxt.setText(initialTxt);
		editTxt.requestFocus();
		
		Button save = (Button)v.findViewById(R.id.saveComment);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(getActivity(), editTxt);
				// The dialog is dismissed even when the check fails, so an invalid text closes it
				// without any listener call.
				dismiss();
				if (isTxtValid()) {
					listener.onTextUpdated(type, editTxt.getText().toString(), toChange);
				}
			}

			private boolean isTxtValid() {
				String txt= editTxt.getText().toString();
				// Comments and quotation names may be empty; every other type needs at least one
				// character, so for TYPE_CHANGE_P_NAME an empty field is rejected.
				if (type == TYPE_CHANGE_COMMENT || type == TYPE_CHANGE_Q_NAME) {
					return true;
				}
				return txt != null && !"".equals(txt);
			}
		});
		
		Button cancel = (Button)v.findViewById(R.id.cancelComment);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(getActivity(), editTxt);
				dismiss();
				listener.onCancelEditText();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getDialog() is null when the fragment is not shown as a dialog; the exception is caught
		// and printed so view creation continues. ADJUST_RESIZE shrinks the window to sit above
		// the keyboard.
		try{ 
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("atlas_extra_commentable", this.toChange);
		// The field's current text, not initialTxt, is saved, so typing survives recreation as the
		// new initialTxt.
		outState.putString("atlas_extra_comment_txt", this.editTxt.getText().toString());
		outState.putInt("atlas_extra_comment_type", this.type);
		super.onSaveInstanceState(outState);
	}
	@Override
    public void onResume() {
        super.onResume();
        if(getDialog() != null)
        	getDialog().setCanceledOnTouchOutside(false);
    }
}
