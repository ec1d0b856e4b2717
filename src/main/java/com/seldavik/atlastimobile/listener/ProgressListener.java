/*
 * Callback that reports progress as the current span out of the total spans.
 */
package com.seldavik.atlastimobile.listener;

public interface ProgressListener {

    void publishProgress(int currentSpan, int totalSpans);

}
