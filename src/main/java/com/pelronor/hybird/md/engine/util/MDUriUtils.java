/*
 * Turns an Android Uri into a file-system path string, or null when it cannot. Document URIs are
 * sorted by provider authority: external-storage ids are joined onto the external storage
 * directory, downloads and media ids become content URIs whose _data column getDataColumn reads,
 * and documents from any other provider give null. Non-document content URIs are either returned
 * as their own string or read through getDataColumn, and file URIs give their path.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MDUriUtils {
    /**
     * Returns null when no branch matches, including non-primary storage volumes and schemes other
     * than content and file.
     */
    public static String getPath(Context context, Uri uri) {
        int sdk = Build.VERSION.SDK_INT;
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId;
            String[] split;
            // External-storage ids look like "primary:DCIM/a.jpg"; only the primary volume is
            // mapped, here to the external storage directory plus "/DCIM/a.jpg".
            if (isExternalStorageDocument(uri)) {
                docId = DocumentsContract.getDocumentId(uri);
                split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                Uri contentUri;
                if (isDownloadsDocument(uri)) {
                    docId = DocumentsContract.getDocumentId(uri);
                    // Newer providers give "raw:" and the file's path, or an id that is not a row of
                    // public_downloads.
                    if (docId.startsWith("raw:")) {
                        return docId.substring("raw:".length());
                    } else if (!TextUtils.isDigitsOnly(docId)) {
                        return null;
                    }
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                }

                if (isMediaDocument(uri)) {
                    docId = DocumentsContract.getDocumentId(uri);
                    // Media ids pair a type and a row id: "image:57" selects the Images table with
                    // _id=57, and any type other than image, video or audio returns null.
                    split = docId.split(":");
                    String type = split[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        return null;
                    }

                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    return getDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // On Q and later, when AppInfoUtil.isTargetOverOrThirty passes, the content Uri is
                // handed back as its string instead of being queried for _data.
                if (sdk >= Build.VERSION_CODES.Q && AppInfoUtil.isTargetOverOrThirty(context)) {
                    return uri.toString();
                }

                return getDataColumn(context, uri, null, null);
            }

            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return path;
    }

    /**
     * Queries only the _data column and returns its value from the first row, or null when the
     * resolver gives no cursor or no rows. The finally block closes the cursor on every exit,
     * including the early return. getColumnIndexOrThrow throws if the provider has no _data
     * column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{column};

        String result;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(column_index);
                return result;
            }

            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * Each of these checks compares the authority exactly, and getPath uses them to choose how the
     * document id is parsed.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
