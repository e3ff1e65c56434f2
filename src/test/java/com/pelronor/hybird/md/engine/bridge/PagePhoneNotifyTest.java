/*
 * Checks the bridge's phone, mail and notification actions. Each test dispatches to the root
 * webview's JsBridge2 and then inspects what Android was asked to do: the next started activity,
 * the shadow SmsManager, the shadow NotificationManager, or the last evaluated script. Setup
 * grants the SMS and notification permissions, runs onPageFinished and clears the activities
 * start-up launched, so started() sees only the page's intents. Both helpers idle the main looper
 * first because actions may post their work there. The last test drives SmsCodeObserver directly
 * against a fake inbox cursor.
 */
package com.pelronor.hybird.md.engine.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.pelronor.AppUpdateTest;
import com.pelronor.JsBridge2;
import com.pelronor.SmsCodeObserver;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.util.BadgeUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;

/** Jobs B13 (call, sms, mail) and B14 (sendLocalNotification, cancelLocalNotification, setAppIconBadge) through a page's "mdDispatcher". */
@RunWith(RobolectricTestRunner.class)
public class PagePhoneNotifyTest {

    /**
     * Kept so a test can hand the activity a new intent, as a notification tap would.
     */
    ActivityController<MDMainActivity> controller;
    MDMainActivity activity;
    MDWebview root;
    JsBridge2 md;

    @Before
    public void openRootWindow() throws Exception {
        MDBrowserCache.removeAllCacheWebview();
        // MDFileUtil and FileProvider keep the first test's storage folders in statics
        AppUpdateTest.resetFilePaths();
        controller = Robolectric.buildActivity(MDMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);
        root = activity.findWindow("root").getMainWebview();
        md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        shadowOf(root).getWebViewClient().onPageFinished(root, root.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Start-up may open activities of its own; clearing them lets started() return null when
        // an action opens nothing.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    /** The webview cache is static: without this the next test's root window reuses this activity's webview. */
    @After
    public void dropCachedWebviews() {
        MDBrowserCache.removeAllCacheWebview();
    }

    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(root).getLastEvaluatedJavascript();
    }

    Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void callDialsTheNumber() {
        md.dispatch("md", "call", "{\"number\":\"10086\"}", null);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
    }

    @Test
    public void smsSilentSendsThroughSmsManagerElseOpensTheMessagingApp() {
        md.dispatch("md", "sms", "{\"numbers\":[\"111\",\"222\"],\"text\":\"hi\",\"silent\":true}", "s1");
        // A silent send goes through SmsManager without opening an app. The answer is wrapped in
        // setTimeout, with the JSON escaped for a JS string.
        assertEquals("setTimeout(function(){md.callByMDNativie('s1','{\\\"status\\\":true}',null)},0)", lastScript());
        // Only the last sent message is recorded, and with two numbers it is the one to the second
        // number, 222.
        assertEquals("222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        md.dispatch("md", "sms", "{\"numbers\":[\"333\"],\"text\":\"yo\"}", "s2");
        // Without silent, the messaging app opens with an smsto: URI and the text in sms_body.
        Intent send = started();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.parse("smsto:333"), send.getData());
        assertEquals("yo", send.getStringExtra("sms_body"));

        md.dispatch("md", "sms", null, "s4");
        md.dispatch("md", "sms", "{\"numbers\":[],\"text\":\"yo\"}", "s5");
        // Neither a null argument nor an empty number list starts anything.
        assertNull(started());
    }

    @Test
    public void mailSendsRecipientsSubjectAndAttachments() {
        md.dispatch("md", "mail", "{\"recipients\":[\"a@b.c\",\"d@e.f\"],\"subject\":\"S\",\"body\":\"B\","
                + "\"attachments\":[\"fs://doc.txt\"]}", null);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals(activity.getPackageName() + ".fileProvider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/doc.txt"));

        md.dispatch("md", "mail", null, null); // nothing filled in: the mail app opens empty
        // EXTRA_EMAIL is still set, as an empty array.
        assertEquals(0, started().getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void localNotificationShowsThePagesTextItsTapComesBackAndCancelRemovesIt() {
        // Registers callback n1 for notifyclicked; the tap later answers under this id.
        md.dispatch("md", "addEventListener", "{\"name\":\"notifyclicked\"}", "n1");
        // dispatch returns the new notification's id as text, which is then used as the
        // NotificationManager id.
        String id = md.dispatch("md", "sendLocalNotification",
                "{\"notify\":{\"title\":\"Title\",\"content\":\"Text\",\"extra\":{\"k\":\"v\"}}}", null);
        ShadowNotificationManager nm = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification shown = nm.getNotification(Integer.parseInt(id));
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));

        // Replays the intent stored in the notification's PendingIntent, delivering it to the
        // running activity as a tap would.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The tap answers n1 with the extra object given when the notification was sent.
        assertEquals("setTimeout(function(){md.callByMDNativie('n1','{\\\"k\\\":\\\"v\\\"}',null)},0)", lastScript());

        md.dispatch("md", "cancelLocalNotification", "{\"id\":" + id + "}", null);
        assertNull(nm.getNotification(Integer.parseInt(id)));
    }

    @Test
    public void setAppIconBadgeSetsTheCount() {
        md.dispatch("md", "setAppIconBadge", "{\"number\":\"5\"}", null);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count arrives as the string "5" and ends up as the number of the badge notification.
        assertEquals(5, shadowOf(nm).getNotification(BadgeUtil.BADGE_NOTIFICATION_ID).number);
    }

    @Test
    public void smsCodeObserverFillsInTheCodeAndClosesItsQuery() {
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(java.util.Arrays.asList("_id", "address", "body", "read"));
        // One unread row; the code has to be taken out of the message body.
        inbox.setResults(new Object[][]{{"7", "1069000000000000", "Your code is 123456", "0"}});
        shadowOf(activity.getContentResolver()).setCursor(inbox);
        EditText input = new EditText(activity);
        // Calling onChange directly runs the inbox query without a real content change.
        new SmsCodeObserver(activity, null, input).onChange(false);
        assertEquals("123456", input.getText().toString());
        // The observer must close the cursor it queried.
        assertTrue(inbox.isClosed());
    }
}
