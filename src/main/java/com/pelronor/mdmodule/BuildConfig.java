package com.pelronor.mdmodule;

/**
 * Build settings of a development build, read by name through MDBuildConfigUtil.
 * PRIVACY_CONTENT and PERMISS_CONTENT are Base64 text, as the code decodes them; an empty
 * microAppConfig makes the engine read microAppConfig from the widget's config.json.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.pelronor.mdmodule";
    /** 1: debug build (the environment checks only warn) */
    public static final Integer APP_TYPE = 1;

    public static final Boolean isExit = false;
    public static final Boolean isAdbEnable = true;
    public static final Boolean checkIsBeingTracedByJava = true;
    public static final Boolean checkIsDebug = true;
    public static final Boolean isDeveloperModel = true;
    public static final Boolean isIgnoreSSL = false;
    public static final Boolean checkIsWifiProxy = true;
    public static final Boolean checkIsXposedExist = true;
    public static final Boolean checkRootAPP = true;
    public static final Boolean checkIsRunningInEmulator = false;

    public static final Boolean isPrivacyForce = true;
    public static final Boolean autoCheckPermiss = true;
    public static final Boolean isHighLightPos = true;
    public static final Boolean checkAllowFile = true;

    /** <h3>隐私政策</h3><p>本应用在您同意后使用设备信息、存储、相机、位置和麦克风，仅用于应用内的功能。</p> */
    public static final String PRIVACY_CONTENT = "PGgzPumakOengeaUv+etljwvaDM+PHA+5pys5bqU55So5Zyo5oKo5ZCM5oSP5ZCO5L2/55So6K6+5aSH5L+h5oGv44CB5a2Y5YKo44CB55u45py644CB5L2N572u5ZKM6bqm5YWL6aOO77yM5LuF55So5LqO5bqU55So5YaF55qE5Yqf6IO944CCPC9wPg==";
    /** {"select": [{"type": "CAMERA", "permissions": "android.permission.CAMERA"}, {"type": "LOCATION", "permissions": "android.permission.ACCESS_FINE_LOCATION,android.permission.ACCESS_COARSE_LOCATION"}, {"type": "MICROPHONE", "permissions": "android.permission.RECORD_AUDIO"}, {"type": "STORAGE", "permissions": "android.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE"}], "unSelect": [{"type": "CONTACTS", "permissions": "android.permission.READ_CONTACTS"}]} */
    public static final String PERMISS_CONTENT = "eyJzZWxlY3QiOiBbeyJ0eXBlIjogIkNBTUVSQSIsICJwZXJtaXNzaW9ucyI6ICJhbmRyb2lkLnBlcm1pc3Npb24uQ0FNRVJBIn0sIHsidHlwZSI6ICJMT0NBVElPTiIsICJwZXJtaXNzaW9ucyI6ICJhbmRyb2lkLnBlcm1pc3Npb24uQUNDRVNTX0ZJTkVfTE9DQVRJT04sYW5kcm9pZC5wZXJtaXNzaW9uLkFDQ0VTU19DT0FSU0VfTE9DQVRJT04ifSwgeyJ0eXBlIjogIk1JQ1JPUEhPTkUiLCAicGVybWlzc2lvbnMiOiAiYW5kcm9pZC5wZXJtaXNzaW9uLlJFQ09SRF9BVURJTyJ9LCB7InR5cGUiOiAiU1RPUkFHRSIsICJwZXJtaXNzaW9ucyI6ICJhbmRyb2lkLnBlcm1pc3Npb24uUkVBRF9FWFRFUk5BTF9TVE9SQUdFLGFuZHJvaWQucGVybWlzc2lvbi5XUklURV9FWFRFUk5BTF9TVE9SQUdFIn1dLCAidW5TZWxlY3QiOiBbeyJ0eXBlIjogIkNPTlRBQ1RTIiwgInBlcm1pc3Npb25zIjogImFuZHJvaWQucGVybWlzc2lvbi5SRUFEX0NPTlRBQ1RTIn1dfQ==";
    public static final String microAppConfig = "";
    public static final String releaseTime = "2026-12-16";
}
