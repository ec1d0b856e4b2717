package com.seldavik.atlastimobile.model;

/**
 * Marker interface to mark an object as Locatable.
 */
public interface Locatable {}
