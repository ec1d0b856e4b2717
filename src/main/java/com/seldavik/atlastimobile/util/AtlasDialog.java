package com.seldavik.atlastimobile.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple informational alerts.
 */
public class AtlasDialog {

    /**
     * Shows the message with an OK button that closes it; an empty or null title shows none.
     */
    public static void showMessageDialog(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
