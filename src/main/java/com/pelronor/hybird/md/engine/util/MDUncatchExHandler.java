/*
 * Writes a crash report for an uncaught exception into a new file in the directory from
 * MDFileUtil.getExceptionFile, then forwards the exception. The report holds the app's version
 * name and code, the Android release and device model, the exception message and one line per
 * stack frame; causes are not included.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide singleton. It takes effect only after init, saves a report and then passes every
 * exception to the handler that was installed before it.
 */
public class MDUncatchExHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static MDUncatchExHandler instance = new MDUncatchExHandler();
    private Context context;
    private MDUncatchExHandler(){
    }

    public void init(Context context){
        this.context = context;
        // init must run only once: a second call records this same object as the previous handler,
        // and uncaughtException would then call itself.
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static MDUncatchExHandler getAppExceptionHandler(){
        return instance;
    }

    private String getCrashReport(Context context, Throwable ex) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Without package info the report is null. writeInfo still opens the file, getBytes throws
        // inside its try, and an empty file is left.
        if (pinfo != null) {
            StringBuffer exceptionStr = new StringBuffer();
            exceptionStr.append("Version: " + pinfo.versionName + "(" + pinfo.versionCode + ")\n");
            exceptionStr.append("Android: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n");
            exceptionStr.append("Exception: " + ex.getMessage() + "\n");
            StackTraceElement[] elements = ex.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                exceptionStr.append(elements[i].toString() + "\n");
            }
            return exceptionStr.toString();
        } else {
            return null;
        }
    }
    private void writeInfo(String result, File file){
        FileOutputStream fos = null;
        try {
            // FileOutputStream replaces any existing file; getBytes uses the platform default
            // charset.
            fos = new FileOutputStream(file);
            fos.write(result.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
 finally {
    if (fos != null) {
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
    }




    /**
     * 保存异常信息到文件
     */
    public void saveExceptionInfo(String report) {

        File file = MDFileUtil.getExceptionFile(context);
        if(file == null){
            return;
        }

        // The file name is the current time in milliseconds, so a report written in the same
        // millisecond as an earlier one overwrites it.
        File finalFile = new File(file,String.valueOf(System.currentTimeMillis()));
        writeInfo(report,finalFile);
    }

    /**
     * 获取应用全局的异常信息，当前始终返回 null
     */
    public String getExceptionInfo(){
        return null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is saved first; the handler installed before this one then runs, which on a
        // device ends the process.
        handleException(ex);
        if(mDefaultHandler != null){
            mDefaultHandler.uncaughtException(thread, ex);
        }


    }

    /**
     * 处理异常并保存崩溃报告，未初始化 context 时交给默认处理器
     * @param ex
     * @return 是否已处理
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        if(context == null){
            return false;
        }

        ex.printStackTrace();
        String report = getCrashReport(context,ex);




        saveExceptionInfo(report);


        return true;
    }
}
