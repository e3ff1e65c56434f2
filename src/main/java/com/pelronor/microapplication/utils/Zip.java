/*
 * Contract for extracting a zip archive, from a stream or a file path, into an output directory.
 */
package com.pelronor.microapplication.utils;

import java.io.InputStream;

/**
 * 用于解压zip包
 *
 */
public interface Zip {

    boolean unzip(InputStream inputStream, String outPath);

    boolean unzipFile(String filePath, String outPath, String fileName);

}
