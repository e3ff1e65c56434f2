package com.pelronor;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionLeavesACrashFileWithTheStackTrace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(app);
        handler.defaultHandler = null;

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        File[] files = new File(CrashHandler.LOG_DIR).listFiles((d, n) -> n.startsWith("crash"));
        assertTrue(files != null && files.length == 1);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertTrue(text.contains("CrashHandlerTest"));
    }
}
