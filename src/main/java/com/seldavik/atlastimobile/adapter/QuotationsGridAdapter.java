/*
 * Shows a document's quotations as grid cells. Each cell has an optional bold name, a thumbnail,
 * media badges and one color swatch per colored code, and the user can sort the cells with
 * comparators chosen by mime type. The constructor opens a region decoder for image documents and
 * starts a bulk thumbnail load that refreshes the grid after each thumbnail. While that load runs,
 * isLoadingThumbnails keeps getView from requesting single thumbnails; once it ends, the decoder
 * is released. Callbacks go to the fragment through the QuotationListListener, which may be null;
 * then the details button is hidden and no cell shows as selected.
 */
package com.seldavik.atlastimobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldavik.atlastimobile.R;
import com.seldavik.atlastimobile.fragments.QuotationsListFragment;
import com.seldavik.atlastimobile.model.Code;
import com.seldavik.atlastimobile.model.Doc;
import com.seldavik.atlastimobile.model.Quotation;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.model.comparators.AudioVideoQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.model.comparators.ImageQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.model.comparators.ImageQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.model.comparators.TextQuotationComparatorDateAsc;
import com.seldavik.atlastimobile.model.comparators.TextQuotationComparatorLocAsc;
import com.seldavik.atlastimobile.util.ThumbnailFactory;
import com.seldavik.atlastimobile.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class QuotationsGridAdapter extends ArrayAdapter<Quotation> {

	/**
	 * The list that getView, getItem and getCount read; swapData and swapVisibleData replace it,
	 * and sortQuotations reorders it in place.
	 */
	ArrayList<Quotation> quotations;
	Context context;
	/**
	 * Region decoder over the image document, shared with the thumbnail loads; it stays null for
	 * other mime types or when opening fails.
	 */
	BitmapRegionDecoder bmrd = null;
	/**
	 * True from the constructor until the bulk load reports all thumbnails loaded; while it is
	 * set, getView starts no single-thumbnail loads.
	 */
	boolean isLoadingThumbnails = false;
	Doc d;
	/**
	 * The last sort applied, so sortQuotations can skip a repeated request for the same order.
	 */
	int currentQSort = Quotation.SORT_BY_DEFAULT;

	QuotationsListFragment.QuotationListListener listener;

	public QuotationsGridAdapter(Context context, int textViewResourceId, Doc d, QuotationsListFragment.QuotationListListener listener) {
		super(context, textViewResourceId, d.getQuotations());
		this.listener = listener;
		this.quotations = d.getQuotations();
		this.context = context;
		this.d = d;

		// Only image documents get a decoder; a failed open prints the IOException and leaves bmrd
		// null, so the bulk load receives null.
		if (d.getDataSource().getMime().contains("image")) {
			try {// BitmapRegionDecoder is available from API 10 onwards
				this.bmrd = BitmapRegionDecoder.newInstance(Util.getDocPath(context, d),
						true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Set before the load starts so rows drawn in the meantime don't start their own loads.
		isLoadingThumbnails = true;
		ThumbnailFactory.loadAllQuotationThumbs(context,
				new ThumbnailFactory.QuotationThumbnailListener() {
					@Override
					public void onOneThumbLoaded() {
						// Redraw so the cell whose thumbnail just arrived picks it up in getView.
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
		// A recycled cell still shows the previous quotation, so every view it holds is reset
		// below.
		if (convertView != null) {
			listElement = convertView;
		} else { // inflate row layout
			LayoutInflater l = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listElement = l.inflate(R.layout.quotation_grid_item, parent, false);
		}

		final TextView title = (TextView) listElement
				.findViewById(R.id.quotation_name);
		// Swatches are added on each call, so the container is emptied first; otherwise a recycled
		// cell would keep the last quotation's swatches and gain more.
		LinearLayout codesContainer = (LinearLayout) listElement
				.findViewById(R.id.codesContainer);
		// remove all code-color imageviews
		codesContainer.removeAllViews();

		final ImageView qThumb = (ImageView) listElement
				.findViewById(R.id.quotationGalleryImage);

		// attach listener to popup button
		ImageButton linkButton = (ImageButton) listElement
				.findViewById(R.id.quotationPopupButton);
		linkButton.setFocusable(false);
		// The document rides on the button tag and is read back in the click handler, which pairs
		// it with the quotation at this position in the current list.
		linkButton.setTag(d);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Doc d = (Doc) v.getTag();
				// position is the one captured when this cell was last bound; each rebinding
				// replaces the listener.
				listener.onShowQuotationPopup(v, quotations.get(position), d);
			}
		});

		ImageButton aboutButton = (ImageButton) listElement
				.findViewById(R.id.aboutQuotationButton);
		aboutButton.setFocusable(false);

		// Without a listener there is nowhere to show details, so the button is hidden.
		if (listener == null) {
			aboutButton.setVisibility(View.GONE);
		}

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

			// An empty name hides the title entirely; the italic "no name" text is set but not
			// shown in the grid.
			if (q.getName() != null && q.getName().length() > 0
					&& !"".equals(q.getName())) {
				title.setTextColor(context.getResources().getColor(
						R.color.atlas_txt_main));
				title.setTypeface(null, Typeface.BOLD);
				title.setText(q.getName());
				title.setVisibility(View.VISIBLE);
			} else {
				title.setTypeface(null, Typeface.ITALIC);
				title.setTextColor(context.getResources().getColor(
						R.color.atlas_txt_secondary));
				title.setText("no name");
				title.setVisibility(View.GONE);
			}

			// background color based on selection state
			if (listener != null && listener.isQSelected(q)) {
				listElement.setBackgroundColor(context.getResources().getColor(
						R.color.atlas_list_element_frame_clicked));
			} else {
				listElement.setBackgroundColor(context.getResources().getColor(
						R.color.atlas_list_element_frame));
			}

			// get thumbnail
			Bitmap thumb = q.getThumbnail();
			// A thumbnail is requested when it is missing or flagged for update, but only after
			// the bulk load is done; by then bmrd has been released, so the load gets null.
			if ((thumb == null || q.requestThumbUpdate)
					&& isLoadingThumbnails == false) {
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
			ImageView playQIcon = (ImageView) listElement
					.findViewById(R.id.playQIcon);

			// Video cells get film-roll strips and a play icon, audio cells only the play icon,
			// and anything else neither; each branch sets every badge so recycled cells don't keep
			// old ones.
			if (d.getDataSource().getMime().contains("video")) {
				filmRollTop.setVisibility(View.VISIBLE);
				filmRollBottom.setVisibility(View.VISIBLE);
				playQIcon.setVisibility(View.VISIBLE);
			} else {
				filmRollTop.setVisibility(View.GONE);
				filmRollBottom.setVisibility(View.GONE);
				if (d.getDataSource().getMime().contains("audio")) {
					playQIcon.setVisibility(View.VISIBLE);
				} else {
					playQIcon.setVisibility(View.GONE);
				}
			}

			ViewGroup.LayoutParams lpThumb = qThumb.getLayoutParams();
			lpThumb.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// A null thumbnail clears the image left by a recycled cell.
			qThumb.setImageBitmap(thumb);


			// go through codes and add the image views dynamically
			if (q.getCodes() != null && q.getCodes().size() > 0) {
				for (int i = 0; i < q.getCodes().size(); ++i) {
					// Codes with color -1 get no swatch. For example, three codes with one at -1
					// give two 30dp squares that share the row width equally through weight 1,
					// each with 2px margins.
					if (q.getCodes().get(i).getColor() != -1) {
						ImageView civ = new ImageView(context);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								(int) Util.convertDpToPixel(30, context),
								(int) Util.convertDpToPixel(30, context));
						lp.weight = 1.0f;
						lp.rightMargin = 2;
						lp.leftMargin = 2;
						civ.setLayoutParams(lp); // causes layout update
						civ.setBackgroundColor(q.getCodes().get(i).getColor());
						// also update linear layout
						codesContainer.addView(civ);
					}
				}
			}

		}
		return listElement;

	}
	
	/**
	 * Reads from quotations rather than the superclass list, so swapped or filtered lists take
	 * effect.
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
	 * Replaces the document and its list together; the decoder and bulk-load state stay as they
	 * are.
	 */
	public void swapData(Doc d) {
		this.d = d;
		quotations = d.getQuotations();
		notifyDataSetChanged();
	}

	/**
	 * Shows a subset of quotations without changing d, which the popup button still passes along.
	 */
	public void swapVisibleData(ArrayList<Quotation> visibleQs) {
		quotations = visibleQs;
		notifyDataSetChanged();
	}


	/**
	 * Sorts the shown list in place, then stores it on the document with setQuotations; calling
	 * again with the current sort does nothing. The mime type picks the comparator family: the
	 * default order is by location for text, audio and video, and by date for images. If the mime
	 * type matches none of text, image, audio or video, or type is not one of the three constants,
	 * the list stays unsorted but is still stored, and currentQSort still becomes type.
	 */
	public void sortQuotations(int type) {
		if (this.currentQSort != type) {
			switch (type) {
			case Quotation.SORT_BY_DEFAULT:
				if (d.getDataSource().getMime().contains("text")) {
					Collections.sort(quotations, new TextQuotationComparatorLocAsc());
				} else if (d.getDataSource().getMime().contains("image")) {
					Collections.sort(quotations, new ImageQuotationComparatorDateAsc());
				} else if (d.getDataSource().getMime().contains("audio") || d.getDataSource().getMime().contains("video")) {
					Collections.sort(quotations, new AudioVideoQuotationComparatorLocAsc());
				}
				break;
			case Quotation.SORT_BY_CREATION_DATE_ASC:
				if (d.getDataSource().getMime().contains("text")) {
					Collections.sort(quotations, new TextQuotationComparatorDateAsc());
				} else if (d.getDataSource().getMime().contains("image")) {
					Collections.sort(quotations, new ImageQuotationComparatorDateAsc());
				} else if (d.getDataSource().getMime().contains("audio") || d.getDataSource().getMime().contains("video")) {
					Collections.sort(quotations, new AudioVideoQuotationComparatorDateAsc());
				}
				break;
			case Quotation.SORT_BY_LOC_IN_DOC_ASC:
				if (d.getDataSource().getMime().contains("text")) {
					Collections.sort(quotations, new TextQuotationComparatorLocAsc());
				} else if (d.getDataSource().getMime().contains("image")) {
					Collections.sort(quotations, new ImageQuotationComparatorLocAsc());
				} else if (d.getDataSource().getMime().contains("audio") || d.getDataSource().getMime().contains("video")) {
					Collections.sort(quotations, new AudioVideoQuotationComparatorLocAsc());
				}
				break;
			}

			d.setQuotations(quotations);
			currentQSort = type;
			notifyDataSetChanged();
		}
	}

}
