/*
 * Converts images between Bitmap, Base64 text, files, content Uris and MediaStore entries, and
 * shrinks them before saving. A large image is first measured with a bounds-only decode or its
 * EXIF size tags. computeSampleSize turns a target pixel count into a sample size, and the image
 * is decoded at that reduced scale. The save paths then read the EXIF orientation, rotate the
 * pixels if needed, and write the result through saveCompressBitmap, which picks JPEG or PNG from
 * the target file's extension. Gallery saves insert a ContentResolver row, write the bytes to it,
 * and on Android 11 and later delete the row if writing throws.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;

/**
 * 图片工具类<br/>
 * <pre>
 *     基本功能：<br/>
 *     (1)图片转base64
 *     (2)base64转图片
 *     (3)对图片进行压缩——尺寸压缩，质量压缩
 * </pre>
 **/
public class MDImageUtil {

    /**
     * 关闭图标的PNG图片base64字符串
     */
    public static String closePngBase64 = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAB20lEQVR4Xu3aWW7DMAwEUPmQ7SHTQzoQUAOBYVtcZkghYj4TLZxnyRuytcU/2+L5WwHUClhcoLbA4gugToK1BWoLGAT2ff/Ztu3P0JXWxVqTegv0iVprr9ba7ywInppUAB8THUcyHcFbkxjgYqJ0BERNYoCeFjEh6iSAqkUFMAsCKnzPowbIRkCGNwNkIaDDuwCiERjh3QBRCKzwEAA2AjM8DICFwA4PBUAjRISHA6AQosJTALwIkeFpAFaE6PBUAC1CRng6gBQhK3wIwAjh/+mwv2A5f0LeNZgehi6KHX71cJSv+oaED1sBR0IhQlj4cIDBdug/h4YvAOsLkeGGv2mw9BYQhj/owrZCyFXg6Tr/9ZdByU2OpI112436UVeAJpim7SiU5ncagCWQpY8m7FVbCoAniKevBQMOgAiAGEOKAQVAFo4c6wkDBsAomDHmGQMCwCyUOTbkWYBd4Oh9gvdPGq4VEBFe8Cjtum02A0SGZyKYADLCsxDUAJnhGQgqgBnCoxHEADOFRyKIAW4uR64zsPR29andxYFR1aQCOCGoJkKEvRvjA0FdkxrgQPDegKBBOoKlJhMAuvjM8QogU3+GuWsFzHAUMmuoFZCpP8PctQJmOAqZNSy/At66q45QgcpcwwAAAABJRU5ErkJggg==";

    /**
     * bitmap转换成base64
     *
     * @param bitmap
     * @param type   文件名或类型，以jpeg/jpg结尾时按JPEG压缩，否则按PNG
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap, String type) {
        // A null bitmap gives null instead of an encoding.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The format follows the suffix of type. Only all-lowercase or all-uppercase jpg or jpeg
        // endings select JPEG, so "photo.Jpg" or "webp" are encoded as PNG. Quality 100 is the
        // highest JPEG setting; PNG is lossless and ignores it.
        if (type.endsWith("jpeg") || type.endsWith("jpg") || type.endsWith("JPEG") || type.endsWith("JPG")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        byte[] bitmapBytes = baos.toByteArray();
        // NO_WRAP keeps the Base64 output on a single line with no inserted line breaks.
        return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
    }


    /**
     * 获取适合宽和高的初始化size
     *
     * @param options
     * @param minSideLength  最小边长，-1表示不限制
     * @param maxNumOfPixels 最大像素数，-1表示不限制
     * @return
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,
                                                int minSideLength, int maxNumOfPixels) {
        // lowerBound is the smallest scale that brings the pixel count under maxNumOfPixels. For a
        // 4000x3000 image with a limit of 1080*1920 = 2,073,600, sqrt(12,000,000 / 2,073,600) ≈
        // 2.41, which rounds up to 3. upperBound is the largest scale that keeps both sides at
        // least minSideLength, or 128 when there is no side limit.
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
                .ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // When the bounds overlap, a pixel limit alone uses lowerBound, any side limit uses
        // upperBound, and no limits at all means no scaling (1).
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Turns the initial estimate into the value used as inSampleSize. Values up to 8 are raised to
     * the next power of two, so 3 becomes 4 and 5 becomes 8. Larger values are rounded up to a
     * multiple of eight, so 10 becomes 16. In the 4000x3000 example, 3 becomes 4 and the image
     * decodes at about 1000x750. The result is never below 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                        int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            //向上取整为8的倍数，比如initialSize=28；得到的压缩值为32
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * 根据长度按比例压缩，内存缓存压缩
     *
     * @param reqHeight 像素长度，而不是密度
     */
    public static Bitmap createCompressImage(String imagepath, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;// 只解析原始图片的边界，不需要整个原始图片
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and returns
        // null, so bitmap stays null unless the second decode succeeds.
        Bitmap bitmap = BitmapFactory.decodeFile(imagepath, opts);
        // 原始图片的宽
        int photoWidth = opts.outWidth;
        // 原始图片的高
        int photoHeight = opts.outHeight;
        // BitmapFactory leaves both sizes at -1 when it cannot read the header, and the EXIF width
        // and length tags then stand in, each defaulting to 1 when missing. If EXIF also fails,
        // the sizes stay -1 and their product is 1. The sample size then works out to 1, so the
        // image is decoded at full size.
        if (photoHeight == -1 || photoWidth == -1) {
            try {
                ExifInterface exif = new ExifInterface(imagepath);
                photoHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);//获取图片的高度
                photoWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);//获取图片的宽度
                opts.outHeight = photoHeight;
                opts.outWidth = photoWidth;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Width times height is used only as a pixel budget, ignoring aspect ratio. A 1080x1920
        // request allows any shape up to about 2,073,600 pixels.
        opts.inSampleSize = computeSampleSize(opts, -1, reqWidth * reqHeight);
        // 设置好缩放比例后，加载图片进内容
        opts.inJustDecodeBounds = false;
        // A decode exception leaves bitmap null, which the callers in this class treat as failure.
        try {
            bitmap = BitmapFactory.decodeFile(imagepath, opts);
        } catch (Exception e) {

        }
        return bitmap;
    }

