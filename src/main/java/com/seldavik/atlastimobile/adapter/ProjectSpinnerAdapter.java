/*
 * Backs the project picker used in dialogs. A private copy of the projects gets a null placeholder
 * at position 0, except in the import codes dialog, and any null entry is drawn as prompt text.
 * The flags choose the text: in the add-project and import-codes dialogs a project shows its code
 * count, and in the add-doc dialog the placeholder offers to create a new project. getView draws
 * the closed spinner and getDropDownView the list entries; outside the add-doc dialog they differ
 * only in the placeholder text. swapData refills the copy and adds the placeholder back.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Project;

import java.util.ArrayList;

public class ProjectSpinnerAdapter extends ArrayAdapter<Project> {

	Context context;
	ArrayList<Project> projects;
	
	boolean inAddDocDialog = false;
	boolean inAddProjectDialog = false;
	boolean inImportCodesDialog = false;
	
	public ProjectSpinnerAdapter(Context context, int resource, ArrayList<Project> projects, boolean inAddDocDialog, boolean inAddProjectDialog, boolean inImportCodesDialog) {
		super(context, resource, projects);
		// A separate copy, so inserting the null does not change the caller's list.
		this.projects = new ArrayList<Project>(projects);
		// a null entry at the top stands for the placeholder item
		if (!inImportCodesDialog && this.projects != null && (this.projects.size() < 1 || this.projects.get(0) != null)) {
			this.projects.add(0, null);
		}
		this.context = context;
		this.inAddDocDialog = inAddDocDialog;
		this.inAddProjectDialog = inAddProjectDialog;
		this.inImportCodesDialog = inImportCodesDialog;
	}
	
	@Override
	public int getCount() {
		return projects != null ? projects.size() : 0;
	}
	
	@Override
	public void add(Project object) {
		// Adds to both lists, because getCount and getItem read only the copy.
		projects.add(object);
		super.add(object);
	}
	
	@Override
	public Project getItem(int position) {
		return projects.get(position);
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View spinnerView = null;		
		
		if (convertView != null) {
			spinnerView = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			spinnerView = inflater.inflate(R.layout.select_project_dropdown_element, parent, false);
		}
		
		TextView t = (TextView)spinnerView.findViewById(R.id.spinnerTxt);
		
		
		// Any null entry is drawn as the prompt, not only the one at position 0.
		if (projects != null && projects.get(position) != null) {	
			if (inAddProjectDialog || inImportCodesDialog) {
				if (projects.get(position).getCodes() != null) {
					// One code gives "Name - 1 code" and any other count gives "Name - N codes". A
					// null code list also reads "0 codes".
					if (projects.get(position).getCodes().size() == 1) {
						t.setText(projects.get(position).getName() + " - " + projects.get(position).getCodes().size() + " code");
					} else {
						t.setText(projects.get(position).getName() + " - " + projects.get(position).getCodes().size() + " codes");
					}
				} else {
					t.setText(projects.get(position).getName() + " - " + "0 codes");
				}
			} else {
				t.setText(projects.get(position).getName());
			}
		} else {			
			if (inAddDocDialog) {
				t.setText(context.getString(R.string.create_a_new_project_from_add_doc_dialog));
			} else {
				// Text shown in the closed spinner; the dropdown shows "none" for the same entry.
				t.setText("Select a project");
			}
		}
		
		return spinnerView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View dropDownElement = null;
		
		if (convertView != null) {
			dropDownElement = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dropDownElement = inflater.inflate(R.layout.select_project_dropdown_element, parent, false);
		}
		
		TextView t = (TextView)dropDownElement.findViewById(R.id.spinnerTxt);
		
		
		if (projects != null && projects.get(position) != null) {
			if (inAddProjectDialog || inImportCodesDialog) {
				if (projects.get(position).getCodes() != null) {
					if (projects.get(position).getCodes().size() == 1) {
						t.setText(projects.get(position).getName() + " - " + projects.get(position).getCodes().size() + " code");
					} else {
						t.setText(projects.get(position).getName() + " - " + projects.get(position).getCodes().size() + " codes");
					}
				} else {
					t.setText(projects.get(position).getName() + " - " + "0 codes");
				}
			} else {
				t.setText(projects.get(position).getName());
			}
		} else {			
			if (inAddDocDialog) {
				t.setText(context.getString(R.string.create_a_new_project_from_add_doc_dialog));
			} else {
				t.setText("none");
			}
		}
		
		return dropDownElement;
	}
	
	public void swapData(ArrayList<Project> newProjects) {
		// Unlike the constructor, newProjects is written straight into the copy without being
		// copied first.
		projects.clear();
		projects.addAll(newProjects);
		if (!inImportCodesDialog && (projects.size() < 1 || projects.get(0) != null)) {
			// Adds the placeholder again after a swap, as the constructor does: not in the import
			// codes dialog, and not when newProjects already begins with null.
			projects.add(0, null);	
		}
		notifyDataSetChanged();
	}
}
