/*
 * Dialog that names a document and chooses or creates the project it goes into, leaving the actual
 * adding to an AddDocToProjectDialogListener. When a target project is given, the spinner and
 * new-project field are hidden and the title names that project. Otherwise the spinner lists
 * projects, and position 0 means create a new project and reveals a name field. Without a usable
 * project list, onCreate loads projects through DBUtil; allProjectsLoaded is the only DBCallback
 * method with a body. Confirming validates the names, avoids duplicate document names, shows a
 * progress view and makes the dialog non-cancellable while the listener works.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.ProjectSpinnerAdapter;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.db.DBUtil;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.AnimationHelper;
import com.seldavik.atlastimobile.util.Util;

import java.io.File;
import java.util.ArrayList;

public class DialogAddDocToProject extends DialogFragment implements DBCallback {
	/**
	 * Bundle key for the document; the other fields are saved under literal keys.
	 */
	static final String EXTRA_DOC = "extra_doc";
	public static final String FRAGMENT_TAG = "add_doc_dialog";

	Doc doc;
	Project projectToAddDocTo;
	ArrayList<Project> projects;
	// True when the dialog was opened for an incoming intent; cancelling then
	// finishes the activity with a cancelled result.
	boolean fromIntent;

	EditText edit;
	EditText createProjectEditText;
	Spinner spinner;

	/**
	 * When true, the cancel button deletes the file at the data source's temp original path before
	 * telling the listener.
	 */
	boolean deleteOnCancel = false;

	AddDocToProjectDialogListener listener;

	LinearLayout mainLayout;
	LinearLayout progressLayout;

	/**
	 * Built in onCreate over the projects list and refilled by allProjectsLoaded.
	 */
	ProjectSpinnerAdapter adapter = null;

	/**
	 * Not saved in the bundle, so after recreation only wasInterrupted can bring back the notice,
	 * with the layout's own text.
	 */
	String errorMsg = null;

	boolean wasInterrupted = false;

	public static DialogAddDocToProject newInstance(
			AddDocToProjectDialogListener listener, Doc doc,
			boolean fromIntent, Project p, ArrayList<Project> projects,
			boolean deleteOnCancel, boolean wasInterrupted, String errorMsg) {

		DialogAddDocToProject f = new DialogAddDocToProject();
		f.listener = listener;
		f.fromIntent = fromIntent;
		f.doc = doc;
		f.projectToAddDocTo = p;
		f.errorMsg = errorMsg;

		if (projects != null) {
			f.projects = new ArrayList<Project>(projects);
		} else {
			f.projects = new ArrayList<Project>();
		}
		f.deleteOnCancel = deleteOnCancel;
		f.wasInterrupted = wasInterrupted;
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        if (savedInstanceState != null) {
            doc = (Doc) savedInstanceState.get(EXTRA_DOC);
            projectToAddDocTo = savedInstanceState
                    .getParcelable("projectToAddDocTo");
            fromIntent = savedInstanceState.getBoolean("fromIntent");
            deleteOnCancel = savedInstanceState
                    .getBoolean("deleteOnCancel");
            projects = savedInstanceState.getParcelableArrayList("projects");
            wasInterrupted = savedInstanceState.getBoolean("wasInterrupted");
            // Cast fails with ClassCastException if the activity does not implement the listener
            // interface.
            if (listener == null) {
                listener = (AddDocToProjectDialogListener) getActivity();
            }
        }

        // Projects are fetched when no target project is set and the list is null or holds a
        // single null entry. An empty list is put in first so the adapter below has data until
        // allProjectsLoaded swaps in the results.
        if (projectToAddDocTo == null && (projects == null || (projects.size() == 1 && projects.get(0) == null))) {
            projects = new ArrayList<Project>();
            DBUtil.loadAllProjects(getActivity(), this, null);
        }

        adapter = new ProjectSpinnerAdapter(getActivity(),
                R.id.action_about, projects, true, false, false);
    }

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putParcelable(EXTRA_DOC, doc);
		bundle.putParcelable("projectToAddDocTo", projectToAddDocTo);
		bundle.putBoolean("fromIntent", fromIntent);
		bundle.putBoolean("deleteOnCancel", deleteOnCancel);
		bundle.putParcelableArrayList("projects", projects);
		bundle.putBoolean("wasInterrupted", wasInterrupted);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_fragment_add_doc_to_project,
				container, false);

		// The notice appears for either flag; errorMsg, when set, replaces the layout's text.
		if (wasInterrupted || errorMsg != null) {
			TextView interruptionTxt = (TextView) v
					.findViewById(R.id.addProjectInterruptionTxt);
			if (errorMsg != null) {
				interruptionTxt.setText(errorMsg);
			}
			interruptionTxt.setVisibility(View.VISIBLE);
		}

		mainLayout = (LinearLayout) v.findViewById(R.id.add_doc_main);
		progressLayout = (LinearLayout) v.findViewById(R.id.add_doc_progress);

		createProjectEditText = (EditText) v
				.findViewById(R.id.addDocCreateProjectEditTxt);

		spinner = (Spinner) v.findViewById(R.id.projectSpinner);

		if (projectToAddDocTo != null) {
			TextView title = (TextView) v
					.findViewById(R.id.addProjectTxt);
			title.setText(getString(R.string.add_document) + "'"
					+ projectToAddDocTo.getName() + "'");
		} else {
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// INVISIBLE rather than GONE keeps the field's space, so the layout does not
					// shift as the selection changes.
					if (pos == 0) {
						AnimationHelper.animateViewVisibility(
								createProjectEditText, View.VISIBLE);

					} else {
						AnimationHelper.animateViewVisibility(
								createProjectEditText, View.INVISIBLE);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		String defaultName = null;
        // Pattern for generated names: day, abbreviated month, two-digit year, hour and minute,
        // joined by underscores.
        String dateFromat = "d_MMM_yy_HH_mm";

		edit = (EditText) v.findViewById(R.id.addDocEditTxt);

        defaultName = doc.getName();

        // The file name is used as the default name unless the path is under an "seldavik_temp"
        // location. Everything from the first dot on is cut, so "a.b.mp4" becomes "a".
        if (defaultName == null && doc.getDataSource().getTempOriginalPath() != null && !doc.getDataSource().getTempOriginalPath().contains("seldavik_temp")) {
            File f = new File(doc.getDataSource().getTempOriginalPath());
            defaultName = f.getName();
            if (defaultName != null) {
                int dotIndex = defaultName.indexOf(".");
                if (dotIndex > -1) {
                    defaultName = defaultName.substring(0, dotIndex);
                }
            }
        }

		// Mime checks run in order and the first match sets the prefix; a mime containing none of
		// the four words keeps the "Doc_" prefix.
		if (defaultName == null) {
			defaultName = "Doc_" + Util.getFormattedDate(System.currentTimeMillis(), dateFromat);

			if (doc.getDataSource().getMime().contains("image")) {
				defaultName = "IMG_" + Util.getFormattedDate(System.currentTimeMillis(), dateFromat);
			} else if (doc.getDataSource().getMime().contains("audio")) {
				defaultName = "SND_" + Util.getFormattedDate(System.currentTimeMillis(), dateFromat);
			} else if (doc.getDataSource().getMime().contains("video")) {
				defaultName = "VID_" + Util.getFormattedDate(System.currentTimeMillis(), dateFromat);
			} else if (doc.getDataSource().getMime().contains("text")) {
				defaultName = "TXT_" + Util.getFormattedDate(System.currentTimeMillis(), dateFromat);
			}
		}

		edit.setText(defaultName);

		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done confirms like the button; returning false leaves the event unconsumed, so
				// the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addDocConfirmed();
				}
				return false;
			}
		});

		Button confirmButton = (Button) v.findViewById(R.id.addDocConfirm);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDocConfirmed();
			}
		});

		Button cancelButton = (Button) v.findViewById(R.id.addDocCancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only the temp original is deleted. Any exception is printed and the listener
					// is still told of the cancel.
					if (deleteOnCancel
							&& doc.getDataSource().getTempOriginalPath() != null) {
						File f = new File(doc.getDataSource()
								.getTempOriginalPath());

						if (f != null && f.exists()) {
							f.delete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.addDocCanceled(DialogAddDocToProject.this);
			}
		});

		// A fixed target project removes both project controls, so addDocConfirmed takes the
		// existing-project branch.
		if (projectToAddDocTo != null) {
			createProjectEditText.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.VISIBLE);
		}

		// The whole default name is selected, so typing replaces it.
		edit.selectAll();

		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Back press or another cancel on a dialog opened from an intent ends the activity with
		// RESULT_CANCELED; the cancel button instead goes only to the listener.
		if (fromIntent) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

	private void addDocConfirmed() {

		String docName = edit.getText().toString();

		// An empty name only shows a toast; the dialog stays open and nothing is changed.
		if (docName == null || docName.length() <= 0) {
			Toast.makeText(getActivity(),
					R.string.add_project_enter_doc_name_toast,
					Toast.LENGTH_LONG).show();
		} else {
			doc.setName(docName);
			// With no target project, spinner position 0 means a new project, whose name is
			// required; the listener is called before the progress view appears.
			if (projectToAddDocTo == null && spinner != null
					&& spinner.getSelectedItemPosition() == 0) {
				String pn = createProjectEditText.getText().toString();
				if (pn != null && pn.length() > 0) {
					doc.setParentProjectName(pn);
					listener.createProjectFromAddDocDialog(pn,
							doc, this);
					showProgress();
				} else {
					Toast.makeText(getActivity(),
							R.string.add_project_enter_pro_name_toast,
							Toast.LENGTH_LONG).show();
				}
			} else {

				Project selectedProject = null;
				if (projectToAddDocTo != null) {
					selectedProject = projectToAddDocTo;
				} else {
					selectedProject = (Project) spinner
							.getAdapter()
							.getItem(spinner.getSelectedItemPosition());
				}

				// A numeric suffix is added until the name is free, e.g. with "Notes" and
				// "Notes(1)" present the name becomes "Notes(2)". The field is updated and read
				// back, so the document gets the name the user sees.
				if (selectedProject.containsDocWithName(docName)) {
					int i = 1;
					while (selectedProject.containsDocWithName(docName + "("
							+ i + ")")) {
						i++;
					}
					edit.setText(docName + "(" + i + ")");
					edit.selectAll();
					mainLayout.requestFocus();

					docName = edit.getText().toString();
					doc.setName(docName);
				}

				doc.setParentProjectName(selectedProject.getName());

				Util.hideKeyboard(getActivity(), edit);
				showProgress();
				listener.projectSelectedToAddDoc(selectedProject, doc,
						this);
			}
		}
	}

	private void showProgress() {
		mainLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		// Back and outside taps are blocked while the listener is adding the document.
		setCancelable(false);
	}

	@Override
	public void allCodesLoaded(ArrayList<Code> cs) {

	}

	@Override
	public void codeAdded(Code c, Quotation q, boolean newlyCreated) {

	}

	@Override
	public void allProjectsLoaded(ArrayList<Project> ps) {
		// Called with the result of the loadAllProjects call in onCreate; the other DBCallback
		// methods are empty here.
		adapter.swapData(ps);
	}

	@Override
	public void codeDeleted(Code c) {

	}

	@Override
	public void documentDeleted(Doc d) {

	}

	@Override
	public void documentRenamed(Doc d, String oldName) {

	}

	@Override
	public void projectDeleted(Project p) {

	}

	@Override
	public void commentEdited(Commentable c) {

	}

	@Override
	public void quotationAdded(Doc d, Quotation q) {

	}

	@Override
	public void quotationRenamed(Quotation q) {

	}

	@Override
	public void codeRenamed(Code c) {

	}

	@Override
	public void projectAdded(Project p) {

	}

	@Override
	public void codesSwapped(Quotation q, boolean newlyCreated) {

	}

	@Override
	public void quotationDeleted(Quotation q, Doc d) {

	}

	@Override
	public void projectRenamed(Project p) {

	}

	@Override
	public void quotationPosEdited(Quotation q) {

	}

	@Override
	public void projectUpdated(Project p) {

	}

	@Override
	public void codeColorUpdated(Code c) {

	}

	@Override
	public void codesImported(Project p, ArrayList<Code> newCodes) {

	}

	@Override
	public void docLocationEdited(Doc result) {

	}

	@Override
	public void docAddedtoProject(Doc d, Project p, boolean isNewProject) {

	}

	@Override
	public void addDocFailed(int reason, Doc d, Project p) {

	}

	/**
	 * Each callback gets this dialog so the listener can act on it once the add, create or cancel
	 * has been handled.
	 */
	public interface AddDocToProjectDialogListener {
		public void projectSelectedToAddDoc(Project p, Doc d,
				DialogAddDocToProject a);

		public void createProjectFromAddDocDialog(String projectName, Doc d,
				DialogAddDocToProject a);

		public void addDocCanceled(DialogAddDocToProject a);

	}

	@Override
	public void memoAddedtoProject(Memo m, Project p) {

	}

	@Override
	public void memoUpdated(Memo memo) {

	}

	@Override
	public void memoDeleted(Project p) {

	}
}
