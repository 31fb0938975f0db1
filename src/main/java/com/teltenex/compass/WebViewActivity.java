/*
 * Displays one web page with a title bar, a progress bar and an offline layout, and is launched
 * through static helpers that pack the URL, title and share options into intent extras. onCreate
 * reads those extras, sets up the share and back buttons, and loads the page only if the network
 * is available; otherwise it shows the offline layout. During loading, the error callbacks set
 * loadFailed, and onPageFinished reads it to choose between the page and the offline layout, then
 * resets it. Tapped http(s) links open new instances of this activity, other schemes go to the
 * system, and pause, resume and destroy are forwarded to the WebView.
 */
package com.teltenex.compass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltenex.compass.altitude.NetworkUtils;
import com.teltenex.compass.altitude.StringUtils;

public class WebViewActivity extends Activity implements View.OnClickListener {

    /**
     * Destroyed and set to null in onDestroy, so no callback should use it after that.
     */
    private WebView webView;

    private View titleBar;

    /**
     * 是否可以分享
     */
    private boolean shareEnabled = false;

    /**
     * 标题
     */
    private TextView titleView;

    /**
     * 分享的标题
     */
    private String shareTitle = "";

    /**
     * 分享的内容
     */
    private String shareContent = "";

    /**
     * 分享的图标
     */
    private String shareLogo = "";

    /**
     * 分享按钮
     */
    private ImageView shareButton;

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The start helpers write these extra keys and onCreate reads them.
     */
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_SHARE = "KEY_SHARE";

    //-----------分享相关----------
    private static final String KEY_SHARE_TITLE = "share_title";
    private static final String KEY_SHARE_CONTENT = "share_content";
    private static final String KEY_SHARE_LOGO = "share_logo";

    boolean linkClicked;

    /**
     * The caller's title. When it is non-empty it stays in the title bar, and page titles do not
     * replace it.
     */
    String title = "";

    /**
     * The title currently shown, used as the fallback share title.
     */
    String pageTitle = "";

    String url = "";

    /**
     * Set by the error callbacks, and read and cleared by onPageFinished, so each load starts
     * without a failure.
     */
    private boolean loadFailed = false;

    /**
     * Wall-clock milliseconds recorded in onCreate.
     */
    long startTime = 0;

    /**
     * Defaults to 3 when the launching intent has no "effectTime" extra.
     */
    int effectTime = 3;

    private boolean pageLoaded;

