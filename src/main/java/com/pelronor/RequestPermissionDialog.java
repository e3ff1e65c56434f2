/*
 * Shows a permission-request dialog whose title, HTML body and button labels come from fluent
 * setters, with clicks forwarded to a ButtonClickListener. onCreate inflates the layout, looks up
 * and styles the views, fills them and binds clicks. show runs refreshViews again, so text set
 * after creation still reaches the views. The body is rendered in a WebView wrapped by wrapHtml,
 * and any link it follows is handed to the system as an ACTION_VIEW intent rather than loaded in
 * place.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.mdmodule.R;

public class RequestPermissionDialog extends Dialog {
    // 不自动关闭
    public boolean dismissOnTouchOutside = false;
    // 按钮颜色配置
    public boolean coloredButtons = true;
    // 请求标识
    public int requestCode = -1;
    // 按钮是否隐藏
    public boolean buttonsHidden = false;

    /**
     * Kept so link clicks can start ACTION_VIEW intents and popup WebViews can be built from it.
     */
    public Context context;
    /**
     * May be null; every click handler checks it first, so clicks then do nothing.
     */
    public ButtonClickListener listener;

    public View rootView;
    public LinearLayout buttonLayout;
    public TextView refuseButton;
    public TextView gotoSettingsButton;
    public TextView subTitleView;
    public WebView webView;
    public Button ensureButton;
    // 标题、网页内容、按钮文字
    public String titleText, htmlContent, positiveText, negativeText, ensureText;

    public RequestPermissionDialog(Context context) {
        // The style is resolved by name at runtime through MDResourcesUtil instead of a compiled R
        // id.
        super(context, MDResourcesUtil.getResStyleID("EngineCustomDialog"));
        this.context = context;
    }

    /**
     * Sets back-key and outside-touch cancellation together. onCreate later forces outside-touch
     * off, so if this is called before the first show, only the back-key part survives.
     */
    public RequestPermissionDialog setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
        return this;
    }

    public String getHtmlContent() {
        return this.htmlContent;
    }

    public String getNegativeText() {
        return this.negativeText;
    }

    public String getPositiveText() {
        return this.positiveText;
    }

    public RequestPermissionDialog setEnsureText(String ensureText) {
        this.ensureText = ensureText;
        return this;
    }

    public String getTitleText() {
        return this.titleText;
    }

    // 按钮点击事件
    public final void bindClickListeners() {
        gotoSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RequestPermissionDialog.this.listener != null) {
                    RequestPermissionDialog.this.listener.onGotoSettingsClick();
                }
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RequestPermissionDialog.this.listener != null) {
                    RequestPermissionDialog.this.listener.onRefuseClick();
                }
            }
        });

        // The ensure button is the single-button alternative to the settings/refuse pair;
        // refreshViews decides which one is visible.
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RequestPermissionDialog.this.listener != null) {
                    RequestPermissionDialog.this.listener.onEnsureClick();
                }
            }
        });
    }

    /**
     * Must run after setContentView, since each view is found by an id resolved from its name in
     * the inflated layout; a name absent from the layout leaves that field null.
     */
    public final void initViews() {
        buttonLayout = findViewById(MDResourcesUtil.getResIdID("buttonLinearLayout"));
        refuseButton = findViewById(MDResourcesUtil.getResIdID("refuse_btn"));
        gotoSettingsButton = findViewById(MDResourcesUtil.getResIdID("goto_settings"));
        subTitleView = findViewById(MDResourcesUtil.getResIdID("tvTitle"));
        webView = findViewById(MDResourcesUtil.getResIdID("webView"));
        ensureButton = findViewById(MDResourcesUtil.getResIdID("ensure_btn"));
        // Configured once per creation, before refreshViews loads any HTML into it.
        configureWebView(this.webView);

        // coloredButtons is read only here, so setColoredButtons must be called before the dialog
        // is first created to have any effect.
        if (!this.coloredButtons) {
            this.gotoSettingsButton.setBackgroundResource(R.drawable.permission_btn_bg_white_right);
            this.gotoSettingsButton.setTextColor(getContext().getResources().getColor(R.color.permissionx_tint_color));
            this.refuseButton.setBackgroundResource(R.drawable.permission_btn_bg_white_left);

            ensureButton.setBackgroundResource(R.drawable.permission_btn_bg_white_sure_new);
            ensureButton.setTextColor(getContext().getResources().getColor(R.color.permissionx_tint_color));
        }
    }

    public boolean isColoredButtons() {
        return this.coloredButtons;
    }

    public boolean isButtonsHidden() {
        return this.buttonsHidden;
    }

    // 动态配置
    public final void refreshViews() {
        // An empty title collapses the title view with GONE, so it takes no space.
        if (!MDTextUtil.isEmpty(this.titleText)) {
            this.subTitleView.setText(this.titleText);
            this.subTitleView.setVisibility(View.VISIBLE);
        } else {
            this.subTitleView.setVisibility(View.GONE);
        }

        // An empty body skips loading, leaving whatever the WebView last showed in place.
        if (!MDTextUtil.isEmpty(this.htmlContent)) {
            // No base or history URL is given; the wrapped page fixes the viewport to device width
            // and scales images to fit.
            this.webView.loadDataWithBaseURL(null, wrapHtml(this.htmlContent), "text/html", "utf-8", null);
        }

        // Each label falls back to a fixed default when its setter value is empty, so clearing a
        // label restores the default on the next refresh.
        if (!MDTextUtil.isEmpty(this.positiveText)) {
            this.gotoSettingsButton.setText(this.positiveText);
        } else {
            this.gotoSettingsButton.setText("确定");
        }
        if (!MDTextUtil.isEmpty(this.negativeText)) {
            this.refuseButton.setText(this.negativeText);
        } else {
            this.refuseButton.setText("取消");
        }

        if (!MDTextUtil.isEmpty(this.ensureText)) {
            this.ensureButton.setText(this.ensureText);
        } else {
            this.ensureButton.setText("确定");
        }

        // buttonsHidden swaps the two-button row for the lone ensure button. For example,
        // setButtonsHidden(true) collapses buttonLayout, leaving only ensureButton labelled with
        // ensureText or its default; false collapses ensureButton instead.
        if (this.buttonsHidden) {
            this.buttonLayout.setVisibility(View.GONE);
        } else {
            this.ensureButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MDResourcesUtil.getResLayoutID("dialog_request_permission"));
        // Overrides any outside-touch setting made through setDismissible before creation.
        setCanceledOnTouchOutside(false);
        // Order matters: views must be looked up before refreshViews writes to them and before
        // listeners are attached.
        initViews();
        refreshViews();
        bindClickListeners();
    }

    @Override
    public void show() {
        // On first display super.show triggers onCreate, which already refreshes; the extra
        // refresh picks up setters called between later shows.
        super.show();
        refreshViews();
    }

    public RequestPermissionDialog setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
        return this;
    }

    public RequestPermissionDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public RequestPermissionDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public String getEnsureText() {
        return this.ensureText;
    }

    public RequestPermissionDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    /**
     * Can be set before or after show, since each handler reads the field at click time.
     */
    public RequestPermissionDialog setListener(ButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestPermissionDialog setColoredButtons(boolean coloredButtons) {
        this.coloredButtons = coloredButtons;
        return this;
    }


    public RequestPermissionDialog setButtonsHidden(boolean buttonsHidden) {
        this.buttonsHidden = buttonsHidden;
        return this;
    }


    public interface ButtonClickListener {
        // 去设置
        void onGotoSettingsClick();

        // 拒绝
        void onRefuseClick();

        // 确定
        void onEnsureClick();
    }


    public int getRequestCode() {
        return this.requestCode;
    }

    // WebView
    public final void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //设置可以运行JS脚本
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        settings.setSupportZoom(false); //设置是否支持变焦
        settings.setBuiltInZoomControls(false); //是否使用内置的缩放控制器
        settings.setDisplayZoomControls(false); //是否显示缩放按钮
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(false); // 是否支持viewport宽视口
        settings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        settings.setDomStorageEnabled(true); //是否使用DOM存储API
        settings.setSaveFormData(true); // 设置是否保存表单数据
        settings.setSupportMultipleWindows(true); //设置是否支持多窗口
        settings.setPluginState(WebSettings.PluginState.ON); //设置在网页中播放Flash的状态
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，只从网络获取数据
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 禁止越界滚动效果
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // 调用handler.cancel()拒绝证书错误的页面
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //点击浏览器链接。跳到浏览器
                Uri uri = Uri.parse(request.getUrl().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The child WebView exists only to receive the popup's first navigation; its own
                // client forwards that URL to an external app instead of rendering it.
                WebView newWebView = new WebView(context);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sending the message completes the window-creation handshake, so it has to follow
                // setWebView on the transport.
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                        return true;
                    }
                });
                return true;
            }
        });
    }

    /**
     * For example, wrapHtml("<p>hi</p>") returns the head with viewport meta and image style, then
     * <body><p>hi</p>, then </body></html>; the style caps images at the view width.
     */
    public final String wrapHtml(String html) {
        String header = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style>img{max-width: 100%; width:auto; height:auto!important;}</style>" +
                "</head><body>";
        String foot = "</body></html>";
        return header + html + foot;
    }
}
