/*
 * Shows a dialog that asks for a new project name and, when a list of existing projects is
 * supplied, a spinner for picking one whose codes the new project should start with. Confirming,
 * by button or by the keyboard's done action, checks the name and hands the name and any codes to
 * the listener, while cancelling only notifies the listener. The dialog never dismisses itself, so
 * closing it is left to the listener, which receives the dialog instance for that.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.ProjectSpinnerAdapter;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class DialogAddProject extends DialogFragment {
	
	public interface AddProjectDialogListener {
        public abstract void newProjectConfirmed(String projectName, ArrayList<Code> codes, boolean createFromExisting, DialogAddProject dialog);
        public abstract void newProjectCanceled(DialogAddProject dialog);
    }
	
	EditText edit;
	Spinner spinner;
	AddProjectDialogListener listener;
	ProjectSpinnerAdapter projectsSpinnerAdpater;
	/**
	 * Set only through newInstance and null after recreation, which keeps the spinner hidden.
	 */
	ArrayList<Project> existingProjects;
	
	/**
	 * The listener and project list are held only in fields, not in fragment arguments, so a
	 * recreated instance starts without the project list and takes the listener from the hosting
	 * activity.
	 */
	public static DialogAddProject newInstance(AddProjectDialogListener listener, ArrayList<Project> ps) {
		DialogAddProject f = new DialogAddProject();
		f.listener = listener;
		f.existingProjects = ps;
		return f;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // After recreation, the listener can only come from the hosting activity.
        if (savedInstanceState != null && getActivity() instanceof AddProjectDialogListener) {
            listener = (AddProjectDialogListener) getActivity();
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fragment_add_project, container, false);
		
		edit = (EditText)v.findViewById(R.id.addProjectEditTxt);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	confirmNewProject();
                }
				// Returning false leaves the action unconsumed, so the editor's default done
				// handling still runs after the confirm attempt.
				return false;
            }
        });
		
		// Confirm button
	    Button confirmButton = (Button) v.findViewById(R.id.addProjectConfirm);
	    confirmButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	confirmNewProject();
	        }
	    });
	    
	    // Cancel button
	    Button cancelButton = (Button) v.findViewById(R.id.addProjectCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	listener.newProjectCanceled(DialogAddProject.this);
	        }
	    });
	    
	    confirmButton.requestFocus();

	    spinner = (Spinner)v.findViewById(R.id.projectSpinner);
        // The spinner and its label appear only when the list is non-null and non-empty and its
        // first entry is non-null; otherwise both are removed from the layout with GONE.
        if (existingProjects != null && existingProjects.size()>0 && existingProjects.get(0) != null) {
        	projectsSpinnerAdpater = new ProjectSpinnerAdapter(getActivity(), R.id.action_about, existingProjects, false, true, false);
	    	spinner.setVisibility(View.VISIBLE);
	    	spinner.setAdapter(projectsSpinnerAdpater);
	    	v.findViewById(R.id.addCodesTxt).setVisibility(View.VISIBLE);	    	
	    }else{
	    	spinner.setVisibility(View.GONE);
	    	v.findViewById(R.id.addCodesTxt).setVisibility(View.GONE);	
	    }
	    Util.dispatchClickEvent(edit, 100);
	    return v;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // getDialog() is null when the fragment is not shown as a dialog; otherwise touches
        // outside the window no longer close it, so only the buttons end it.
        if(getDialog() != null)
        	getDialog().setCanceledOnTouchOutside(false);
    }

	private void confirmNewProject(){
		String name = edit.getText().toString();
    	// An empty name shows a toast and calls no listener method.
    	if (name != null && name.length()>0) {
    		Project existingP = null;
    		// Position 0 is never taken as a source project; with no adapter set the position is
    		// -1, so the hidden spinner also yields none.
    		if (spinner.getSelectedItemPosition() > 0)
    			existingP = (Project) spinner.getSelectedItem();

    		// A selected project with a null or empty code list is treated like no selection, so
    		// the listener gets null rather than an empty list.
    		if (existingP != null && existingP.getCodes() != null && existingP.getCodes().size() > 0){
    			listener.newProjectConfirmed(name, existingP.getCodes(), false, DialogAddProject.this);
    		}else{
    			listener.newProjectConfirmed(name, null, false, DialogAddProject.this);
    		}
    	} else {
    		Toast.makeText(getActivity(), R.string.add_project_enter_pro_name_toast, Toast.LENGTH_LONG).show();
    	}
	}
}
