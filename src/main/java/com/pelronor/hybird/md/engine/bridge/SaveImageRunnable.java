/*
 * Decodes the Base64 image held by SaveImagePermissionListener into a Bitmap on a background
 * thread and saves it, reporting {"code": 0} on success and {"code": -1} on failure through
 * excuteCallback. Below Android 10 it writes the file at filePath itself in the requested format
 * and asks the media scanner to index it. On Android 10 and later it passes only the file name and
 * bitmap to MDImageUtil.saveImageToGalleryQ.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelronor.hybird.md.engine.util.MDImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageRunnable implements Runnable {
    public final SaveImagePermissionListener permissionListener;

    public SaveImageRunnable(SaveImagePermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    public void run() {
        Bitmap img;
        // data URLs carry a "header," prefix before the Base64 payload
        if (this.permissionListener.imageData.contains(",")) {
            // Only the second comma-separated field is decoded, and it is decoded twice, once for
            // the bytes and once for their length.
            img = BitmapFactory.decodeByteArray(Base64.decode(
                    this.permissionListener.imageData.split(",")[1], Base64.NO_WRAP),
                    0, Base64.decode(this.permissionListener.imageData.split(",")[1], Base64.NO_WRAP).length);
        } else {
            img = BitmapFactory.decodeByteArray(Base64.decode(
                    this.permissionListener.imageData, Base64.DEFAULT),
                    0, Base64.decode(this.permissionListener.imageData, Base64.DEFAULT).length);
        }
        JSONObject json = new JSONObject();
        // decodeByteArray returns null for data it cannot decode, which takes the final branch and
        // reports code -1 with no message.
        if (img != null) {
            File file = new File(this.permissionListener.filePath);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Missing parent directories are created and an existing file is deleted, so the
                // output replaces any earlier file at that path.
                File parentFile = new File(file.getParentFile().getPath());
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    OutputStream outputStream= new FileOutputStream(this.permissionListener.filePath);
                    Bitmap.CompressFormat compressFormat;
                    // Format matching is case-insensitive: empty, "jpeg" or "jpg" gives JPEG,
                    // "png" gives PNG, and anything else reports code -1 with an error message
                    // before any image data is written.
                    if (TextUtils.isEmpty(this.permissionListener.imageFormat) || this.permissionListener.imageFormat.toLowerCase().equals("jpeg")
                            || this.permissionListener.imageFormat.toLowerCase().equals("jpg")) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                    } else if (this.permissionListener.imageFormat.toLowerCase().equals("png")) {
                        compressFormat = Bitmap.CompressFormat.PNG;
                    } else {
                        json.put("code", -1);
                        json.put("msg", "不支持的图片格式");
                        this.permissionListener.host.excuteCallback(this.permissionListener.callbackId,
                                json.toString(), null);
                        return;
                    }
                    // Quality goes straight to Bitmap.compress, which expects 0 to 100; PNG is
                    // lossless and ignores it.
                    img.compress(compressFormat, this.permissionListener.quality, outputStream);
                    outputStream.flush();
                    // MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the saved file so
                    // gallery apps list it; it is skipped when nothing was written.
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    File savedFile = new File(this.permissionListener.filePath);
                    if (savedFile.exists() && savedFile.length() > 0) {
                        intent.setData(Uri.fromFile(savedFile));
                        this.permissionListener.host.mContext.sendBroadcast(intent);
                    }
                    json.put("code", 0);
                    this.permissionListener.host.excuteCallback(this.permissionListener.callbackId,
                            json.toString(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (MDImageUtil.saveImageToGalleryQ(this.permissionListener.host.mContext, file.getName(), img)) {
                try {
                    json.put("code", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.permissionListener.host.excuteCallback(this.permissionListener.callbackId,
                        json.toString(), null);
            } else {
                try {
                    json.put("code", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.permissionListener.host.excuteCallback(this.permissionListener.callbackId,
                        json.toString(), null);
            }
        } else {
            try {
                json.put("code", -1);
                this.permissionListener.host.excuteCallback(this.permissionListener.callbackId,
                        json.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
