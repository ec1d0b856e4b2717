/*
 * Extends AtlasListener with live view callbacks for quotations being added, selected, moved or
 * shown, plus a fullscreen toggle and a dynamic-list query.
 */
package com.seldavik.atlastimobile.listener;

import com.seldavik.atlastimobile.model.Quotation;

import java.util.ArrayList;

public interface LiveViewListener extends AtlasListener {

    void onQuotationAdded(Quotation q);
    void toggleLiveViewFullscreen();
    void onQuotationSelectionChanged(ArrayList<Quotation> qs);
    void onQuotationPosEdited(Quotation q);
    void onUpdateVisibleQuotations(ArrayList<Quotation> qs);
    boolean isDynamicQList();
}
