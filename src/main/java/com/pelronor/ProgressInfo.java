/*
 * A Serializable pair of done and total counts, carried as Message.obj to ProgressHandler.
 */
package com.pelronor;

import java.io.Serializable;

public class ProgressInfo implements Serializable {

    public long done;
    public long total;

    public ProgressInfo(long done, long total) {
        this.done  = done;
        this.total = total;
    }
}