    public static Bitmap createCompressImage(String imagepath, Context context) {
        // Uses the screen's pixel size as the budget, so the decoded image has at most about as
        // many pixels as the display.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return createCompressImage(imagepath, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 根据长度按比例压缩，内存缓存压缩
     *
     * @param reqHeight 像素长度，而不是密度
     */
    public static Bitmap createCompressImage(Context context, Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;// 只解析原始图片的边界，不需要整个原始图片
        try {
            //新版本的压缩
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reading EXIF from a stream needs API 24 (N). Below that, inSampleSize stays at
                // its default and the image is decoded at full size. The size here comes only from
                // EXIF tags, so an image without them is treated as 1x1 and gets sample size 1.
                ExifInterface exif = new ExifInterface(context.getContentResolver().openInputStream(uri));
                int photoHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);//获取图片的高度
                int photoWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);//获取图片的宽度
                opts.outHeight = photoHeight;
                opts.outWidth = photoWidth;
                opts.inSampleSize = computeSampleSize(opts, -1, reqWidth * reqHeight);
            }
            opts.inJustDecodeBounds = false;
            // A fresh stream is opened so decoding starts at the beginning of the data.
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, opts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * base64转换成bitmap
     *
     * @param base64
     * @return
     */
    public static Bitmap decodeBase64ToBitmap(String base64) {
        Bitmap result = null;
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException. Valid Base64 that
        // is not an image makes decodeByteArray return null.
        byte[] bitmapBytes = Base64.decode(base64, Base64.DEFAULT);
        result = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        return result;
    }

