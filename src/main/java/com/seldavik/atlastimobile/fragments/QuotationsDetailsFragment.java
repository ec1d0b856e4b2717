/*
 * Shows one quotation, as a dialog or embedded, with its name, time range or document name,
 * comment, thumbnail and codes, and hands delete, play, previous/next and code-editing requests to
 * a QuotationDetailsListener. newInstance sets the quotation, document and listener; after
 * recreation the first two come from the saved bundle and the listener from the host activity.
 * Name and comment are edited in place: a tap flips a ViewSwitcher to its EditText, and
 * leaveEditFields, reached from the Done key, back key, root touches and navigation buttons,
 * reports the text through onTextUpdated and flips back. updateView fills every widget from q and
 * d.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.seldavik.atlastimobile.ProjectActivity;
import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.CodesListAdapter;
import com.seldavik.atlastimobile.fragments.dialogs.DialogEditText;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

public class QuotationsDetailsFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "quotation_details_fragment";
    /**
     * The quotation on display; replaced by changeQ and notifyUpdate and saved under
     * "atlas_extra_quotation" so it survives recreation.
     */
    Quotation q;
    /**
     * Document that holds q; its MIME type decides whether the play button and the time range are
     * shown.
     */
    Doc d;
    QuotationDetailsListener listener;
    TextView name;
    EditText editName;
    /**
     * Flips between the name label and editName; its current child being the EditText is how
     * leaveEditFields knows a name edit is open.
     */
    ViewSwitcher editableName;

    ImageButton playQButton;
    ImageButton deleteButton;
    ImageView headerImage;
    TextView info;
    TextView comment;
    ViewSwitcher editableComment;
    EditText editComment;
    ListView codesList;
    /**
     * Rebuilt on each updateView, then reused by notifyUpdate to swap in new codes and by the item
     * click handler to map rows to codes.
     */
    CodesListAdapter codeListAdpater;
    Button editCodesButton;
    ImageButton nextQButton;
    ImageButton prevQButton;

    /**
     * Shared by both edit fields: the keyboard's Done action commits whichever edit is open, and
     * any other action returns false so the default handling runs.
     */
    TextView.OnEditorActionListener myEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                return leaveEditFields();
            }
            return false;
        }
    };

    /**
     * Callbacks to the host; the inherited text-change and codes-list interfaces supply
     * onTextUpdated, onShowEditCodes and onCodeListElementClicked used below.
     */
    public interface QuotationDetailsListener extends DialogEditText.ChangeTextListener,
            CodesListFragment.CodesListListener {
        void onEditQuotationName(Quotation q);

        void onEditQuotationComment(Quotation q);

        void onDeleteQuotationFromDetails(Quotation q, Doc d);

        void onShowQInDocFromQDetails(Doc d, int qPos);

        void onPlayQ(Quotation q, Doc doc);

        void onShowNextQ(Quotation q, Doc doc);

        void onShowPrevQ(Quotation q, Doc doc);
    }

    /**
     * Arguments go only into fields, not into a Bundle, so after recreation they are back only
     * through onSaveInstanceState and onCreate.
     */
    public static QuotationsDetailsFragment newInstance(Quotation q, Doc d,
            QuotationDetailsListener listener) {
        QuotationsDetailsFragment f = new QuotationsDetailsFragment();
        f.q = q;
        f.listener = listener;
        f.d = d;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Only on recreation: the listener is not parcelled, so the host activity must implement
        // the interface, otherwise the activity is finished.
        if (savedInstanceState != null) {
            q = savedInstanceState.getParcelable("atlas_extra_quotation");
            d = savedInstanceState.getParcelable("atlas_document");
            if (getActivity() instanceof QuotationDetailsListener) {
                listener = (QuotationDetailsListener) getActivity();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("atlas_document", d);
        outState.putParcelable("atlas_extra_quotation", q);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quotation_details,
                container, false);

        // getDialog is null when the fragment is embedded in a layout instead of shown as a
        // dialog, so this and the other dialog-only setup below are skipped then.
        if (getDialog() != null) {
            // make background transparent
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        if (getDialog() != null) {
            getDialog().setTitle("Quotation");
        }

        // name
        name = (TextView) v.findViewById(R.id.quotationDetailName);
        editName = (EditText) v.findViewById(R.id.edit_q_name);
        editableName = (ViewSwitcher) v.findViewById(R.id.editable_q_name);
        deleteButton = (ImageButton) v.findViewById(R.id.deleteQBtn);
        playQButton = (ImageButton) v.findViewById(R.id.playQBtn);
        headerImage = (ImageView) v.findViewById(R.id.quotationIcon);
        info = (TextView) v.findViewById(R.id.quotationDetailInfo);
        prevQButton = (ImageButton) v.findViewById(R.id.prevQButton);
        nextQButton = (ImageButton) v.findViewById(R.id.nextQButton);
        codesList = (ListView) v.findViewById(R.id.codesList);
        editCodesButton = (Button) v.findViewById(R.id.editCodeButton);

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeleteQuotationFromDetails(q, d);
            }
        });

        // Substring match on the MIME type, so any audio or video type shows the play button and
        // every other type hides it.
        if (d.getDataSource().getMime().contains("audio")
                || d.getDataSource().getMime().contains("video")) {
            playQButton.setVisibility(View.VISIBLE);
        } else {
            playQButton.setVisibility(View.GONE);
        }

        playQButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onPlayQ(q, d);
            }
        });

        // Commits any open edit, then asks for the previous quotation whether or not an edit was
        // open.
        prevQButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                leaveEditFields();
                listener.onShowPrevQ(q, d);
            }
        });

        nextQButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // True means an edit was open and has just been committed; the switch is then
                // skipped with a toast, so a second tap is needed to move on.
                if (leaveEditFields()) {
                    Toast.makeText(getActivity(),
                            "Can't switch Quotations while editing. ",
                            Toast.LENGTH_LONG).show();
                } else {
                    listener.onShowNextQ(q, d);
                }
            }
        });

        editCodesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onShowEditCodes(q);
            }
        });

        // Either way the three comment fields are assigned before the listeners below use them.
        LinearLayout commentLayout = (LinearLayout) v.findViewById(R.id.commentLayout);
        if (commentLayout == null) {
            // No comment section in the layout: add it as header of the codes list.
            LinearLayout commentHeader = (LinearLayout) inflater.inflate(
                    R.layout.comment_header, null);
            TextView codesText = (TextView) commentHeader
                    .findViewById(R.id.belowTitle);
            codesText.setText("Codes");

            editableComment = (ViewSwitcher) commentHeader
                    .findViewById(R.id.editable_comment);
            editComment = (EditText) commentHeader
                    .findViewById(R.id.edit_comment);
            comment = (TextView) commentHeader
                    .findViewById(R.id.commentField);

            codesList.addHeaderView(commentHeader);
        } else {
            editableComment = (ViewSwitcher) v
                    .findViewById(R.id.editable_comment);
            editComment = (EditText) v.findViewById(R.id.edit_comment);
            comment = (TextView) v.findViewById(R.id.commentField);
        }

        // Tapping the comment swaps the ViewSwitcher to its EditText, filled with the quotation's
        // comment (not the hint), then sends a delayed click so the field takes focus.
        comment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editComment.setText(q.getComment());
                editableComment.showNext();
                Util.dispatchClickEvent(editComment, 100);
            }
        });

        editName.setOnEditorActionListener(myEditorActionListener);
        editComment.setOnEditorActionListener(myEditorActionListener);

        // Same pattern as the comment: load the stored name instead of the placeholder text, flip
        // the switcher, then a delayed click to give the field focus.
        name.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editName.setText(q.getName());
                editableName.showNext();
                Util.dispatchClickEvent(editName, 100);
            }
        });

        // Touches on the root view commit an open edit and are consumed; with nothing open it
        // returns false and the touch is handled as usual.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return leaveEditFields();
            }
        });

        if (getDialog() != null) {
            // While editing, a back press only commits the edit and is consumed; with no edit open
            // it returns false and the dialog handles back itself.
            getDialog().setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return leaveEditFields();
                    }
                    return false;
                }
            });
        }

        headerImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the quotation inside its document only when shown as a dialog or hosted by
                // ProjectActivity; Util.getQuotationPos supplies q's index within d.
                if (getDialog() != null
                        || getActivity() instanceof ProjectActivity) {
                    listener.onShowQInDocFromQDetails(d,
                            Util.getQuotationPos(q, d));
                }
            }
        });

        // updateView dereferences q, so it is skipped when no quotation was given.
        if (q != null) {
            updateView();
        }

        return v;
    }

    /**
     * Keeps d but swaps the quotation, refreshing all fields, the codes list and the thumbnail.
     */
    public void changeQ(Quotation newQ) {
        q = newQ;
        updateView();
    }

    private void updateView() {
        // A null or empty name shows the italic placeholder "add name"; a real name is shown bold.
        if (q.getName() == null || q.getName().length() == 0) {
            name.setText("add name");
            name.setTypeface(null, Typeface.ITALIC);
        } else {
            name.setTypeface(null, Typeface.BOLD);
            name.setText(q.getName());
        }
        // Audio and video show "start - end" formatted by Util.getTimeString with the document
        // name on the next line; other types show only the document name.
        if (d != null) {
            if (d.getDataSource().getMime().contains("audio")
                    || d.getDataSource().getMime().contains("video")) {
                info.setText(Util.getTimeString(q.getStartTime()) + " - "
                        + Util.getTimeString(q.getEndTime()) + "\nIn Doc: "
                        + d.getName());
            } else {
                info.setText("In Doc: " + d.getName());
            }
        }
        // A null or empty comment shows the no-comment hint string instead.
        if (q.getComment() != null && q.getComment().length() > 0) {
            comment.setText(q.getComment());
        } else {
            comment.setText(getString(R.string.no_comment_hint));
        }

        // A fresh adapter over q's codes each call, so after changeQ the list shows the new
        // quotation's codes.
        codeListAdpater = new CodesListAdapter(getActivity(),
                R.layout.quotations_list_item, q.getCodes(), listener, true);

        codesList.setAdapter(codeListAdpater);
        codesList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                // the comment header row holds no code
                if (pos < codesList.getHeaderViewsCount())
                    return;
                // Header rows were rejected above; when the list wraps its adapter for the header,
                // positions still count it, so one is subtracted: with one header, pos 1 maps to
                // code 0.
                int realPosition = pos;
                // skip the comment header if present
                if (codesList.getAdapter() instanceof HeaderViewListAdapter)
                    realPosition = pos -1;
                listener.onCodeListElementClicked(
                        codeListAdpater.getItem(realPosition), false);
            }
        });

        // A cached thumbnail is used directly; otherwise ThumbnailFactory builds one on a
        // background thread.
        if (q.getThumbnail() != null) {
            headerImage.setImageBitmap(q.getThumbnail());
        } else {
            AsyncTask<String, Integer, Bitmap> loadThumbTask = new AsyncTask<String, Integer, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    // Building needs a Context, so a detached fragment returns null and
                    // onPostExecute sets a null bitmap.
                    if (getActivity() == null)
                        return null;

                    return ThumbnailFactory.getQuotationThumb(getActivity(), d,
                            q);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread, so touching the ImageView here is allowed.
                    headerImage.setImageBitmap(bitmap);
                }
            };
            loadThumbTask.execute("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touches outside the dialog no longer dismiss it; inside, root-view touches go to
        // leaveEditFields instead.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * For hosts that route back presses themselves; true means the press was used to leave edit
     * mode.
     */
    public boolean notifyBackPressed() {
        return leaveEditFields();
    }

    /**
     * Changes only the label, not q; a null or empty value shows the no-comment hint.
     */
    public void updateComment(String newComment) {
        if (newComment != null && newComment.length() > 0) {
            comment.setText(newComment);
        } else {
            comment.setText(getString(R.string.no_comment_hint));
        }

    }

    /**
     * Changes only the label, with the same placeholder and typeface rules as updateView.
     */
    public void updateName(String newName) {
        if (newName == null || newName.length() == 0) {
            name.setText("add name");
            name.setTypeface(null, Typeface.ITALIC);
        } else {
            name.setTypeface(null, Typeface.BOLD);
            name.setText(newName);
        }
    }

    public void notifyUpdate() {
        notifyUpdate(null);
    }

    /**
     * With a project, adopts the instance whose UUID matches q across all primary documents; break
     * leaves only the inner loop, so later documents are still scanned. With null, only the codes
     * list is refreshed from the current q.
     */
    public void notifyUpdate(Project p) {
        if (p != null) {
            for (int i = 0; i < p.getPrimDocs().size(); i++) {
                Doc d = p.getPrimDocs().get(i);
                for (int j = 0; j < d.getQuotations().size(); j++) {
                    Quotation q = d.getQuotations().get(j);
                    if (this.q.getUuid().equals(q.getUuid())) {
                        this.q = q;
                        break;
                    }
                }
            }
        }
        if (q != null)
            codeListAdpater.swapData(q.getCodes());
    }

    /**
     * @return true if it needed to leave editing mode.
     */
    public boolean leaveEditFields() {
        // else-if: when both fields are open, only the name is committed in this call.
        boolean needToLeaveEdit = false;
        if (editableName.getCurrentView() instanceof EditText) {
            doneEditingName();
            needToLeaveEdit = true;
        } else if (editableComment.getCurrentView() instanceof EditText) {
            doneEditingComment();
            needToLeaveEdit = true;
        }
        return needToLeaveEdit;
    }

    private void doneEditingName() {
        String newName = editName.getText().toString();
        if (newName == null) {
            newName = "";
        }

        // The listener gets the new text with the name type constant and q; this method itself
        // only updates the label and leaves edit mode.
        listener.onTextUpdated(DialogEditText.TYPE_CHANGE_Q_NAME, newName, q);

        updateName(newName);

        // hide keyboard
        editableName.showPrevious();
        Util.hideKeyboard(getActivity(), editName);
    }

    /**
     * Mirrors doneEditingName for the comment: report with the comment type constant, set label or
     * hint, flip back, hide the keyboard.
     */
    private void doneEditingComment() {
        String newComment = editComment.getText().toString();
        if (newComment == null) {
            newComment = "";
        }

        listener.onTextUpdated(DialogEditText.TYPE_CHANGE_COMMENT, newComment, q);

        if (newComment == null || newComment.length() == 0) {
            comment.setText(getString(R.string.no_comment_hint));

        } else {
            comment.setText(newComment);
        }

        // hide keyboard
        editableComment.showPrevious();
        Util.hideKeyboard(getActivity(), editComment);
    }
}
