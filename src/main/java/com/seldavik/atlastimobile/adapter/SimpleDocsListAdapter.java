/*
 * Shows a project's documents as list rows, each with the document name, quotation and code
 * counts, creation date, a thumbnail and an icon for the media type. The row for the current
 * document is highlighted by comparing UUIDs. When a document has no thumbnail, or one is flagged
 * for update, the row shows an empty image and a thumbnail load starts. When that thumbnail is
 * reported ready, the whole list is redrawn so the row can read the document's thumbnail again.
 * swapData replaces the list contents in place, so the adapter keeps using the same list object.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class SimpleDocsListAdapter extends ArrayAdapter<Doc> {
	Context context;
	ArrayList<Doc> docs;
	Project p;
	Doc current;

	/**
	 * The same list object is passed to ArrayAdapter and stored in docs, so changes swapData makes
	 * to docs are the items the adapter shows.
	 */
	public SimpleDocsListAdapter(Context context, int resource, ArrayList<Doc> docs, Project p, Doc current) {
		super(context, resource, docs);
		this.context = context;
		this.docs = docs;
		this.p = p;
		this.current = current;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View listElement;

		// Recycled rows keep the background and images from their last use, so every branch below
		// sets them again instead of relying on the inflated defaults.
		if (convertView != null) {
			listElement = convertView;
		} else {
			LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			listElement = inflater.inflate(R.layout.docs_list_item_simple, parent, false);
		}

		TextView title = (TextView) listElement.findViewById(R.id.doc_name);
		TextView info = (TextView) listElement.findViewById(R.id.doc_info);
		ImageView icon = (ImageView) listElement.findViewById(R.id.docIcon);
		ImageView docTypeIcon = (ImageView) listElement.findViewById(R.id.docTypeIcon);

		if (docs != null && docs.get(position) != null) {
			Doc d = docs.get(position);
			// The current document is matched by UUID, not by object identity, so a reloaded copy
			// of it is still highlighted; current must not be null here.
			if (d.getUUID().equals(current.getUUID())) {
				listElement.setBackgroundColor(context.getResources().getColor(R.color.green));
			} else {
				// Resets a recycled row that may still be green from showing the current document.
				listElement.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stateful_list_element_frame));
			}



			title.setText(d.getName());
			ArrayList<Quotation> qs = d.getQuotations();
			ArrayList<Code> cs = Util.getAllCodesForDoc(d);

			String qsInfo = "";
			if (qs != null) {
				qsInfo = " Q:" + qs.size();
			}
			String csInfo = "";
			if (cs != null) {
				csInfo = " C:" + cs.size();
			}

			// A missing list leaves its part empty but keeps the separators, e.g. 3 quotations and
			// 5 codes give " Q:3 |  C:5 | date", and no quotation list gives " |  C:5 | date".
			info.setText(qsInfo + " | " + csInfo + " | " + d.getFormattedCDate());

			// SET ICON DETAILS
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A cached thumbnail is reused only while no update is requested; otherwise the image
			// is cleared first so a recycled row does not show another document's picture while
			// loading.
			if (d.getThumbnail() != null && !d.requestThumbUpdate) {
				icon.setImageBitmap(d.getThumbnail());
			} else {
				icon.setImageBitmap(null);

				loadDocThumb(d);

			}

			// set doc type
			if (d.getDataSource().getMime().contains("audio")) {
				docTypeIcon.setImageResource(R.drawable.icon_audio_doc);
			} else if (d.getDataSource().getMime().contains("video")) {
				docTypeIcon.setImageResource(R.drawable.icon_video_doc);
			} else if (d.getDataSource().getMime().contains("text")) {
				docTypeIcon.setImageResource(R.drawable.icon_txt_doc);
			} else if (d.getDataSource().getMime().contains("image")) {
				docTypeIcon.setImageResource(R.drawable.icon_img_doc);
			} else {
				docTypeIcon.setImageDrawable(null);
			}

		}
		return listElement;
	}

	private void loadDocThumb(Doc d) {
		new ThumbnailFactory(new ThumbnailFactory.ThumbnailListener() {

			@Override
			public void onOneProjectThumbnailReady(Project p) {}

			@Override
			public void onOneDocThumbnailReady(Doc d) {
				// Redraws every row rather than only this document's row, so getView reads the new
				// thumbnail from the document.
				notifyDataSetChanged();
			}

			@Override
			public void onHeaderReady(Bitmap bmp) {}

			@Override
			public void onAllDone(ArrayList<Project> ps) {}

			@Override
			public void onError(String message) {}
		}).loadDocThumbnail(p.getDocPath(d), d, context);
	}

	@Override
	public Doc getItem(int position) {
		return docs.get(position);
	}

	@SuppressWarnings("unchecked")
	public void swapData(ArrayList<Doc> newDocs) {
		// The incoming list is cloned before docs is cleared, because newDocs may be the same list
		// object; clearing it first would then leave nothing to add back.
		ArrayList<Doc> tmp = (ArrayList<Doc>) newDocs.clone();
		docs.clear();
		docs.addAll(tmp);
		notifyDataSetChanged();
	}

}
