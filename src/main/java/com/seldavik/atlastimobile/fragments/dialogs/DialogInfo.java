/*
 * Shows one bundled HTML page in a WebView inside an untitled dialog. newInstance stores an
 * integer type in a field. onCreateView maps that type to a file name and loads the file from the
 * app's asset folder. Tapping outside the dialog closes it.
 */
package com.seldavik.atlastimobile.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldavik.atlastimobile.R;

public class DialogInfo extends DialogFragment {

    /**
     * These are the type codes accepted by newInstance; each one maps to exactly one asset file in
     * onCreateView.
     */
    public final static int INFO_TYPE_WELCOME = 0;
    public final static int INFO_TYPE_HELP_MAIN = 1;
    public final static int INFO_TYPE_HELP_PROJECT_ACTIVITY = 2;
    public final static int INFO_TYPE_HELP_DOC_IMG = 3;
    public final static int INFO_TYPE_HELP_DOC_AUDIO = 4;
    public final static int INFO_TYPE_HELP_DOC_VIDEO = 5;
    public final static int INFO_TYPE_HELP_DOC_TXT = 6;
    public final static int INFO_TYPE_INITIAL_TIME_BASED_DOC = 7;
    public final static int INFO_TYPE_INITIAL_DOC_AND_TIME_BASED = 8;
    public final static int INFO_TYPE_INITIAL_DOC = 9;
    public final static int INFO_TYPE_LICENSES = 10;

    public final static String FRAGMENT_TAG = "info_atlas_fragment";
    WebView wv;
    /**
     * This default is used when the fragment is created without newInstance.
     */
    int type = INFO_TYPE_WELCOME;

    public static DialogInfo newInstance(int type) {
        DialogInfo f = new DialogInfo();
        f.type = type;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_fragment_welcome, container, false);
        wv = (WebView) v.findViewById(R.id.wlecomeWebView);
        String data = "";
        // A type outside 0 to 10 matches no case and leaves data empty, so the URL ends at the
        // asset folder with no file name.
        switch (type) {
            case INFO_TYPE_WELCOME:
                data = "welcome.html";
                break;
            case INFO_TYPE_HELP_MAIN:
                data = "help_main_activity.html";
                break;
            case INFO_TYPE_HELP_PROJECT_ACTIVITY:
                data = "help_project_activity.html";
                break;
            case INFO_TYPE_HELP_DOC_AUDIO:
                data = "help_doc_audio.html";
                break;
            case INFO_TYPE_HELP_DOC_IMG:
                data = "help_doc_img.html";
                break;
            case INFO_TYPE_HELP_DOC_VIDEO:
                data = "help_doc_video.html";
                break;
            case INFO_TYPE_HELP_DOC_TXT:
                data = "help_doc_txt.html";
                break;
            case INFO_TYPE_INITIAL_TIME_BASED_DOC:
                data = "help_first_time_based.html";
                break;
            case INFO_TYPE_INITIAL_DOC_AND_TIME_BASED:
                data = "help_first_doc_and_time_based.html";
                break;
            case INFO_TYPE_INITIAL_DOC:
                data = "help_first_doc.html";
                break;
            case INFO_TYPE_LICENSES:
                data = "licenses.html";
                break;
        }
        wv.loadUrl("file:///android_asset/" + data);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

    }
}
