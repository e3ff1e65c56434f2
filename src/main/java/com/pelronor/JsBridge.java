/*
 * Builds the JavaScript that WebView pages use to reach native code, plus four small scripts that
 * fire page lifecycle hooks. The static initializer runs once, on first use of the class, and
 * fills bridgeScript from the app config and device data read at that moment. That script installs
 * window.md, whose wrapper functions all pass through m.mdp to mdDispatcher.dispatch. Results come
 * back either directly as the dispatch return value, or later through m.callByMDNativie with a
 * callback id. Every substituted string value except connectionType goes through jsText, so it
 * cannot end its '...' literal early.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.AppInfo;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

/**
 * JsBridge：注入到 WebView 的 md 桥接脚本
 */
public class JsBridge {

    /**
     * Each lifecycle script calls its hook only if the page defined it, so running it on a page
     * without the hook does nothing and throws no error.
     */
    public static String viewCreateScript = "if(window.onViewCreate){window.onViewCreate();}";
    public static String viewOpenScript = "if(window.onViewOpen){window.onViewOpen();}";
    public static String viewCloseScript = "if(window.onViewClose){window.onViewClose();}";
    public static String viewDestroyScript = "if(window.onViewDestroy){window.onViewDestroy();}";

    /**
     * Starts as null and is public and mutable, so any code in the process can set or read it.
     */
    public static String pendingScript = null;

    /**
     * The script begins with a check that returns at once when window.md exists, so injecting it
     * again into the same page keeps the first object and its callbacks. Functions passed true as
     * isStr, such as deviceId, getPrefs and isDeveloperModel, hand back dispatch's string
     * unchanged. The others go through paseJson, which parses only a string that starts with '{';
     * a result like "[1,2]" stays a string. callByMDNativie(guid, ret, err) looks the callback up
     * by id and parses both values the same way; an unknown id does nothing. setmdpinfo(property,
     * ret) stores a parsed value directly on m.
     */
    public static String bridgeScript;

