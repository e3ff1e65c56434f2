/*
 * Static facade for the networking layer, with no state of its own. init or initWithClient must
 * run first: it installs the HTTP client in NetHelper, then initialises the default EventBus and
 * ConfigManager. The remaining methods hand out request builders or forward settings to NetHelper,
 * ConfigManager, BandwidthMonitor and StrategyManager. releaseResources resets these helpers in a
 * fixed order.
 */
package com.pelronor;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelronor.RequestCall.*;

import okhttp3.OkHttpClient;

public class MdApi {

    public static BaseRequestBuilder newRequest(String url) {
        return new BaseRequestBuilder<>(url);
    }

    public static void disable() {
        // Passes false to cancelAll on the default bus, while enable passes true.
        EventBus.getDefault().cancelAll(false);
    }

    public static void enable() {
        EventBus.getDefault().cancelAll(true);
    }

    public static void init(Context context) {
        // The application context is passed so that no Activity is retained by the client.
        NetHelper.initClient(context.getApplicationContext());
        EventBus.initDefault();
        ConfigManager.initConfig();
    }

    public static void initWithClient(Context context, OkHttpClient okHttpClient) {
        // 初始化 cache
        okHttpClient = (okHttpClient != null && okHttpClient.cache() == null) ?
                okHttpClient.newBuilder()
                    .cache(CacheUtils.createCache(context
                            .getApplicationContext(), 10*1024*1024, "cache_an")).build() : okHttpClient;

        NetHelper.setClient(okHttpClient);
        EventBus.initDefault();
        ConfigManager.initConfig();
    }

    public static void registerHandler(IndexSelectListener indexSelectListener) {
        BandwidthMonitor.getInstance().setListener(indexSelectListener);
    }

    public static void releaseResources() {
        // The container is reset and the config callback's cache cleared first. The listener is
        // then detached before the monitor is reset, and the strategy is initialised again last.
        AppContainer.reset();
        invokeInitCallback();
        BandwidthMonitor.getInstance().clearListener();
        BandwidthMonitor.reset();
        StrategyManager.init();
    }

    public static void unregisterHandler() {
        BandwidthMonitor.getInstance().clearListener();
    }

    public static void initBasic() {
        // Shorthand for setMode with the BASIC level.
        setMode(Modes.Mode2.BASIC);
    }


    public static JsonRequestBuilder newJsonRequest(String url) {
        return new JsonRequestBuilder(url);
    }

    public static BodyRequestBuilder newBodyRequest(String url) {
        return new BodyRequestBuilder<>(url);
    }

    public static UploadRequestBuilder newUploadRequest(String url) {
        return new UploadRequestBuilder<>(url);
    }

    public static JsonBodyRequestBuilder newJsonBodyRequest(String url) {
        return new JsonBodyRequestBuilder(url);
    }


    public static GetRequestBuilder newGetRequest(String url) {
        return new GetRequestBuilder(url);
    }

    public static PutRequestBuilder newPutRequest(String url) {
        return new PutRequestBuilder(url);
    }

    public static FormRequestBuilder newFormRequest(String url, String dirPath, String fileName) {
        return new FormRequestBuilder<>(url, dirPath, fileName);
    }

    public static void setBitmapOptions(BitmapFactory.Options options) {
        // A null options object is ignored, and the previous setting stays.
        if (options != null) {
            ConfigManager.getInstance().setBitmapOptions(options);
        }
    }

    public static void invokeInitCallback() {
        ConfigManager.Callback callback = ConfigManager.getInstance().getCallback();
        // Does nothing when no callback is registered with ConfigManager.
        if (callback != null) callback.clearCache();
    }

    public static void setChannel(String channel) {
        ConfigManager.Callback callback = ConfigManager.getInstance().getCallback();
        // Both a registered callback and a non-null channel are needed before anything is evicted.
        if (callback != null && channel != null) {
            callback.evict(channel);
        }
    }

    public static void subscribe(Object subscriber) {
        // The subscriber object serves as the tag, with true here and false in unsubscribe.
        EventBus.getDefault().cancelByTag(subscriber, true);
    }

    public static void unsubscribe(Object subscriber) {
        EventBus.getDefault().cancelByTag(subscriber, false);
    }

    public static SignalLevel getConnectionQuality() {
        return BandwidthMonitor.getInstance().getQuality();
    }

    public static int getAverageSpeed() {
        return BandwidthMonitor.getInstance().getAverageSpeed();
    }

    public static void setMode(Modes.Mode2 level) {
        NetHelper.installInterceptor(level);
    }

    public static void setUserAgent(String userAgent) {
        NetHelper.setUserAgent(userAgent);
    }

    public static void setStrategy(StrategyHolder.Strategy strategy) {
        StrategyManager.setStrategy(strategy);
    }

}
