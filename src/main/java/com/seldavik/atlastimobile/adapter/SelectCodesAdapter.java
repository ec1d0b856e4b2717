/*
 * Lists all codes in name order so the user can pick which ones a quotation carries; picked rows
 * show a check mark and a gray background. The selection lives in quotationCodes, keyed by code
 * name, and a boolean array indexed like codes mirrors it for drawing. toggleSelection, add and
 * swapData keep both in step, and changed records any edit. Because the map is keyed by name,
 * codes with the same name are picked or dropped together.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.CodeComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class SelectCodesAdapter extends ArrayAdapter<Code> {
	Context context;
	ArrayList<Code> codes;
	/**
	 * Parallel to codes: selected[i] is true when the name of codes.get(i) is in quotationCodes;
	 * it is rebuilt whenever codes changes length or order.
	 */
	boolean[] selected;
	boolean changed = false;
	
	/**
	 * The caller's map, edited in place and returned by getSelectedCodesHashMap.
	 */
	HashMap<String, Code> quotationCodes;
	
	DialogEditCodes.EditCodesDialogListener listener;

	public SelectCodesAdapter(Context context, int textViewResourceId,
			ArrayList<Code> codes, HashMap<String, Code> quotationCodes, DialogEditCodes.EditCodesDialogListener listener) {
		super(context, textViewResourceId, codes);
		if (codes != null) {
			// Sorted in place before the array is built, so positions match the drawn order.
			Collections.sort(codes, new CodeComparator());
		}
		this.codes = codes;
		this.selected = new boolean[codes.size()];
		this.quotationCodes = quotationCodes;
		this.context = context;
		this.listener = listener;
		for (int x = 0; x < codes.size(); ++x) {
			// check if quotation
			// has got that code, and set the boolean
			if (quotationCodes.containsKey(codes.get(x).getName())) {
				selected[x] = true;
			} else {
				selected[x] = false;
			}
		}
	}

	@Override
	public Code getItem(int position) {
		return codes.get(position);
	}

	/**
	 * Returns the first position whose name equals codeName, or -1 when none matches.
	 */
	public int getItemPos(String codeName) {
		if (codes != null) {
			for (int i = 0; i < codes.size(); ++i) {
				if (codeName.equals(codes.get(i).getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	public HashMap<String, Code> getSelectedCodesHashMap() {
		return quotationCodes;
	}

	public boolean isSelected(int pos) {
		return selected[pos];
	}

	/**
	 * Flips the flag, adds or removes the code by name in the map, then redraws.
	 */
	public void toggleSelection(int pos) {

		changed = true;

		selected[pos] = !selected[pos];

		if (quotationCodes.containsKey(codes.get(pos).getName())) {
			quotationCodes.remove(codes.get(pos).getName());
		} else {
			quotationCodes.put(codes.get(pos).getName(), codes.get(pos));
		}

		notifyDataSetChanged();
	}

	/**
	 * The map's values view, so it follows later toggles; its order is not the list order.
	 */
	public Collection<Code> getSelectedCodes() {
		return quotationCodes.values();
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Inserts at the top of the same list given to the superclass and marks the code picked. Since
	 * every position shifts by one, the array is rebuilt from the map rather than shifted. The
	 * list is not re-sorted, so the new code stays first until swapData.
	 */
	@Override
	public void add(Code object) {
		changed = true;

		codes.add(0, object);
		// preset the new code to selected
		quotationCodes.put(object.getName(), object);
		// and reset selection boolean array
		this.selected = new boolean[codes.size()];
		for (int x = 0; x < codes.size(); ++x) {
			if (quotationCodes.containsKey(codes.get(x).getName())) {
				selected[x] = true;
			} else {
				selected[x] = false;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View listElement;
		if (convertView != null) {
			listElement = convertView;
		} else { // inflate row layout
			LayoutInflater l = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = l.inflate(R.layout.add_code_list_element, parent,
					false);
		}

		TextView t = (TextView) listElement.findViewById(R.id.codeName);
		ImageView checkMark = (ImageView) listElement
				.findViewById(R.id.checkMark);
		ImageView codeColor = (ImageView) listElement
				.findViewById(R.id.codeColorInAddCodeElement);
		
		ImageButton linkButton = (ImageButton) listElement
				.findViewById(R.id.codePopupButton);
		linkButton.setFocusable(false);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShowLinkCodePopup(v, codes.get(position));
			}
		});

		// The name is set in both branches; only the background and check mark depend on
		// selection.
		if (selected[position] == true) {
			t.setText(codes.get(position).getName());
			listElement.setBackgroundColor(Color.LTGRAY);
			checkMark.setVisibility(View.VISIBLE);
		} else {
			listElement.setBackgroundColor(Color.TRANSPARENT);
			t.setText(codes.get(position).getName());
			checkMark.setVisibility(View.GONE);
		}

		// Color -1 shows a transparent swatch.
		if (codes.get(position).getColor() != -1) {
			codeColor.setBackgroundColor(codes.get(position).getColor());
		} else {
			codeColor.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}

		return listElement;
	}

	/**
	 * Refills the existing list object in place so the superclass keeps seeing it; selections stay
	 * in quotationCodes and are reapplied by name.
	 */
	public void swapData(ArrayList<Code> newCodes) {
		codes.clear();
		codes.addAll(newCodes);
		Collections.sort(codes, new CodeComparator());
		// rebuild selection array for the new codes
		this.selected = new boolean[codes.size()];
		for (int x = 0; x < codes.size(); ++x) {
			selected[x] = quotationCodes.containsKey(codes.get(x).getName());
		}
		notifyDataSetChanged();
	}
}
