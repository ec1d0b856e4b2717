/*
 * Contract for model objects whose display name can be read and changed.
 */
package com.seldavik.atlastimobile.model;

public interface Renamable {
	public String getName();
	public void setName(String name);
}
