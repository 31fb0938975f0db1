/*
 * Exercises the settings page of MainActivity and what it opens: rating in a market app, update
 * checks, feedback, help and privacy pages, the hidden version info, and WebViewActivity itself.
 * Tests click a settings row, read the next started intent and build the target activity from it
 * under Robolectric. Replies that arrive after a click are awaited with waitFor polling for a
 * toast or a started activity, and AppRun helpers cut the network or make the servers fail.
 */
package com.teltenex.compass;

import static com.teltenex.compass.AppRun.kept;
import static com.teltenex.compass.AppRun.nextStarted;
import static com.teltenex.compass.AppRun.noNetwork;
import static com.teltenex.compass.AppRun.startMain;
import static com.teltenex.compass.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.teltenex.compass.Fragment.SettingsFragment;
import com.teltenex.compass.activity.FeedBackActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Overwrites versionCode on the package info the package manager returns for the app, so
     * update checks see this as the installed version.
     */
    private static void installedVersion(int versionCode) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.teltenex.compass").versionCode = versionCode;
    }

    @Test
    public void rateOpensTheChannelMarketAndEndsThePrompt() {
        // Installing a package with this name gives the rate click a market app to aim at.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.baidu.appsearch";
        shadowOf(app().getPackageManager()).installPackage(market);
        MainActivity main = startMain();
        main.findViewById(R.id.setting_rate_toggle).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent must open the app's market details page and be limited to the installed
        // market package.
        assertEquals("market://details?id=com.teltenex.compass", intent.getDataString());
        assertEquals("com.baidu.appsearch", intent.getPackage());
        SharedPreferences prompt = app().getSharedPreferences("comment_event", Context.MODE_PRIVATE);
        // After the click the comment_event preferences must hold openCount 3 and clickComment
        // true, the state that ends the rate prompt.
        assertEquals(3, prompt.getInt("openCount", 0));
        assertTrue(prompt.getBoolean("clickComment", false));
    }

    @Test
    public void checkUpdateAnswersNewerCurrentAndNoNetwork() throws InterruptedException {
        MainActivity main = startMain();
        main.findViewById(R.id.relativeLayout_checkUpdate).performClick();
        Intent[] market = new Intent[1];
        // The answer comes after the click, so the test polls until an activity is started; with
        // the default version code the check leads to the market page.
        waitFor(() -> (market[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("market://details?id=com.teltenex.compass", market[0].getDataString());

        // With 200 as the installed version the same check must end in the up-to-date toast
        // instead.
        installedVersion(200);
        main.findViewById(R.id.relativeLayout_checkUpdate).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        noNetwork();
        main.findViewById(R.id.relativeLayout_checkUpdate).performClick();
        // With no network the toast is already there right after the click, so no waiting is
        // needed.
        assertEquals("请检查网络状态", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkUpdateReplyAfterThePageIsGoneIsDropped() throws InterruptedException {
        installedVersion(200);
        MainActivity main = startMain();
        // The SettingsFragment is found among the activity's fragments; its private messageHandler
        // is the handler the update reply goes through.
        Fragment settings = main.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof SettingsFragment).findFirst().get();
        Handler replies = ReflectionHelpers.getField(settings, "messageHandler");
        main.findViewById(R.id.relativeLayout_checkUpdate).performClick();
        // Up to date: nothing is said, as no page is left to say it.
        AppRun.leaveBeforeTheReply(replies, 50);
    }

    @Test
    public void checkUpdateSaysWhenTheServerCannotBeReached() throws Throwable {
        MainActivity main = startMain();
        // The click and the wait both run inside serversDown, so the request fails and the failure
        // toast must appear.
        AppRun.serversDown(() -> {
            main.findViewById(R.id.relativeLayout_checkUpdate).performClick();
            waitFor(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    /**
     * Clicks the feedback row, checks that the started intent targets FeedBackActivity and builds
     * that activity from it.
     */
    private static FeedBackActivity openFeedback() {
        MainActivity main = startMain();
        main.findViewById(R.id.relativeLayout_feedback).performClick();
        Intent intent = nextStarted(main);
        assertEquals(FeedBackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackIsSentWithDeviceDetailsAndItsCounterStopsAt300() throws Exception {
        FeedBackActivity feedback = openFeedback();
        EditText content = feedback.findViewById(R.id.et_content);
        TextView counter = feedback.findViewById(R.id.tv_count);
        // 301 characters go in; the field keeps 300, the counter shows 300/300 and a toast states
        // the limit.
        content.setText(String.join("", Collections.nCopies(301, "好")));
        assertEquals(300, content.length());
        assertEquals("300/300", counter.getText().toString());
        assertEquals("文字数不能超过  300", ShadowToast.getTextOfLatestToast());

        content.setText("指南针很准");
        // The counter follows the text length, so five characters show 5/300.
        assertEquals("5/300", counter.getText().toString());
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("qq 12345");
        feedback.findViewById(R.id.btn_submit).performClick();
        // The page finishes once the send succeeds, so the test waits for that before reading the
        // toast.
        waitFor(feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The body read back for the feedback endpoint is form encoded: the text shows as UTF-8
        // percent escapes and the space in the contact as a plus sign.
        String sent = kept("http://www.compassapp.example:8080/app/saveFeedBackInfo");
        assertTrue(sent, sent.contains("content=%E6%8C%87%E5%8D%97%E9%92%88%E5%BE%88%E5%87%86&contact=qq+12345&androidVersion="));
        assertTrue(sent, sent.contains("&apkname=com.teltenex.compass&"));
        assertTrue(sent, sent.contains("&appversion=1.0.0&"));
    }

    @Test
    public void feedbackRefusesEmptyTextAndSaysWhenSendingFails() throws Throwable {
        FeedBackActivity feedback = openFeedback();
        EditText content = feedback.findViewById(R.id.et_content);
        // Text of spaces only counts as empty and is refused with a toast.
        content.setText("   ");
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        content.setText("地图打不开");
        AppRun.serversDown(() -> {
            feedback.findViewById(R.id.btn_submit).performClick();
            waitFor(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        // A failed send must leave the page open.
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void helpAndThePrivacyRowsOpenTheirPages() {
        MainActivity main = startMain();
        main.findViewById(R.id.relativeLayout_Help).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // rows and urls are matched by index: each row must open WebViewActivity with the URL at
        // the same position under KEY_URL.
        int[] rows = {R.id.relativeLayout_Privacy, R.id.relativeLayout_functionIntroduction,
                R.id.relativeLayout_Partners, R.id.relativeLayout_PersonalInformation};
        String[] urls = {"http://www.compassapp.example/appchanneldata/compass_privacy?source=baidu&aidx=14_",
                "http://www.vendor.example/zhongli/userAgreement.html",
                "http://www.compassapp.example/appchanneldata/partners_info?source=baidu&aidx=14_",
                "http://www.compassapp.example/appchanneldata/Personalinfo-collect?source=baidu&aidx=14_"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent page = nextStarted(main);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("KEY_URL"));
        }
    }

    @Test
    public void versionInfoShowsAfterFiveTaps() {
        MainActivity main = startMain();
        View info = main.findViewById(R.id.id_version_layout);
        // Four taps leave the info hidden; the fifth shows it.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.version_trigger).performClick();
        }
        assertEquals(View.GONE, info.getVisibility());
        main.findViewById(R.id.version_trigger).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        String text = ((TextView) main.findViewById(R.id.id_version_info)).getText().toString();
        // The text must start with version code 100, version name 1.0.0 and the channel line, then
        // carry uuid and idType lines.
        assertTrue(text, text.startsWith("VersionCode : 100\nVersionName : 1.0.0\n渠道 : baidu\nuuid："));
        assertTrue(text, text.contains("\nidType："));
    }

    private static WebViewActivity openPage(String url) {
        // Builds the page straight from an intent with KEY_URL and an empty KEY_TITLE, without
        // going through settings.
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("KEY_URL", url).putExtra("KEY_TITLE", "");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webPageLoadsWithProgressWalksBackAndOpensLinksInANewPage() {
        WebViewActivity page = openPage("http://www.compassapp.example/compass/userAgreement.html");
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://www.compassapp.example/compass/userAgreement.html", shadow.getLastLoadedUrl());
        // Mixed content must never be allowed in this web view.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        View progress = page.findViewById(R.id.progressBar);
        // Progress 40 shows the bar, a received title replaces the title text, and progress 100
        // hides the bar again.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onReceivedTitle(web, "用户协议");
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.title)).getText().toString());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // A redirect, with no link tapped, loads in place.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.compassapp.example/compass/moved.html"));
        assertNull(nextStarted(page));
        // An anchor-type hit test result marks the load as a tapped link, so the URL is taken over
        // and opened in a new WebViewActivity.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://www.vendor.example/a.html"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/a.html"));
        assertEquals("http://www.vendor.example/a.html", nextStarted(page).getStringExtra("KEY_URL"));

        // With history, the back key goes back once and the page stays; with none, the back button
        // finishes the page.
        shadow.setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(false);
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPageShowsOfflineLayoutWithoutNetworkOrOnALoadError() {
        WebViewActivity page = openPage("http://www.compassapp.example/appchanneldata/partners_info?");
        WebView web = page.findViewById(R.id.web_view);
        View offline = page.findViewById(R.id.offlineLayout);
        // A missing image leaves the page shown.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("http://www.compassapp.example/logo.png");
            }

            // Not the main frame, so the error below concerns a subresource only.
            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        // An error for that subresource followed by page finished must leave the web view shown
        // and the offline layout gone.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            public CharSequence getDescription() {
                return "net::ERR_FILE_NOT_FOUND";
            }
        });
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.compassapp.example/");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        // The older callback with code -2, the value of WebViewClient.ERROR_HOST_LOOKUP, concerns
        // the page itself, so after page finished the offline layout replaces the web view.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.compassapp.example/");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.compassapp.example/");
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // With no network a newly opened page shows the offline layout at once and never loads a
        // URL.
        noNetwork();
        WebViewActivity offlinePage = openPage("http://www.compassapp.example/compass/userAgreement.html");
        assertEquals(View.VISIBLE, offlinePage.findViewById(R.id.offlineLayout).getVisibility());
        assertNull(shadowOf((WebView) offlinePage.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
