/*
 * Combines the listener interfaces of the doc, quotation and code detail fragments into one type,
 * and adds a debug logging hook.
 */
package com.seldavik.atlastimobile.listener;

import com.seldavik.atlastimobile.fragments.CodeDetailsFragment;
import com.seldavik.atlastimobile.fragments.DocDetailsFragment;
import com.seldavik.atlastimobile.fragments.QuotationsDetailsFragment;

public interface AtlasListener extends DocDetailsFragment.DocDetailsListener, QuotationsDetailsFragment.QuotationDetailsListener,
        CodeDetailsFragment.CodeDetailsListener {

    void logDebug(String logMsg);
}
