/*
 * Shows a project's memos in a list under an input box and button for adding a memo, and passes
 * add and open actions to a MemosListListener. newInstance sets the listener and project directly.
 * After recreation, onCreate takes the project from the saved bundle and uses the host activity as
 * listener, finishing the activity when either cannot be restored. The blank footer is added in
 * onActivityCreated before onStart sets the adapter, so the ListView wraps the adapter, and
 * notifyDataChanged unwraps it to push in a new project.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.MemosListAdapter;
import com.seldavik.atlastimobile.model.Memo;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class MemosListFragment extends ListFragment
{
    public static final String FRAGMENT_TAG = "memo_viewer_tag";

    Project project;
    MemosListListener listener;
    Button addMemo;
    EditText addNewMemoEdit;
    ArrayList<Memo> memos;
    /**
     * Unsent text of the add box, read back from the bundle and put into the box again by
     * onCreateView.
     */
    String initialTxt;

    public static MemosListFragment newInstance(MemosListListener aListener, Project aProject)
    {
        MemosListFragment f = new MemosListFragment();
        f.listener = aListener;
        f.project = aProject;
        f.memos = aProject.getMemos();

        return f;
    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("atlas_project", project);

        // Only non-empty text is saved, so an empty box leaves initialTxt null after a restore.
        if(addNewMemoEdit != null && addNewMemoEdit.getText() != null && addNewMemoEdit.getText().toString().length()>0)
            bundle.putString("addMemoTxt", addNewMemoEdit.getText().toString());
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        if(bundle != null)
        {
            project = (Project) bundle.getParcelable("atlas_project");

            // The listener is not kept in the bundle, so after recreation the host activity itself
            // must implement the interface.
            if(getActivity() instanceof MemosListListener)
                this.listener = (MemosListListener)getActivity();
            else
            {
                Log.d("atlas.ti", "Couldn't restore Listener, close activity. DocsListFragment");
                getActivity().finish();
            }

            initialTxt = bundle.getString("addMemoTxt");
            if(initialTxt != null && initialTxt.length()>0)
            {}
        }

        if(project == null)
        {
            Log.d("atlas.ti", "Couldn't restore Project, close activity. DocsListFragment");
            getActivity().finish();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View v = inflater.inflate(R.layout.fragment_project_memos, container, false);

        addMemo = (Button)v.findViewById(R.id.addMemoButton);
        addNewMemoEdit = (EditText)v.findViewById(R.id.addMemoEdit);
        if(initialTxt != null && initialTxt.length()>0)
            addNewMemoEdit.setText(initialTxt);
        addMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input is ignored. After the text is handed on, the box is cleared and the
                // keyboard hidden, so tapping again adds nothing until new text is typed.
                if(addNewMemoEdit != null && addNewMemoEdit.getText() != null && addNewMemoEdit.getText().toString().length()>0)
                {
                    String newMemoContent = addNewMemoEdit.getText().toString();
                    listener.onAddMemo(newMemoContent);
                    addNewMemoEdit.setText(null);
                    Util.hideKeyboard(getActivity(), addNewMemoEdit);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        //add a dummy footer
        TextView tv = new TextView(getActivity());
        tv.setText("");
        // A 75 dp blank row below the last memo, converted to pixels for the current screen.
        tv.setMinHeight((int)Util.convertDpToPixel(75, getActivity()));

        this.getListView().addFooterView(tv);
    }
    @Override
    public void onStart()
    {
        super.onStart();

        // A fresh adapter is built from the current project on each start, so a project pushed
        // while the fragment was stopped is shown when it returns.
        MemosListAdapter adapter=new MemosListAdapter(getActivity(), listener, R.id.cancelComment, project);

        setListAdapter(adapter);
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The blank footer row holds no memo.
        if(position >= l.getCount() - l.getFooterViewsCount())
            return;
        // With three memos and one footer, getCount is 4, so only positions 0 to 2 get this far.
        Memo memo=(Memo)getListAdapter().getItem(position);
        if(listener != null)
            listener.onOpenMemoFromMemoList(memo);
    }
    public void notifyDataChanged(Project project)
    {
        this.project = project;
        try
        {
            if(isAdded())
            {
                // Because of the footer, the ListView's adapter is a HeaderViewListAdapter wrapper
                // around the memo adapter. Failures, such as the list view not existing yet, are
                // printed and then ignored.
                MemosListAdapter adapter = (MemosListAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter();
                adapter.swapData(project);
            }
        }
        catch(Exception e)
        {e.printStackTrace();}
    }
    public Memo getMemo(int position)
    {
        // This reads the adapter given to setListAdapter rather than the wrapper, so positions
        // count memos only.
        MemosListAdapter adapter = (MemosListAdapter) getListAdapter();
        return adapter.getItem(position);
    }
    public interface MemosListListener
    {
        public void onAddMemo(String newMemoContent);
        public void onOpenMemoFromMemoList(Memo memo);
        public void onShowMemoPopup(View anchor, Memo memo);
    }
}
