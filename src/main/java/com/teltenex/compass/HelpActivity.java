package com.teltenex.compass;

import android.app.Activity;
import android.os.Bundle;

/**
 * 帮助须知
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
