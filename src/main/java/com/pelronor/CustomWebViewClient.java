/*
 * Drives page loading in an MDWebview. At page start it shows a progress dialog or bar, hides the
 * view unless shouldOverrideUrlLoading ran first, and injects the bridge and module scripts. At
 * page finish it injects them again, shows the view, runs the view-create and view-open scripts,
 * sends local broadcasts and removes the progress UI. The overrideLoading flag, together with the
 * shared progressBar and loadingDialog fields, links these callbacks. Load errors swap in an error
 * page, SSL errors are settled by saved choices or a dialog, and static helpers build a
 * keystore-based SSLContext for OkHttp checks.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 自定义WebViewClient类，用于处理webView
 */

public class CustomWebViewClient extends WebViewClient {
    /**
     * Used for the SSL dialog, broadcasts and dialing; onRenderProcessGone can only rebuild the
     * window when this is an MDMainActivity.
     */
    public Context context;

    public CustomWebViewClient(Context context) {
        this.context = context;
    }

    /**
     * Settles a pending SSL error by requesting the URL with an OkHttp client that uses the
     * bundled-keystore SSLContext. A network or handshake failure cancels the load, and any HTTP
     * response, whatever its status, lets it proceed. Both callbacks run on an OkHttp background
     * thread, not the UI thread.
     */
    public static void validateCertificateAsync(final SslErrorHandler handler, String url) {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder = applySslSocketFactory(httpBuilder);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = httpBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.log("证书验证失败", 1, e.getMessage(), 3);
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole response body into memory and closes it.
                LogUtil.log("证书验证成功", 1, response.body().string(), 3);
                handler.proceed();
            }
        });
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // pageStartTime still holds the previous start here, so these lines log the gap since the
        // last page start, or since the epoch on the first load while it is 0.
        LogUtil.log("", 1, "load url onPageStarted cust time url:----" + url + ":" + (System.currentTimeMillis() - pageStartTime), 0);
        LogUtil.log("", 1, "load url onPageStarted cust time view.getUrl():----" + view.getUrl() + ":" + (System.currentTimeMillis() - pageStartTime), 0);
        MDWebview mdWebview = (MDWebview) view;
        showProgress(mdWebview);
        // A load that did not go through shouldOverrideUrlLoading stays hidden until
        // onPageFinished makes it visible again.
        if (!overrideLoading) {
            view.setVisibility(View.INVISIBLE);
        }
        pageStartTime = System.currentTimeMillis();
        // Clearing the flag means onPageFinished does its full work for this page unless
        // shouldOverrideUrlLoading fires again before the page finishes.
        overrideLoading = false;
        // Scripts are injected here and again in onPageFinished, because the first injection
        // happens before the page's own content has loaded.
        injectScripts(mdWebview);
    }


    /**
     * 根据模块信息配置，引入js并运行
     */
    public final void injectScripts(MDWebview view) {
        //注入js桥接
        MdJsExecutor.evaluateSafely(view, JsBridge.bridgeScript);
        //获取模块数据
        ArrayList<String> datas = MDConfigLoad.getMdModles();
        // With no module list, only the bridge is injected and the module-ready event is not
        // fired; an empty list still fires it.
        if (datas == null) {
            return;
        }
        // Module sources are evaluated one by one in list order.
        for (String data : datas) {
            MdJsExecutor.evaluateSafely(view, data);
        }
        // 触发js模块准备完成事件
        view.onPageFinished();

    }

    /**
     * Time of the last onPageStarted; it is read only by the load-time log lines.
     */
    public long pageStartTime = 0;
    /**
     * Set by shouldOverrideUrlLoading and cleared at the end of onPageStarted. When it is true,
     * onPageStarted leaves the view visible and onPageFinished skips its finish work.
     */
    public boolean overrideLoading;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MDWebview mdWebview = (MDWebview) view;
        if (!overrideLoading) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            // When a module list exists, injectScripts already fires view.onPageFinished, and the
            // next line fires it once more.
            injectScripts(mdWebview);
            mdWebview.onPageFinished();
            MdJsExecutor.evaluateSafely(mdWebview, JsBridge.viewCreateScript);
            MdJsExecutor.evaluateSafely(mdWebview, JsBridge.viewOpenScript);
            broadcastLoadingFinish(view.getContext());
            // Config for the hosting activity is reloaded every time a page finishes.
            MDConfigLoad.loadConfigInfo(mdWebview.getActivity());
            // A failure while applying the immersion bar is only logged, so the rest of the finish
            // work still runs.
            try {
                if (((MDWebview) view).getActivity() instanceof MDMainActivity) {
                    ((MDMainActivity) ((MDWebview) view).getActivity()).setImmersionBar(((MDWebview) view).getActivity());
                }
            } catch (Exception e) {
                MDModlueUtil.log("setImmersionBar------" + e.getLocalizedMessage());
            }

            LogUtil.log("", 1, "load url onPageFinished cust time " + view.getUrl() + ":" + (System.currentTimeMillis() - pageStartTime), 0);

            // Both indicators are cleared here, whichever one showProgress created.
            hideLoadingDialog();
            removeProgressBar(view);
            // Hosts that implement OrientationSubmit are notified only after the view has been
            // made visible.
            if (view.getContext() instanceof OrientationSubmit) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                ((OrientationSubmit) view.getContext()).onPageLoadFish();
            }
        }
        //加入全屏支持
        if (CustomWebViewClient.FullscreenScripts.findFullscreenButtonClass(url) != null) {
            // This runs whatever overrideLoading is. For a URL matching one of the known players,
            // a javascript: URL hooks that player's fullscreen button.
            view.loadUrl(FullscreenScripts.buildFullscreenScript(url));
        }

        // pageFinishedAction is broadcast only at progress 100, independent of the overrideLoading
        // branch above, and it uses the client's context rather than the view's.
        if (view.getProgress() == 100) {
            Intent intent = new Intent(pageFinishedAction);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast stays inside this process through LocalBroadcastManager and is separate from
     * pageFinishedAction.
     */
    public final void broadcastLoadingFinish(Context context) {
        Intent intent = new Intent("com.pelronor.html.loadingfinish");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Failures on URLs ending in one of these document, archive or media extensions are
        // ignored, which leaves the current page as it is; any other failure replaces the page.
        // Example: a failing ".../report.pdf" does nothing, while ".../index.html" shows the error
        // page.
        if (!failingUrl.endsWith(".doc") && !failingUrl.endsWith(".docx")
                && !failingUrl.endsWith(".pdf") && !failingUrl.endsWith(".excel")
                && !failingUrl.endsWith(".ppt") && !failingUrl.endsWith(".xls")
                && !failingUrl.endsWith(".xlsx") && !failingUrl.endsWith(".zip")
                && !failingUrl.endsWith(".rar") && !failingUrl.endsWith(".rtf")
                && !failingUrl.endsWith(".wav") && !failingUrl.endsWith(".mp3")
                && !failingUrl.endsWith(".gif") && !failingUrl.endsWith(".txt")
                && !failingUrl.endsWith(".avi") && !failingUrl.endsWith(".mp4")
                && !failingUrl.endsWith(".3gp") && !failingUrl.endsWith(".mpg")) {
            String error = "file:///android_asset/error/error.html";
            // The asset URL is mapped to a real path to check that the bundled error page exists;
            // if it does not, a short inline HTML message is loaded instead.
            File file = new File(MDModlueUtil.getRealFilePath(error, view.getContext()));
            if (file.exists()) {
                view.loadUrl("file:///android_asset/error/error.html");
            } else {
                view.loadData("</br>\n" +
                        "</br>\n" +
                        "</br>\n" +
                        "</br>\n" +
                        "</br>\n" +
                        "<h1 align=\"center\" width=\"100%\" > 加载失败...  </h1>\"", "text/html", "UTF-8");
            }
            // The host hears about the error only for failures that passed the extension filter.
            if (view.getContext() instanceof OrientationSubmit) {
                ((OrientationSubmit) view.getContext()).onPageLoadError();
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Checks run in this order: the global ignore setting, then a saved per-address exception,
        // then a dialog for the user. Every path ends in proceed or cancel on the handler.
        if (SslAddressManager.getInstance().isIgnoreSsl(context)) {
            handler.proceed();
        } else {
            final String url = error.getUrl();
            if (SslAddressManager.getInstance().isAddressIgnored(context, url)) {
                handler.proceed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // A final local copy of the field lets the anonymous listeners capture it.
                final Context context = this.context;
                builder.setMessage("当前网站的安全证书已过期或不可信，可能存在安全风险。是否继续访问?");
                builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                        // Continuing adds the URL to SslAddressManager, and cancelling removes it.
                        SslAddressManager.getInstance().addAddress(context, url);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        SslAddressManager.getInstance().removeAddress(context, url);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Crashed or killed, the renderer is gone either way: the root window is built anew. Where
        // that cannot be done here, false lets the system end the app instead of keeping a dead WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MDModlueUtil.log("------onRenderProcessGone-------");
            // Only an MDMainActivity host is rebuilt: cached WebViews are dropped, the root window
            // is destroyed, and the index is loaded again from freshly handled config.
            if (context instanceof MDMainActivity) {
                MDBrowserCache.removeAllCacheWebview();
                ((MDActivity) context).destroyRootWindow();
                ((MDMainActivity) context).loadIndex(((MDMainActivity) context).handleLoadConfigInfo());
                return true;
            }
        }
        return false;
    }

    public boolean verifyCertificate(SslCertificate cert) {
        Bundle bundle = SslCertificate.saveState(cert);
        // 证书数据
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return false;
        } else {
            CertificateFactory factory;
            try {
                factory = CertificateFactory.getInstance("X.509");
                InputStream buffer = new ByteArrayInputStream(bytes);
                Certificate value = factory.generateCertificate(buffer);

                String encodedValue = value.getPublicKey().toString();
            } catch (Exception e) {

            }
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The flag is set before any check, so a URL that returns false is still marked as
        // overridden, and onPageStarted then keeps the view visible.
        overrideLoading = true;

        // The two app schemes and tel: are handed to other apps and never loaded in the WebView.
        // Returning false lets the WebView load every other URL itself.
        if (url.startsWith("weixin://wap/pay?")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            view.getContext().startActivity(intent);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // NEW_TASK lets the dial screen start from the client's context even when that context
            // is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } else if (url.contains("alipays://platformapi")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager manager = view.getContext().getPackageManager();
            // The URL is consumed even when no app can handle it, so in that case nothing happens
            // rather than a failed load.
            if (intent.resolveActivity(manager) != null) {
                view.getContext().startActivity(intent);
            }
            return true;
        }

        return false;
    }

    /**
     * Non-null only while a horizontal bar is attached to the WebView; addProgressBar creates it
     * and removeProgressBar clears it.
     */
    public ProgressBar progressBar;

    /**
     * 显示进度
     */
    public final void showProgress(MDWebview view) {
        // The page's MDProgress picks the indicator: "circle" shows a dialog with optional text,
        // and "progressbar" adds a thin bar. A null progress or any other type shows nothing.
        MDProgress progress = view.getMdProgress();
        if (progress != null) {
            String type = progress.type;
            if (type.equals("circle")) {
                // A dialog that is already showing is kept, so repeated page starts do not stack
                // dialogs.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }
                loadingDialog = PromptBuilder.createProgressDialog(view.getContext());
                if (!MDTextUtil.isEmpty(progress.text)) {
                    loadingDialog.setMessage(progress.text);
                }
                loadingDialog.show();
            } else if (type.equals("progressbar")) {
                addProgressBar(view, progress);
            }
        }
    }

    /**
     * Read by createSslContext, which loads client.p12 as a PKCS12 keystore and server.p12 as a
     * BKS keystore.
     */
    public static final String BKS_KEYSTORE_TYPE = "bks";
    public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";
    public static final String CLIENT_CERT_ASSET = "client.p12";
    public static final String SERVER_CERT_ASSET = "server.p12";
    public static final String KEYSTORE_PASSWORD = "<keystore-password>";
    public static final String KEY_PASSWORD = "<keystore-password>";

    /**
     * Builds a TLS context whose key managers present the client keystore and whose trust managers
     * accept the server keystore's certificates. Load failures are only printed, and the method
     * goes on to the factory steps. Any exception from opening the assets through to init is
     * logged, and the method returns null.
     */
    public static SSLContext createSslContext(Context context) {
        SSLContext sslContext = null;
        try {
            KeyStore clientKeyStore = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE);
            KeyStore serverKeyStore = KeyStore.getInstance(BKS_KEYSTORE_TYPE);
            InputStream clientKeyStoreInput = context.getResources()
                    .getAssets()
                    .open(CLIENT_CERT_ASSET);
            InputStream serverKeyStoreInput = context.getResources()
                    .getAssets()
                    .open(SERVER_CERT_ASSET);
            try {
                clientKeyStore.load(clientKeyStoreInput,
                        KEYSTORE_PASSWORD.toCharArray());
                serverKeyStore.load(serverKeyStoreInput,
                        KEYSTORE_PASSWORD.toCharArray());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whether loading succeeded or not, each in its own try,
                // so a failure closing one still closes the other.
                try {
                    clientKeyStoreInput.close();
                } catch (Exception ignore) {
                }
                try {
                    serverKeyStoreInput.close();
                } catch (Exception ignore) {
                }
            }
            sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(serverKeyStore);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(clientKeyStore, KEY_PASSWORD.toCharArray());

            // A null SecureRandom makes the provider use its default source.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            LogUtil.log("tag", 1, e.getMessage(), 3);
            return null;
        }
    }

    /**
     * If createSslContext returns null, the next line throws a NullPointerException, which is
     * caught, and the builder comes back unchanged with OkHttp's default TLS setup.
     * Platform.trustManager recovers the trust manager that OkHttp needs alongside the factory.
     */
    public static OkHttpClient.Builder applySslSocketFactory(OkHttpClient.Builder httpBuilder) {
        try {
            SSLContext sslContext = createSslContext(MDApplication.getInstance());
            SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            httpBuilder.sslSocketFactory(sslFactory, Platform.get().trustManager(sslFactory));
            return httpBuilder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpBuilder;
    }

    /**
     * Broadcast by onPageFinished once progress reaches 100. It is static and not final, so every
     * instance shares one value.
     */
    public static String pageFinishedAction = "com.pelronor.webview.pagefinish";

    public final void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only one bar exists at a time, so a call made while a bar is attached does nothing.
     */
    public final void addProgressBar(WebView view, MDProgress progress) {
        if (progressBar != null) {
            return;
        }
        LogUtil.log("", 0, "addProgressBar", 0);
        progressBar = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A ClipDrawable over a solid color fills from the left in progress.color;
        // Color.parseColor throws on a color string it cannot parse.
        ClipDrawable drawable = new ClipDrawable(new ColorDrawable(Color.parseColor(progress.color)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(drawable);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setMax(100);
        // WebView is an AbsoluteLayout, so these params pin the bar at the top-left with full
        // width and a height of 5dp.
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(view.getContext(), 5.0F), 0, 0);
        view.addView(progressBar, layoutParams);
    }

    /**
     * Values are measured against the max of 100 set in addProgressBar; with no bar attached, this
     * does nothing.
     */
    public void setProgress(int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
        }
    }

    public final void removeProgressBar(WebView view) {
        if (progressBar != null) {
            view.removeView(progressBar);
        }
        // The field is reset even when it was already null, so the next page start can add a fresh
        // bar.
        progressBar = null;
    }


    /**
     * The "circle" dialog from showProgress, kept so hideLoadingDialog can dismiss it and
     * showProgress can avoid opening a second one.
     */
    public ProgressDialog loadingDialog;


    /**
     * Maps a URL to the CSS class of a player's fullscreen button by substring match. The checks
     * run in a fixed order, so the first match wins.
     */
    public static class FullscreenScripts {
        public static String findFullscreenButtonClass(String url) {
            if (url.contains("letv")) {
                return "hv_ico_screen";
            } else if (url.contains("youku")) {
                return "x-zoomin";
            } else if (url.contains("bilibili")) {
                return "icon-widescreen";
            } else if (url.contains("qq")) {
                return "tvp_fullscreen_button";
            } else {
                return null;
            }
        }

        /**
         * Returns a bare "javascript:" when nothing matches. Otherwise the script adds a click
         * listener to the first element with that class, and the listener calls
         * local_obj.playing(), so a JavaScript object of that name must exist on the page.
         */
        public static String buildFullscreenScript(String url) {
            String script = "javascript:";
            if (findFullscreenButtonClass(url) != null) {
                script = "javascript:document.getElementsByClassName('" + findFullscreenButtonClass(url) + "')[0].addEventListener('click',function(){local_obj.playing();return false;});";
            }
            return script;
        }
    }

}
