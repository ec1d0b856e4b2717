/*
 * Lets the user choose which codes apply to a quotation and create new codes on the fly.
 * newInstance indexes the full code list by name, onCreate builds a SelectCodesAdapter over it
 * together with the quotation's own codes, and taps on the list toggle selections through that
 * adapter. Confirming passes a copy of the selected codes to the listener's onSwapCodes, while new
 * codes go into the adapter and the name map and are stored through DBUtil. The screen orientation
 * is locked from onCreate until onPause, and the quotation, code list and picked colour survive
 * recreation through the saved state.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.SelectCodesAdapter;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogEditCodes extends DialogFragment {
	public static final String FRAGMENT_TAG = "add_code_dialog";

	public interface EditCodesDialogListener {
		public abstract void onSwapCodes(ArrayList<Code> newCodes, Quotation q);
		public abstract void onShowLinkCodePopup(View anchorView, Code newCode);
    }
	/**
	 * Activity used to build the alert dialogs; reset to the new activity after recreation.
	 */
	Context c;
	EditText edit;
	EditCodesDialogListener listener;
	SelectCodesAdapter adapter;
	ListView codesList;
	Quotation q;
	HashMap<String, Code> qCodesMap;
	/**
	 * Every code from codes keyed by name, used by addNewCode to tell new names from existing
	 * ones; with duplicate names the later code wins, so two codes named 'A' leave only the second
	 * in the map.
	 */
	HashMap<String, Code> allCodesMap;
	ArrayList<Code> codes;
	DBCallback dbListener;
	ImageButton pickCodeColor;
	/**
	 * Colour given to the next created code; starts as the default code colour and changes only
	 * through the colour picker.
	 */
	int pickedColor;

	public static DialogEditCodes newInstance(Context c, EditCodesDialogListener listener, Quotation q, ArrayList<Code> codes, DBCallback dbListener) {
		DialogEditCodes f = new DialogEditCodes();
		f.listener = listener;
		f.q = q;
		f.codes = codes;
		f.c = c;
		f.dbListener = dbListener;
		// The maps are built here because onCreate rebuilds them only after recreation.
		f.buildCodeMaps();
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// After recreation, the quotation, code list and picked colour come from the saved state.
		// The context is reset to the new activity and the name maps are rebuilt. listener and
		// dbListener can only come from the hosting activity; if it does not implement both
		// interfaces, the dialog is dismissed.
		if (savedInstanceState != null) {
			this.q = (Quotation) savedInstanceState.getParcelable("atlas_extra_quotation");
			this.codes = savedInstanceState.getParcelableArrayList("codes");
			this.c = getActivity();
			if (getActivity() instanceof EditCodesDialogListener && getActivity() instanceof DBCallback) {
				this.listener = (EditCodesDialogListener) getActivity();
				this.dbListener = (DBCallback) getActivity();
			} else {
				dismiss();
			}
			this.pickedColor = savedInstanceState.getInt("pickedColor", getResources().getColor(R.color.atlas_code_color_default));
			this.buildCodeMaps();
		}else{
			this.pickedColor = getResources().getColor(R.color.atlas_code_color_default);
		}
		this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// getQuotationCodes reads q without a null check, so q must already be set, by newInstance
		// or from the saved state.
		HashMap<String, Code> quotationCodes = getQuotationCodes();
		this.adapter = new SelectCodesAdapter(getActivity(), R.id.action_about, this.codes, quotationCodes, listener);
		// Locked while the dialog is active; onPause sets it back to sensor-driven orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	
	@Override
    public void onPause() {
		super.onPause();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putParcelable("atlas_extra_quotation", this.q);
		outState.putParcelableArrayList("codes", this.codes);
		outState.putInt("pickedColor", this.pickedColor);
		super.onSaveInstanceState(outState);
	}
	private void buildCodeMaps() {
		this.allCodesMap = new HashMap<String, Code>();
		this.qCodesMap = new HashMap<String, Code>();
		if (codes != null && codes.size()>0) {
			for (int i=0; i<codes.size(); i++) {
				allCodesMap.put(codes.get(i).getName(), codes.get(i));
			}
		}
		if (this.q != null && this.q.getCodes() != null && this.q.getCodes().size()>0) {
			for (int i=0; i<this.q.getCodes().size(); i++) {
				qCodesMap.put(this.q.getCodes().get(i).getName(), this.q.getCodes().get(i));
			}
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fragment_add_codes_to_quotation, container, false);
		// The soft keyboard stays hidden when the dialog opens.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    this.edit = (EditText)v.findViewById(R.id.addNewCodeEdit);
	    this.codesList = (ListView)v.findViewById(R.id.codesList);
	    this.codesList.setAdapter(this.adapter);
	    
	    this.codesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
		    	// Each tap flips the row's selection in the adapter; nothing reaches the listener
		    	// until confirm.
		    	adapter.toggleSelection(pos);
		    }
		});
	    
		// Confirm button
	    Button confirmButton = (Button) v.findViewById(R.id.addCodeConfirm);
	    confirmButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Three cases: an empty field with no selection change just closes, an empty field
	        	// with a changed selection swaps codes, and any typed but unadded name first asks
	        	// whether to add it or discard it.
	        	if (!adapter.isChanged() && (edit.getText() == null || edit.getText().toString().length() <= 0)) {
	        		dismiss();
	        	} else if (edit.getText() == null || edit.getText().toString().length() <= 0) {
		        	// Swap codes, get list of selected codes from adapter
		        	ArrayList<Code> selectedCodes = new ArrayList<Code>(adapter.getSelectedCodes());
		        	listener.onSwapCodes(selectedCodes, q);
		        	dismiss();
	        	} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(c)
					.setTitle(R.string.forgot_to_add_code)
					.setMessage("'"+edit.getText().toString()+"'"+getResources().getString(R.string.reminder_code_not_added))
			        .setPositiveButton(R.string.add_and_link, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Adds the typed code but keeps this dialog open; only the alert
			            	// closes, so the user confirms again to apply the selection.
			            	addNewCode();
				        	dialog.dismiss();
			            }
			        })
			        .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Discarding drops the typed name and applies the selection even when
			            	// the adapter reports no change.
			            	dialog.dismiss();
				        	// Swap codes, get list of selected codes from adapter
				        	ArrayList<Code> selectedCodes = new ArrayList<Code>(adapter.getSelectedCodes());
				        	listener.onSwapCodes(selectedCodes, q);
				        	dismiss();
			            }
			        })
			        .setIcon(android.R.drawable.ic_dialog_alert);
				
					builder.show();
	        	}
	        }
	    });
	    
	    // Cancel button
	    Button cancelButton = (Button) v.findViewById(R.id.addCodeCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Cancelling calls no listener method, so selection changes are dropped, though
	        	// codes already created here stay stored.
	        	getDialog().cancel();
	        }
	    });
	    
	    // Add code button
	    Button add = (Button)v.findViewById(R.id.addNewCodeButton);
	    add.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	addNewCode();
	        }
	    });
	    
	    pickCodeColor = (ImageButton)v.findViewById(R.id.pickColorButton);
		pickCodeColor.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The picker gets no code (null); the chosen colour is only kept for the next code
        		// this dialog creates.
        		FragmentHelper.showColorPickerDialog(DialogEditCodes.this.getActivity(), getActivity().getSupportFragmentManager(), 
	        			null, new ColorPickerFragment.ColorPickerListener(){
		        		@Override
		        		public void onColorPicked(int color, Code c) {
		        			pickedColor = color;
		        			pickCodeColor.setImageDrawable(new ColorDrawable(pickedColor));
		        		}
		        	});
        	}
		});
		
	    return v;
	}
	
	private void addNewCode() {
		if (edit.getText() != null && edit.getText().toString().length()>0) {
			// The lookup is by exact name, so 'Tag' and 'tag' count as different codes.
			if (!this.allCodesMap.containsKey(edit.getText().toString())) {
				Code c = new Code();
				c.setName(edit.getText().toString());
				c.setParentProject(q.getParentProject());
				c.setColor(pickedColor);
				// The author is the saved author preference, falling back to the device name when
				// none is set.
				String author = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
						getString(R.string.pref_author), Util.getDeviceName());
				c.setAuthor(author);
				// The code enters the adapter and the name map before the database call, so it
				// shows at once and a second add of the same name takes the existing-code path.
				this.adapter.add(c);
				this.allCodesMap.put(c.getName(), c);
				edit.setText("");
				DBUtil.addFreeCode(getActivity(), dbListener, c, null);
			} else {
				// code already exists: offer to select it if it's not selected
				if (adapter.getSelectedCodesHashMap().containsKey(edit.getText().toString())) {
					Toast.makeText(getActivity(), R.string.code_already_applied, Toast.LENGTH_SHORT).show();
					edit.setText("");
					return;
				}
				useExistingCodeDialog(getActivity(), adapter.getItemPos(edit.getText().toString()));
			}
		} else {
			// With an empty field the toast differs by whether any codes exist yet.
			if (this.allCodesMap.isEmpty()) {
				Toast.makeText(getActivity(), R.string.add_code_enter_code_name_no_existing_toast, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.add_code_enter_code_name_toast, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void useExistingCodeDialog(Context c, final int pos){
		// A negative position shows nothing, and the typed text stays in the field.
		if (pos>-1) {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	// addNewCode returns early for names that are already selected, so the code is
	            	// unselected here and toggling selects it.
	            	adapter.toggleSelection(pos);
	            	edit.setText("");
					dialog.dismiss();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	            	dialog.cancel();
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(c);
	    builder.setTitle("Existing code");
	    builder.setMessage(R.string.code_already_exists_add_to_q).setPositiveButton(R.string.yes, dialogClickListener)
	        .setNegativeButton(R.string.cancel, dialogClickListener).show();
		}
	}
	
	/**
	 * Builds a fresh name-keyed map of the quotation's codes for the adapter; a null or empty list
	 * gives an empty map.
	 */
	private HashMap<String, Code> getQuotationCodes() {
		HashMap<String, Code> qCodesHash = new HashMap<String, Code>();
		ArrayList<Code> qCodes = this.q.getCodes();
		if (qCodes != null && qCodes.size() > 0) {
			for (int i=0; i<qCodes.size(); i++) {
				qCodesHash.put(qCodes.get(i).getName(), qCodes.get(i));
			}
		}
		return qCodesHash;
	}

	/**
	 * Lets callers redraw the list after the adapter's data changes elsewhere; codesList exists
	 * only after onCreateView.
	 */
	public void notifyChange(){
		((SelectCodesAdapter)this.codesList.getAdapter()).notifyDataSetChanged();
	}
	@Override
    public void onResume() {
        super.onResume();
        // Touches outside the window do not close the dialog; the null check covers the fragment
        // being shown without a dialog.
        if(getDialog() != null)
        	getDialog().setCanceledOnTouchOutside(false);
    }
}
