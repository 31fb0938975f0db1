package com.teltenex.compass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.PrivacyDialogs;
import com.teltenex.compass.c.PreferencesStore;

/**
 * 启动页：协议未答复时显示游客模式对话框，否则直接进入主窗口。
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.finishIfNotApp(this);
        if (isFinishing()) {
            return;
        }
        if (new PreferencesStore(this).isShowAgreement()) {
            PrivacyDialogs.showGuestModeDialog(this);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
