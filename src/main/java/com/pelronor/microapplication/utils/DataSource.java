/*
 * A random-access byte source of known size that can return or copy ranges, be sliced into
 * sub-ranges, and feed ranges to a DataSink.
 */
package com.pelronor.microapplication.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataSource {
    ByteBuffer getByteBuffer(long position, int size) throws IOException;

    long size(); // in bytes

    void copyTo(long srcOffset, int size, ByteBuffer target) throws IOException;

    DataSource slice(long startOffset, long size);

    void feed(long offset, long size, DataSink sink) throws IOException;
}
