/*
 * Options for one media request, such as source, encoding, size limits and quality; the
 * constructor presets album source, png encoding, picture type and url destination.
 */
package com.pelronor.hybird.md.engine.entity;

public class MDMedia {
    public String sourceType;
    public String encodingType;
    public String mediaType;
    public String destinationType; // url base64,默认是url
    public int quality;
    public int targetWidth;
    public int targetHeight;
    public boolean allowEdit;
    public boolean isGetOriginDate;
    public boolean saveToPhotoAlbum;
    public int cameraId;
    public int compressMaxSize;
    public int selectMaxSize;

    public MDMedia() {
        this.sourceType = "album";
        this.encodingType = "png";
        this.mediaType = "pic";
        this.destinationType = "url";
        this.quality = -1;
        this.targetWidth = -1;
        this.targetHeight = -1;

        // allowEdit and saveToPhotoAlbum are not set here, so they stay at the Java default false.
        this.isGetOriginDate = true;
        this.cameraId = 0;
        this.compressMaxSize = 0;
        this.selectMaxSize = 0;
    }
}
