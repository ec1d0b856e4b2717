/*
 * Lists the primary documents of one project, and tapping a row passes that document to the
 * listener. The project and listener come from newInstance or, after re-creation, from the saved
 * Bundle and the host activity; if either is missing, the activity is finished. A blank footer row
 * is added, so the ListView's adapter is a HeaderViewListAdapter wrapper. For that reason, the
 * refresh methods unwrap it to reach the DocsListAdapter.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.DocsListAdapter;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class DocsListFragment extends ListFragment {

    DocsListListener listener;
    /**
     * Project whose primary documents fill the list.
     */
    Project p;

    public static DocsListFragment newInstance(DocsListListener listener, Project p){
        DocsListFragment f = new DocsListFragment();
        f.listener = listener;
        f.p = p;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onCreate reads back.
        outState.putParcelable("atlas_project",p);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            p = (Project) savedInstanceState.getParcelable("atlas_project");
            if (getActivity() instanceof DocsListListener){
                listener = (DocsListListener) getActivity();
            }
            else {
                Log.d("atlas.ti", "Couldn't restore Listener, close activity. DocsListFragment");
                getActivity().finish();
            }
        }
        // Checked even without saved state, so creating the fragment with a null project also
        // closes the activity.
        if (p == null){
            Log.d("atlas.ti", "Couldn't restore Project, close activity. DocsListFragment");
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_project_docs, container, false);

        ArrayList<Doc> docs = p.getPrimDocs();

        // The adapter also receives the listener and the project, besides the document list.
        setListAdapter(new DocsListAdapter(getActivity(),listener,R.id.cancelComment,docs, p));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty footer at least 75dp tall, converted to pixels for this device. It adds blank
        // space below the last document.
        TextView tv = new TextView(getActivity());
        tv.setText("");
        tv.setMinHeight((int) Util.convertDpToPixel(75, getActivity()));
        getListView().addFooterView(tv);
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The blank footer row holds no document.
        if (position >= l.getCount() - l.getFooterViewsCount())
            return;
        // getListAdapter returns the unwrapped DocsListAdapter. Positions match its items because
        // the list has no header views.
        Doc d = (Doc)getListAdapter().getItem(position);
        if (listener != null){
            listener.onOpenDocFromDocList(d);
        }
    }

    public void addDoc(Doc d) {
        // The argument itself is not used: the adapter is refilled from the project's list, so the
        // document must already be in the project.
        DocsListAdapter a = (DocsListAdapter)((HeaderViewListAdapter)getListView().getAdapter()).getWrappedAdapter();
        a.swapData(p.getPrimDocs());
    }


    public Doc getDoc(int pos) {
        return ((DocsListAdapter)getListAdapter()).getItem(pos);
    }

    public void removeDoc(Doc d){
        DocsListAdapter a = (DocsListAdapter)((HeaderViewListAdapter)getListView().getAdapter()).getWrappedAdapter();
        // Removes the document from the adapter only.
        a.remove(d);
    }


    public void notifyChange(){
        // Any exception, for example from getListView before the view exists, is printed and
        // ignored.
        try {
            ((DocsListAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyChange(Project p){
        try {
            // The project is replaced before its documents are swapped into the adapter.
            this.p = p;
            ((DocsListAdapter) ((HeaderViewListAdapter) getListView().getAdapter()).getWrappedAdapter()).swapData(p.getPrimDocs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getListItemViewAt(int pos) {
        // Indexes the currently visible child rows, not adapter positions, so after scrolling, 0
        // is the first row on screen.
        return getListView().getChildAt(pos);
    }


    public interface DocsListListener{

        public void onOpenDocFromDocList(Doc d);
        public void onShowDocDetails(Doc d, int position);
        public void onShowDocPopup(View v, Doc d);
        public boolean isPreviewPlaying(Doc d);
        public void onTogglePreviewPlay(Doc d);
    }


}
