/*
 * Installs itself as the default uncaught exception handler, writes a crash report file and then
 * hands the exception to the handler that was installed before it. init must run first, since it
 * saves the previous handler and the application context that saveCrashLog and writeDeviceInfo
 * read. On a crash, uncaughtException calls saveCrashLog, which picks the directory through
 * getStorageDir and writes the time, the device info and the stack trace. It then calls
 * onCrashHandled and finally the previous handler.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 收集程序崩溃的log日志
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Gates only the report step in uncaughtException; the call to the previous handler runs
     * either way.
     */
    public static final boolean DEBUG_ENABLED = true;
    public static final String TAG = "CrashHandler";

    public static final String CRASH_FILE_PREFIX = "crash";
    public static final String CRASH_FILE_SUFFIX = ".txt";
    /**
     * Starting value only: saveCrashLog replaces this static with the result of getStorageDir
     * before each write.
     */
    public static String LOG_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/MDLIFE/log/";

    public static CrashHandler instance = new CrashHandler();

    /**
     * Null when no handler was set before init; uncaughtException then stops after logging.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (DEBUG_ENABLED) {
            try {
                saveCrashLog(ex);
                // Skipped when saveCrashLog throws IOException, because control jumps to the catch
                // first.
                onCrashHandled();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }

        if (defaultHandler != null) {
            // Calling the earlier handler last lets it still act on the crash after the report is
            // on disk.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Uses the app-specific external files directory when storage is mounted, otherwise a folder
     * of that name under the internal files directory, and creates it if absent.
     */
    public String getStorageDir(Context mContext, String dir) {
        String filePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            filePath = mContext.getExternalFilesDir(dir).getAbsolutePath();
        } else {
            filePath = mContext.getFilesDir() + File.separator + dir;
        }

        File d = new File(filePath);
        if (!d.exists()) {
            d.mkdirs();
        }
        return filePath;
    }

    public void init(Context context) {
        // Must be read before the next line, or it would return this handler and the chained call
        // would recurse into itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context lives as long as the process, so no Activity is held by this
        // static singleton.
        this.context = context.getApplicationContext();
    }

    public final void saveCrashLog(Throwable ex) throws IOException {
        // With unmounted storage nothing is written and no exception is thrown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.w(TAG, "sdcard unmounted,skip dump exception");
            return;
        }

        LOG_DIR = getStorageDir(context, "log");
        File dir = new File(LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        // Two crashes within the same second build the same name, and FileWriter without append
        // replaces the earlier file.
        File file = new File(LOG_DIR + File.separator + CRASH_FILE_PREFIX + time + CRASH_FILE_SUFFIX);

        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            writeDeviceInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Log.e(TAG, "dump crash info failed");
        }
    }

    public final void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Fails here, before any device line is printed, when the package lookup throws.
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        // Printed as versionName_versionCode.
        pw.println(pi.versionCode);

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);

        pw.print("Model: ");
        pw.println(Build.MODEL);

        pw.print("CPU ABI: ");
        pw.println(Build.CPU_ABI);
    }

    /**
     * Empty hook run only after a save that threw no IOException; final, so subclasses cannot
     * override it.
     */
    public final void onCrashHandled() {
    }
}
