/*
 * Holds a bitmap together with an integer sample size in public fields.
 */
package com.seldavik.atlastimobile.model;

import android.graphics.Bitmap;

public class AtlasBitmap{

    public Bitmap bmp;
    public int sampleSize;

    public AtlasBitmap(Bitmap b, int s) {
        this.bmp = b;
        this.sampleSize = s;
    }

}
