/*
 * Compresses an image file into outFile in two stages: first it decodes the image at a reduced
 * size and scales it to the width and height limits held in CompressOptions, then it encodes the
 * image again at lower and lower quality until it fits maxSize. compress wraps the source file,
 * the setters fill in the limits, and launch calls onStart on the caller's thread, then runs
 * compressToFile on a new thread and posts onSuccess or onError. Calling compressToFile directly
 * blocks while it decodes and writes.
 */
package com.pelronor.hybird.md.engine.bridge.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.CompressOptions;
import com.pelronor.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image compression for getMedia: scales the picture down to fit the largest width and height
 * (0: no limit) and lowers the JPEG quality until the file is at most maxSize KB (0: no limit).
 * launch compresses on a thread of its own and reports through the callback on the main thread, so a
 * caller that launches from a background task hears the result after that task has finished.
 */
public class Luban {
    /** The gear that takes its limits from setMaxSize, setMaxWidth and setMaxHeight. */
    public static final int CUSTOM_GEAR = 4;
    /**
     * Quality starts at 90 and drops by 10 per pass, so there are at most eight passes down to 10;
     * the loop stops there even if the result is still over maxSize.
     */
    public static final int START_QUALITY = 90;
    public static final int MIN_QUALITY = 10;

    public final Context context;
    public final File outFile;
    public final CompressOptions options;
    public int maxSize;
    public int gear = CUSTOM_GEAR;

    private Luban(Context context, File file, File outFile) {
        this.context = context;
        this.outFile = outFile;
        this.options = new CompressOptions(file);
    }

    public static Luban compress(Context context, File file, File outFile) {
        return new Luban(context, file, outFile);
    }

    /** Largest file size in KB. */
    public Luban setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public Luban setMaxWidth(int maxWidth) {
        options.maxWidth = maxWidth;
        return this;
    }

    public Luban setMaxHeight(int maxHeight) {
        options.maxHeight = maxHeight;
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    public void launch(final DownloadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = compressToFile();
                    main.post(() -> callback.onSuccess(file));
                } catch (Exception | OutOfMemoryError e) {
                    main.post(() -> callback.onError(e));
                }
            }
        }).start();
    }

    public final File compressToFile() throws IOException {
        String path = options.file.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A decode of the bounds alone reads the size without the pixels; a file that is not an
        // image gives sizes that are not positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        float scale = 1f;
        // The smaller of the two ratios wins; for example, 4000x3000 with a limit of 1000x1000
        // gives min(0.25, 0.333) = 0.25.
        if (options.maxWidth > 0 && bounds.outWidth > options.maxWidth) {
            scale = Math.min(scale, options.maxWidth / (float) bounds.outWidth);
        }
        if (options.maxHeight > 0 && bounds.outHeight > options.maxHeight) {
            scale = Math.min(scale, options.maxHeight / (float) bounds.outHeight);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // The sample size doubles while one more halving still keeps the width at or above the
        // target; for 4000 wide at scale 0.25 the target is 1000, and 2000 ≥ 1000 gives 2, 1000 ≥
        // 1000 gives 4, 500 < 1000 stops, so the picture decodes at 1000x750.
        while (bounds.outWidth / (decode.inSampleSize * 2f) >= bounds.outWidth * scale) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            throw new IOException("cannot decode: " + path);
        }
        // Math.max keeps a very small scale from giving a size of zero.
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can return the same bitmap, so the old one is recycled only when
            // a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        int quality = START_QUALITY;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(options.format, quality, out);
        // A maxSize of 0 skips the loop; a maxSize of 200 allows up to 204800 bytes.
        while (maxSize > 0 && out.size() > maxSize * 1024 && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            bitmap.compress(options.format, quality, out);
        }
        // The encoded bytes are already in out, so the bitmap can be freed before the file is
        // written.
        bitmap.recycle();
        File dir = outFile.getParentFile();
        // The result of mkdirs is not checked; if the directory still does not exist,
        // FileOutputStream throws and the error reaches onError.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
        return outFile;
    }
}
