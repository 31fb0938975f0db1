/*
 * Wraps one SharedPreferences file of app flags and values behind typed getters and setters, each
 * setter touching a single key. Some setters use commit(), which writes to disk before returning,
 * and others apply(), which returns at once and writes in the background. A getter called right
 * after either kind already sees the new value.
 */
package com.teltenex.compass.c;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {

    private SharedPreferences prefs;

    public PreferencesStore(Context context) {
        prefs = context.getSharedPreferences("first_in", Context.MODE_MULTI_PROCESS);
    }

    public void setCompassRun(boolean v) {
        prefs.edit().putBoolean("compass_run", v).commit();
    }

    public void setAdEnabled(boolean v) {
        prefs.edit().putBoolean("ad", v).commit();
    }

    public String getOaid() {
        return prefs.getString("oaid","");
    }

    public int getVersionCode() {
        // Returns 0 until setVersionCode has stored a value.
        return prefs.getInt("versionCode",0);
    }

    public boolean isCompassRun() {
        return prefs.getBoolean("compass_run", false);
    }

    public boolean isShowAgreement() {
        // Defaults: show_agreement and map_old_user start true while visitor_mode and compass_run
        // start false, so on a fresh install this returns true until setShowAgreement(false) is
        // called.
        return prefs.getBoolean("show_agreement", true);
    }

    public boolean isVisitorMode() {
        return prefs.getBoolean("visitor_mode", false);
    }

    public void setVersionCode(int v) {
        prefs.edit().putInt("versionCode", v).commit();
    }

    /**
     * 是否是旧地图用户。默认true
     */
    public boolean isMapOldUser() {
        return prefs.getBoolean("map_old_user", true);
    }

    public void setMapOldUser(boolean v) {
        prefs.edit().putBoolean("map_old_user", v).apply();
    }

    public void setShowMapView(boolean v) {
        prefs.edit().putBoolean("show_mapview", v).apply();
    }

    public void setShowAgreement(boolean v) {
        prefs.edit().putBoolean("show_agreement", v).commit();
    }

    public void setVisitorMode(boolean checked) {
        prefs.edit().putBoolean("visitor_mode", checked).commit();
    }

    public void setOaid(String v) {
        prefs.edit().putString("oaid", v).apply();
    }

    public long getFirstOpenAppTime() {
        // 0 means no first-open time has been stored yet.
        return prefs.getLong("first_open_app_time", 0);
    }

    public void setFirstOpenAppTime(long firstOpenAppTime) {
        prefs.edit().putLong("first_open_app_time",firstOpenAppTime).apply();
    }
}
