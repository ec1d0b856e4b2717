package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort image quotations by creation date.
 * 
 */
public class ImageQuotationComparatorDateAsc implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Same ordering as the text and media date comparators: older creation dates first, ties
		// return 0.
		return (lhs.getcDate() > rhs.getcDate() ? 1
				: (lhs.getcDate() < rhs.getcDate() ? -1 : 0));
	}

}
