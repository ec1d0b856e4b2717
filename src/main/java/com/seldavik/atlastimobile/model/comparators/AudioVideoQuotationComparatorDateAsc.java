package com.seldavik.atlastimobile.model.comparators;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.Comparator;

/**
 * Simple comparator to sort audio and video quotations by creation date.
 * 
 */
public class AudioVideoQuotationComparatorDateAsc implements Comparator<Quotation> {

	@Override
	public int compare(Quotation lhs, Quotation rhs) {
		// Compares explicitly instead of subtracting, so large creation dates cannot overflow the
		// int result; equal dates give 0.
		return (lhs.getcDate() > rhs.getcDate() ? 1
				: (lhs.getcDate() < rhs.getcDate() ? -1 : 0));
	}

}
