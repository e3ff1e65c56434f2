// Stand-in for OkGo's Progress (com.lzy.okgo, served by no reachable registry): the state of one download,
// kept by tag in DownloadManager. Status values match MicroApplication's WAITING/LOADING/PAUSE/ERROR.
package com.lzy.okgo.model;

public class Progress {

    public static final int NONE = 0;
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public String tag;
    public String url;
    public String folder;
    public String fileName;
    public String filePath;
    /** Bytes in the file so far. */
    public long currentSize;
    /** Full length, 0 while unknown. */
    public long totalSize;
    public int status = NONE;
    public Throwable exception;
}
