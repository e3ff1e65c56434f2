/*
 * Posts local notifications or plays one-off alerts from a JSON options string, through one shared
 * instance. sendNotification reads the optional keys vibrate, sound, light and notify. With a
 * notify object it builds a notification on a channel and posts it. Without one it only vibrates
 * or plays the notification sound and posts nothing. The notificationId counter is shared state:
 * each posted notification uses its value as id and PendingIntent request code, the counter then
 * advances, and cancelNotification takes those ids.
 */
package com.pelronor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Created lazily by getInstance, and the context of the first call decides which
     * NotificationManager every later call uses.
     */
    public static NotificationHelper instance;

    public NotificationManager notificationManager;

    /**
     * The id for the next posted notification. It starts at 10, and setNotificationId can move it.
     */
    public int notificationId;

    /**
     * Created on the first vibrate-only call and kept for reuse.
     */
    public Vibrator vibrator;

    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = 10;
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * isNull is true for a missing key and for JSON null, so each no* flag means the option was
     * not given. Malformed options throw JSONException, which is printed, and the current id comes
     * back with nothing posted.
     */
    public int sendNotification(String options, Context context) {
        String title = MDNativeUtils.getAppName(context);
        String content = "有新消息";
        String channelId = null;
        String channelName = "";
        String extra = null;
        try {
            JSONObject jsonOptions = new JSONObject(options);
            boolean noVibrate = jsonOptions.isNull("vibrate");
            boolean noSound = jsonOptions.isNull("sound");
            boolean noNotify = jsonOptions.isNull("notify");
            boolean noLight = jsonOptions.isNull("light");
            // A notify value that is not an object keeps the defaults above, with channelId still
            // null.
            if (!noNotify) {
                JSONObject notify = jsonOptions.optJSONObject("notify");
                if (notify != null) {
                    title = notify.optString("title", title);
                    content = notify.optString("content", content);
                    channelId = notify.optString("channelId", "test");
                    channelName = notify.optString("channelName", "测试");
                    JSONObject extraJson = notify.optJSONObject("extra");
                    if (extraJson != null) {
                        extra = extraJson.toString();
                    }
                }
            } else {
                // Without notify, only the immediate effects run. For example, {"vibrate":300}
                // vibrates with the pattern {0, 300}, meaning no delay and then 300 ms on, and
                // returns the id without advancing it.
                if (!noVibrate) {
                    long vibrateMillis = jsonOptions.optLong("vibrate", 500);
                    if (vibrator == null) {
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // With repeat index 1 the pattern repeats from its second element until the
                    // Handler below cancels it 500 ms later, whatever vibrateMillis was.
                    vibrator.vibrate(new long[]{0, vibrateMillis}, 1);
                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vibrator.cancel();
                        }
                    }, 500);
                }

                if (!noSound) {
                    String sound = jsonOptions.optString("sound", "default");
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (!sound.equals("default")) {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                    ringtone.play();
                }

                if (!noLight) {
                    boolean light = jsonOptions.optBoolean("light", false);
                }
                return notificationId;
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            //通知消息标题
            notificationBuilder.setContentTitle(title);
            //消息内容
            notificationBuilder.setContentText(content);
            // autoCancel is set only on Android O and later, so on older versions the notification
            // stays after a tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(channelId);
            //设置震动  需要 vibrate 权限
            if (!noVibrate) {
                long vibrateMillis = jsonOptions.optLong("vibrate", 500);
                notificationBuilder.setVibrate(new long[]{0, vibrateMillis});
            }
            //设置声音
            if (!noSound) {
                String sound = jsonOptions.optString("sound", "default");
                if (sound.equals("default")) {
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }
            //闪光
            if (!noLight) {
                boolean light = jsonOptions.optBoolean("light", false);
                if (light)
                    notificationBuilder.setLights(Color.BLUE, 300, 0);
            }
            //设置通知小ICON
            notificationBuilder.setSmallIcon(MDNativeUtils.getAppIconId(context));
            //创建点击动作
            Intent intent = new Intent(context, MDMainActivity.class);
            // Tapping opens MDMainActivity with the notify extra object as a JSON string, or null
            // when none was given.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.pelronor.sendLocalNotification");
            intent.putExtra("extra", extra);
            // Using the notification id as request code keeps each notification's PendingIntent
            // and its extra separate. ONE_SHOT lets it fire once.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, notificationId, intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //注册notification
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Returns the id just used and then advances the counter: 10 is returned, and the next
            // notification gets 11.
            return notificationId++;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notificationId;
    }

    public void cancelNotification(int notificationId) {
        // -1 cancels every notification this app has posted, and any other value cancels just that
        // id.
        if (notificationId == -1) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(notificationId);
        }
    }

    public int getNotificationId() {
        return notificationId;
    }
}
