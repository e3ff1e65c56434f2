/*
 * Exercises the two uncaught-exception handlers MDApplication installs, and LogUtil's daily log
 * file, under Robolectric. installOnTopOf rebuilds the handler chain in a fixed order: platform
 * handler, then MDUncatchExHandler, then CrashHandler. The tests expect a crash to be written by
 * both app handlers and still reach the platform handler. Each test crashes a separate thread with
 * a unique message and then searches the log folders for the file that holds it. Static LogUtil
 * flags are saved and restored around the logging test.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** M3: the crash handlers MDApplication installs, and LogUtil's daily log file. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * listFiles returns null for a missing folder, which counts as no files. An empty prefix
     * matches every file, and the first file holding needle wins.
     */
    static String textOfFileContaining(File dir, String prefix, String needle) throws Exception {
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
        for (File f : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(f.toPath()));
            if (text.contains(needle)) return text;
        }
        throw new AssertionError("no " + prefix + "* file in " + dir + " holds " + needle);
    }

    static void crashOnAThread(String message) throws InterruptedException {
        // Crashing a new thread makes the default handler run for it. join returns only after that
        // thread, including its handlers, has finished.
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "crashing");
        t.start();
        t.join();
    }

    /** The handlers in the order MDApplication installs them, on top of the platform's one. */
    static void installOnTopOf(Thread.UncaughtExceptionHandler platform) {
        // The platform handler is set first because the app handlers installed after it are
        // expected to pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(platform);
        MDUncatchExHandler.getAppExceptionHandler().init(MDApplication.getContext());
        CrashHandler.getInstance().init(MDApplication.getContext());
    }

    /** Every test's MDApplication installs both again on top of the last test's: start as a process does. */
    @Before
    public void freshHandlers() {
        // null means no platform handler sits under the app handlers.
        installOnTopOf(null);
    }

    @Test
    public void uncaughtExceptionStillReachesThePlatformsHandler() throws Exception {
        List<Throwable> heard = new ArrayList<>();
        installOnTopOf((thread, ex) -> heard.add(ex));
        crashOnAThread("passed-on");
        assertEquals("passed-on", heard.get(0).getMessage());
    }

    @Test
    public void uncaughtExceptionOnAThreadLeavesACrashFileWithTheStackTrace() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // nanoTime makes the message unique, so files left by earlier crashes cannot match.
        String message = "boom-" + System.nanoTime();
        crashOnAThread(message);

        // Finds the crash file by prefix and message in CrashHandler's folder.
        String crash = textOfFileContaining(new File(CrashHandler.LOG_DIR), CrashHandler.CRASH_FILE_PREFIX, message);
        assertEquals(MDApplication.getContext().getExternalFilesDir("log").getAbsolutePath(), CrashHandler.LOG_DIR);
        assertTrue(crash.contains("java.lang.IllegalStateException: " + message));
        // The trace must reach the lambda frame inside crashOnAThread, which shows that the full
        // stack was written.
        assertTrue(crash.contains("at " + CrashHandlerTest.class.getName() + ".lambda$crashOnAThread"));
        // the handler installed before it writes its own report, under the widget's exception folder
        String report = textOfFileContaining(MDFileUtil.getExceptionFile(MDApplication.getContext()), "", message);
        // The older handler's report puts "Exception: " and the message on one line, followed by a
        // line that starts with this class's name.
        assertTrue(report.contains("Exception: " + message + "\n" + CrashHandlerTest.class.getName()));
    }

    @Test
    public void logLineWithLogToFileLandsInThatDaysFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static flags are saved so that finally can restore them for other tests.
        boolean debug = LogUtil.debugEnabled, toFile = LogUtil.logToFile;
        LogUtil.debugEnabled = true;
        LogUtil.logToFile = true;
        try {
            String line = "line-" + System.nanoTime();
            LogUtil.log("M3", LogUtil.MONITORCENTER, line, LogUtil.LEVEL_INFO);
            // The day's file name is today's date in LogUtil.dateFormat, followed by logFileName.
            File day = new File(MDApplication.getContext().getExternalFilesDir("log"),
                    LogUtil.dateFormat.format(new Date()) + LogUtil.logFileName);
            // Fields are separated by four spaces: the level, written as 2 for LEVEL_INFO, then
            // the tag, then the text.
            assertTrue(new String(Files.readAllBytes(day.toPath())).contains("    2    M3    " + line + "\n"));
        } finally {
            LogUtil.debugEnabled = debug;
            LogUtil.logToFile = toFile;
        }
    }
}
