/*
 * Shows a list of codes, either for a whole project or, when built from a document only, for the
 * codes used in that document, and lets the user add a new code in project mode. The two factories
 * set either the project or the document. onCreate restores those fields and the picked color from
 * the saved state and closes the activity if neither comes back; onSaveInstanceState writes the
 * same keys. onCreateView wires the list, the color picker and the add button, and all of them
 * forward their work to the CodesListListener. notifyDataChanged reloads the codes from the held
 * source and, once the fragment is added, swaps them into the adapter and refreshes the empty
 * view.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.CodesListAdapter;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.FragmentHelper;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class CodesListFragment extends Fragment {
	
	public static final String FRAGMENT_TAG = "codes_list_fragment";
	
	SimpleExpandableListAdapter adapter;
	
	ListView list;
	LinearLayout addFreeCodeLayout;

	/**
	 * The factories set one of p and d and null the other; a non-null p means project mode with
	 * the add-code row, otherwise the fragment shows the document's codes.
	 */
	Project p;
	Doc d;
	CodesListListener listener;
	
	EditText addCodeEdit;
	ImageButton pickCodeColor;
	Button addCodeButton;
	
	/**
	 * Backing list for the adapter, taken from the project or rebuilt by Util.getAllCodesForDoc,
	 * and also scanned for duplicate names when a code is added.
	 */
	ArrayList<Code> codes;
	Context context;
	
	LinearLayout listEmptyLayout;
	TextView emptyTxt;
	
	/**
	 * Color given to the next added code; onCreate replaces this transparent start value with the
	 * default code color unless a saved color exists.
	 */
	int pickedColor = Color.TRANSPARENT;

	/**
	 * Project mode. The listener and context are only held in fields, so after recreation the
	 * listener is taken from the host activity instead.
	 */
	public static CodesListFragment newInstance(Context c, CodesListListener listener, Project p){
		CodesListFragment f = new CodesListFragment();
		f.p = p;
		f.context = c;
		f.d = null;
		f.listener = listener;
		return f;
	}
	
	/**
	 * Document mode: onCreateView hides the add-code row and shows the codes found in d.
	 */
	public static CodesListFragment newDocInstance(Context c, CodesListListener listener, Doc d){
		CodesListFragment f = new CodesListFragment();
		f.p = null;
		f.d = d;
		f.context = c;
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Only on recreation: the fields set by a factory are gone, so project, document and color
		// come from the bundle, and the listener must be the hosting activity.
		if(savedInstanceState != null){
			if(savedInstanceState != null){
				p = (Project)savedInstanceState.getParcelable("atlas_project");
				d = (Doc)savedInstanceState.getParcelable("atlas_document");
				// The default code color is the fallback when no color was saved under this key.
				pickedColor = savedInstanceState.getInt("pickedColor", getResources().getColor(R.color.atlas_code_color_default));

				if(getActivity() instanceof CodesListListener){
					listener = (CodesListListener)getActivity();
				} else {
					Log.d("atlas.ti", "Couldn't restore listener, close activity. CodesListFragment");
					getActivity().finish();
				}
			}

			if(p == null && d == null){ //If neither project nor document could be restored, close Activity.
				Log.d("atlas.ti", "Couldn't restore project or document, close activity. CodesListFragment");
				getActivity().finish();
			}
		} else {
			// Fresh instance: the fields already come from a factory, so only the color needs its
			// default.
			pickedColor = getResources().getColor(R.color.atlas_code_color_default);
		}

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// These keys must match the ones read in onCreate.
		outState.putParcelable("atlas_document", d);
		outState.putParcelable("atlas_project", p);
		outState.putInt("pickedColor", pickedColor);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_codes_list, container, false);
		
		list = (ListView)v.findViewById(R.id.listView);
		addFreeCodeLayout = (LinearLayout)v.findViewById(R.id.addFreeCodeLayout);
		
		addCodeButton = (Button) v.findViewById(R.id.addCodeButton);
		addFreeCodeLayout = (LinearLayout) v.findViewById(R.id.addFreeCodeLayout);
		pickCodeColor = (ImageButton) v.findViewById(R.id.pickColorButton);
		addCodeEdit = (EditText) v.findViewById(R.id.freeCodeName);

		// Project mode wins if both are set; codes stays null when the project has no code list,
		// and checkEmptyList treats that as empty.
		if(p != null){
			if(p.getCodes() != null)
				codes = p.getCodes();
		} else if(d != null){ //no p yet, only d. show doc's codes
			addFreeCodeLayout.setVisibility(View.GONE);
			codes = Util.getAllCodesForDoc(d);
		}

		//Empty footer so the last item is not hidden behind the bottom section
		TextView tv = new TextView(getActivity());
		tv.setText("");
		// The footer is 75 dp tall, converted to pixels for this screen.
		tv.setMinHeight((int) Util.convertDpToPixel(75, getActivity()));
		// Adding the footer before setAdapter makes the ListView wrap the adapter in a
		// HeaderViewListAdapter; the click handler and updateView cast to that wrapper to reach
		// CodesListAdapter.
		this.list.addFooterView(tv);
		
		list.setAdapter(new CodesListAdapter(getActivity(), R.layout.quotations_list_item, codes, listener, false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The position can be used unchanged because the list only has a footer, no
				// header, so item positions match adapter positions. The footer row holds no code.
				if(pos >= list.getCount() - list.getFooterViewsCount())
					return;
				listener.onCodeListElementClicked(
						((CodesListAdapter) ((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).getItem(
								pos), false);
			}
		});
		
		// The picked color is kept only in this fragment and shown on the button, then applied to
		// the next code added; the Code argument of the callback is not used here.
		pickCodeColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentHelper.showColorPickerDialog(getActivity(), 
						getActivity().getSupportFragmentManager(), 
						null /* listener */, 
						new ColorPickerFragment.ColorPickerListener() {
					@Override
					public void onColorPicked(int color, Code c) {
						pickedColor = color;
						pickCodeColor.setImageDrawable(new ColorDrawable(pickedColor));
					}
				});
			}
		});
		
		addCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty name shows a hint toast instead of creating a code.
				if(addCodeEdit != null && addCodeEdit.getText() != null && addCodeEdit.getText().toString().length() > 0){
					String newCodeName = addCodeEdit.getText().toString();
					boolean exists = false;
					// The duplicate check is an exact, case-sensitive match against the current
					// list, so "Theme" and "theme" count as different codes.
					for(Code c : codes){
						if(c.getName().equals(newCodeName)){
							exists = true;
							break;
						}
					}
					if(exists){
						Toast.makeText(getActivity(), R.string.code_already_exists_free, Toast.LENGTH_LONG).show();
					} else {
						Code c = new Code();
						c.setName(addCodeEdit.getText().toString());
						// Uses the project's name; this button only works in project mode, because
						// document mode hides the add row.
						c.setParentProject(p.getName());
						c.setColor(pickedColor);
						// The author comes from the author preference, falling back to the device
						// name when none is stored.
						String author = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_author), Util.getDeviceName());
						c.setAuthor(author);
						// The code is only handed to the listener and not added to codes here; the
						// list on screen changes only when notifyDataChanged runs.
						listener.onAddCodeClicked(c);
						addCodeEdit.setText("");
						Util.hideKeyboard(getActivity(), addCodeEdit);
					}
				} else {
					Toast.makeText(getActivity(), R.string.add_free_code_enter_code_name_toast, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		listEmptyLayout = (LinearLayout) v.findViewById(R.id.emptyLayout);
		emptyTxt = (TextView) v.findViewById(R.id.emptyTxt);
		checkEmptyList();
		
		return v;
	}
	

	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
	        if (isVisibleToUser) {   	
		        if(codes == null || codes.size() == 0){
		        	listEmptyLayout.setVisibility(View.VISIBLE);
		        } else {
		        	listEmptyLayout.setVisibility(View.GONE);
		        }
	        }
        } catch (Exception e) {
        	//Nothing to do, views may not exist yet
        }
    }
	
	/**
	 * Rereads codes from whichever source is held; when the project has no code list, the previous
	 * codes stay. The view update is skipped while the fragment is not added, since the list may
	 * not exist yet.
	 */
	public void notifyDataChanged(){
		if(p != null){
			if(p.getCodes() != null)
				codes = p.getCodes();
		} else if(d != null){
			codes = Util.getAllCodesForDoc(d);
		}
		if(isAdded())
			updateView();
	}

	/**
	 * Replaces the held project, for example after a reload, and shows its codes; unlike the other
	 * overload, a null code list is taken as is and shows the empty view.
	 */
	public void notifyDataChanged(Project p){
		this.p = p;
		this.codes = p.getCodes();
		if(isAdded())
			updateView();
	}
	
	private void updateView(){
		((CodesListAdapter) ((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).swapData(codes);
		checkEmptyList();
	}
	
	/**
	 * The empty view is shown for a null or empty list, and its text depends on the mode: project
	 * mode says there are no codes, document mode says the document has none.
	 */
	private void checkEmptyList(){
		if(codes == null || codes.size() == 0){
			listEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			listEmptyLayout.setVisibility(View.GONE);
			return; //if list is filled we can skip what's next
		}
		if(p != null){
			emptyTxt.setText(R.string.no_codes_txt);
		} else if(d != null){
			emptyTxt.setText(R.string.no_codes_in_this_doc_txt);
		}
	}

	/**
	 * Implemented by the host activity, which onCreate falls back to after recreation; it also
	 * receives text changes through ChangeTextListener.
	 */
	public interface CodesListListener  extends DialogEditText.ChangeTextListener {
		public void onAddCodeClicked(Code c);
		public void onShowEditCodes(Quotation q);
		public void onCodeListElementClicked(Code c, boolean open);
		public void onAboutCodeClicked(Code c);
		public void onShowCodePopup(View v, Code c, boolean color);
	}
}
