// Part of the OkGo stand-in (com.lzy.okgo, served by no reachable registry): what GetRequest and PostRequest
// share - params, tag, cache mode, and execute on the okhttp client with the callback on the main thread.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.CacheControl;

/**
 * Turns url, params, tag and cache mode into an okhttp request and runs it, reporting on the main
 * thread.
 */
public abstract class BaseRequest<T, R extends BaseRequest<T, R>> {

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected Object tag;
    protected CacheMode cacheMode;

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    /** The okhttp request for this one; throws IllegalArgumentException for a bad URL. */
    public okhttp3.Request generateRequest() {
        okhttp3.Request.Builder builder = newBuilder();
        if (tag != null) {
            builder.tag(tag);
        }
        // Only NO_CACHE has any effect here; OkGo's own response cache for the other cache modes
        // is absent.
        if (cacheMode == CacheMode.NO_CACHE) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder.build();
    }

    protected abstract okhttp3.Request.Builder newBuilder();

    /** Sends the request; a cancelled request reports nothing. */
    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        final Call call;
        try {
            call = okGo.getOkHttpClient().newCall(generateRequest());
        } catch (final RuntimeException e) {
            okGo.runOnMain(() -> callback.onError(Response.error(e, null)));
            return;
        }
        // Only onSuccess or onError is ever called here, never onStart or onFinish as OkGo calls
        // them.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (!c.isCanceled()) {
                    okGo.runOnMain(() -> callback.onError(Response.error(e, null)));
                }
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) {
                Response<T> result;
                try {
                    result = Response.success(callback.convertResponse(response), response);
                } catch (Throwable t) {
                    result = Response.error(t, response);
                } finally {
                    response.close();
                }
                if (c.isCanceled()) {
                    return;
                }
                final Response<T> r = result;
                okGo.runOnMain(() -> {
                    if (r.getException() == null) {
                        callback.onSuccess(r);
                    } else {
                        callback.onError(r);
                    }
                });
            }
        });
    }
}
