/*
 * Backs the document list of one project. Each row shows a document's name, its quotation and code
 * counts with the creation date, a thumbnail, a type icon taken from the MIME type, and a
 * play/pause button for audio and video. Play state is read from the DocsListListener on every
 * bind, and taps on the popup, about and play buttons go to that listener. Thumbnails that are
 * missing or flagged for update are loaded through ThumbnailFactory, whose per-document callback
 * calls notifyDataSetChanged so the rows bind again. The docs list is shared with the ArrayAdapter
 * superclass, and swapData refills it in place.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.DocsListFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Project;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class DocsListAdapter extends ArrayAdapter<Doc> {
	
	Context context;
	DocsListFragment.DocsListListener listener;
	ArrayList<Doc> docs;
	/**
	 * Used only to resolve a document's file path when its thumbnail is loaded.
	 */
	Project p;
	
	public DocsListAdapter(Context context, DocsListFragment.DocsListListener listener, int resouirce, ArrayList<Doc> docs, Project p) {
		super(context, resouirce, docs);
		this.context = context;
		this.docs = docs;
		this.listener = listener;
		this.p = p;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View listElement = null;
		
		if (convertView != null) {
			listElement = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = inflater.inflate(R.layout.docs_list_item, parent, false);
		}
		
		RelativeLayout mainLayout = (RelativeLayout)listElement.findViewById(R.id.mainLayout);
		
		TextView title = (TextView)listElement.findViewById(R.id.doc_name);
		TextView info = (TextView)listElement.findViewById(R.id.doc_info);
		ImageView icon = (ImageView)listElement.findViewById(R.id.docIcon);
		ImageView docTypeIcon = (ImageView)listElement.findViewById(R.id.docTypeIcon);
		
		ImageButton popupButton = (ImageButton)listElement.findViewById(R.id.docPopupButton);			
		final ImageButton aboutButton = (ImageButton)listElement.findViewById(R.id.aboutDocButton);
		final ImageButton ppB = (ImageButton)listElement.findViewById(R.id.previewPlayButton);
		
		aboutButton.setFocusable(false);
		popupButton.setFocusable(false);
		ppB.setFocusable(false);
		
		// The popup handler reads the index from this tag, and the tag is reset on every bind, so
		// recycled buttons point at their current row.
		popupButton.setTag(position);
		popupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShowDocPopup(v, docs.get((Integer)v.getTag()));				
			}
		});
		
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShowDocDetails(docs.get(position), position);
			}
		});
		
		if (docs != null &&  docs.get(position) != null) {
			final Doc d = docs.get(position);
			title.setText(d.getName());
			
			ArrayList<Quotation> qs = d.getQuotations();
			ArrayList<Code> cs = Util.getAllCodesForDoc(d);
			
			// A null list leaves its part empty; 3 quotations and no code list give " Q:3 |  | "
			// followed by the date.
			String qsInfo = ""; 
			if (qs != null) {
				qsInfo = " Q:" + qs.size();
			}
			String csInfo = ""; 
			if (cs != null) {
				csInfo = " C:" + cs.size();
			}
			
			String infoString = qsInfo + " | " + csInfo + " | " + d.getFormattedCDate();
			
			info.setText(infoString);
			
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A bitmap flagged with requestThumbUpdate is replaced. The image is cleared first so
			// that a recycled row does not show another document's thumbnail while the load runs.
			if (d.getThumbnail() != null && d.requestThumbUpdate == false) {
				icon.setImageBitmap(d.getThumbnail());
			} else {
				icon.setImageBitmap(null);
				loadDocThumb(d);
			}
			
			
			// contains() matches any MIME type with "audio" or "video" in it, such as audio/mpeg
			// or video/mp4.
			if (d.getDataSource().getMime().contains("audio") || d.getDataSource().getMime().contains("video")) {
				ppB.setVisibility(View.VISIBLE);
				
				if (listener.isPreviewPlaying(d)) {
					ppB.setImageDrawable(context.getResources().getDrawable(R.drawable.av_pause));
				} else {
					ppB.setImageDrawable(context.getResources().getDrawable(R.drawable.av_play));
				}
				
				if (d.getDataSource().getMime().contains("audio")) {
					// For audio the icon flips at once, based on the state before the toggle. The
					// video handler only calls the listener, so its icon changes only when the row
					// is bound again.
					ppB.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							if (listener.isPreviewPlaying(d)) {
								((ImageButton)v).setImageDrawable(context.getResources().getDrawable(R.drawable.av_play));
							} else {
								((ImageButton)v).setImageDrawable(context.getResources().getDrawable(R.drawable.av_pause));
							}
							listener.onTogglePreviewPlay(d);
						}
					});
				} else {
					ppB.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							listener.onTogglePreviewPlay(d);
						}
					});
				}
			} else {
				ppB.setVisibility(View.GONE);
				// Clears the handler so that a recycled row from an audio or video document does
				// not keep it.
				ppB.setOnClickListener(null);
			}
			
			// Checked in this order, so a type naming both audio and video gets the audio icon.
			// Unmatched types get no icon.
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
			
			// The row of the playing document gets a solid grey background in place of the
			// selector drawable.
			if (listener.isPreviewPlaying(d)) {
				mainLayout.setBackgroundColor(context.getResources().getColor(R.color.dark_grey));
			} else {
				Drawable selector = context.getResources().getDrawable(R.drawable.stateful_list_element_bg);
				// Both branches set the background because rows are recycled, and a view that once
				// showed the playing document would otherwise stay grey.
				mainLayout.setBackgroundDrawable(selector);		
			}
		}

		
		return listElement;
	}
	
	/**
	 * Each call creates its own ThumbnailFactory. Of its callbacks only onOneDocThumbnailReady
	 * acts, and it refreshes the whole list so the new bitmap is picked up in getView.
	 */
	private void loadDocThumb(Doc d) {
		ThumbnailFactory tf = new ThumbnailFactory(new ThumbnailFactory.ThumbnailListener() {
			
			@Override
			public void onOneProjectThumbnailReady(Project p) {	
			}
			
			@Override
			public void onOneDocThumbnailReady(Doc d) {
				notifyDataSetChanged();
			}
			
			@Override
			public void onError(String message) {
			}
			
			@Override
			public void onAllDone(ArrayList<Project> ps) {				
			}
			
			@Override
			public void onHeaderReady(Bitmap bmp) {		
			}
		});
		tf.loadDocThumbnail(p.getDocPath(d), d, context);		
	}
	
	@Override
	public Doc getItem(int position) {
		return this.docs.get(position);
	}
	
	public void swapData(ArrayList<Doc> newDocs) {
		// Copies newDocs first so that passing the adapter's own list, which clear() would empty,
		// still works.
		ArrayList<Doc> tmp = new ArrayList<Doc>(newDocs);
		docs.clear();
		docs.addAll(tmp);
		notifyDataSetChanged();
	}
}
