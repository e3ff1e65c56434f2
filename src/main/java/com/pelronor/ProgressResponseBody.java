/*
 * Wraps an OkHttp ResponseBody so that reading its source posts a progress message to a
 * ProgressHandler built from the callback, carrying the bytes read so far and the content length.
 * The content type and length pass through to the wrapped body.
 */
package com.pelronor;

import android.os.Handler;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

/**
 * @description: Progress流包装
 */

public class ProgressResponseBody extends ResponseBody {

    public final ResponseBody responseBody;
    public ProgressHandler progressDispatcher;

    public BufferedSource bufferedSource; // 包装完成的BufferedSource


    public ProgressResponseBody(ResponseBody responseBody, ProgressCallback listener) {
        this.responseBody = responseBody;
        if (listener != null) {
            progressDispatcher = new ProgressHandler(listener);
        }
    }

    /**
     * 重写调用实际的响应体的contentType
     */
    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    /**
     * 重写调用实际的响应体的contentLength
     */
    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    /**
     * 重写进行包装source
     */
    @Override
    public BufferedSource source() {
        // The buffered source is built once and cached, so every caller shares one wrapper and one
        // running byte count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }


    /**
     * 包装Okio
     */
    public final Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            // 当前读取字节数
            public long bytesRead;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytes = super.read(sink, byteCount);
                // read（）返回。 0到byteCount之间的字节数，如果此流已耗尽，则返回-1
                bytesRead += bytes != -1 ? bytes : 0;
                // 发送进度消息
                Handler handler = progressDispatcher;
                // A message is posted on every read, even the final -1, which repeats the total.
                // With length 1000 and reads of 600, 400 and then the end, the messages carry 600,
                // 1000 and 1000. The length is -1 when the body does not know it.
                if (handler != null) {
                    handler.obtainMessage(1, new ProgressInfo(bytesRead, responseBody.contentLength())).sendToTarget();
                }
                return bytes;
            }
        };
    }

}
