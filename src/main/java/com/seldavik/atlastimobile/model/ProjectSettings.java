/*
 * Empty settings holder that Project keeps as a field, with no state of its own.
 */
package com.seldavik.atlastimobile.model;

public class ProjectSettings {
}
