/*
 * Builds JavaScript call strings from a function name and string arguments and evaluates them in
 * an MDWebview, either right away, on the activity's UI thread, or after a delay through a shared
 * Handler. buildArgumentList and escapeJsString quote and escape the arguments, and
 * buildFunctionCall joins them into name(args). Most paths then go through evaluateSafely, which
 * skips null or destroyed webviews, and several wrap the script in setTimeout(…,0) first.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDBufferUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 在WebView中执行JavaScript的工具类，可直接执行、在UI线程中执行或延迟执行。
 */
public class MdJsExecutor {
    public static final String CALL_NATIVE_METHOD = "md.callByMDNativie";
    public static final String SET_PAGE_INFO_METHOD = "md.setmdpinfo";

    /**
     * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
     * first initializes this class.
     */
    public static final Handler evalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The webview check happens when the message is delivered, so a webview destroyed
            // during the delay is skipped.
            EvalTask task = (EvalTask) msg.obj;
            MdJsExecutor.evaluateSafely(task.webview, task.script);
        }
    };

    public static void evaluateSafely(MDWebview mdWebview, String script) {
        if (null != mdWebview && !mdWebview.isDestory) {
            mdWebview.evaluateJavascript(script, null);
        }
    }

    public static void evaluateOnUiThread(MDWebview mdWebview, final String script) {
        mdWebview.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Deferring with setTimeout lets the current JavaScript task finish before the
                // call runs.
                MdJsExecutor.evaluateSafely(mdWebview, MdJsExecutor.wrapInTimeout(script));
            }
        });
    }

    public static void evaluateImmediately(MDWebview mdWebview, String script) {
        // Unlike evaluateSafely, no null or destroyed check is made here.
        mdWebview.evaluateJavascript(script, null);
    }

    public static void callNativeOnUiThread(MDWebview mdWebview, String... args) {
        callFunctionOnUiThread(mdWebview, CALL_NATIVE_METHOD, args);
    }

    public static void setPageInfo(MDWebview mdWebview, String... args) {
        // Evaluated directly, without setTimeout or a hop to the UI thread.
        evaluateSafely(mdWebview, buildFunctionCall(SET_PAGE_INFO_METHOD, args));
    }


    public static void callFunctionOnUiThread(MDWebview mdWebview, String functionName, String... args) {
        evaluateOnUiThread(mdWebview, buildFunctionCall(functionName, args));
    }

    public static String escapeJsString(String input) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        StringBuilder output = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '\b':
                    output.append("\\b");
                    break;
                case '\f':
                    output.append("\\f");
                    break;
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                case '\t':
                    output.append("\\t");
                    break;
                case '\\':
                case '/':
                case '\"':
                case '\'':
                    // Quotes, backslash and slash get a backslash, so it's becomes it\'s and
                    // cannot end the single-quoted literal.
                    output.append('\\').append(c);
                    break;
                default:
                    if (c <= 31) {
                        output.append(String.format("\\u%04x", (int) c));
                    } else {
                        output.append(c);
                    }
            }
        }
        return output.toString();
    }

    public static void evaluateDelayed(MDWebview mdWebview, String script, long delayMillis) {
        // The pooled message carries the webview and script to evalHandler, which evaluates them
        // without the setTimeout wrapper.
        Message message = Message.obtain();
        message.obj = new EvalTask(mdWebview, script);
        evalHandler.sendMessageDelayed(message, delayMillis);
    }

    public static final String wrapInTimeout(String script) {
        return "setTimeout(function(){" + script + "},0)";
    }

    public static void callNative(MDWebview mdWebview, String... args) {
        callFunction(mdWebview, CALL_NATIVE_METHOD, args);
    }

    public static void callFunction(MDWebview mdWebview, String functionName, String... args) {
        evaluateSafely(mdWebview, wrapInTimeout(buildFunctionCall(functionName, args)));
    }

    /**
     * Example: ("md.setmdpinfo", "a", "b") returns md.setmdpinfo('a','b'); the argument string is
     * finished before the second builder is requested.
     */
    public static String buildFunctionCall(String functionName, String... params) {
        // 构建参数列表
        String args = buildArgumentList(params);
        // 使用 MDBufferUtil 获取线程安全的 StringBuilder
        StringBuilder builder = MDBufferUtil.getThreadSafeStringBuilder();
        // 拼接函数调用字符串
        return builder.append(functionName)
                .append("(")
                .append(args)
                .append(')')
                .toString();
    }

    public static String buildArgumentList(String... params) {

        StringBuilder builder = MDBufferUtil.getThreadSafeStringBuilder();

        // Example: ("x", null, "it's") gives 'x',null,'it\'s', and a null array gives an empty
        // string.
        if (null != params) {
            int i = 0;
            int length = params.length;
            while (i < length) {
                String param = params[i];
                if (param != null) {
                    builder.append("'");
                    builder.append(escapeJsString(param));
                    builder.append("'");
                } else {
                    builder.append("null");
                }
                if (i < length - 1) {
                    builder.append(',');
                }
                i++;
            }
        }
        return builder.toString();
    }

}
