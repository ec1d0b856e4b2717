/*
 * Lets the user pick another project and hands that project's codes to an ImportCodesListener.
 * newInstance stores the listener, a project list and the current project in fields. onCreateView
 * shows that list at once when its first entry is non-null. Otherwise it disables Confirm and asks
 * DBUtil to load all projects, with this fragment as the DBCallback, and allProjectsLoaded then
 * fills the spinner. Confirm and Cancel only call the listener and pass this dialog; the dialog
 * never dismisses itself.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.util.ArrayList;

public class DialogImportCodes extends DialogFragment implements DBCallback {

    public static final String FRAGMENT_TAG = "import_codes_atlas_fragment";
    Spinner spinner;
    TextView hint;
    ProjectSpinnerAdapter projectsSpinnerAdpater;
    ArrayList<Project> existingProjects;
    Button confirmButton;
    ImportCodesListener listener;
    Project currentProject;

    /**
     * Fields are set directly rather than through arguments. ps may be null or empty, which sends
     * onCreateView down the database path; currentProject must then be non-null, because
     * allProjectsLoaded reads its uuid.
     */
    public static DialogImportCodes newInstance(ImportCodesListener listener, ArrayList<Project> ps, Project currentProject) {
        DialogImportCodes f = new DialogImportCodes();
        f.listener = listener;
        f.existingProjects = ps;
        f.currentProject = currentProject;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_import_codes, container, false);
        hint = (TextView) v.findViewById(R.id.importCodesTxt);
        // Watch for button clicks.
        confirmButton = (Button) v.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmImportCodes();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.importCanceled(DialogImportCodes.this);
            }
        });

        confirmButton.requestFocus();

        spinner = (Spinner) v.findViewById(R.id.projectSpinner);

        // A given list is shown as it is, without removing the current project; that filter runs
        // only on projects loaded from the database.
        if (existingProjects != null && existingProjects.size() > 0 && existingProjects.get(0) != null) {
            //Projects found
            projectsSpinnerAdpater = new ProjectSpinnerAdapter(getActivity(), R.id.action_about, existingProjects, false, false, true);
            spinner.setAdapter(projectsSpinnerAdpater);
        } else {
            // Confirm stays disabled until allProjectsLoaded finds at least one other project, so
            // on this path it cannot fire while the spinner is empty.
            confirmButton.setEnabled(false);
            existingProjects = new ArrayList<Project>();
            DBUtil.loadAllProjects(getActivity(), this, null);
        }


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            // Tapping outside is ignored, so the outcome reaches the listener through the Confirm
            // or Cancel buttons.
            getDialog().setCanceledOnTouchOutside(false);
        }

    }

    private void confirmImportCodes() {
        // getSelectedItem is null when the spinner has no adapter or no items; in that case the
        // user gets a toast and the listener is not called.
        if (spinner.getSelectedItem() != null) {
            listener.importCodes(((Project) spinner.getSelectedItem()).getCodes(), this);
        } else {
            Toast.makeText(getActivity(), R.string.import_codes_no_project_selected_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void allProjectsLoaded(ArrayList<Project> ps) {
        // Keeps every loaded project whose uuid differs from the current one. Example: loaded A, B
        // and C with current B puts A and C in the spinner and enables Confirm. Loaded only B
        // leaves the list empty, so the hint text shows, the spinner is hidden and Confirm stays
        // disabled.
        if (ps != null && ps.size() > 0) {
            //Add projects (except current one!!!) only
            existingProjects = new ArrayList<Project>();
            for (int i = 0; i < ps.size(); i++) {
                if (!ps.get(i).getUuid().equals(currentProject.getUuid())) {
                    existingProjects.add(ps.get(i));
                }
            }
            if (existingProjects.size() > 0) {
                confirmButton.setEnabled(true);
                projectsSpinnerAdpater = new ProjectSpinnerAdapter(getActivity(), R.id.action_about, existingProjects, false, false, true);
                spinner.setAdapter(projectsSpinnerAdpater);
            } else {
                hint.setText("There are no other projects to import codes from.");
                spinner.setVisibility(View.INVISIBLE);
            }
        } else {
            hint.setText("There are no other projects to import codes from.");
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both callbacks receive the dialog, so the implementer can close it.
     */
    public interface ImportCodesListener {
        void importCodes(ArrayList<Code> cs, DialogImportCodes dialog);

        void importCanceled(DialogImportCodes dialog);
    }

    /**
     * The remaining DBCallback methods have empty bodies; allProjectsLoaded is the only one acted
     * on here.
     */
    @Override
    public void projectAdded(Project p) {

    }

    @Override
    public void projectDeleted(Project p) {

    }

    @Override
    public void projectRenamed(Project p) {

    }

    @Override
    public void projectUpdated(Project p) {

    }

    @Override
    public void documentRenamed(Doc d, String oldName) {

    }

    @Override
    public void docAddedtoProject(Doc d, Project p, boolean isNewProject) {

    }

    @Override
    public void addDocFailed(int reason, Doc d, Project p) {

    }

    @Override
    public void documentDeleted(Doc d) {

    }

    @Override
    public void allCodesLoaded(ArrayList<Code> cs) {

    }

    @Override
    public void codeAdded(Code c, Quotation q, boolean newlyCreated) {

    }

    @Override
    public void codeRenamed(Code c) {

    }

    @Override
    public void codeColorUpdated(Code c) {

    }

    @Override
    public void codeDeleted(Code c) {

    }

    @Override
    public void quotationAdded(Doc d, Quotation q) {

    }

    @Override
    public void quotationDeleted(Quotation q, Doc d) {

    }

    @Override
    public void codesSwapped(Quotation q, boolean newlyCreated) {

    }

    @Override
    public void quotationRenamed(Quotation q) {

    }

    @Override
    public void quotationPosEdited(Quotation q) {

    }

    @Override
    public void docLocationEdited(Doc result) {

    }

    @Override
    public void codesImported(Project p, ArrayList<Code> newC) {

    }

    @Override
    public void commentEdited(Commentable p) {

    }

    @Override
    public void memoAddedtoProject(Memo m, Project p) {

    }

    @Override
    public void memoUpdated(Memo m) {

    }

    @Override
    public void memoDeleted(Project p) {

    }

}
