/*
 * Holds process-wide shared state and fixed strings for the hybrid engine, all as public static
 * members. Mutable collections and flags, such as cookies, API permissions, splash entries, web
 * views, open databases, orientation settings and drag thresholds, are filled and read by other
 * classes, and nothing here synchronizes them. Two static blocks fill the privacy icon map and the
 * system event list at class load, each placed after the field it fills. The final strings name
 * broadcast actions, extras, request methods, orientations, animation curves and event names, and
 * callers compare them with equals, so their exact spelling matters.
 */
package com.pelronor.hybird.md.engine.util;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.pelronor.RebuildWebview;
import com.pelronor.WinCloseListener;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.ReBuildUrl;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.mdmodule.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FileName:      MDConstants
 * 描述:          常量表
 */
public class MDConstants {
    //api权限列表
    public static Map<String, String> cookieMap = new HashMap<>();
    /**
     * These are non-final HashSet and HashMap fields, so entries added by one caller are seen by
     * every other caller in the process. Adding a duplicate to the set leaves a single entry.
     */
    public static Set<String> apiPermissSet = new HashSet<String>();
    public static Map<String, String> apiPermissSetTime = new HashMap<String, String>();
    //开机图列表
    public static List<SplashEntity> splashEntities = new ArrayList<>();
    /**
     * Stays null until some caller assigns it, so readers must handle the case where no splash
     * image has been stored.
     */
    public static Drawable splashDrawable = null;
    //权限图标集合
    public static Map<String, Integer> privacyIcons = new HashMap<>();

    static {
        // Maps a permission group name to a drawable resource id. The keys are upper case, so a
        // lookup with "camera" returns null instead of the camera icon.
        privacyIcons.put("CAMERA", R.drawable.pri_camera);
        privacyIcons.put("CONTACTS", R.drawable.pri_plist);
        privacyIcons.put("LOCATION", R.drawable.pri_location);
        privacyIcons.put("MICROPHONE", R.drawable.pri_microphone);
        privacyIcons.put("STORAGE", R.drawable.pri_ablum);
    }

    public static String PERMISSCONTENT = "PERMISS_CONTENT";
    /**
     * Every MDWebview added here stays reachable through this static list until it is removed.
     */
    public static List<MDWebview> webviewList = new ArrayList<>();
    /**
     * Holds open SQLiteDatabase handles by name for the whole process; nothing in this class
     * closes them.
     */
    public static Map<String, SQLiteDatabase> dbMap = new HashMap<>();

    public static boolean ISCONTINUERUNJS = false;
    //开发者模式
    public static boolean ISAPPLOADER = false;

    /**
     * Of these three flags, only PATH_REALSE starts true. They are plain mutable fields, so
     * nothing here keeps them exclusive of one another.
     */
    public static boolean PATH_MODULE = false;
    public static boolean PATH_REALSE = true;
    public static boolean PATH_LOADER = false;

    //网络日志接口信息
    public static final String UMS_URL = "http://203.0.113.10:9089/md_count/index.php?/ums";
    public static final String FLAG_CUS_GLOABLE_EVENT = "event";
    public static final String FLAG_CUS_GLOABLE_EVENT_DATA = "eventData";
    public static final String ACTION_CUS_GLOABLE_EVENT = "com.pelronor.gloable.event";
    public static final String ACTION_HTML_LOAD_FINISH = "com.pelronor.html.loadingfinish";
    public static final String ACTION_SPLASH_FINISH = "com.pelronor.splashfinish";
    public static final String ACTION_MANUAL_CLOSE = "com.pelronor.manualclose";
    public static final String ACTON_SENDLOACALNOTIFICATION = "com.pelronor.sendLocalNotification";

    public static final String ACTON_JPUSH = "jpush";
    public static final String ACTON_JPUSH_DATA = "jpushData";
    /**
     * This has the same value as SYS_EVENT_NOTIFYCLICKED, so either constant matches a
     * "notifyclicked" event name.
     */
    public static final String ACTON_JPUSH_EVENT = "notifyclicked";


    public static HashMap<String, Integer> orientationMap = new HashMap<>();
    public static boolean ORIENTATION = false;

    // activity的上下文
    public static ActivityLifecycleListener activityLifecycleListener;
    /**
     * These references start null and live as long as the process. Each must be set before use,
     * and it keeps its object reachable until it is reassigned.
     */
    public static MDActivity mActivity;
    public static WinCloseListener mIWinClose;
    public static FragmentActivity mFActivity;
    public static ReBuildUrl reBuildUrl;
    public static RebuildWebview reWebview;

    /**
     * The three download states are distinct ints (0, 1, 2), so a switch on them can tell every
     * state apart.
     */
    public static final int DOWNLOAD_ING = 0;
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_FAILED = 2;

    //首次控件ID
    public static final int CONTAINERVIEWID = 0x00010001;
    // 空间类型
    public static final String BTN_TYPE_TXT = "txt";
    public static final String BTN_TYPE_IMG = "img";
    /**
     * Unlike the constants around it, this field is mutable, so every later reader gets a
     * reassigned value.
     */
    public static String FRAME_BACKGROUNDCOLOR = "transparent";
    // 空间图片简称
    public static final String BTN_IMG_BACK = "back";
    public static final String BTN_IMG_ADD = "add";
    public static final String BTN_IMG_MORE = "more";
    public static final String ENGINE_VERSION = "2.0.9_20170120_01";
    public static final int STATUS_BAR_HEIGHT = 20;
    /**
     * Starts at 0 and is mutable, so readers get 0 until some caller stores a height.
     */
    public static int NAVIGATIONBAR_BAR_HEIGHT = 0;

