/*
 * Callback that records a fragment tag for a given pager position.
 */
package com.seldavik.atlastimobile.listener;

public interface FragmentPagerTagListener{
    void setFragmentTagForPos(int pos, String tag);
}
