package com.teltenex.compass.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltenex.compass.R;
import com.teltenex.compass.altitude.DeviceInfoUtils;
import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.StringUtils;
import com.teltenex.compass.altitude.TextLimitWatcher;

/**
 * 意见反馈：最多 300 字，连同设备信息一起提交。
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

    private EditText contentEdit;
    private EditText contactEdit;

    // 130 提交成功，131 提交失败（见 DeviceInfoUtils.sendFeedback）
    private Handler handler = new Handler(msg -> {
        if (msg.what == 130) {
            Toast.makeText(this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
            finish();
        } else if (msg.what == 131) {
            Toast.makeText(this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = findViewById(R.id.et_content);
        contactEdit = findViewById(R.id.et_contact);
        TextView counter = findViewById(R.id.tv_count);
        contentEdit.addTextChangedListener(new TextLimitWatcher(this, contentEdit, 300, counter));
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = contentEdit.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceInfoUtils.sendFeedback(handler, DeviceInfoUtils.buildFeedbackContent(content,
                contactEdit.getText().toString().trim(), Build.VERSION.RELEASE, getPackageName(),
                Build.MODEL, DeviceInfoUtils.getSimOperator(this), DeviceUtils.getVersionName(this),
                DeviceInfoUtils.getResolution(this), DeviceInfoUtils.getNetworkType(this)));
    }
}
