/*
 * Backs a list of codes. The constructor sorts the given list with CodeComparator and keeps a
 * private copy, and getView binds each row's name and color and routes its popup and about buttons
 * to the CodesListListener. swapData refills that copy and sorts it again. getCount, getItem and
 * the row bindings all read the copy, not the list handed to the ArrayAdapter superclass.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.CodesListFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.CodeComparator;

import java.util.ArrayList;
import java.util.Collections;

public class CodesListAdapter extends ArrayAdapter<Code> {

	
	/**
	 * Private sorted copy that getCount, getItem and swapData use without a null check, so the
	 * constructor needs a non-null list.
	 */
	ArrayList<Code> codes;
	CodesListFragment.CodesListListener listener;
	Context context;
	/**
	 * Passed unchanged to onShowCodePopup with the tapped code.
	 */
	boolean inQDetails = false;
	
	
	public CodesListAdapter(Context context, int resouirce, ArrayList<Code> codes, CodesListFragment.CodesListListener listener, boolean inQDetails) {
		super(context, resouirce, codes);
		if (codes != null) {	
			// Sorts the caller's list in place before copying, so the superclass's list and the
			// copy start in the same order.
			Collections.sort(codes, new CodeComparator());
			this.codes = new ArrayList<Code>(codes);
		}
		this.listener = listener;
		this.context = context;
		this.inQDetails = inQDetails;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View listElement = null;
		
		if (convertView != null) {
			listElement = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = inflater.inflate(R.layout.codes_list_item, parent, false);
		}
		
		TextView title = (TextView)listElement.findViewById(R.id.code_name);
		TextView info = (TextView)listElement.findViewById(R.id.code_info);
		ImageButton popupButton = (ImageButton)listElement.findViewById(R.id.codePopupButton);
		// A focusable button inside a list row would take focus from the row, and row clicks would
		// stop reaching the list.
		popupButton.setFocusable(false);
		
		popupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured at bind time, and a recycled view gets fresh listeners on
				// every getView call, so the index matches the row on screen.
				listener.onShowCodePopup(v, codes.get(position), inQDetails);			}
		});
		
		ImageButton aboutButton = (ImageButton)listElement.findViewById(R.id.codeAboutButton);
		aboutButton.setFocusable(false);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAboutCodeClicked(codes.get(position));
			}
		});
		
		if (codes != null && codes.size() > 0 && codes.get(position) != null) {
			Code c = codes.get(position);
			
			title.setText(c.getName());
			info.setText("");
			info.setVisibility(View.GONE);
			
			ImageView codeColor = (ImageView)listElement.findViewById(R.id.codeColor);
			// A color of -1 means no color; the row then falls back to a transparent swatch
			// and the secondary text color as background.
			if (c.getColor() != -1) {
				codeColor.setBackgroundColor(c.getColor());
				listElement.setBackgroundColor(c.getColor());
			} else {
				codeColor.setBackgroundColor(context.getResources().getColor(R.color.transparent));	
				listElement.setBackgroundColor(context.getResources().getColor(R.color.atlas_txt_secondary));	
			}
		}
		
		return listElement;
	}
	
	@Override
	public int getCount() {
		return codes.size();
	}
	
	@Override
	public Code getItem(int position) {
		return this.codes.get(position);
	}
	
	public void swapData(ArrayList<Code>newCodes) {
		// Clearing and refilling keeps the same list object, and the sort restores comparator
		// order because newCodes is copied in as given.
		codes.clear();
		codes.addAll(newCodes);
		Collections.sort(codes, new CodeComparator());
		notifyDataSetChanged();
	}
}
