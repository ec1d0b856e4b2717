/*
 * Shows one document's quotations in a grid and reacts to taps on them. If the document's MIME
 * type contains "video" or "audio", a tap asks the listener to play the quotation; for any other
 * type it asks the listener to show the quotation inside the document. When the document has no
 * quotations, the grid is hidden and a message picked by MIME type is shown instead. The document
 * and listener come from newInstance or, after re-creation, from the saved Bundle and the host
 * activity. updateData and swapData refresh the adapter after the view exists.
 */
package com.seldavik.atlastimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.adapter.QuotationsGridAdapter;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;

import java.util.ArrayList;

public class DocInfoQuotationsList extends Fragment {

    /**
     * Document whose quotations are listed; every view step reads it, so it must be non-null
     * before onCreateView.
     */
    Doc d;
    GridView qGrid;
    QuotationsListFragment.QuotationListListener listener;
    LinearLayout listEmptyLayout;
    TextView listEmptyText;

    /**
     * The arguments are stored in plain fields, not a Bundle, so they are lost when the system
     * re-creates the fragment; onCreate restores them.
     */
    public static DocInfoQuotationsList newInstance(Doc d, QuotationsListFragment.QuotationListListener listener) {
        DocInfoQuotationsList f = new DocInfoQuotationsList();
        f.d = d;
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the fields were not set directly. The host activity must implement
        // the listener, otherwise it is finished.
        if (savedInstanceState != null && d == null) {
            d = (Doc) savedInstanceState.get("atlas_document");
            if (getActivity() instanceof QuotationsListFragment.QuotationListListener) {
                listener = (QuotationsListFragment.QuotationListListener) getActivity();
            } else {
                getActivity().finish();
            }
            // Without a document nothing can be shown, so the activity is closed.
            if (d == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_doc_quotation_list, container, false);
        qGrid = (GridView) v.findViewById(R.id.qGrid);
        qGrid.setAdapter(buildAdapter());
        qGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // MIME substring decides the action: "audio/mpeg" leads to onPlayQuotation, while
                // "image/png" or "text/plain" leads to onShowQInDocFromQList with false.
                if (d.getDataSource().getMime().contains("video") ||
                        d.getDataSource().getMime().contains("audio")) {
                    listener.onPlayQuotation(getQuotation(pos));
                }
                else {
                    listener.onShowQInDocFromQList(getQuotation(pos),d,false);
                }
            }
        });
        listEmptyLayout = (LinearLayout)v.findViewById(R.id.emptyLayout);
        listEmptyText = (TextView)v.findViewById(R.id.emptyTxt);
        // The first match wins, in the order image, text, audio, video; a MIME type matching none
        // keeps the layout's own empty text.
        if (d.getDataSource().getMime().contains("image")){
            listEmptyText.setText(getString(R.string.no_quotations_in_doc_txt_img));
        }
        else if (d.getDataSource().getMime().contains("text")){
            listEmptyText.setText(getString(R.string.no_quotations_in_doc_txt_txt));
        }
        else if (d.getDataSource().getMime().contains("audio")){
            listEmptyText.setText(getString(R.string.no_quotations_in_doc_txt_audio));
        }
        else if (d.getDataSource().getMime().contains("video")){
            listEmptyText.setText(getString(R.string.no_quotations_in_doc_txt_vid));
        }
        // Runs after both the grid and the empty layout are found, because it toggles their
        // visibility.
        checkListEmpty();
        return v;
    }

    private void checkListEmpty(){
        // A null or empty quotation list counts as empty; the check uses the document's full list.
        if (d.getQuotations() == null || d.getQuotations().size() < 1){
            qGrid.setVisibility(View.GONE);
            listEmptyLayout.setVisibility(View.VISIBLE);
        }
        else{
            qGrid.setVisibility(View.VISIBLE);
            listEmptyLayout.setVisibility(View.GONE);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back.
        outState.putParcelable("atlas_document", d);
        super.onSaveInstanceState(outState);
    }

    private ListAdapter buildAdapter() {
        return  new QuotationsGridAdapter(getActivity(), R.layout.quotations_list_item,
                d, listener);
    }

    private Quotation getQuotation(int pos){
        // The position is resolved through the adapter, so it follows whatever data the adapter
        // currently holds.
        return ((QuotationsGridAdapter)qGrid.getAdapter()).getItem(pos);
    }

    /**
     * Needs the view to exist, since it goes through the grid's adapter.
     */
    public void updateData(Doc d){
        this.d = d;
        ((QuotationsGridAdapter)qGrid.getAdapter()).swapData(d);
        checkListEmpty();
    }

    public void swapData(ArrayList<Quotation> visibleQs){
        // Calls made while the fragment is not attached are ignored.
        if (isAdded()) {
            ((QuotationsGridAdapter) qGrid.getAdapter()).swapVisibleData(visibleQs);
            checkListEmpty();
        }
    }

    /**
     * Redraws the grid from the adapter's current data without replacing it.
     */
    public void notifyDataSetChanged(){
        ((QuotationsGridAdapter)qGrid.getAdapter()).notifyDataSetChanged();
    }

}
