/*
 * Presents a ByteBuffer's remaining bytes through the DataSource interface so that callers can
 * read any range by offset. The constructor slices once, which makes offset 0 the original
 * buffer's position. getByteBuffer, copyTo and feed all pass through the same range check and hand
 * out slices of a duplicate, so the shared buffer's position and limit stay where they are. slice
 * wraps a narrowed duplicate in a new source, whose offsets then start at 0 again.
 */
package com.pelronor.microapplication.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A DataSource over the bytes of a ByteBuffer, from its position to its limit. The buffers it
 * hands out are independent slices in big-endian order.
 */
public class ByteBufferDataSource implements DataSource {

    private final ByteBuffer buffer;
    private final int size;

    public ByteBufferDataSource(ByteBuffer buffer) {
        // Offsets become relative here: for a buffer at position 100 with limit 300, offset 0 is
        // byte 100 and size is 200.
        this.buffer = buffer.slice();
        this.size = this.buffer.capacity();
    }

    @Override
    public ByteBuffer getByteBuffer(long position, int size) throws IOException {
        checkRange(position, size);
        ByteBuffer copy = buffer.duplicate();
        // The int casts cannot lose bits because checkRange already kept position+size within
        // size, which is an int.
        copy.limit((int) position + size);
        copy.position((int) position);
        return copy.slice();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public void copyTo(long srcOffset, int size, ByteBuffer target) throws IOException {
        target.put(getByteBuffer(srcOffset, size));
    }

    @Override
    public DataSource slice(long startOffset, long size) {
        // Out-of-range slices throw IndexOutOfBoundsException, not checkRange's IOException. For
        // example, startOffset 10 with size 5 fails on a 12-byte source because 15 > 12.
        if (startOffset < 0 || size < 0 || startOffset + size > this.size) {
            throw new IndexOutOfBoundsException("offset " + startOffset + ", size " + size + ", source size " + this.size);
        }
        ByteBuffer copy = buffer.duplicate();
        copy.limit((int) (startOffset + size));
        copy.position((int) startOffset);
        return new ByteBufferDataSource(copy);
    }

    @Override
    public void feed(long offset, long size, DataSink sink) throws IOException {
        // size must fit an int before it is passed to getByteBuffer, so larger values are refused
        // before the cast. The offset is bounded later by checkRange.
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IndexOutOfBoundsException("size " + size);
        }
        sink.consume(getByteBuffer(offset, (int) size));
    }

    private void checkRange(long position, long size) throws IOException {
        if (position < 0 || size < 0 || position + size > this.size) {
            throw new IOException("range " + position + "+" + size + " outside source of " + this.size + " bytes");
        }
    }
}
