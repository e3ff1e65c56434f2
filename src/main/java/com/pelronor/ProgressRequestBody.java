/*
 * Wraps an OkHttp request body so an upload reports its progress. writeTo sends the wrapped body's
 * bytes through a counting forwarding sink, and each write posts the bytes written so far and the
 * total length to a ProgressHandler built from the listener. Content type and length come from the
 * wrapped body. With no listener, bytes are still counted but nothing is posted.
 */
package com.pelronor;

import android.os.Handler;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    public final RequestBody body;//requestbody
    public BufferedSink sink;//写入流
    public ProgressHandler progressHandler;//用于发送和处理回掉

    /**
     * @param body     源requestbody
     * @param listener 处理监听回掉
     */
    public ProgressRequestBody(RequestBody body, ProgressListener2 listener) {
        this.body = body;
        if (listener != null) {
            progressHandler = new ProgressHandler(listener);
        }
    }

    public final Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            // The counters belong to the anonymous sink, so each writeTo call starts again from
            // zero.
            long bytesWritten = 0L;
            long totalLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched on the first write. A body reporting 0 is asked again on
                // every write, while an unknown length of -1 is kept.
                if (totalLength == 0) {
                    totalLength = contentLength();
                }
                bytesWritten += byteCount;
                Handler handler = progressHandler;
                if (handler != null) {
                    // The message, with what set to 1, carries a ProgressInfo and is queued on
                    // progressHandler.
                    handler.obtainMessage(1, new ProgressInfo(bytesWritten, totalLength)).sendToTarget();
                }
            }
        };
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each write gets its own wrapper of the sink it is given.
        this.sink = Okio.buffer(wrapSink(sink));
        body.writeTo(this.sink);
        this.sink.flush();
    }
}
