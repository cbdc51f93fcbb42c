/*
 * Screen that shows either a web address or an HTML string. start() puts one of them into the
 * intent, and initData reads both extras. initViews enables JavaScript, DOM storage and
 * geolocation, keeps http and https links in the WebView, and sends other schemes and downloads to
 * outside apps. Load progress and the page title feed the title bar, whose right button goes
 * forward and shows only when forward history exists. Back walks the WebView history before
 * closing, and onDestroy detaches and destroys the WebView.
 */
package com.pelledor.baiyimei.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelledor.baiyimei.R;
import com.pelledor.baiyimei.audio.Logger;
import com.pelledor.baiyimei.view.customView.MyTitleBar;

public class WebActivity extends BaseActivity {

    /**
     * WebView控件，用于显示网页
     */
    private WebView webView;

    /**
     * ProgressBar控件，用于显示网页的加载进度
     */
    private ProgressBar progressBar;

    /**
     * MyTitleBar控件，用于显示网页的标题
     */
    private MyTitleBar titleBar;

    /**
     * 请求打开的网址
     */
    private String url;

    /**
     * HTML页面
     */
    private String body;

    /**
     * 页面标题（默认当title未获取到时，默认标题为"打开网页中"）
     */
    private String title;

    /**
     * 启动函数
     *
     * @param context 上下文参数，用于启动Activity
     * @param message 用于显示网页的信息，可以是Url地址，也可以是HTML值。
     * @param isUrl   区别message的格式，当isUrl = true 时用于显示Url地址，否则用于显示Html页面
     */
    public static void start(Context context, String message, boolean isUrl) {
        Intent intent = new Intent(context, WebActivity.class);
        // Only one extra is set per call; the other reads back as null in initData, which decides
        // how the page is loaded.
        if (isUrl) intent.putExtra("url", message);
        else intent.putExtra("body", message);
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        body = intent.getStringExtra("body");
        // Placeholder title, replaced once the page reports its own title.
        title = "打开网页中";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        // Hidden at first; onProgressChanged shows it when the page can go forward.
        titleBar.getRightButton().setVisibility(View.GONE);
        titleBar.setTitle(title);
        titleBar.getmConnectionStatus().setVisibility(View.GONE);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setOnRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) webView.goForward();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info("Open url: %s", url);
                // Case-insensitive prefix check, so both http and https load in this WebView.
                // Other schemes (tel:, mailto:, ...) are handed to the app that handles them.
                if (url.toLowerCase().startsWith("http")) {
                    view.loadUrl(url);
                } else {
                    Logger.warn("Unsupported url: %s\nJumping to system default browser", url);
                    openInOtherApp(url);
                }
                // Returning true means the WebView does not load the link itself: loadUrl or
                // another app handles it.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The dialog is not cancelable, so the page always gets an answer. The third
                // invoke argument, false, means the choice is not retained for later requests.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(origin + " 请求获取您的位置信息")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides, the final title is read and the forward button is updated.
                // At 40, for example, the bar stays visible showing 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);

                    title = view.getTitle();
                    titleBar.setTitle(title);
                    titleBar.getRightButton().setVisibility(webView.canGoForward() ? View.VISIBLE : View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String tempTitle) {
                super.onReceivedTitle(view, tempTitle);
                // A title received here is later overwritten by view.getTitle() when progress
                // reaches 100.
                title = tempTitle;
                titleBar.setTitle(title);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the WebView; the URL goes to whichever app handles
                // ACTION_VIEW.
                openInOtherApp(url);
            }
        });
        // body wins when both extras are set; it is loaded as is, so '#' and '%' in it stay text.
        if (body == null) webView.loadUrl(url);
        else webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
    }

    private void openInOtherApp(String url) {
        try {
            // When no app can open the URI, the exception is caught and logged, and the current
            // page stays as it is.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app opens url: %s", url);
        }
    }

    /**
     * Empty body that meets the OnClickListener contract from BaseActivity; every click here goes
     * to the anonymous listeners.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up the title bar, the progress bar and the
        // WebView.
        setContentView(R.layout.activity_web);
        initData();
        initViews();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            // The title bar is set from the WebView's title right after going back, rather than
            // waiting for the next progress callback.
            titleBar.setTitle(webView.getTitle());
        } else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its parent so that it is detached from the view tree before
        // destroy() runs.
        ViewGroup parent = (ViewGroup) webView.getParent();
        parent.removeView(webView);
        webView.destroy();
    }
}
