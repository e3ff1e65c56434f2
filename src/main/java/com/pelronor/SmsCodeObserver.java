/*
 * Watches for SMS changes and fills an EditText with the first six-digit run from the newest
 * unread inbox message sent by senderAddress. On each notification it queries unread inbox rows
 * from that sender, newest first. It skips a message whose _id matches the one already handled and
 * records the _id afterwards, so repeated notifications for the same message do nothing.
 */
package com.pelronor;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeObserver extends ContentObserver {
    public final String smsInboxUri = "content://sms/inbox";
    public String verificationCode = "";
    public String senderAddress = "1069000000000000";
    public String lastMessageId = "";
    public EditText codeInput = null;
    public Activity activity = null;

    public SmsCodeObserver(Activity activity, Handler handler, EditText editText) {
        super(handler);
        this.activity = activity;
        this.codeInput = editText;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Sorting by date descending makes moveToFirst land on the latest matching message; a null
        // or empty cursor is treated as no message.
        Cursor cursor = activity.getContentResolver().query(Uri.parse(smsInboxUri), new String[]{"_id", "address", "body", "read"},
                "address=? and read=?", new String[]{senderAddress, "0"}, "date desc");

        if (cursor != null && cursor.moveToFirst()) {
            String currentMessageId = cursor.getString(cursor.getColumnIndex("_id"));
            // 判断是否是同一条短信
            if (lastMessageId.equals(currentMessageId)) {
                cursor.close();
                return;
            }

            String content = cursor.getString(cursor.getColumnIndex("body"));
            // Takes the first run of six digits; for example, a body containing 12345678 yields
            // 123456.
            Pattern pattern = Pattern.compile("[0-9]{6}");
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                verificationCode = matcher.group();
                if (codeInput != null && verificationCode != null
                        && !"".equals(verificationCode)) {
                    codeInput.requestFocus();
                    codeInput.setText(verificationCode);
                    codeInput.setSelection(verificationCode.length());
                }
            }
            // Recorded even when no code was found, so that message is not scanned again.
            lastMessageId = cursor.getString(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
