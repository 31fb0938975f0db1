/*
 * Holds the server endpoint addresses as fixed strings; the three getters ending in '?' expect
 * callers to append a query string directly, as the privacy dialogs do. baseUrl is not read by
 * these getters.
 */
package com.teltenex.compass.b;

/**
 * 服务端接口地址。
 */
public class AppUrls {

    public static String baseUrl;

    public static String getDoWhatUrl() {
        return "http://www.compassapp.example:8080/app/doWhat";
    }

    public static String getPersonalInfoCollectUrl() {
        return "http://www.compassapp.example/appchanneldata/Personalinfo-collect?";
    }

    public static String getPrivacyUrl() {
        return "http://www.compassapp.example/appchanneldata/compass_privacy?";
    }

    public static String getPartnersInfoUrl() {
        return "http://www.compassapp.example/appchanneldata/partners_info?";
    }
}
