/*
 * Receives bytes, either as a range of an array or as a ByteBuffer, and may throw IOException.
 */
package com.pelronor.microapplication.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataSink {
    void consume(byte[] bytes, int offset, int length) throws IOException;

    void consume(ByteBuffer byteBuffer) throws IOException;
}