    /**
     * 将图片转换成base64
     *
     * @param file
     * @return
     */
    public static String encodeImageTo64(File file) {
        // The file is decoded and re-encoded rather than read as bytes. The result is a fresh JPEG
        // or PNG encoding chosen by the path suffix, which need not match the file byte for byte.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // A missing file or one that is not an image gives null, as bitmapToBase64 does.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();// 新建一个字节数组输出流对象
        if (file.getPath().endsWith("jpeg") || file.getPath().endsWith("jpg") || file.getPath().endsWith("JPEG") || file.getPath().endsWith("JPG")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);// 压缩输出流数据
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);// 压缩输出流数据
        }
        // Base64.encode returns ASCII bytes, which new String turns into the returned text;
        // NO_WRAP again gives a single line.
        byte[] bytes = Base64.encode(outputStream.toByteArray(), Base64.NO_WRAP);// 获得压缩后的字节数组数据
        try {
            outputStream.close();// 关闭字节数组输出流
        } catch (IOException e) {
            e.printStackTrace();// 打印异常信息
        }
        return new String(bytes);// 将字节数组数据转换成字符串对象后返回
    }

    /**
     * 得到路径
     *
     * @return
     */
    private static String getAlbumPath() {
        // Builds a path of the form DCIM/Camera/<current milliseconds>.png under public external
        // storage, so calls in different milliseconds get different names.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/" + (System.currentTimeMillis()) + ".png";
    }

    /**
     * 获取MineType
     *
     * @param imgFile
     * @return
     */
    private static String getMimeType(File imgFile) {
        //先获取文件的拓展名
        String imgName = imgFile.getName();
        // The type is looked up from the name's extension alone, so "a.jpg" maps to image/jpeg. An
        // unknown extension yields null.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();// 内容解析器
        String type = fileNameMap.getContentTypeFor(imgName);
        return type;
    }

    /**
     * 是否支持相机
     *
     * @param context
     * @return
     */
    public static boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY limits the result to activities that accept this implicit intent.
        // True means some installed app can take a picture, not that the device has camera
        // hardware.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        }
        return false;
    }


    /**
     * 超出限制大小
     *
     * @return
     */
    public static boolean limitMaxSize(File imgFile, int maxKB) {
        if (imgFile != null && imgFile.exists()) {
            // Integer division truncates to whole kilobytes, so a 2,047-byte file counts as 1 KB
            // and exceeds only a maxKB of 0. A null or missing file is never over the limit.
            long fileSize = imgFile.length() / 1024;
            if (fileSize > maxKB) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取图片角度
     *
     * @param path
     * @return
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees. Normal, mirrored or transposed
            // orientations, a missing tag or an unreadable file all give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 图片旋转
     *
     * @param angle  角度
     * @param bitmap 要旋转的图片
     * @return
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        // createBitmap moves the rotated bounds back into the new bitmap, so at 90 or 270 degrees
        // the width and height swap: 4000x3000 becomes 3000x4000. The final true enables
        // filtering.
        matrix.postRotate(angle);
        // 创建新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * 压缩图片，0-100，推荐50
     *
     * @param bitmap
     * @param toFile
     * @param quality 50，即50%的压缩
     * @return
     */

    public static boolean saveCompressBitmap(Bitmap bitmap, File toFile, int quality) {
        boolean toSuccess = false;
        OutputStream fOut = null;
        try {
            //压缩率，0-100
            if (quality > 100 || quality <= 0) {
                // Quality outside 1..100 falls back to 50, so 0 and 150 both become 50. The format
                // follows toFile's suffix as in bitmapToBase64, and PNG ignores the quality value.
                quality = 50;
            }
            // A missing parent directory or an unwritable location throws FileNotFoundException
            // here; it is caught and false is returned.
            fOut = new FileOutputStream(toFile);
            if (toFile.getPath().endsWith("jpeg") || toFile.getPath().endsWith("jpg") || toFile.getPath().endsWith("JPEG") || toFile.getPath().endsWith("JPG")) {
                toSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);// 压缩输出流数据
            } else {
                toSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, quality, fOut);// 压缩输出流数据
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    // flush and close run even when compress fails, so the file handle is
                    // released.
                    fOut.flush();
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toSuccess;
    }


    /**
     * 保存图片属性
     *
     * @param oldPath
     * @param newPath
     * @throws Exception
     */
    private static void saveExif(String oldPath, String newPath) throws Exception {
        ExifInterface exifOld = new ExifInterface(oldPath);
        ExifInterface exifNew = new ExifInterface(newPath);

        // Every public field of ExifInterface whose name starts with TAG is read by reflection.
        // These are static String constants, so get ignores its argument and returns the tag key.
        // Only tags present in the old file are copied, and saveAttributes writes them into the
        // file at newPath.
        Field[] fields = ExifInterface.class.getFields();
        String tagName, tagKey, tagValue;
        for (int i = 0; i < fields.length; i++) {
            tagName = fields[i].getName();
            if (!TextUtils.isEmpty(tagName) && tagName.startsWith("TAG")) {
                tagKey = fields[i].get(ExifInterface.class).toString();
                tagValue = exifOld.getAttribute(tagKey);

                if (tagValue != null) {
                    exifNew.setAttribute(tagKey, tagValue);
                }
            }
        }
        exifNew.saveAttributes();
    }

    /**
     * 直接保存图片，不压缩
     *
     * @param context
     * @param uri
     * @param toFile
     */
    public static boolean saveImageFromUri(Context context, Uri uri, File toFile) {
        try (
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                OutputStream outputStream = new FileOutputStream(toFile)
        ) {
            // Copies the raw bytes 1 KB at a time, so the saved file matches the source with no
            // decoding or EXIF change. Try-with-resources closes both streams on success and on
            // error.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 保存图片到相册
     *
     * @param imageFile
     */
    public static void saveImageToAlbum(File imageFile, Context context) {
        // Decoding both checks that the file is an image and supplies the pixels that showInCamera
        // re-encodes into the album.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
        // A file that is not an image is not added to the album.
        if (bitmap == null) {
            return;
        }
        showInCamera(context, bitmap, imageFile);
    }

    /**
     * 保存图片到相册，Q版本
     *
     * @param context
     * @param bitmap
     */
    public static boolean saveImageToGalleryQ(Context context, String fileName, Bitmap bitmap) {
        long timestamp = System.currentTimeMillis();
        // 设置文件参数到ContentValues中
        ContentValues values = new ContentValues();
        // The MIME type is always image/png, matching the PNG encoding below, whatever extension
        // fileName has.
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp / 1000);
        // The DATE_ columns are stored in seconds. The expiry is one day ahead (now + 86,400,000
        // ms, divided by 1000), and IS_PENDING=1 hides the item while it is being written.
        values.put(MediaStore.MediaColumns.DATE_EXPIRES, (timestamp + DateUtils.DAY_IN_MILLIS) / 1000);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        // 声明一个Uri
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // 根据Uri获取输出流
            OutputStream outputStream = resolver.openOutputStream(uri);
            // 创建Bitmap对象并往输出流写数据
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                // After a successful write, IS_PENDING is cleared and DATE_EXPIRES is set to null,
                // which makes the item visible and removes its expiry. Only these two columns
                // change.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                resolver.update(uri,values,null,null);
            } else {
                return false;
            }
        } catch (Exception e) {
            // When an exception is thrown, the row is deleted only on Android 11 (R) and later;
            // earlier versions keep it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(uri, null);
            }
            return false;
        }
        return true;
    }

    /**
     * 压缩一个图片文件，并保存在指定位置
     *
     * @param imgFile
     * @param toFile
     * @param quality 压缩率 1-100，推荐50
     * @return
     */
    public static boolean savePhotoImage(File imgFile, File toFile, int quality, int reqWidth, int reqHeight) {
        if (imgFile != null && imgFile.exists()) {
            Bitmap bitmap;
            // A positive reqWidth and reqHeight downsample through createCompressImage. Either one
            // being zero or negative decodes the whole image at full size.
            if (reqHeight > 0 && reqWidth > 0) {
                bitmap = createCompressImage(imgFile.getPath(), reqWidth, reqHeight);
            } else {
                bitmap = BitmapFactory.decodeFile(imgFile.getPath());
            }
            if (bitmap == null) return false;
            //是否需要旋转
            int photoDegree = readPictureDegree(imgFile.getAbsolutePath());
            // Orientation is read from the source file because BitmapFactory does not apply it to
            // the decoded pixels. Rotating them here makes the saved image appear upright.
            if (photoDegree != 0) {
                //需要旋转
                return saveCompressBitmap(rotateBitmap(photoDegree, bitmap), toFile, quality);
            }
            return saveCompressBitmap(bitmap, toFile, quality);
        }
        return false;
    }

    /**
     * 保存到系统相册，Android 11及以上存进Pictures/photoImg文件夹中
     *
     * @param context
     * @param bmp
     */
    private static void showInCamera(Context context, Bitmap bmp, File imgFile) {
        OutputStream fOut = null;
        ContentValues values = new ContentValues();
        // On Android 11 (R) and later the item goes into Pictures/photoImg. Earlier versions set
        // no relative path, so MediaStore picks the location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "photoImg");
        }
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imgFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(imgFile));

        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            fOut = resolver.openOutputStream(imageUri);
            // The bytes match the MIME type: JPEG for a jpg or jpeg name, otherwise PNG.
            bmp.compress("image/jpeg".equals(getMimeType(imgFile)) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, fOut);

        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException removes the inserted row, and only on Android 11 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(imageUri, null);
            }
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * EXIF can be read from a stream only on API 24 (N) and later, so older versions always report
     * 0. The same three rotations map to degrees as in the path version.
     */
    public static int readPictureDegree(Context context, Uri uri) {
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exifInterface = new ExifInterface(context.getContentResolver().openInputStream(uri));
                int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 压缩一个图片文件，并保存在指定位置，适用于从相机图库中获取到的图片Uri
     *
     * @param context
     * @param uri
     * @param toFile
     * @param reqWidth   压缩的目标宽度
     * @param reqHeight  压缩的目标高度
     * @param quality    压缩率 1-100，推荐50
     */
    public static boolean saveCompressBitmap(Context context, Uri uri, File toFile, int quality, int reqWidth, int reqHeight) {
        Bitmap bitmap;
        try {
            // Opening the Uri first checks that it is readable. A missing item throws
            // FileNotFoundException and returns false, and so does a null stream or a null toFile.
            if (context.getContentResolver().openInputStream(uri) == null || toFile == null) {
                return false;
            }
            // The Uri decoder downsamples only when both sizes are positive; otherwise the stream
            // is decoded at full size.
            if (reqHeight > 0 && reqWidth > 0) {
                bitmap = createCompressImage(context, uri, reqWidth, reqHeight);
            } else {
                bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (bitmap == null) return false;
        //是否需要旋转
        int photoDegree = readPictureDegree(context, uri);
        // The orientation is read from the Uri through a new stream, and the pixels are rotated
        // before saving as in savePhotoImage.
        if (photoDegree != 0) {
            //需要旋转
            return saveCompressBitmap(rotateBitmap(photoDegree, bitmap), toFile, quality);
        }
        return saveCompressBitmap(bitmap, toFile, quality);
    }
}
