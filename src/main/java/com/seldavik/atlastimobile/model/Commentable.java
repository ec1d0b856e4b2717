/*
 * A Parcelable item that has a name and an editable comment with its own id.
 */
package com.seldavik.atlastimobile.model;

import android.os.Parcelable;

public interface Commentable extends Parcelable {

    String getName();
    String getComment();
    void setComment(String c);
    String getCommentId();
}
