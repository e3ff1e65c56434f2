/*
 * Routes a JavaScript bridge call, named by action, to the JSBridge method of the same name and
 * passes both string arguments through unchanged. dispatch returns the bridge's String only for
 * actions whose case returns it; every other known action, and any unknown one, yields null.
 * getArity gives 1 for a fixed list of actions and 3 for all others, and that list holds each
 * action that dispatch returns a value for.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.JSBridge;

/**
 *
 * 接收js消息 并分发处理
 *
 */

public final class JSBridgeDispatcher {


    /**
     * Matching is exact and case-sensitive, so "removePrefs" and "removemPrefs" reach different
     * methods. A null action throws NullPointerException from the String switch before any bridge
     * call. A null result cannot tell an unknown action from a void one or from a bridge method
     * that itself returned null.
     */
    public static String dispatch(JSBridge bridge, String action, String arg1, String arg2) {

        // The String switch compares hash codes and then equals, so the order of cases has no
        // effect on which branch runs. A new action needs its own case here and, when callers
        // should treat it as arity 1, a matching entry in getArity.
        switch (action) {
            // Void-style cases call the bridge and then break, so they fall to the trailing return
            // null.
            case "startPlay":
                bridge.startPlay(arg1, arg2);
                break;
            case "closeFrame":
                bridge.closeFrame(arg1, arg2);
                break;
            case "getSchemeURLRealPath":
                // A returning case ends dispatch at once with the bridge's String and skips the
                // trailing return null.
                return bridge.getSchemeURLRealPath(arg1, arg2);
            case "closeToWin":
                bridge.closeToWin(arg1, arg2);
                break;
            case "requireApiPermiss":
                bridge.requireApiPermiss(arg1, arg2);
                break;
            case "checkApiPermiss":
                bridge.checkApiPermiss(arg1, arg2);
                break;
            case "checkGrayUpdate":
                bridge.checkGrayUpdate(arg1, arg2);
                break;
            // startRecord and stopRecord are separate actions, and dispatch keeps no state between
            // calls, so any pairing of the two rests with the bridge.
            case "startRecord":
                bridge.startRecord(arg1, arg2);
                break;
            case "showProgress":
                bridge.showProgress(arg1, arg2);
                break;
            case "moveTaskToBack":
                bridge.moveTaskToBack(arg1, arg2);
                break;
            case "selectSql":
                // selectSql hands back whatever String the bridge produces, and getArity gives it
                // 1.
                return bridge.selectSql(arg1, arg2);
            // cancelLocalNotification is void here, while sendLocalNotification further down
            // returns the bridge's value.
            case "cancelLocalNotification":
                bridge.cancelLocalNotification(arg1, arg2);
                break;
            case "permissionAlert":
                bridge.permissionAlert(arg1, arg2);
                break;
            case "setFrameGroupIndex":
                bridge.setFrameGroupIndex(arg1, arg2);
                break;
            // openDatabaseAsyn is a void case separate from openDatabase, which returns; the two
            // names are dispatched independently.
            case "openDatabaseAsyn":
                bridge.openDatabaseAsyn(arg1, arg2);
                break;
            case "setAppIconBadge":
                bridge.setAppIconBadge(arg1, arg2);
                break;
            case "stopRecord":
                bridge.stopRecord(arg1, arg2);
                break;
            case "openFrameGroup":
                bridge.openFrameGroup(arg1, arg2);
                break;
            case "cleanCookie":
                bridge.cleanCookie(arg1, arg2);
                break;
            case "openKeyboard":
                bridge.openKeyboard(arg1, arg2);
                break;
            case "setAppResult":
                bridge.setAppResult(arg1, arg2);
                break;
            case "locationServicesEnabled":
                // locationServicesEnabled, isDeveloperModel and isAdbEnable all return the
                // bridge's String rather than a boolean, so callers receive whatever text the
                // bridge produces.
                return bridge.locationServicesEnabled(arg1, arg2);
            case "openApp":
                bridge.openApp(arg1, arg2);
                break;
            case "openWin":
                bridge.openWin(arg1, arg2);
                break;
            case "forwardToSettings":
                bridge.forwardToSettings(arg1, arg2);
                break;
            case "closeDatabase":
                return bridge.closeDatabase(arg1, arg2);
            case "getApn":
                bridge.getApn(arg1, arg2);
                break;
            case "goBack":
                bridge.goBack(arg1, arg2);
                break;
            case "isDeveloperModel":
                return bridge.isDeveloperModel(arg1, arg2);
            case "stopMethodTracing":
                bridge.stopMethodTracing(arg1, arg2);
                break;
            case "setFrameGroupAttr":
                bridge.setFrameGroupAttr(arg1, arg2);
                break;
            case "getDeviceId":
                // getDeviceId, deviceId, getDeviceByUUId and devices are distinct actions that
                // each return the bridge's String; only the exact name sent from JS decides which
                // one runs.
                return bridge.getDeviceId(arg1, arg2);
            case "canGoForward":
                bridge.canGoForward(arg1, arg2);
                break;
            case "isAdbEnable":
                return bridge.isAdbEnable(arg1, arg2);
            case "prompt":
                bridge.prompt(arg1, arg2);
                break;
            case "resetDeviceIdAsync":
                bridge.resetDeviceIdAsync(arg1, arg2);
                break;
            case "closeDatabaseAsyn":
                bridge.closeDatabaseAsyn(arg1, arg2);
                break;
            case "getPrivacyGrantStatus":
                return bridge.getPrivacyGrantStatus(arg1, arg2);
            case "addEventListener":
                bridge.addEventListener(arg1, arg2);
                break;
            case "getDeviceIdAsync":
                // getDeviceIdAsync has no return here, so dispatch yields null for it, unlike
                // getDeviceId.
                bridge.getDeviceIdAsync(arg1, arg2);
                break;
            case "removeEventListener":
                bridge.removeEventListener(arg1, arg2);
                break;
            case "setStatusBar":
                bridge.setStatusBar(arg1, arg2);
                break;
            case "openMApp":
                bridge.openMApp(arg1, arg2);
                break;
            case "cancelDownload":
                bridge.cancelDownload(arg1, arg2);
                break;
            case "closeMApp":
                bridge.closeMApp(arg1, arg2);
                break;
            // execScript is passed both strings unchanged; dispatch neither inspects nor escapes
            // them.
            case "execScript":
                bridge.execScript(arg1, arg2);
                break;
            case "hideProgress":
                bridge.hideProgress(arg1, arg2);
                break;
            case "setPlayMode":
                bridge.setPlayMode(arg1, arg2);
                break;
            case "savePictureToAlbum":
                bridge.savePictureToAlbum(arg1, arg2);
                break;
            case "goForward":
                bridge.goForward(arg1, arg2);
                break;
            case "canGoBack":
                bridge.canGoBack(arg1, arg2);
                break;
            case "getLocation":
                bridge.getLocation(arg1, arg2);
                break;
            case "removePrefs":
                bridge.removePrefs(arg1, arg2);
                break;
            case "setWebviewJSStatus":
                bridge.setWebviewJSStatus(arg1, arg2);
                break;
            case "appIsInstalled":
                return bridge.appIsInstalled(arg1, arg2);
            // This name differs from removePrefs by one letter; a misspelled action name reaches
            // no case and lands silently in default.
            case "removemPrefs":
                bridge.removemPrefs(arg1, arg2);
                break;
            case "getAddress":
                bridge.getAddress(arg1, arg2);
                break;
            case "openDatabase":
                return bridge.openDatabase(arg1, arg2);
            case "getLastKnownLocation":
                bridge.getLastKnownLocation(arg1, arg2);
                break;
            case "sms":
                bridge.sms(arg1, arg2);
                break;
            case "sendEvent":
                bridge.sendEvent(arg1, arg2);
                break;
            // ajax and cancelAjax are independent cases; dispatch tracks no request between them.
            case "ajax":
                bridge.ajax(arg1, arg2);
                break;
            case "call":
                bridge.call(arg1, arg2);
                break;
            case "mail":
                bridge.mail(arg1, arg2);
                break;
            case "getEventList":
                return bridge.getEventList(arg1, arg2);
            case "setWinAttr":
                bridge.setWinAttr(arg1, arg2);
                break;
            case "alert":
                bridge.alert(arg1, arg2);
                break;
            case "rebootApp":
                bridge.rebootApp(arg1, arg2);
                break;
            case "toast":
                bridge.toast(arg1, arg2);
                break;
            case "unZip":
                bridge.unZip(arg1, arg2);
                break;
            case "closeFrameGroup":
                bridge.closeFrameGroup(arg1, arg2);
                break;
            case "getDeviceByUUId":
                return bridge.getDeviceByUUId(arg1, arg2);
            case "getAppIcon":
                bridge.getAppIcon(arg1, arg2);
                break;
            case "openPicker":
                bridge.openPicker(arg1, arg2);
                break;
            case "sendLocalNotification":
                return bridge.sendLocalNotification(arg1, arg2);
            case "getDeviceInfo":
                bridge.getDeviceInfo(arg1, arg2);
                break;
            // executeSql returns like selectSql, so both SQL actions give the caller a value in
            // the same call.
            case "executeSql":
                return bridge.executeSql(arg1, arg2);
            case "stopLocation":
                bridge.stopLocation(arg1, arg2);
                break;
            case "startMethodTracing":
                bridge.startMethodTracing(arg1, arg2);
                break;
            case "checkMainWidgetUpdate":
                bridge.checkMainWidgetUpdate(arg1, arg2);
                break;
            case "deviceName":
                return bridge.deviceName(arg1, arg2);
            case "installApp":
                bridge.installApp(arg1, arg2);
                break;
            case "hideBar":
                bridge.hideBar(arg1, arg2);
                break;
            case "confirm":
                bridge.confirm(arg1, arg2);
                break;
            case "setScreenOrientation":
                bridge.setScreenOrientation(arg1, arg2);
                break;
            case "saveSplash":
                bridge.saveSplash(arg1, arg2);
                break;
            case "closeApp":
                bridge.closeApp(arg1, arg2);
                break;
            case "closeWin":
                bridge.closeWin(arg1, arg2);
                break;
            case "deviceId":
                return bridge.deviceId(arg1, arg2);
            case "setBrightness":
                bridge.setBrightness(arg1, arg2);
                break;
            case "requestGrantAndroidData":
                bridge.requestGrantAndroidData(arg1, arg2);
                break;
            case "removeAllCookie":
                bridge.removeAllCookie(arg1, arg2);
                break;
            // setmPrefs, setPrefs, getmPrefs and getPrefs all return the bridge's String, so
            // callers get a value back in the same call.
            case "setmPrefs":
                return bridge.setmPrefs(arg1, arg2);
            case "setPrefs":
                return bridge.setPrefs(arg1, arg2);
            case "sendFrameToBack":
                bridge.sendFrameToBack(arg1, arg2);
                break;
            case "download":
                bridge.download(arg1, arg2);
                break;
            case "getmPrefs":
                return bridge.getmPrefs(arg1, arg2);
            case "openFrame":
                bridge.openFrame(arg1, arg2);
                break;
            case "saveMediaToAlbum":
                bridge.saveMediaToAlbum(arg1, arg2);
                break;
            case "openVideo":
                bridge.openVideo(arg1, arg2);
                break;
            case "devices":
                return bridge.devices(arg1, arg2);
            case "actionSheet":
                bridge.actionSheet(arg1, arg2);
                break;
            case "removeLaunchView":
                bridge.removeLaunchView(arg1, arg2);
                break;
            case "setNotRequireApiPermiss":
                bridge.setNotRequireApiPermiss(arg1, arg2);
                break;
            case "bringFrameToFront":
                bridge.bringFrameToFront(arg1, arg2);
                break;
            case "stopPlay":
                bridge.stopPlay(arg1, arg2);
                break;
            case "getSystemFilePath":
                bridge.getSystemFilePath(arg1, arg2);
                break;
            case "closeKeyboard":
                bridge.closeKeyboard(arg1, arg2);
                break;
            case "cancelAjax":
                bridge.cancelAjax(arg1, arg2);
                break;
            case "getFocus":
                bridge.getFocus(arg1, arg2);
                break;
            case "getMedia":
                bridge.getMedia(arg1, arg2);
                break;
            case "getPrefs":
                return bridge.getPrefs(arg1, arg2);
            case "doFrameAnimation":
                bridge.doFrameAnimation(arg1, arg2);
                break;
            case "bd09ToWgs84":
                bridge.bd09ToWgs84(arg1, arg2);
                break;
            // startLocation and stopLocation are void cases, so dispatch returns null for both.
            case "startLocation":
                bridge.startLocation(arg1, arg2);
                break;
            case "setFrameAttr":
                bridge.setFrameAttr(arg1, arg2);
                break;
            case "setStatusBarStyle":
                bridge.setStatusBarStyle(arg1, arg2);
                break;
            case "transaction":
                return bridge.transaction(arg1, arg2);
            // Unknown actions come here and do nothing; no exception or log marks them.
            default:
                break;
        }
        // Every break reaches this line, the one in default included, so void actions and unknown
        // actions both return null.
        return null;
    }

