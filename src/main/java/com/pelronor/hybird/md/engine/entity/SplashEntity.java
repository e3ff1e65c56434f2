/*
 * Data for one splash image entry: id, title, image url with its md5, a start and end time, a
 * level and a download state, read and set through getters and setters.
 */
package com.pelronor.hybird.md.engine.entity;

public class SplashEntity {
    /**
     * Values for downloadStatus; a new entity holds 0, which equals DOWNLOADING until
     * setDownloadStatus changes it.
     */
    public static final int DOWNLOADING = 0;
    public static final int DOWNLOAD_FINISH = 1;
    public String id;
    public String title;
    public String img_url;
    public String img_md5;
    /**
     * start_time, end_time and level all start at 0 until set.
     */
    public long start_time = 0;
    public long end_time = 0;
    public int level = 0;
    public int downloadStatus;

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The img_md5 and img_url accessors are named image_md5 and image_url, which differ from the
     * field names.
     */
    public String getImage_md5() {
        return img_md5;
    }

    public void setImage_md5(String img_md5) {
        this.img_md5 = img_md5;
    }

    public String getImage_url() {
        return img_url;
    }

    public void setImage_url(String img_url) {
        this.img_url = img_url;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