    /**
     * MIN_TITLE_BAR_BTN_WIDTH (50) is below MAX_TITLE_BAR_BTN_WIDTH (60), so a width held between
     * them stays within 50..60.
     */
    public static final int TITLE_BAR_HEIGHT = 50;
    public static final int MIN_TITLE_BAR_BTN_WIDTH = 50;
    public static final int MAX_TITLE_BAR_BTN_WIDTH = 60;

    // request method
    public static final String METHOD_HEAD = "head";
    /**
     * The method names are lower case and String.equals is case-sensitive, so "GET" does not match
     * METHOD_GET.
     */
    public static final String METHOD_GET = "get";
    public static final String METHOD_POST = "post";
    public static final String METHOD_PUT = "put";
    public static final String METHOD_DELETE = "delete";
    //进度条样式
    public static final String PROGRESS_TYP_BAR = "progressbar";
    public static final String PROGRESS_TYP_CIRCLE = "circle";
    //拖拽事件执行阈值
    public static int THRESHOLDTOP = -1;
    public static int THRESHOLDBOTTOM = -1;

    //屏幕方向
    public static final String SCREEN_PORTRAIT = "portrait";//竖屏
    public static final String SCREEN_PORTRAITUPSIDEDOWN = "portraitUpsideDown";
    public static final String SCREEN_LANDSCAPELEFT = "landscapeLeft";
    public static final String SCREEN_LANDSCAPERIGHT = "landscapeRight";
    public static final String SCREEN_UNKNOWN = "unknown";

    // set title bar background
    public static String DEFALUTTITLEBG = "#03a9f4";


    public static final String SYSTEM_INFO = "android";

    public static final String INTER_LINEAR = "inear";
    public static final String INTER_EASEIN = "easein ";
    public static final String INTER_EASEOUT = "easeout";
    public static final String INTER_EASEINOUT = "easeinout";


    // sys.event
    public static ArrayList<String> SYSTEMEVENTES = new ArrayList<String>();

    static {
        // Adds 22 system event names at class load. ArrayList.contains compares with equals, so
        // matching is case-sensitive, as with "onRefresh". "navcloseclicked" has a constant below
        // but is not added here, so a membership test on this list does not include it.
        SYSTEMEVENTES.add("keyback");
        SYSTEMEVENTES.add("keyboardshow");
        SYSTEMEVENTES.add("keyboardhide");
        SYSTEMEVENTES.add("keymenu");


        SYSTEMEVENTES.add("offline");
        SYSTEMEVENTES.add("online");
        SYSTEMEVENTES.add("pause");
        SYSTEMEVENTES.add("resume");
        SYSTEMEVENTES.add("foreground");
        SYSTEMEVENTES.add("background");
        SYSTEMEVENTES.add("scrolltotop");
        SYSTEMEVENTES.add("scrolltobottom");
        SYSTEMEVENTES.add("onRefresh");
        SYSTEMEVENTES.add("onLoadMore");
        SYSTEMEVENTES.add("notifyclicked");
        SYSTEMEVENTES.add("navrightclicked");
        SYSTEMEVENTES.add("navleftclicked");
        SYSTEMEVENTES.add("swipeup");
        SYSTEMEVENTES.add("swipedown");
        SYSTEMEVENTES.add("swipeleft");
        SYSTEMEVENTES.add("swiperight");
        SYSTEMEVENTES.add("shake");
    }

    public static final String SYS_EVENT_KEYBACK = "keyback";
    public static final String SYS_EVENT_KEYBOARDSHOW = "keyboardshow";
    public static final String SYS_EVENT_KEYBOARDHIDE = "keyboardhide";
    public static final String SYS_EVENT_KEYBMENU = "keymenu";


    public static final String SYS_EVENT_SHAKE = "shake";
    public static final String SYS_EVENT_SWIPELEFT = "swipeleft";
    public static final String SYS_EVENT_SWIPERIGHT = "swiperight";
    public static final String SYS_EVENT_SWIPEUP = "swipeup";
    public static final String SYS_EVENT_SWIPEDOWN = "swipedown";
    public static final String SYS_EVENT_RIGHTBTNCLICKED = "navrightclicked";
    public static final String SYS_EVENT_LEFTBTNCLICKED = "navleftclicked";
    public static final String SYS_EVENT_CLOSEBTNCLICKED = "navcloseclicked";
    public static final String SYS_EVENT_NOTIFYCLICKED = "notifyclicked";
    public static final String SYS_EVENT_ONREFRESH = "onRefresh";
    public static final String SYS_EVENT_LOADMORE = "onLoadMore";
    public static final String SYS_EVENT_SCROLLTOTOP = "scrolltotop";
    public static final String SYS_EVENT_SCROLLTOBOTTOM = "scrolltobottom";
    public static final String SYS_EVENT_FOREGROUD = "foreground";
    public static final String SYS_EVENT_BACKGROUND = "background";
    public static final String SYS_EVENT_ONLINE = "online";
    public static final String SYS_EVENT_OFFLINE = "offline";
    public static final String SYS_EVENT_PAUSE = "pause";
    public static final String SYS_EVENT_RESUME = "resume";

    public static final String KEY_FRAGMENT_BUNDLE = "WindowParam";
    public static final String KEY_FRAGMENT_ISROOT = "isroot";
    public static final String ROOTWINDOWNAME = "root";

}
