/*
 * Shows a document's quotations as list rows with a name, a time range for audio and video, a
 * comma-separated line of code names colored through HTML, and a thumbnail. As in the grid
 * adapter, the constructor opens a region decoder for image documents, starts a bulk thumbnail
 * load and releases the decoder when that load finishes. Until then, isLoadingThumbnails stops
 * getView from asking for single thumbnails. Row buttons forward to the QuotationListListener,
 * which may be null.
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
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

import java.io.IOException;
import java.util.ArrayList;

public class QuotationsListAdapter extends ArrayAdapter<Quotation> {

	ArrayList<Quotation> quotations;
	Context context;
	Doc d;
	/**
	 * Region decoder for image documents, passed to the thumbnail loads; it is null for other
	 * types, when opening fails, or after the bulk load.
	 */
	BitmapRegionDecoder bmrd = null;
	
	QuotationsListFragment.QuotationListListener listener;
	/**
	 * Set true in the constructor and cleared only when the bulk load reports completion.
	 */
	boolean isLoadingThumbnails = false;

	public QuotationsListAdapter(Context context, int resource, Doc d, QuotationsListFragment.QuotationListListener listener) {
		super(context, resource, d.getQuotations());
		this.listener = listener;
		// getCount, getItem and the click handlers read this field; swapData replaces it.
		this.quotations = d.getQuotations();
		this.context = context;
		this.d = d;
		
		// A failed open prints the IOException and leaves bmrd null.
		if (d.getDataSource().getMime().contains("image")) {
			try {// BitmapRegionDecoder is available from API 10 onwards
				bmrd = BitmapRegionDecoder.newInstance(
						Util.getDocPath(context, d),
						true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		isLoadingThumbnails = true;
		ThumbnailFactory.loadAllQuotationThumbs(context,
				new ThumbnailFactory.QuotationThumbnailListener() {
					@Override
					public void onOneThumbLoaded() {
						// Redraw so the row whose thumbnail arrived shows it.
						notifyDataSetChanged();
					}

					@Override
					public void onAllThumbsLoaded() {
						notifyDataSetChanged();
						isLoadingThumbnails = false;
						// The decoder is released once the bulk load is done; later single loads get
						// null and open their own.
						if (bmrd != null) {
							bmrd.recycle();
							bmrd = null;
						}
					}
				}, bmrd,
				d);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View listElement;
		// A recycled row keeps the previous quotation's text, colors and images, so each is set
		// again below.
		if (convertView != null) {
			listElement = convertView;
		} else { // inflate row layout
			LayoutInflater l = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = l.inflate(R.layout.quotations_list_item, parent,
					false);
		}

		final TextView codesTxt = (TextView) listElement
				.findViewById(R.id.codes_txt);
		final TextView title = (TextView) listElement
				.findViewById(R.id.quotation_name);
		final TextView info = (TextView) listElement
				.findViewById(R.id.quotation_info);
		final ImageView qThumb = (ImageView) listElement
				.findViewById(R.id.quotationGalleryImage);

		ImageButton linkButton = (ImageButton) listElement
				.findViewById(R.id.quotationPopupButton);
		linkButton.setFocusable(false);
		// The click handler reads the document back from the tag and takes the quotation at this
		// position from the document's own list, not from the quotations field.
		linkButton.setTag(d);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Doc d = (Doc) v.getTag();
				ArrayList<Quotation> qs = d.getQuotations();
				listener.onShowQuotationPopup(v, qs.get(position), d);
			}
		});

		ImageButton aboutButton = (ImageButton) listElement
				.findViewById(R.id.aboutQuotationButton);

		// Without a listener there is nowhere to show details, so the button is hidden.
		if (listener == null) {
			aboutButton.setVisibility(View.GONE);
		}

		aboutButton.setFocusable(false);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShowQuotationDetails(
							quotations.get(position), false);
				}
			}
		});

		if (this.quotations != null && this.quotations.get(position) != null) {
			Quotation q = this.quotations.get(position);

			// Unlike the grid, the title stays visible and shows an italic "no name" when the name
			// is empty.
			if (q.getName() != null && q.getName().length() > 0
					&& !"".equals(q.getName())) {
				title.setTextColor(context.getResources().getColor(
						R.color.atlas_txt_main));
				title.setTypeface(null, Typeface.BOLD);
				title.setText(q.getName());
			} else {
				title.setTypeface(null, Typeface.ITALIC);
				title.setTextColor(context.getResources().getColor(
						R.color.atlas_txt_secondary));
				title.setText("no name");
			}

			if (d.getDataSource().getMime().contains("audio")
					|| d.getDataSource().getMime().contains("video")) {
				// Start and end times are each formatted with Util.getTimeString and joined with "
				// - ".
				info.setText(Util.getTimeString(q.getStartTime()) + " - "
						+ Util.getTimeString(q.getEndTime()));
				info.setVisibility(View.VISIBLE);
			} else {
				info.setText("");
				// The info line is hidden for other types and shown again for audio or video, so a
				// recycled row does not stay hidden.
				info.setVisibility(View.GONE);
			}

			// use html to color-code the code strings
			ArrayList<Code> cs = q.getCodes();
			if (cs != null && cs.size() > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				for (int x = 0; x < cs.size(); ++x) {
					Code c = cs.get(x);
					// Every code but the last gets ", " inside its font tag, and a code with color
					// -1 is drawn in the main text color. For codes A with a color and B at -1,
					// the result is two font tags: "A, " in A's color and "B" in the main text
					// color.
					if (x < cs.size() - 1) { // if not last, add comma and space
												// after
						// color is not -1 (default color)
						if (c.getColor() != -1) {
							// Names are HTML-encoded, so a name containing < or & shows literally
							// instead of breaking the markup.
							sb.append("<font color=\"#"
									+ Util.getHexStringOfInt(c.getColor(), false)
									+ "\">" + TextUtils.htmlEncode(c.getName()) + ", </font>");
						} else {
							sb.append("<font color=\"#"
									+ Util.getHexStringOfInt(context
											.getResources().getColor(
													R.color.atlas_txt_main),
											false) + "\">" + TextUtils.htmlEncode(c.getName())
									+ ", </font>");
						}
					} else { // if last, don't add comma and space after
						// color is not -1 (default color)
						if (c.getColor() != -1) {
							sb.append("<font color=\"#"
									+ Util.getHexStringOfInt(c.getColor(), false)
									+ "\">" + TextUtils.htmlEncode(c.getName()) + "</font>");
						} else {
							sb.append("<font color=\"#"
									+ Util.getHexStringOfInt(
											context.getResources().getColor(
													R.color.atlas_txt_main),
											false) + "\">" + TextUtils.htmlEncode(c.getName())
									+ "</font>");
						}
					}
				}
				sb.append("</html>");
				String codeHtml = sb.toString();
				codesTxt.setText(Html.fromHtml(codeHtml));
				codesTxt.setVisibility(View.VISIBLE);
			} else {
				// With no codes the line is cleared but kept visible.
				codesTxt.setText("");
				codesTxt.setVisibility(View.VISIBLE);
			}

			// get thumbnail
			Bitmap thumb = q.getThumbnail();
			// A single thumbnail load starts only for a missing thumbnail after the bulk load has
			// ended; the decoder passed is then null.
			if (thumb == null && isLoadingThumbnails == false) {
				ThumbnailFactory.loadOneQThumb(context,
						new ThumbnailFactory.QuotationThumbnailListener() {
							@Override
							public void onOneThumbLoaded() {
								notifyDataSetChanged();
							}

							@Override
							public void onAllThumbsLoaded() {
								// nothing
							}
						}, bmrd,
						d, q);
			}
			ImageView filmRollTop = (ImageView) listElement
					.findViewById(R.id.filmRoll_top);
			ImageView filmRollBottom = (ImageView) listElement
					.findViewById(R.id.filmRoll_bottom);

			if (d.getDataSource().getMime().contains("video")) {
				filmRollTop.setVisibility(View.VISIBLE);
				filmRollBottom.setVisibility(View.VISIBLE);
			} else {
				filmRollTop.setVisibility(View.GONE);
				filmRollBottom.setVisibility(View.GONE);
			}
			
			// Audio rows show an audio icon behind the thumbnail. Other rows clear the background,
			// using setBackground on Jelly Bean and later and setBackgroundDrawable before.
			if (d.getDataSource().getMime().contains("audio")) {
				qThumb.setBackgroundResource(R.drawable.icon_audio_doc);
			} else {
				if (Util.isJellyBeanOrHigher()) {
					qThumb.setBackground(null);
				} else {
					qThumb.setBackgroundDrawable(null);
				}
			}

			// A null thumbnail clears the image left by a recycled row.
			qThumb.setImageBitmap(thumb);

		}
		return listElement;
	}

	/**
	 * Reads from the quotations field so a list set by swapData takes effect.
	 */
	@Override
	public Quotation getItem(int position) {
		return quotations.get(position);
	}

	@Override
	public int getCount() {
		return quotations.size();
	}

	/**
	 * Replaces the document and its list; the decoder and loading state are left as they are.
	 */
	public void swapData(Doc d) {
		this.d = d;
		quotations = d.getQuotations();
		notifyDataSetChanged();
	}
}
