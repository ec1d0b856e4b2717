package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort text quotations up to down by the Y coordinate
 * of their start point.
 * 
 */
public class TextQuotationComparatorLocAsc  implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Only the start Y decides the order; quotations on the same line compare equal whatever
		// their X.
		return (lhs.getStartY() > rhs.getStartY() ? 1
				: (lhs.getStartY() < rhs.getStartY() ? -1 : 0));
	}

}