    /**
     * The latest page zoom, updated by onScaleChanged.
     */
    float pageScale;



    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title-bar back button follows the same rule as the hardware back key: it steps back
        // through history first and finishes only when there is no history.
        if (id == R.id.back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (id == R.id.share_button) {
            // An empty share title falls back to the page title.
            if (StringUtils.isEmpty(shareTitle)) {
                shareTitle = pageTitle;
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before any WebView is created, which is why it precedes
        // setContentView, the step that inflates the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_webview);

        startTime = System.currentTimeMillis();

        url = getIntent().getStringExtra(KEY_URL);
        title = getIntent().getStringExtra(KEY_TITLE);

        if (getIntent().hasExtra("effectTime")) {
            effectTime = getIntent().getIntExtra("effectTime", 3);
        }

        // Each hasExtra check keeps the field's default when the caller did not supply that
        // option.
        if (getIntent().hasExtra(KEY_SHARE)) {
            shareEnabled = getIntent().getBooleanExtra(KEY_SHARE, false);
        }

        if (getIntent().hasExtra(KEY_SHARE_TITLE)) {
            shareTitle = getIntent().getStringExtra(KEY_SHARE_TITLE);
        }

        if (getIntent().hasExtra(KEY_SHARE_CONTENT)) {
            shareContent = getIntent().getStringExtra(KEY_SHARE_CONTENT);
        }

        if (getIntent().hasExtra(KEY_SHARE_LOGO)) {
            shareLogo = getIntent().getStringExtra(KEY_SHARE_LOGO);
        }

        shareButton = findViewById(R.id.share_button);
        if (shareEnabled) {
            shareButton.setBackgroundResource(R.drawable.icon_share);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        titleBar = findViewById(R.id.title_bar);
        titleBar.findViewById(R.id.back).setOnClickListener(this);

        titleView = findViewById(R.id.title);
        if (!StringUtils.isEmpty(title)) {
            // The assignment inside setText also records the caller's title as pageTitle.
            titleView.setText(pageTitle = title);
        }

        progressBar = findViewById(R.id.progressBar);
        // A determinate 0–100 range matches the progress values that WebChromeClient reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);

        webView = findViewById(R.id.web_view);
        offlineLayout = findViewById(R.id.offlineLayout);
        // Connectivity is checked only here; when offline, no page load is attempted and the
        // offline layout stays visible.
        if (NetworkUtils.isNetworkAvailable(this)) {
            webView.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadPage(url);
        } else {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy(), and the field is cleared so the
        // instance is not reused.
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed: it goes back in history or finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, and onResume resumes them.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * An empty title lets the page's own title fill the title bar.
     */
    public static void start(Context context, String url) {
        startWithTitle(context, url, "");
    }

    public static void startWithTitle(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the helpers start the activity from a Context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * Enables the share button and passes the share title, content and logo through the intent.
     */
    public static void startWithShare(Context context, String url, String title, boolean shareEnable, String shareTitle, String shareContent, String shareLogo) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_SHARE, shareEnable);
        intent.putExtra(KEY_SHARE_TITLE, shareTitle);
        intent.putExtra(KEY_SHARE_CONTENT, shareContent);
        intent.putExtra(KEY_SHARE_LOGO, shareLogo);
        context.startActivity(intent);
    }

    /**
     * 进度条
     */
    ProgressBar progressBar;

    /**
     * 错误提示布局
     */
    LinearLayout offlineLayout;

    /**
     * 加载网页
     *
     * @param url
     */
    private void loadPage(String url) {
        // The settings are applied before the clients are set and before loadUrl, so they take
        // effect on the first load.
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes every load fetch from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden, because of
        // setDisplayZoomControls(false) above.
        webView.getSettings().setBuiltInZoomControls(true);
        // A wide viewport together with overview mode fits the page to the screen width when it
        // opens.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On HTTPS pages, subresources loaded over HTTP are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new WebViewClient() {

            /**
             * 页面加载结束
             * @param view WebView
             * @param url 页面的地址
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The progress bar is hidden whatever the outcome; loadFailed then decides whether
                // the page or the offline layout is shown.
                progressBar.setVisibility(View.GONE);

                if (!loadFailed) {
                    pageLoaded = true;
                    webView.setVisibility(View.VISIBLE);
                    offlineLayout.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.GONE);
                    offlineLayout.setVisibility(View.VISIBLE);
                }

                // Clearing the flag keeps one failed load from hiding later successful loads.
                loadFailed = false;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                System.out.println("@@@@ errorCode is " + errorCode);
                // ERROR_UNKNOWN is ignored so that this code alone does not replace the page with
                // the offline layout.
                if (errorCode == ERROR_UNKNOWN) {
                    return;
                }
                // Recording the failure makes the following onPageFinished keep the offline layout
                // visible instead of showing the page.
                loadFailed = true;
                pageLoaded = false;
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() stops loading the resource that has the certificate error instead of
                // proceeding.
                handler.cancel();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                pageScale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Links ending in .apk stay in this WebView, which passes a download response to
                // the DownloadListener below.
                if (url.endsWith(".apk")) {//以.apk结尾的链接交给WebView加载
                    view.loadUrl(url);
                    return true;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    linkClicked = true;
                    // A tapped link (a hit test result of a known type) opens in a new activity; a
                    // redirect or a navigation by script returns false and loads in place.
                    WebView.HitTestResult result = view.getHitTestResult();
                    if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                        // The new page gets empty share title and content, so its own
                        // onReceivedTitle fills them; only the logo is carried over.
                        if(shareEnabled) {
                            startWithShare(WebViewActivity.this, url, "",
                                    true, "", "", shareLogo);
                        } else {
                            startWithTitle(WebViewActivity.this, url, "");
                        }
                        return true;
                    }
                    return false;
                } else {
                    // Other schemes, such as tel: or mailto:, go to an app that handles
                    // ACTION_VIEW. If none can, the exception is caught and false leaves the URL
                    // to the WebView.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself replaces it with the offline layout; a failed
                // image, script or other subresource does not.
                if (!request.isForMainFrame()) {
                    return;
                }
                // WebResourceError.getErrorCode exists only from API 23, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && error != null && error.getErrorCode() == ERROR_UNKNOWN) {
                    return;
                }
                loadFailed = true;
                pageLoaded = false;
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.VISIBLE);
            }
        });
        // 下载请求不做处理
        webView.setDownloadListener(new DownloadListener() {

            // Download requests are received and produce no action.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress updates also control the progress bar's visibility.
                updateProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Share text is filled from the page title only when neither share title nor
                // content was supplied. For example, a page titled "A" sets shareTitle to "A" and
                // builds a message around "A".
                if(shareEnabled) {
                    if (StringUtils.isEmpty(shareContent) && StringUtils.isEmpty(shareTitle)) {
                        shareTitle = title;
                        shareContent = "我正在看【" + title + "】，分享给你，一起看吧！";
                    }
                }
                // The caller's non-empty title takes precedence over page titles.
                if(StringUtils.isEmpty(WebViewActivity.this.title)) {
                    WebViewActivity.this.pageTitle = title;
                    WebViewActivity.this.titleView.setText(title);
                }
            }
        });
        // The page is loaded only after the settings and clients are in place, so the callbacks
        // cover the first load.
        webView.loadUrl(url);
    }

    /**
     * <p>
     * Title: updateProgress
     * </p>
     * <p>
     * Description: 网站加载进度
     * </p>
     *
     * @param i 进度（0-100）
     */
    public void updateProgress(int i) {
        // At 0 or 100 the bar is hidden but keeps its layout space, because it is INVISIBLE rather
        // than GONE; a value such as 45 shows the bar at 45.
        if (i == progressBar.getMax() || i == 0) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(i);
    }
}
