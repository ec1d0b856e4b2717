/*
 * Lists a project's quotations in an expandable list grouped by primary document, showing only
 * documents that hold at least one quotation and expanding every group at start. Child clicks and
 * the adapter report to a QuotationListListener. While scrolled, a label above the list shows the
 * name of the group at the top, and an empty layout replaces the list when no document has
 * quotations. The project and listener come from newInstance or, after recreation, from the saved
 * bundle and host activity; notifyChange(Project) rebuilds the groups and swaps them into the
 * adapter.
 */
package com.seldavik.atlastimobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.QuotationsExpandableListAdapter;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class QuotationsListFragment extends Fragment {
    QuotationListListener listener;
    ExpandableListView list;
    Context context;
    Project p;
    /**
     * Primary documents of p whose quotation list is non-empty, in project order; group positions
     * in the list index into it.
     */
    ArrayList<Doc> docsWithQuotations;
    public static final String FRAGMENT_TAG = "quotation_list_fragment";
    SimpleExpandableListAdapter adapter;
    LinearLayout listEmptyLayout;
    TextView topGroupIndiator;

    public interface QuotationListListener {
        public void onPlayQuotation(Quotation q);

        public void onShowQuotationPopup(View v, Quotation q, Doc d);

        public void onShowQuotationDetails(Quotation q, boolean isTouchEvent);

        public boolean isQSelected(Quotation q);

        public void onShowQInDocFromQList(Quotation q, Doc d,
                boolean comingFromSearch);
    }

    /**
     * Values are kept only in fields; of them only the project is also written in
     * onSaveInstanceState.
     */
    public static QuotationsListFragment newInstance(Context c,
            QuotationListListener listener, Project p) {
        QuotationsListFragment f = new QuotationsListFragment();
        f.p = p;
        f.context = c;
        f.listener = listener;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("atlas_project", p);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // p is null when the fragment was not built by newInstance, as after recreation; then the
        // project comes from the bundle and the listener from the activity. The activity is
        // finished if either cannot be restored.
        if (p == null) {
            if (savedInstanceState != null) {
                p = savedInstanceState.getParcelable("atlas_project");
                if (getActivity() instanceof QuotationListListener) {
                    listener = (QuotationListListener) getActivity();
                } else {
                    Log.d("atlas.ti",
                            "Couldn't restore Listener, close activity. DocsListFragment");
                    getActivity().finish();
                }
            }
            if (p == null) {
                Log.d("atlas.ti",
                        "Couldn't restore Project, close activity. QuotationsListFragment");
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quotations_list, container,
                false);
        list = (ExpandableListView) v.findViewById(R.id.expListView);
        topGroupIndiator = (TextView) v
                .findViewById(R.id.currentGroupIndicator);
        // Add footer as spacer
        TextView tv = new TextView(getActivity());
        tv.setText("");
        // Empty footer 75 dp high adds blank space after the last group.
        tv.setMinHeight((int) Util.convertDpToPixel(75, getActivity()));
        list.addFooterView(tv);

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expListView,
                    View v, int groupPos, int childPos, long id) {
                // groupPos indexes docsWithQuotations and childPos that document's quotation list,
                // matching the adapter's order; returning false leaves the click unconsumed.
                Doc d = docsWithQuotations.get(groupPos);
                listener.onShowQInDocFromQList(d.getQuotations().get(childPos),
                        d, false);
                return false;
            }
        });

        docsWithQuotations = new ArrayList<Doc>();
        ArrayList<Doc> docs = p.getPrimDocs();
        // Documents with a null or empty quotation list are skipped: documents A with 0, B with 2
        // and C with 3 quotations give groups B and C.
        for (int i = 0; i < docs.size(); ++i) {
            ArrayList<Quotation> qs = docs.get(i).getQuotations();
            if (qs != null && qs.size() > 0) {
                docsWithQuotations.add(docs.get(i));
            }
        }

        list.setAdapter(new QuotationsExpandableListAdapter(getActivity(),
                docsWithQuotations, listener));
        // Expands every group once at creation.
        for (int i = 0; i < ((QuotationsExpandableListAdapter) list
                .getExpandableListAdapter()).getGroupCount(); i++) {
            list.expandGroup(i);
        }

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Row 0 is the first group header itself, so the indicator is hidden at the very
                // top and shown once that row scrolls away.
                if (firstVisibleItem > 0) {
                    int topVisibleGroup = getFirstVisibleGroup();
                    Doc d = (Doc) list.getExpandableListAdapter().getGroup(
                            topVisibleGroup);
                    topGroupIndiator.setText(d.getName());
                    topGroupIndiator.setVisibility(View.VISIBLE);
                } else {
                    topGroupIndiator.setVisibility(View.GONE);
                }
            }

        });

        listEmptyLayout = (LinearLayout) v.findViewById(R.id.emptyLayout);

        if (docsWithQuotations != null && docsWithQuotations.size() > 0) {
            list.setVisibility(View.VISIBLE);
            listEmptyLayout.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            listEmptyLayout.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // listEmptyLayout is null until onCreateView runs, so earlier calls only record the hint;
        // only the empty layout is toggled here, not the list.
        super.setUserVisibleHint(isVisibleToUser);
        // Refresh the empty view when the page becomes visible.
        if (isVisibleToUser && listEmptyLayout != null) {
            if (docsWithQuotations != null && docsWithQuotations.size() > 0) {
                listEmptyLayout.setVisibility(View.GONE);
            } else {
                listEmptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void addDoc(Doc d) {
        ((QuotationsExpandableListAdapter) list.getExpandableListAdapter())
                .addDoc(d);
    }

    public void removeDoc(Doc d) {
        QuotationsExpandableListAdapter a = (QuotationsExpandableListAdapter) this.list
                .getExpandableListAdapter();
        a.removeDoc(d);
    }

    /**
     * Redraws with the adapter's current data; skipped while the fragment is not added.
     */
    public void notifyChange() {
        if (isAdded()) {
            ((QuotationsExpandableListAdapter) list.getExpandableListAdapter())
                    .notifyDataSetChanged();
        }
    }

    /**
     * Takes the new project and rebuilds the groups with the same filter as onCreateView, so
     * documents removed from p or left without quotations drop out.
     */
    public void notifyChange(Project p) {

        // Re-Create from current p, so we remove removed docs
        this.p = p;
        docsWithQuotations = new ArrayList<Doc>();
        ArrayList<Doc> docs = p.getPrimDocs();
        for (int i = 0; i < docs.size(); ++i) {
            ArrayList<Quotation> qs = docs.get(i).getQuotations();
            if (qs != null && qs.size() > 0) {
                docsWithQuotations.add(docs.get(i));
            }
        }
        if (isAdded()) {
            updateView();
        }

    }

    /**
     * Toggles list and empty layout, then hands the rebuilt groups to the adapter.
     */
    private void updateView() {
        if (docsWithQuotations != null && docsWithQuotations.size() > 0) {
            list.setVisibility(View.VISIBLE);
            listEmptyLayout.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            listEmptyLayout.setVisibility(View.VISIBLE);
        }
        ((QuotationsExpandableListAdapter) list.getExpandableListAdapter())
                .swapData(docsWithQuotations);
    }

    /**
     * Converts the flat position of the first visible row into a packed group/child position and
     * extracts its group index.
     */
    public int getFirstVisibleGroup() {
        int firstVis = list.getFirstVisiblePosition();
        long packedPosition = list.getExpandableListPosition(firstVis);
        return ExpandableListView
                .getPackedPositionGroup(packedPosition);
    }

    /**
     * Finds the group by equal document name, not by identity; if no name matches, groupPos stays
     * -1. The last argument of setSelectedChild asks to expand the group.
     */
    public void goTo(Doc d, int childPos) {
        QuotationsExpandableListAdapter a = (QuotationsExpandableListAdapter) this.list
                .getExpandableListAdapter();
        int groupCount = a.getGroupCount();
        int groupPos = -1;
        for (int i = 0; i < groupCount; i++) {
            Doc g = (Doc) a.getGroup(i);
            if (g.getName() != null && g.getName().equals(d.getName())) {
                groupPos = i;
                break;
            }
        }
        list.setSelectedChild(groupPos, childPos, true);
    }

}
