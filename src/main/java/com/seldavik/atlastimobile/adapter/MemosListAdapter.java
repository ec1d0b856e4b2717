/*
 * Backs the memo list of one project. Rows show each memo's name and up to five lines of its
 * content, and the popup button hands the row's memo to the MemosListListener. The superclass is
 * given the project's memo list, while count, items and bindings come from the adapter's own copy.
 * swapData refreshes only that copy from a project.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.MemosListFragment;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;

import java.util.ArrayList;

public class MemosListAdapter extends ArrayAdapter<Memo> {
	
	/**
	 * Reassigned on every getView, so these fields refer only to the last bound row.
	 */
	TextView title, memoContent;
	
	Context context;
	MemosListFragment.MemosListListener listener;
	Project p;
	ArrayList<Memo> memos;
	
	public MemosListAdapter(Context context, MemosListFragment.MemosListListener listener, int resource, Project p) {
		super(context, resource, p.getMemos());
		this.context = context;
		this.listener = listener;
		this.p = p;
		this.memos = new ArrayList<Memo>();
		memos.addAll(p.getMemos());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View listElement = null;
		
		if (convertView != null) {
			listElement = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = inflater.inflate(R.layout.memo_list_item, parent, false);
		}
		
		title = (TextView)listElement.findViewById(R.id.memo_name);
		memoContent = (TextView)listElement.findViewById(R.id.memo_txt);
		// Content is cut to five wrapped lines and ends in an ellipsis.
		memoContent.setMaxLines(5);
		memoContent.setHorizontallyScrolling(false);
		memoContent.setEllipsize(TextUtils.TruncateAt.END);
		
		ImageButton popupButton = (ImageButton)listElement.findViewById(R.id.memoPopupButton);	
		
		popupButton.setFocusable(false);
		popupButton.setTag(position);
		popupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the index from the tag, which is reset on every bind, so a recycled button
				// maps to its current row.
				listener.onShowMemoPopup(v, memos.get((Integer)v.getTag()));				
			}
		});
		
		// Guards a position past the copy's end; a recycled view then keeps its old texts.
		if (memos != null && memos.size() > position) {
			Memo m = memos.get(position);
			
			title.setText(m.getName());
			memoContent.setText(m.getContent());
		}
		
		return listElement;
	}
	
	@Override
	public Memo getItem(int position) {
		// Returns null past the end instead of throwing.
		return memos != null && position < memos.size() ? memos.get(position) : null;
	}
	
	@Override
	public int getCount() {
		return memos != null ? memos.size() : 0;
	}
	
	public void swapData(Project p) {
		memos.clear();
		memos.addAll(p.getMemos());
		notifyDataSetChanged();
	}
}