    /**
     * 列出的方法返回 1，其余返回 3
     */
    public static int getArity(String action) {
        // Starting at 3 means any action not listed keeps 3, unknown names included; for example
        // getArity("toast") gives 3 and getArity("getPrefs") gives 1.
        int arity = 3;
        // A null action throws NullPointerException here, as it does in dispatch.
        switch (action) {
            // The stacked labels fall through to the single assignment below. Besides every action
            // that dispatch returns a value for, they include resetDeviceIdAsync,
            // closeDatabaseAsyn, getDeviceIdAsync and setNotRequireApiPermiss.
            case "getSchemeURLRealPath":
            case "selectSql":
            case "locationServicesEnabled":
            case "closeDatabase":
            case "isDeveloperModel":
            case "getDeviceId":
            case "isAdbEnable":
            case "resetDeviceIdAsync":
            case "closeDatabaseAsyn":
            case "getPrivacyGrantStatus":
            case "getDeviceIdAsync":
            case "appIsInstalled":
            case "openDatabase":
            case "getEventList":
            case "getDeviceByUUId":
            case "sendLocalNotification":
            case "executeSql":
            case "deviceName":
            case "deviceId":
            case "setmPrefs":
            case "setPrefs":
            case "getmPrefs":
            case "devices":
            case "setNotRequireApiPermiss":
            case "getPrefs":
            case "transaction":
                arity = 1;
                break;
            default:
                break;
        }
        return arity;
    }
}
