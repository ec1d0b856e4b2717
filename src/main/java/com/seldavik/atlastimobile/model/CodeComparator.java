/*
 * Orders codes alphabetically by name, ignoring case; both names must be non-null.
 */
package com.seldavik.atlastimobile.model;

import java.util.Comparator;

public class CodeComparator implements Comparator<Code> {

    @Override
    public int compare(Code lhs, Code rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
