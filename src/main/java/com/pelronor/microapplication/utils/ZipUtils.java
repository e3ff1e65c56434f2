package com.pelronor.microapplication.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the End of Central Directory record of a zip.
 */
public class ZipUtils {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_CD_OFFSET_OFFSET = 16;
    private static final int EOCD_COMMENT_LENGTH_OFFSET = 20;
    private static final int MAX_COMMENT_SIZE = 0xffff;

    /**
     * Returns the record (little-endian, position 0) and its offset in the zip, or null when
     * there is none. The record is searched from the end, and its comment length must reach
     * exactly to the end of the data.
     */
    public static Pair<ByteBuffer, Long> findZipEndOfCentralDirectoryRecord(DataSource zip) throws IOException {
        long size = zip.size();
        if (size < EOCD_MIN_SIZE) {
            return null;
        }
        int maxComment = (int) Math.min(MAX_COMMENT_SIZE, size - EOCD_MIN_SIZE);
        int tailSize = EOCD_MIN_SIZE + maxComment;
        long tailOffset = size - tailSize;
        ByteBuffer tail = zip.getByteBuffer(tailOffset, tailSize);
        tail.order(ByteOrder.LITTLE_ENDIAN);
        for (int commentLength = 0; commentLength <= maxComment; commentLength++) {
            int pos = tailSize - EOCD_MIN_SIZE - commentLength;
            if (tail.getInt(pos) == EOCD_SIGNATURE
                    && (tail.getShort(pos + EOCD_COMMENT_LENGTH_OFFSET) & 0xffff) == commentLength) {
                ByteBuffer eocd = zip.getByteBuffer(tailOffset + pos, tailSize - pos);
                eocd.order(ByteOrder.LITTLE_ENDIAN);
                return Pair.of(eocd, tailOffset + pos);
            }
        }
        return null;
    }

    /**
     * The offset of the central directory that the record names.
     */
    public static long getZipEocdCentralDirectoryOffset(ByteBuffer eocd) {
        return eocd.order(ByteOrder.LITTLE_ENDIAN).getInt(eocd.position() + EOCD_CD_OFFSET_OFFSET) & 0xffffffffL;
    }
}
