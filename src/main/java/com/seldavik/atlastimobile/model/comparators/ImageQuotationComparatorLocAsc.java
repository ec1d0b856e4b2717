package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort image quotations left to right by the X
 * coordinate of their start point.
 * 
 */
public class ImageQuotationComparatorLocAsc implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Only the start X decides the order, so quotations in one column compare equal regardless
		// of Y.
		return (lhs.getStartX() > rhs.getStartX() ? 1
				: (lhs.getStartX() < rhs.getStartX() ? -1 : 0));
	}

}
