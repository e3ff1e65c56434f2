/*
 * Plain settings holder for compressing one image file: size bounds, quality, output format
 * defaulting to JPEG, and a ratio defaulting to 3.
 */
package com.pelronor;

import android.graphics.Bitmap;

import java.io.File;

public class CompressOptions {
    public CompressOptions(File file){
        this.file=file;
    }

    public File file;
    public int maxWidth;
    public int maxHeight;
    public int quality;
    public Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    public int compressRatio=3;


}