    static {
        // Runs on first use of the class, so MDApplication's context and the config must already
        // be loadable. info is dereferenced without a check; without appSetting the bars read false.
        Context context = MDApplication.getContext();
        // Device values such as operator, connection type and screen size are read once here.
        // Later changes, for example a switch from Wi-Fi to mobile data, do not appear in
        // window.md until the process restarts.
        ConfigInfo info = MDConfigLoad.loadConfigInfo(context);
        // When appInfo is null, the id and name fall back to "loader" and the version to "1.0.0".
        // A missing releaseTime goes through String.valueOf and becomes the text 'null'. Screen
        // sizes and bar heights are written as bare numbers. navBarHeight is the fixed literal 50
        // and is not measured.
        AppInfo appInfo = info.appInfo;
        // m.mdp returns undefined without dispatching when given more than two arguments. With one
        // argument, an object becomes the JSON params string and a function becomes the callback.
        // With two, only an object first argument is kept and only a function second argument is
        // registered. Callback ids count up from 100. For example, m.toast({msg:'hi'}, fn) sends
        // p='{"msg":"hi"}' and cb=100, and the next callback call gets 101. With no arguments,
        // both p and cb stay null.
        bridgeScript = "javascript:(function(window){"
            + "if(window.md){ return ;}"
            + "var mdcallbacks = {};"
            + "var racode = 100;"
            + "var m = {};"
            + "m.mdp = function(navObj, navMethod, args,isStr) {"
            + "var l = args.length;"
            + "if (l > 2)"
            + "return;"
            + "var p = null, cb = null, callback,a1 = null;"

            + "if(l == 1){"
            + "a1 = args[0];"
            + "if (typeof (a1) == 'object') {"
            + "p = JSON.stringify(a1);"

            + "} else if(typeof (a1) == 'function') {"
            + "cb = makeCbGuid();"
            + "mdcallbacks[cb] = a1;"
            + "};"

            + "}else if(l == 2){"

            + "a1 = args[0];"
            + "if (typeof (a1) == 'object') {"
            + "p = JSON.stringify(a1);"
            + "}"

            + "callback = args[1];"
            + "if (typeof (callback) == 'function') {"
            + "cb = makeCbGuid();"
            + "mdcallbacks[cb] = callback;"
            + "}"

            + "};"

            + "var tem = mdDispatcher.dispatch(navObj, navMethod, p, cb);"

            + "if(isStr) return tem;"
            + "return paseJson(tem);"
            + "};"
            + "function makeCbGuid() {return racode++};"
            + "function paseJson(ret){"
            + "if (ret && (ret.indexOf('{') == 0)) {"
            + "return JSON.parse(ret);"
            + "};"
            + "return ret;"
            + "};"
            + "m.callByMDNativie = function(guid, ret, err) {"
            + "var callback = mdcallbacks[guid];"
            + "if (callback) {"
            + "callback(paseJson(ret), paseJson(err));"
            + "}"
            + "};"
            + "m.setmdpinfo = function(property, ret) {"
            + "m[property] = paseJson(ret);" + "};"
            + "m.appId='" + jsText((appInfo == null) ? "loader" : appInfo.id)
            + "';m.appName='" + jsText((appInfo == null) ? "loader" : appInfo.appName)
            + "';m.appVersion='" + jsText((appInfo == null) ? "1.0.0" : appInfo.version)
            + "';m.releaseTime='" + jsText((String) MDBuildConfigUtil.getBuildConfigValue(context, "releaseTime"))
            + "';m.systemType='android"
            + "';m.systemVersion='" + jsText(MDNativeUtils.getOsVersion())
            + "';m.engineVersion='2.0.9_20170120_01"
            + "';m.deviceId=function(){return m.mdp('md','deviceId',arguments,true)};"//同步方式
            + "m.deviceName=function(){return m.mdp('md','deviceName',arguments,true)};"//同步方式
            + "m.devices=function(){return m.mdp('md','devices',arguments,true)};"
            + "m.getDeviceId=function(){return m.mdp('md','getDeviceId',arguments,true)};"
            + "m.getDeviceByUUId=function(){return m.mdp('md','getDeviceByUUId',arguments,true)};"
            + "m.deviceModel='" + jsText(MDNativeUtils.getMoblileType())
            + "';m.brand='" + jsText(MDNativeUtils.getBrandModel())
            + "';m.operator='" + jsText(MDNativeUtils.getOperator(context))
            + "';m.connectionType='" + MDNativeUtils.getConnectionType(context)
            + "';m.screenWidth=" + MDNativeUtils.getScreenWidth(context)
            + ";m.screenHeight=" + MDNativeUtils.getScreenHeight(context)
            + ";m.statusBarHeight=" + MDNativeUtils.getStatusBarHeight(context)
            + ";m.navBarHeight=50"
            + ";m.navigationBarHeight=" + MDConstants.NAVIGATIONBAR_BAR_HEIGHT
            + ";m.statusBarAppearance=" + (info.appSetting != null && info.appSetting.statusBarAppearance)
            + ";m.navigationBarAppearance=" + (info.appSetting != null && info.appSetting.navigationBarAppearance)
            + ";m.navigationBarTransparent=" + (info.appSetting != null && info.appSetting.navigationBarTransparent)
            + ";m.isDeveloperModel=function(){return m.mdp('md','isDeveloperModel',arguments,true)};"//同步方式
            + "m.isAdbEnable=function(){return m.mdp('md','isAdbEnable',arguments,true)};"//同步方式
            + "m.saveSplash=function(){return m.mdp('md','saveSplash',arguments)};"

            + "m.getDeviceIdAsync=function(){return m.mdp('md','getDeviceIdAsync',arguments)};"
            + "m.resetDeviceIdAsync=function(){return m.mdp('md','resetDeviceIdAsync',arguments)};"
            + "m.requestGrantAndroidData=function(){return m.mdp('md','requestGrantAndroidData',arguments)};"


            + "m.getFocus=function(){return m.mdp('md','getFocus',arguments,true)};"
            + "m.setScreenOrientation=function(){return m.mdp('md','setScreenOrientation',arguments)};"
            + "m.openWin=function(){return m.mdp('md','openWin',arguments)};"
            + "m.closeWin=function(){return m.mdp('md','closeWin',arguments)};"
            + "m.closeToWin=function(){return m.mdp('md','closeToWin',arguments)};"
            + "m.setWinAttr=function(){return m.mdp('md','setWinAttr',arguments)};"
            + "m.addEventListener=function(){return m.mdp('md','addEventListener',arguments)};"
            + "m.sendEvent=function(){return m.mdp('md','sendEvent',arguments)};"
            + "m.removeEventListener=function(){return m.mdp('md','removeEventListener',arguments)};"
            + "m.getEventList=function(){return m.mdp('md','getEventList',arguments)};"
            + "m.openFrame=function(){return m.mdp('md','openFrame',arguments)};"
            + "m.toast=function(){return m.mdp('md','toast',arguments)};"
            + "m.bringFrameToFront=function(){return m.mdp('md','bringFrameToFront',arguments)};"
            + "m.sendFrameToBack=function(){return m.mdp('md','sendFrameToBack',arguments)};"
            + "m.closeFrame=function(){return m.mdp('md','closeFrame',arguments)};"
            + "m.setFrameAttr=function(){return m.mdp('md','setFrameAttr',arguments)};"
            + "m.doFrameAnimation=function(){return m.mdp('md','doFrameAnimation',arguments)};"
            + "m.openFrameGroup=function(){return m.mdp('md','openFrameGroup',arguments)};"
            + "m.closeFrameGroup=function(){return m.mdp('md','closeFrameGroup',arguments)};"
            + "m.setFrameGroupAttr=function(){return m.mdp('md','setFrameGroupAttr',arguments)};"
            + "m.setFrameGroupIndex=function(){return m.mdp('md','setFrameGroupIndex',arguments)};"
            + "m.alert=function(){return m.mdp('md','alert',arguments)};"
            + "m.permissionAlert=function(){return m.mdp('md','permissionAlert',arguments)};"
            + "m.confirm=function(){return m.mdp('md','confirm',arguments)};"
            + "m.prompt=function(){return m.mdp('md','prompt',arguments)};"
            + "m.actionSheet=function(){return m.mdp('md','actionSheet',arguments)};"
            + "m.showProgress=function(){return m.mdp('md','showProgress',arguments)};"
            + "m.hideProgress=function(){return m.mdp('md','hideProgress',arguments)};"
            + "m.openPicker=function(){return m.mdp('md','openPicker',arguments)};"

            + "m.ajax=function(){return m.mdp('md','ajax',arguments)};"
            + "m.cancelAjax=function(){return m.mdp('md','cancelAjax',arguments)};"

            + "m.download=function(){return m.mdp('md','download',arguments)};"
            + "m.cancelDownload=function(){return m.mdp('md','cancelDownload',arguments)};"

            + "m.removeLaunchView=function(){return m.mdp('md','removeLaunchView',arguments)};"
            + "m.execScript=function(){return m.mdp('md','execScript',arguments)};"
            + "m.sendLocalNotification=function(){return m.mdp('md','sendLocalNotification',arguments)};"
            + "m.cancelLocalNotification=function(){return m.mdp('md','cancelLocalNotification',arguments)};"
            + "m.closeKeyboard=function(){return m.mdp('md','closeKeyboard',arguments)};"
            + "m.openKeyboard=function(){return m.mdp('md','openKeyboard',arguments)};"
            + "m.setWebviewJSStatus=function(){return m.mdp('md','setWebviewJSStatus',arguments)};"

            + "m.openMApp=function(){return m.mdp('md','openMApp',arguments)};"
            + "m.closeMApp=function(){return m.mdp('md','closeMApp',arguments)};"
            + "m.checkApiPermiss=function(){return m.mdp('md','checkApiPermiss',arguments)};"
            + "m.requireApiPermiss=function(){return m.mdp('md','requireApiPermiss',arguments)};"
            + "m.checkGrayUpdate=function(){return m.mdp('md','checkGrayUpdate',arguments)};"
            + "m.checkMainWidgetUpdate=function(){return m.mdp('md','checkMainWidgetUpdate',arguments)};"

            + "m.setPrefs=function(){return m.mdp('md','setPrefs',arguments)};"
            + "m.getPrefs=function(){return m.mdp('md','getPrefs',arguments,true)};"
            + "m.removePrefs=function(){return m.mdp('md','removePrefs',arguments)};"
            + "m.setmPrefs=function(){return m.mdp('md','setmPrefs',arguments)};"
            + "m.getmPrefs=function(){return m.mdp('md','getmPrefs',arguments,true)};"
            + "m.removemPrefs=function(){return m.mdp('md','removemPrefs',arguments)};"

            //database
            + "m.openDatabase=function(){return m.mdp('md','openDatabase',arguments)};"
            + "m.closeDatabase=function(){return m.mdp('md','closeDatabase',arguments)};"
            + "m.openDatabaseAsyn=function(){return m.mdp('md','openDatabaseAsyn',arguments)};"
            + "m.closeDatabaseAsyn=function(){return m.mdp('md','closeDatabaseAsyn',arguments)};"

            + "m.executeSql=function(){return m.mdp('md','executeSql',arguments)};"
            + "m.transaction=function(){return m.mdp('md','transaction',arguments)};"
            + "m.selectSql=function(){return m.mdp('md','selectSql',arguments)};"
            + "m.getSystemFilePath=function(){return m.mdp('md','getSystemFilePath',arguments)};"
            + "m.getPrivacyGrantStatus=function(){return m.mdp('md','getPrivacyGrantStatus',arguments)};"

            //file
            + "m.unZip=function(){return m.mdp('md','unZip',arguments)};"
            + "m.checkApiPermiss=function(){return m.mdp('md','checkApiPermiss',arguments)};"
            + "m.requireApiPermiss=function(){return m.mdp('md','requireApiPermiss',arguments)};"
            + "m.setNotRequireApiPermiss=function(){return m.mdp('md','setNotRequireApiPermiss',arguments)};"
            + "m.forwardToSettings=function(){return m.mdp('md','forwardToSettings',arguments)};"
            + "m.saveSplash=function(){return m.mdp('md','saveSplash',arguments)};"
            //location
            + "m.startLocation=function(){return m.mdp('md','startLocation',arguments)};"
            + "m.stopLocation=function(){return m.mdp('md','stopLocation',arguments)};"
            + "m.getLocation=function(){return m.mdp('md','getLocation',arguments)};"
            + "m.getLastKnownLocation=function(){return m.mdp('md','getLastKnownLocation',arguments)};"
            + "m.bd09ToWgs84=function(){return m.mdp('md','bd09ToWgs84',arguments)};"
            + "m.getAddress=function(){return m.mdp('md','getAddress',arguments)};"

            //phone
            + "m.call=function(){return m.mdp('md','call',arguments)};"
            + "m.sms=function(){return m.mdp('md','sms',arguments)};"
            + "m.mail=function(){return m.mdp('md','mail',arguments)};"
            + "m.getSchemeURLRealPath=function(){return m.mdp('md','getSchemeURLRealPath',arguments)};"
            + "m.setStatusBarStyle=function(){return m.mdp('md','setStatusBarStyle',arguments)};"
            + "m.setStatusBar=function(){return m.mdp('md','setStatusBar',arguments)};"
            + "m.locationServicesEnabled=function(){return m.mdp('md','locationServicesEnabled',arguments)};"

            //network
            + "m.getApn=function(){return m.mdp('md','getApn',arguments)};"

            //app
            + "m.installApp=function(){return m.mdp('md','installApp',arguments)};" //安装apk
            + "m.openApp=function(){return m.mdp('md','openApp',arguments)},"
            + "m.appIsInstalled=function(){return m.mdp('md','appIsInstalled',arguments)};"
            + "m.rebootApp=function(){return m.mdp('md','rebootApp',arguments)};" //app重启
            + "m.moveTaskToBack=function(){return m.mdp('md','moveTaskToBack',arguments)};"
            + "m.closeApp=function(){return m.mdp('md','closeApp',arguments)};"
            + "m.setAppResult=function(){return m.mdp('md','setAppResult',arguments)};"

            + "m.getMedia=function(){return m.mdp('md','getMedia',arguments)};"
            + "m.saveMediaToAlbum=function(){return m.mdp('md','saveMediaToAlbum',arguments)};"//保存图片或视频到相册
            + "m.savePictureToAlbum=function(){return m.mdp('md','savePictureToAlbum',arguments)};"
            + "m.startRecord=function(){return m.mdp('md','startRecord',arguments)};"
            + "m.stopRecord=function(){return m.mdp('md','stopRecord',arguments)};"
            + "m.startPlay=function(){return m.mdp('md','startPlay',arguments)};"
            + "m.setPlayMode=function(){return m.mdp('md','setPlayMode',arguments)};"
            + "m.stopPlay=function(){return m.mdp('md','stopPlay',arguments)};"
            + "m.openVideo=function(){return m.mdp('md','openVideo',arguments)};"
            + "m.canGoBack=function(){return m.mdp('md','canGoBack',arguments)};"
            + "m.goBack=function(){return m.mdp('md','goBack',arguments)};"
            + "m.canGoForward=function(){return m.mdp('md','canGoForward',arguments)};"
            + "m.goForward=function(){return m.mdp('md','goForward',arguments)};"
            + "m.getAppIcon=function(){return m.mdp('md','getAppIcon',arguments)};"

            + "m.removeAllCookie=function(){return m.mdp('md','removeAllCookie',arguments)};"
            + "m.cleanCookie=function(){return m.mdp('md','cleanCookie',arguments)};"
            + "m.startMethodTracing=function(){return m.mdp('md','startMethodTracing',arguments)};"
            + "m.stopMethodTracing=function(){return m.mdp('md','stopMethodTracing',arguments)};"

            + "m.setAppIconBadge=function(){return m.mdp('md','setAppIconBadge',arguments)};"
            + "m.setBrightness=function(){return m.mdp('md','setBrightness',arguments)};"
            + "m.hideBar=function(){return m.mdp('md','hideBar',arguments)};"

            + "window.md = m;"
            + "})(window)";
    }

    /** A value as the text of a '...' literal in the script: backslashes and single quotes escaped. */
    static String jsText(Object value) {
        // Backslashes are escaped before quotes. The reverse order would double the backslash just
        // added for each quote. For example, it's becomes it\'s and a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

}
