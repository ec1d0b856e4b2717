/*
 * Feeds an ExpandableListView with one group per document and one child row per quotation in that
 * document's list. Group rows show the document name. Child rows show the quotation name, a
 * start–end time for audio and video documents, colour-coded code names, a thumbnail and buttons
 * whose clicks reach the QuotationListListener as popup, details or play requests. Missing
 * thumbnails are requested from ThumbnailFactory, whose callback calls notifyDataSetChanged so the
 * row is bound again. addDoc, removeDoc and swapData change the docs list and then notify, while
 * addQuotation changes it without notifying.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.QuotationsListFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class QuotationsExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Group data: every group index below is a position in this list, and each Doc's
	 * getQuotations() list supplies its children.
	 */
	ArrayList<Doc> docs; // data
	ArrayList<Doc> videoDocs;

	Context context;
	BitmapRegionDecoder bmrd;
	/**
	 * Checked before a thumbnail is requested; while it is false, every bind of a row without a
	 * thumbnail issues a request.
	 */
	boolean isLoadingThumbnails = false;
    QuotationsListFragment.QuotationListListener listener;
	
	public QuotationsExpandableListAdapter(Context context,
			ArrayList<Doc> docs,
            QuotationsListFragment.QuotationListListener listener) {
		super();
		this.docs = docs;
		this.context = context;
        this.listener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Doc d = docs.get(groupPosition);
		return d.getQuotations().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0; hasStableIds returns false, so the list view does not use
		// ids to track rows.
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		View childElement;
        if (convertView != null)
            childElement = convertView;
        else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childElement = inflater.inflate(R.layout.quotations_list_item, parent, false);
        }
		
		final Doc d = docs.get(groupPosition);
		final ArrayList<Quotation> qs = d.getQuotations();
		
		final ImageView qThumb = (ImageView) childElement.findViewById(R.id.quotationGalleryImage);
		
		ImageButton popupButton = (ImageButton) childElement.findViewById(R.id.quotationPopupButton);
		popupButton.setFocusable(false);
		// The Doc is stored as the tag and read back at click time. The click listener is replaced
		// on each bind, so the childPosition it captured matches the row's current position even
		// for a recycled view.
		popupButton.setTag(d);
		popupButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
                Doc d = (Doc) v.getTag();
                ArrayList<Quotation> qs = d.getQuotations();
                listener.onShowQuotationPopup(v, qs.get(childPosition), d);
			}
		});
		
		ImageButton aboutBtn = (ImageButton) childElement.findViewById(R.id.aboutQuotationButton);
		aboutBtn.setFocusable(false);
		aboutBtn.setTag(d);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Doc d = (Doc) v.getTag();
                ArrayList<Quotation> qs = d.getQuotations();
                listener.onShowQuotationDetails(qs.get(childPosition), false);
            }
        });
		
		final ImageButton playQBtn = (ImageButton) childElement.findViewById(R.id.playQuotationButton);
		// The play button shows only when the document MIME type contains "audio" or "video" as a
		// substring, e.g. "video/mp4" shows it and "image/jpeg" hides it. getDataSource() must not
		// be null here.
		if (!d.getDataSource().getMime().contains("audio") && !d.getDataSource().getMime().contains("video"))
			playQBtn.setVisibility(View.GONE);
		else {
			playQBtn.setVisibility(View.VISIBLE);
			playQBtn.setFocusable(false);
			playQBtn.setTag(d);
					
			playQBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Doc d = (Doc) v.getTag();
                    ArrayList<Quotation> qs = d.getQuotations();
                    listener.onPlayQuotation(qs.get(childPosition));
                }
            });
		}
		
		TextView tName = (TextView) childElement.findViewById(R.id.quotation_name);
		TextView tInfo = (TextView) childElement.findViewById(R.id.quotation_info);
		TextView codesTxt = (TextView) childElement.findViewById(R.id.codes_txt);
		
		Quotation q = qs.get(childPosition);
		
		if (q.getName() != null && q.getName().length() > 0 && !"".equals(q.getName())) {
			tName.setTextColor(context.getResources().getColor(R.color.atlas_list_element_txt_main));
			tName.setTypeface(null, Typeface.BOLD);
			tName.setText(q.getName());
		} else {
			tName.setTypeface(null, Typeface.ITALIC);
			tName.setTextColor(context.getResources().getColor(R.color.atlas_list_element_txt_secondary));
			tName.setText("no name");
		}
		
		if (!d.getDataSource().getMime().contains("audio") && !d.getDataSource().getMime().contains("video")) {
			tInfo.setText("");
			// Info is hidden for non-media documents; the media branch shows it again, so a
			// recycled view hidden here does not stay hidden.
			tInfo.setVisibility(View.GONE);
		} else {
			// For media documents the info line is the start and end times, each formatted by
			// Util.getTimeString and joined by " - ".
			tInfo.setText(Util.getTimeString(q.getStartTime()) + " - " + Util.getTimeString(q.getEndTime()));
			tInfo.setVisibility(View.VISIBLE);
		}
		
		// Add codes
		ArrayList<Code> cs = q.getCodes();
		if (cs != null && cs.size() > 0) {			
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			// -1 means the code has no colour of its own, so atlas_txt_main is used instead. Every
			// code but the last ends with "," and no space, and names are HTML-escaped before
			// being wrapped in font tags.
			for (int i = 0; i < cs.size(); i++) {
				Code c = cs.get(i);
				if (i < cs.size() - 1) {
					if (c.getColor() != -1)
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(c.getColor(), false) + "\">" + TextUtils.htmlEncode(c.getName()) + ",</font>");
					else
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(context.getResources().getColor(R.color.atlas_txt_main),false) + "\">" + TextUtils.htmlEncode(c.getName()) + ",</font>");
				} else {
					if (c.getColor() != -1)
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(c.getColor(), false) + "\">" + TextUtils.htmlEncode(c.getName()) +"</font>");
					else
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(context.getResources().getColor(R.color.atlas_txt_main),false) + "\">" + TextUtils.htmlEncode(c.getName()) + "</font>");
				}
			}
			sb.append("</html>");
			String codeHtml = sb.toString();
			codesTxt.setText(Html.fromHtml(codeHtml));
			codesTxt.setVisibility(View.VISIBLE);
		} else {
			// A quotation without codes shows the literal text "no codes".
			codesTxt.setText("no codes");
			codesTxt.setVisibility(View.VISIBLE);
		}

		// Get the quotation thumbnail
		final Bitmap thumb = q.getThumbnail();
		
		// If there is no thumbnail yet we request a thumbnail job
		if (thumb == null && !isLoadingThumbnails) {
			// The request passes bmrd, the document and the quotation. Only onOneThumbLoaded acts:
			// it calls notifyDataSetChanged, so getChildView runs again and reads getThumbnail()
			// anew.
			ThumbnailFactory.loadOneQThumb(context, new ThumbnailFactory.QuotationThumbnailListener() {

				@Override
				public void onOneThumbLoaded() { // Once the job is done we refresh the adapter to display it
					notifyDataSetChanged();					
				}

				@Override
				public void onAllThumbsLoaded() {
				}			
				
			}, bmrd, d, q);
					
		}
		
		final ImageView filmRollTop = (ImageView) childElement.findViewById(R.id.filmRoll_top);
		final ImageView filmRollBottom = (ImageView) childElement.findViewById(R.id.filmRoll_bottom);
		
		// The film-roll strips frame the thumbnail only for video documents; the else branch hides
		// them again on recycled rows.
		if (d.getDataSource().getMime().contains("video")) {
			filmRollTop.setVisibility(View.VISIBLE);
			filmRollBottom.setVisibility(View.VISIBLE);
		} else {
			filmRollTop.setVisibility(View.GONE);
			filmRollBottom.setVisibility(View.GONE);			
		}
				
		if (d.getDataSource().getMime().contains("audio")) {
			qThumb.setBackgroundResource(R.drawable.icon_audio_doc);
		} else {
			// View.setBackground exists only from API 16 (Jelly Bean), and older releases need
			// setBackgroundDrawable, hence the runtime check. Clearing the background removes an
			// audio icon left on a recycled row.
			if (Util.isJellyBeanOrHigher())
				qThumb.setBackground(null);
			else
				qThumb.setBackgroundDrawable(null);
		}
		// A null thumbnail is set too, clearing any stale bitmap while a request is pending.
		qThumb.setImageBitmap(thumb);
		
		return childElement;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Doc d = docs.get(groupPosition);
		// The child count is the size of the doc's quotation list, so getQuotations() must not
		// return null for any doc in docs.
		return d.getQuotations().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return docs.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return docs.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// The group header shows only the document name; the same layout is reused through
		// convertView.
		final Doc d = docs.get(groupPosition);
		View groupElement;
        if (convertView != null)
            groupElement = convertView;
        else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupElement = inflater.inflate(R.layout.quotations_list_group_item, parent, false);
        }
		TextView t = (TextView) groupElement.findViewById(R.id.quotationGroupName);
		t.setText(d.getName());

		return groupElement;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	/**
	 * Appends q to every doc whose name equals d's name, so repeated names put it into more than
	 * one group. No notification is sent here, so rows change only on a later
	 * notifyDataSetChanged.
	 */
	public void addQuotation(Doc d, Quotation q) {
		for (int i = 0; i < docs.size(); i++) {
			if (docs.get(i).getName().equals(d.getName())) {
				docs.get(i).getQuotations().add(q);
			}
		}
	}
	
	public void addDoc(Doc d) {
		ArrayList<Quotation> qs = d.getQuotations();
		
		// Docs with a null or empty quotation list are dropped, so no group appears without
		// children.
		if (qs != null && qs.size() > 0) {
			docs.add(d);
			notifyDataSetChanged();
		}
	}
	
	public void removeDoc(Doc d) {
		// Removes only the first doc with a matching name, then notifies whether or not anything
		// was removed.
		for (int i = 0; i < docs.size(); i++) {
			if (d.getName().equals(docs.get(i).getName())) {
				docs.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public void swapData(ArrayList<Doc> newDocs) {
		// Clears and refills the existing list in place, so the list passed to the constructor
		// stays the one read; newDocs must not be null.
		docs.clear();
		docs.addAll(newDocs);
		notifyDataSetChanged();
	}
}
