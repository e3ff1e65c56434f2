/*
 * Callbacks for a file scan's start, found files and errors.
 */
package com.pelronor;

import java.io.File;
import java.util.List;

public interface FileScanCallback {
    void onStart();

    void onFilesFound(List<File> files);

    void onError(Throwable error);
}
