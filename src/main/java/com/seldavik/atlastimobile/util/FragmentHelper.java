package com.seldavik.atlastimobile.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.db.DBCallback;
import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocMapFragment;
import com.seldavik.atlastimobile.fragments.ProjectInfoDetailsFragment;
import com.seldavik.atlastimobile.fragments.ProjectMapFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;
import com.seldavik.atlastimobile.fragments.dialogs.ColorPickerFragment;
import com.seldavik.atlastimobile.fragments.dialogs.DialogAddDocToProject;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditCodes;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.fragments.dialogs.DialogInfo;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Commentable;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Locatable;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;

import java.util.ArrayList;

/**
 * Shows the app's dialogs and the system file picker. Each dialog is shown under its own
 * FRAGMENT_TAG, replacing any earlier one with the same tag, so only one of a kind is open.
 */
public class FragmentHelper {

    /**
     * Starts a transaction that already removes any fragment shown under the given tag.
     */
    private static FragmentTransaction beginReplacing(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        return ft;
    }

    /**
     * Shows the dialog under the tag, with a back stack entry of the given name.
     */
    private static void show(FragmentManager fm, DialogFragment dialog, String tag, String backStackName) {
        FragmentTransaction ft = beginReplacing(fm, tag);
        ft.addToBackStack(backStackName);
        dialog.show(ft, tag);
    }

    /**
     * Shows the help or hint page of the given DialogInfo.INFO_TYPE_*.
     */
    public static void showInfoDialog(Context ctx, FragmentManager fm, int type) {
        show(fm, DialogInfo.newInstance(type), DialogInfo.FRAGMENT_TAG, null);
    }

    /**
     * Shows the welcome page.
     */
    public static void showWelcomeDialog(Context ctx, FragmentManager fm) {
        showInfoDialog(ctx, fm, DialogInfo.INFO_TYPE_WELCOME);
    }

    /**
     * Shows the about page, which lists the licenses.
     */
    public static void showAboutDialog(Context ctx, FragmentManager fm) {
        showInfoDialog(ctx, fm, DialogInfo.INFO_TYPE_LICENSES);
    }

    /**
     * Lets the user pick a file of the given MIME type; the result goes to the activity's
     * onActivityResult with the given request code.
     */
    public static void showFileChooser(Activity act, String mimeType, int requestCode) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(mimeType);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            act.startActivityForResult(Intent.createChooser(i, act.getString(R.string.add_document)), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "No app found to pick a file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks which project the doc is added to, without an error message.
     */
    public static void showAddDocToProjectDialog(Doc d, FragmentManager fm, Context ctx,
            DialogAddDocToProject.AddDocToProjectDialogListener l, boolean fromIntent, Project p,
            ArrayList<Project> projects, boolean deleteOnCancel, boolean wasInterrupted) {
        showAddDocToProjectDialog(d, fm, ctx, l, fromIntent, p, projects, deleteOnCancel, wasInterrupted, null);
    }

    /**
     * Asks which project the doc is added to, showing errorMsg if it is not null. This may run
     * after the activity saved its state (from a background import), so the dialog is committed
     * allowing state loss and gets no back stack entry: it closes by dismiss or cancel only.
     */
    public static void showAddDocToProjectDialog(Doc d, FragmentManager fm, Context ctx,
            DialogAddDocToProject.AddDocToProjectDialogListener l, boolean fromIntent, Project p,
            ArrayList<Project> projects, boolean deleteOnCancel, boolean wasInterrupted, String errorMsg) {
        FragmentTransaction ft = beginReplacing(fm, DialogAddDocToProject.FRAGMENT_TAG);
        DialogAddDocToProject dialog = DialogAddDocToProject.newInstance(l, d, fromIntent, p, projects,
                deleteOnCancel, wasInterrupted, errorMsg);
        ft.add(dialog, DialogAddDocToProject.FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Shows the text editor for a name or comment (type = DialogEditText.TYPE_CHANGE_*). The
     * back stack entry is named "edit_txt_fragment", which the viewers pop once the edit is done.
     * The third and last arguments are null and false at every call and are not used.
     */
    public static void showEditText(Context ctx, FragmentManager fm, Object unused,
            DialogEditText.ChangeTextListener l, String initialTxt, int type, Commentable toChange,
            boolean unusedFlag) {
        show(fm, DialogEditText.newInstance(l, initialTxt, type, toChange), DialogEditText.FRAGMENT_TAG,
                DialogEditText.FRAGMENT_TAG);
    }

    /**
     * Shows the color picker; c (may be null) is handed back with the picked color.
     */
    public static void showColorPickerDialog(Context ctx, FragmentManager fm, Code c,
            ColorPickerFragment.ColorPickerListener l) {
        show(fm, ColorPickerFragment.newInstance(c, l), ColorPickerFragment.FRAGMENT_TAG, null);
    }

    /**
     * Shows the details of a quotation as a dialog.
     */
    public static void showQuotationDetailsDialog(FragmentManager fm, Quotation q, Doc d, boolean addToBackStack,
            QuotationsDetailsFragment.QuotationDetailsListener l) {
        FragmentTransaction ft = beginReplacing(fm, QuotationsDetailsFragment.FRAGMENT_TAG);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        QuotationsDetailsFragment.newInstance(q, d, l).show(ft, QuotationsDetailsFragment.FRAGMENT_TAG);
    }

    /**
     * Shows the details of a code as a dialog, listing the quotations of priorityDoc first.
     */
    public static void showCodeDetailsDialog(FragmentManager fm, Code c, Doc priorityDoc,
            CodeDetailsFragment.CodeDetailsListener l) {
        show(fm, CodeDetailsFragment.newInstance(c, priorityDoc, l), CodeDetailsFragment.FRAGMENT_TAG, null);
    }

    /**
     * Shows the map of a doc or of a project, whichever loc is.
     */
    public static void showMapDialog(Context ctx, FragmentManager fm, Locatable loc,
            DocMapFragment.DocLocationListener docL, ProjectInfoDetailsFragment.ProjectDetailsListener projL) {
        if (loc instanceof Doc) {
            show(fm, DocMapFragment.newInstance(docL, (Doc) loc), DocMapFragment.FRAGMENT_TAG, null);
        } else if (loc instanceof Project) {
            show(fm, ProjectMapFragment.newInstance((Project) loc, projL), ProjectMapFragment.FRAGMENT_TAG, null);
        }
    }

    /**
     * Shows the dialog that picks the codes of a quotation from the project's codes.
     */
    public static void showAddCodeToQuotationDialog(Context ctx, FragmentManager fm, Quotation q,
            ArrayList<Code> codes, DialogEditCodes.EditCodesDialogListener l, DBCallback dbListener) {
        show(fm, DialogEditCodes.newInstance(ctx, l, q, codes, dbListener), DialogEditCodes.FRAGMENT_TAG, null);
    }
}
