/*
 * Backs the project grid: one cell per project plus a trailing "add new project" cell. getCount
 * adds that cell, and getView draws it for any position past the list or holding null. Project
 * cells show name, date, counts of documents, codes, quotations and memos, and one of three
 * images: the thumbnail, a progress bar while documents exist but no thumbnail is set, or an
 * empty-project icon. The new-project cell is marked with a view tag from a string resource, and
 * project cells clear it. The projects list is the one given to the ArrayAdapter superclass, so
 * swapData, add and updateProject change what the superclass holds.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldavik.atlastimobile.MainActivity;
import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class MainGridAdapter extends ArrayAdapter<Project> {
	
	ArrayList<Project> projects;
	
	/**
	 * Serves as context for inflating and resources, and handles the popup button.
	 */
	MainActivity mainActivity;
	
	
	public MainGridAdapter(MainActivity context, int resource, ArrayList<Project> projects) {
		super(context, resource, projects);
		
		this.projects = projects;
		mainActivity = context;
		
	}		

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View gridElement = null;
		
		if (convertView != null) {
			gridElement = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridElement = inflater.inflate(R.layout.main_grid_item, parent, false);
		}
		
		ProgressBar pb = (ProgressBar)gridElement.findViewById(R.id.thumbLoadingIndicator);
		TextView name = (TextView)gridElement.findViewById(R.id.name);
		TextView date = (TextView)gridElement.findViewById(R.id.date);
		
		ImageView im = (ImageView)gridElement.findViewById(R.id.projectThumb);
		
		final ImageButton popupButton = (ImageButton)gridElement.findViewById(R.id.popupButton);
		popupButton.setFocusable(false);
		popupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainActivity.showPopup(v);
			}
		});	
		
		// With 3 projects getCount is 4, so position 3 lands here.
		if (projects==null || position >= projects.size() || projects.get(position)==null) {
			// "add new project" cell
			pb.setVisibility(View.GONE);
			
			name.setText(R.string.projects_empty_add_new);
			im.setImageResource(R.drawable.content_new);
			im.setVisibility(View.VISIBLE);
			popupButton.setVisibility(View.GONE);
			
			ImageView separator = (ImageView)gridElement.findViewById(R.id.separator);
			separator.setVisibility(View.INVISIBLE);
			RelativeLayout infoLayout = (RelativeLayout)gridElement.findViewById(R.id.infoLayout);
			infoLayout.setVisibility(View.INVISIBLE);
			
			// This tag is what tells this cell apart from project cells.
			gridElement.setTag(mainActivity.getResources().getString(R.string.new_project_tag));
		} else {
			Project p = projects.get(position);
			// Cleared because a recycled view may have been the new-project cell.
			gridElement.setTag(null);
			
			pb.setVisibility(View.VISIBLE);
			
			popupButton.setVisibility(View.VISIBLE);
			
			ImageView separator = (ImageView)gridElement.findViewById(R.id.separator);
			separator.setVisibility(View.VISIBLE);
			RelativeLayout infoLayout = (RelativeLayout)gridElement.findViewById(R.id.infoLayout);
			infoLayout.setVisibility(View.VISIBLE);
			
			name.setText(p.getName());
			
			date.setText(Util.getFormattedDate(p.getcDate(), null));
			
			// Carries the project index, since showPopup receives only the clicked view.
			popupButton.setTag(position);

			
			ArrayList<Doc> docs = p.getPrimDocs();
			// Quotations are summed over the primary documents; two documents with 4 and 1
			// quotations give 5.
			int qCount = 0;
			int cCount = p.getCodes().size();
			for (Doc doc : docs) {
				qCount += doc.getQuotations().size();
			}
			
			TextView dCount = (TextView)gridElement.findViewById(R.id.dCount);
			TextView codeCount = (TextView)gridElement.findViewById(R.id.cCount);
			TextView quotationsCount = (TextView)gridElement.findViewById(R.id.qCount);
			TextView mCount = (TextView)gridElement.findViewById(R.id.mCount);
			
			dCount.setText(docs.size()+"");
			codeCount.setText(cCount+"");
			quotationsCount.setText(qCount+"");
			mCount.setText(p.getMemos().size()+"");

			
			Bitmap b = p.getThumbnail();
			// A thumbnail wins. Without one, the spinner stays while there are documents to make
			// it from. An empty project gets a fixed icon.
			if (b != null) {
				im.setImageBitmap(b);
				
				im.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			} else if (p.getPrimDocs() != null && p.getPrimDocs().size() > 0) {
				pb.setVisibility(View.VISIBLE);
				im.setVisibility(View.GONE);
			} else {				
				pb.setVisibility(View.GONE);
				
				im.setImageResource(R.drawable.empty_project_icon);
				im.setVisibility(View.VISIBLE);
			}
		}		
		
		return gridElement;
	}
		
	// one extra cell for the "add new project" entry
	@Override
	public int getCount() {
		// With a null list only the add cell is shown.
		return projects != null ? projects.size()+1 : 1;
	}
	
	@Override
	public void add(Project object) {
		// A leading null placeholder is dropped before appending, so the new project does not sit
		// behind it.
		if (projects != null && projects.size() > 0 &&  projects.get(0) == null) {
			projects.remove(0);
		}
		super.add(object);
	}
	
	
	public void swapData(ArrayList<Project> newProjects) {
		projects.clear();
		projects.addAll(newProjects);
		notifyDataSetChanged();
	}
	
	
	public void updateProject(Project p) {
		for (int i = 0; i < projects.size(); i++) {
			// Matches by UUID and replaces only the first match. A project not in the list is
			// ignored, with no refresh.
			if (p.getUuid().equals(projects.get(i).getUuid())) {
				projects.set(i, p);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes to it show after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<Project> getAllItems() {
		return projects;
	}
}
