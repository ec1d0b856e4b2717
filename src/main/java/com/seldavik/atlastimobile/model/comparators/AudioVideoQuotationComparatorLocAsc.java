package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort audio and video quotations by startTime.
 * 
 */
public class AudioVideoQuotationComparatorLocAsc implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Explicit comparison avoids overflow from subtracting start times; quotations starting
		// together compare as equal.
		return (lhs.getStartTime() > rhs.getStartTime() ? 1
				: (lhs.getStartTime() < rhs.getStartTime() ? -1 : 0));
	}

}
