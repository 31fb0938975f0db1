/*
 * Builds two modal consent dialogs whose message text holds two tappable spans that open the
 * privacy policy and the service agreement in WebViewActivity. Each choice is written to a shared
 * PreferencesStore and followed by a call to App.getInstance().onCreate(). The guest-mode dialog
 * also launches MainActivity and finishes the calling Activity, so it needs an Activity context.
 * Both dialogs find the link text by fixed character offsets into their message strings.
 */
package com.teltenex.compass.altitude;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltenex.compass.R;
import com.teltenex.compass.App;
import com.teltenex.compass.MainActivity;
import com.teltenex.compass.WebViewActivity;
import com.teltenex.compass.b.AppUrls;
import com.teltenex.compass.c.PreferencesStore;
import com.teltenex.compass.view.BlueLinkSpan;
import com.teltenex.compass.view.ThemedDialog;

/**
 * 隐私协议与游客模式对话框。
 * <ul>
 *   <li>{@link #showPrivacyDialog(Context)} —— 使用功能前确认同意协议</li>
 *   <li>{@link #showGuestModeDialog(Context)} —— 选择游客模式或全部功能</li>
 * </ul>
 * 用 BlueLinkSpan 把《隐私政策》和《服务协议》做成可点击链接，跳转到 WebView。
 */
public class PrivacyDialogs {

    /**
     * Created lazily from the first context passed to either dialog and then reused for the rest
     * of the process.
     */
    static PreferencesStore prefs;

    public static void showPrivacyDialog(final Context context) {
        if (prefs == null) {
            prefs = new PreferencesStore(context);
        }
        final ThemedDialog dialog = new ThemedDialog(context, R.style.PrivacyDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_privacy, null);
        dialog.setContentView(view);

        // Neither an outside tap nor the back key closes this dialog; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView tipView = view.findViewById(R.id.content);

        // Span offsets count characters of this string: 《隐私政策》 occupies indices 13 to 18 and
        // 《服务协议》 20 to 25, giving the exclusive ends 19 and 26, so any edit to the text must move
        // these numbers.
        SpannableString spannable = new SpannableString("若您想使用此功能，需要同意《隐私政策》和《服务协议》");
        spannable.setSpan(new BlueLinkSpan(context) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                // The privacy URL already ends with '?', so appending "source=", the channel
                // meta-data value and "&aidx=14_" forms its query string.
                String url = AppUrls.getPrivacyUrl()
                        + "source=" + DeviceUtils.readMetaData(context, "BaiduMobAd_CHANNEL") + "&aidx=14_";
                WebViewActivity.start(context, url);
            }
        }, 13, 19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new BlueLinkSpan(context) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                WebViewActivity.start(context, "http://www.compassapp.example/compass/userAgreement.html");
            }
        }, 20, 26, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        tipView.setText(spannable);
        // LinkMovementMethod is what delivers taps to the spans' onClick; without it the text
        // would not respond to taps.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        tipView.setHighlightColor(ContextCompat.getColor(context, R.color.link_highlight));

        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setVisitorMode uses commit(), so the flag is already stored when App.onCreate()
                // runs again.
                prefs.setVisitorMode(false);
                dialog.dismiss();
                App.getInstance().onCreate();
            }
        });

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and leaves every preference unchanged.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void showGuestModeDialog(final Context context) {
        if (prefs == null) {
            prefs = new PreferencesStore(context);
        }

        final ThemedDialog dialog = new ThemedDialog(context, R.style.PrivacyDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_guest_mode, null);
        dialog.setContentView(view);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(false);

        TextView tipView = view.findViewById(R.id.content);
        // In this text 《隐私政策》 occupies indices 31 to 36 and 《服务协议》 38 to 43, matching the
        // exclusive-end ranges 31–37 and 38–44 below.
        SpannableString spannable = new SpannableString("游客模式不会收集您的个人信息，但可能导致部分功能无法使用，同意《隐私政策》和《服务协议》，体验所有功能");
        spannable.setSpan(new BlueLinkSpan(context) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                String url = AppUrls.getPrivacyUrl()
                        + "source=" + DeviceUtils.readMetaData(context, "BaiduMobAd_CHANNEL") + "&aidx=14_";
                WebViewActivity.start(context, url);
            }
        }, 31, 37, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new BlueLinkSpan(context) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                WebViewActivity.start(context, "http://www.compassapp.example/compass/userAgreement.html");
            }
        }, 38, 44, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        tipView.setText(spannable);
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        tipView.setHighlightColor(ContextCompat.getColor(context, R.color.link_highlight));

        // Hides the agreement prompt, turns visitor mode off, reruns App.onCreate(), then opens
        // MainActivity and finishes this Activity; the casts require context to be an Activity.
        TextView tvConfirm = view.findViewById(R.id.tv_open_all_function);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 全功能：关闭游客模式
                prefs.setShowAgreement(false);
                // Both flags are written with commit(), synchronously, before onCreate() and the
                // MainActivity launch that follow.
                prefs.setVisitorMode(false);
                dialog.dismiss();
                App.getInstance().onCreate();
                Intent intent = new Intent(context, MainActivity.class);
                ((Activity)context).startActivity(intent);
                ((Activity)context).finish();
            }
        });

        TextView tvCancel = view.findViewById(R.id.tv_guest_mode);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 进入游客模式
                prefs.setShowAgreement(false);
                // Same sequence as the other button but with visitor mode on; either button marks
                // the agreement as answered.
                prefs.setVisitorMode(true);
                dialog.dismiss();
                App.getInstance().onCreate();
                Intent intent = new Intent(context, MainActivity.class);
                ((Activity)context).startActivity(intent);
                ((Activity)context).finish();
            }
        });

        TextView tvClose = view.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing writes no preferences, so show_agreement and visitor_mode keep their
                // previous values while the calling Activity finishes.
                dialog.dismiss();
                ((Activity)context).finish();
            }
        });

        dialog.show();
    }
}
