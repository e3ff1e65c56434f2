/*
 * A singleton whose checks each read one piece of live state on every call, with nothing cached:
 * build flags, debugger status, files under /proc/self, su binaries, loadable classes, the current
 * stack and a socket connect. getEnvironmentInfo runs four of them and joins the results with the
 * model and SDK level into one string. The methods share no mutable state and may be called in any
 * order.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Reads the device and process state that SecurityChecks asks about: debuggers and tracers, root,
 * hook frameworks, blocked hosts.
 */
public class SecurityDetector {

    /**
     * The only instance; the class has no fields that change, so one shared object serves every
     * caller.
     */
    private static final SecurityDetector INSTANCE = new SecurityDetector();
    /**
     * A file at any one of these paths makes isRooted true; only its existence is tested, not
     * whether it runs.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"};
    /**
     * Looked up by name through the system class loader in isHooked.
     */
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XposedHelpers"};

    public static SecurityDetector getInstance() {
        return INSTANCE;
    }

    /** The app is built debuggable. */
    public boolean hasRisk(Context context) {
        // True when the app is built debuggable, whether or not a debugger is attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A debugger is attached. */
    public boolean hasRisk() {
        return Debug.isDebuggerConnected();
    }

    /** Another process traces this one (TracerPid in /proc/self/status). */
    public boolean isSuspicious() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // The prefix and surrounding whitespace are stripped, so "TracerPid:\t1234"
                    // gives "1234" and returns true, while "TracerPid:\t0" returns false.
                    return !"0".equals(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable file, or one with no TracerPid line, counts as not traced.
        return false;
    }

    public String getEnvironmentInfo(Context context) {
        // For example "model=X;sdk=30;rooted=false;hooked=false;debuggable=true;traced=false";
        // each call reruns every check, file reads included.
        return "model=" + Build.MODEL + ";sdk=" + Build.VERSION.SDK_INT + ";rooted=" + isRooted()
                + ";hooked=" + isHooked() + ";debuggable=" + hasRisk(context)
                + ";traced=" + isSuspicious();
    }

    public boolean isRooted() {
        // A build signed with test keys counts as rooted before any file is looked at.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean isHooked() {
        for (String name : HOOK_CLASSES) {
            try {
                // initialize is false, so the class is only located and its static code does not
                // run; finding it is enough.
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                return true;
            } catch (ClassNotFoundException e) {
                // not loaded: look at the next one
            }
        }
        // A fresh Throwable captures the current call stack; any frame whose class name contains
        // lowercase "xposed" counts as a hook.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().contains("xposed")) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebuggable() {
        // Unlike hasRisk(), this is also true while the process waits for a debugger to attach.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /** The host resolves but no connection to the port can be made within 3 s. */
    public boolean isHostBlocked(String hostname, int port) throws UnknownHostException {
        // Resolution happens outside the try, so an unknown host throws UnknownHostException
        // instead of reporting the host as blocked.
        InetAddress address = InetAddress.getByName(hostname);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 3000);
            return false;
        } catch (IOException e) {
            // Any IOException, whether refused, timed out or unreachable, is read as blocked.
            return true;
        }
    }

    /** This process does not run under the given app id (a virtual-app host runs it). */
    public boolean isAppSuspicious(String appId) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String name = reader.readLine();
            // trim removes the NUL ending of cmdline; a process name like "com.app:remote" still
            // starts with "com.app" and is not suspicious.
            return name != null && !name.trim().startsWith(appId);
        } catch (IOException e) {
            // An unreadable file counts as not suspicious, as does an empty one through the null
            // check above.
            return false;
        }
    }
}
