/*
 * Binds a flat list of quotations to rows of the quotations_list_item layout, showing a name, an
 * optional parent-document note and a comma-separated, colour-coded list of code names rendered
 * from HTML. getView reuses a recycled row when one is passed in. It hides the popup and about
 * buttons and the film-roll strips, and sets the thumbnail straight from the quotation without
 * requesting one. getCount and getItem read the adapter's own qs list. swapData refills that list
 * and calls notifyDataSetChanged so the list view redraws.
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.QuotationsListFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.Util;

import java.util.ArrayList;

public class QuotationListAdapterCodeDetails extends ArrayAdapter<Quotation>{
	ArrayList<Quotation> qs;
	Context context;
	/**
	 * When true, each row's info line shows the quotation's parent document.
	 */
	boolean inCodeDetailFragment = false;
	BitmapRegionDecoder bmrd;
	QuotationsListFragment.QuotationListListener listener;
	boolean isLoadingThumbnails = false;
	
	public QuotationListAdapterCodeDetails(Context context, int textViewResourceId,
			 ArrayList<Quotation> qs, boolean inCodeDetails, QuotationsListFragment.QuotationListListener listener) {
		super(context, textViewResourceId, qs);
		this.qs = qs;
		this.context = context;
		this.inCodeDetailFragment = inCodeDetails;
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listElement;
		// A non-null convertView is a row that scrolled off screen; reusing it avoids inflating a
		// new layout, but every widget set below keeps the old row's state until it is set again.
		if (convertView != null)
			listElement = convertView;
		else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listElement = inflater.inflate(R.layout.quotations_list_item, parent, false);
        }
		
		TextView title = (TextView) listElement.findViewById(R.id.quotation_name);
		TextView info = (TextView) listElement.findViewById(R.id.quotation_info);
		TextView codesTxt = (TextView) listElement.findViewById(R.id.codes_txt);		
		final ImageView qThumb = (ImageView) listElement.findViewById(R.id.quotationGalleryImage);
		
		ImageButton popupButton = (ImageButton) listElement.findViewById(R.id.quotationPopupButton);
		popupButton.setFocusable(false);
		popupButton.setVisibility(View.GONE);
		
		ImageButton aboutButton = (ImageButton) listElement.findViewById(R.id.aboutQuotationButton);
		aboutButton.setFocusable(false);
		aboutButton.setVisibility(View.GONE);
		
		// A null or empty list or a null entry returns the row after only the buttons are hidden,
		// so its texts keep whatever they last held.
		if (qs == null || qs.size() <= 0 || qs.get(position) == null)
			return listElement;
				
		Quotation q = qs.get(position);
					
		// A null or empty name falls back to an italic "no name" in the secondary colour. Typeface
		// and colour are set on both branches because a recycled row may carry the other style.
		if (q.getName() != null && q.getName().length() > 0 && !"".equals(q.getName())) {
			title.setTextColor(context.getResources().getColor(R.color.atlas_txt_main));
			title.setTypeface(null, Typeface.BOLD);
			title.setText(q.getName());
		} else {
			title.setTypeface(null, Typeface.ITALIC);
			title.setTextColor(context.getResources().getColor(R.color.atlas_txt_secondary));
			title.setText("no name");
		}
		
		if (inCodeDetailFragment)
			info.setText("(open in doc: " + q.getParentDocument() + ")");
		
		// Add codes
		ArrayList<Code> cs = q.getCodes();
		if (cs != null && cs.size() > 0) {			
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			// Each code becomes a font tag coloured with its own colour, or with atlas_txt_main
			// when its colour is -1, and every code but the last gets a trailing ", ". For codes A
			// (coloured) and B (colour -1) the text becomes <html><font color="#…">A, </font><font
			// color="#…">B</font></html>. htmlEncode keeps characters such as < or & in a name
			// from being read as markup.
			for (int i = 0; i < cs.size(); i++) {
				Code c = cs.get(i);
				if (i < cs.size() - 1) {
					if (c.getColor() != -1)
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(c.getColor(), false) + "\">" + TextUtils.htmlEncode(c.getName()) + ", </font>");
					else
						sb.append( "<font color=\"#" + Util.getHexStringOfInt(context.getResources().getColor(R.color.atlas_txt_main),false) + "\">" + TextUtils.htmlEncode(c.getName()) + ", </font>");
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
			codesTxt.setText("");
			codesTxt.setVisibility(View.VISIBLE);
		}
		
		// Get the quotation thumbnail
		final Bitmap thumb = q.getThumbnail();
		
		final ImageView filmRollTop = (ImageView) listElement.findViewById(R.id.filmRoll_top);
		final ImageView filmRollBottom = (ImageView) listElement.findViewById(R.id.filmRoll_bottom);
		
		filmRollTop.setVisibility(View.GONE);
		filmRollBottom.setVisibility(View.GONE);

		// Set even when the thumbnail is null, which clears a bitmap a recycled row may still
		// show.
		qThumb.setImageBitmap(thumb);
		
		return listElement;
	}
	
	@Override
	public int getCount() {
		if (qs != null)
			return qs.size();
		else
			return 0;
	}
	
	@Override
	public Quotation getItem(int position) {
		if (qs != null)
			return qs.get(position);
		else return null;
	}
	
	/**
	 * Clears and refills the existing list in place and then notifies. newQs must not be null,
	 * since addAll throws on it.
	 */
	public void swapData(ArrayList<Quotation> newQs) {
		if (qs != null) {
			qs.clear();
		} else {
			qs = new ArrayList<Quotation>();
		}
		qs.addAll(newQs);
		notifyDataSetChanged();
	}
}
