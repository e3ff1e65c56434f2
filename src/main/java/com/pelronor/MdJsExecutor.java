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
     * Built without a Looper argument, so it runs on the looper of the thread that first loads
     * this class.
     */
    public static final Handler evalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EvalTask task = (EvalTask) msg.obj;
            MdJsExecutor.evaluateSafely(task.webview, task.script);
        }
    };

    /**
     * Does nothing for a null or destroyed webview.
     */
    public static void evaluateSafely(MDWebview mdWebview, String str) {
        if (null != mdWebview && !mdWebview.isDestory) {
            mdWebview.evaluateJavascript(str, null);
        }
    }

    public static void evaluateOnUiThread(MDWebview mdWebview, final String str) {
        // mdWebview must not be null. getActivity is called before the check in evaluateSafely.
        mdWebview.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MdJsExecutor.evaluateSafely(mdWebview, MdJsExecutor.wrapInTimeout(str));
            }
        });
    }

    /**
     * No null or destroyed check is made here.
     */
    public static void evaluateImmediately(MDWebview mdWebview, String str) {
        mdWebview.evaluateJavascript(str, null);
    }

    public static void callNativeOnUiThread(MDWebview mdWebview, String... strArr) {
        callFunctionOnUiThread(mdWebview, CALL_NATIVE_METHOD, strArr);
    }

    public static void setPageInfo(MDWebview mdWebview, String... strArr) {
        evaluateSafely(mdWebview, buildFunctionCall(SET_PAGE_INFO_METHOD, strArr));
    }


    public static void callFunctionOnUiThread(MDWebview mdWebview, String str, String... strArr) {
        evaluateOnUiThread(mdWebview, buildFunctionCall(str, strArr));
    }

    /**
     * Escapes text for a single-quoted JS literal. Null or empty input is returned as is.
     */
    public static String escapeJsString(String input) {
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

    /**
     * Delay is in milliseconds. A webview destroyed before then is skipped.
     */
    public static void evaluateDelayed(MDWebview mdWebview, String str, long j) {
        Message obtain = Message.obtain();
        obtain.obj = new EvalTask(mdWebview, str);
        evalHandler.sendMessageDelayed(obtain, j);
    }

    public static final String wrapInTimeout(String str) {
        // A zero timeout defers the script to a later JS task rather than running it inline.
        return "setTimeout(function(){" + str + "},0)";
    }

    public static void callNative(MDWebview mdWebview, String... strArr) {
        callFunction(mdWebview, CALL_NATIVE_METHOD, strArr);
    }

    public static void callFunction(MDWebview mdWebview, String str, String... strArr) {
        evaluateSafely(mdWebview, wrapInTimeout(buildFunctionCall(str, strArr)));
    }

    /**
     * For example, ("f", "a'b", null) gives "f('a\'b',null)".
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

    /**
     * A null array gives no arguments. A null element becomes JS null rather than a string.
     */
    public static String buildArgumentList(String... params) {

        StringBuilder builder = MDBufferUtil.getThreadSafeStringBuilder();

        if (null != params) {
            int i = 0;
            int length = params.length;
            while (i < length) {
                String str = params[i];
                if (str != null) {
                    builder.append("'");
                    builder.append(escapeJsString(str));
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
