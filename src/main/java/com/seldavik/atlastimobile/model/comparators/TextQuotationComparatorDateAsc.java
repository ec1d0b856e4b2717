package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort text quotations by creation date.
 * 
 */
public class TextQuotationComparatorDateAsc  implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Explicit three-way comparison keeps the result within -1..1 and avoids subtraction
		// overflow on dates.
		return (lhs.getcDate() > rhs.getcDate() ? 1
				: (lhs.getcDate() < rhs.getcDate() ? -1 : 0));
	}

}
