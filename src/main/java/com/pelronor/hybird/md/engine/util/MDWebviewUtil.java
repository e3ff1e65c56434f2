/*
 * Keeps WebView cookies in step with a copy stored under the "MDCookie" key of CacheManager and
 * with the shared static map MDConstants.cookieMap. getCookieMap loads the stored JSON into both a
 * fresh map and the shared map. When the app settings enable shareCookie, synCookies writes those
 * pairs into the WebView CookieManager for a URL. When cacheCookie is enabled, saveCookie merges
 * the WebView's cookies for a URL into the shared map and stores it back as JSON.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.pelronor.CacheManager;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MDWebviewUtil {

    /**
     * Returns only the stored pairs, but also merges them into MDConstants.cookieMap, so the
     * shared map keeps any entries it already held. An empty stored value gives an empty map.
     */
    public static Map<String,String> getCookieMap(Context context) {
        Map<String,String> map = new HashMap();
        String cookies = CacheManager.getInstance(context).getValue(context, "MDCookie");
        if(!MDTextUtil.isEmpty(cookies)){
            Map<String,String> cookiesMap = MDJsonUtil.jsonToMap(cookies);
            map.putAll(cookiesMap);
            if(cookiesMap != null && cookiesMap.size() > 0){
                MDConstants.cookieMap.putAll(cookiesMap);
            }
        }
        return map;
    }

    private static String getDomain(String url){
        url = url.replace("http://", "").replace("https://","");
        if(url.contains("/")){
            url = url.substring(0, url.indexOf('/'));
        }
        return url;
    }

    private void saveCookie(Context context, String url){
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        if(!url.startsWith("https://")){
            url.startsWith("http://");
        }
        AppSetting appSetting;
        boolean cacheCookie;
        if(configInfo != null && (appSetting = configInfo.appSetting) != null){
            cacheCookie = appSetting.cacheCookie;
        }else{
            cacheCookie = false;
        }

        if(!cacheCookie){
            return ;
        }

        String cookiestr = CookieManager.getInstance().getCookie(url);
        if(!MDTextUtil.isEmpty(cookiestr)){
            Map<String,String> cookieMaptmp = new HashMap<>();
            // The cookie string is split on ";" and then at the first "=", with no trimming, so
            // "a=1; b=2" yields the keys "a" and " b".
            String[] arraycookies = cookiestr.split(";");
            for(int i=0; i < arraycookies.length; i++){
                int index = arraycookies[i].indexOf("=");
                if(index != -1){
                    String key = arraycookies[i].substring(0, index);
                    String value = arraycookies[i].substring(index + 1);
                    cookieMaptmp.put(key,value);
                }
            }

            if(cookieMaptmp != null && cookieMaptmp.size() > 0){
                Map<String,String> tmpMap = new HashMap<>();
                String cookies = CacheManager.getInstance(context).getValue(context, "MDCookie");
                if(!MDTextUtil.isEmpty(cookies)){

                    // The shared map is rebuilt from the stored string only while it is empty. The
                    // new WebView pairs are merged afterwards, so they replace older values that
                    // have the same key.
                    if(MDConstants.cookieMap == null || MDConstants.cookieMap.size() <= 0){
                        String[] cookiesarray = cookies.split(";");
                        for(int i=0; i < cookiesarray.length; i++){
                            int index = cookiesarray[i].indexOf("=");
                            if(index != -1){
                                String key = cookiesarray[i].substring(0, index);
                                String value = cookiesarray[i].substring(index + 1);
                                tmpMap.put(key,value);
                            }
                        }

                        if(tmpMap != null && tmpMap.size() > 0){
                            MDConstants.cookieMap.putAll(tmpMap);
                        }
                    }

                    MDConstants.cookieMap.putAll(cookieMaptmp);
                }
            }


            // The whole shared map is saved whenever the WebView returned cookies, even if no new
            // pair was merged.
            String cookieMaptmpstr = MDJsonUtil.toJson(MDConstants.cookieMap);
            CacheManager.getInstance(context).putValue(context, "MDCookie", cookieMaptmpstr);
        }
    }

    public static void synCookies(Context context, String url) {
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        if(!url.startsWith("https://")){
            url.startsWith("http://");
        }
        AppSetting appSetting;
        boolean shareCookie;
        if(configInfo != null && (appSetting = configInfo.appSetting) != null){
            shareCookie = appSetting.shareCookie;
        }else{
            shareCookie = false;
        }

        if(!shareCookie){
            return ;
        }

        // Session cookies are removed before the stored pairs are set. Domain and Path attributes
        // are then set for the URL's host and the root path, and flush persists the store. Nothing
        // is written when no pairs are stored.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookies(null);
        Map<String,String> maptmp = getCookieMap(context);
        if(maptmp != null && maptmp.size() > 0){
            Iterator iter = maptmp.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry entry = (Map.Entry)iter.next();
                cookieManager.setCookie(url,entry.getKey() + "=" + entry.getValue());
            }
            cookieManager.setCookie(url, "Domain=" + getDomain(url));
            cookieManager.setCookie(url, "Path=/");
            cookieManager.flush();
        }
    }

}
