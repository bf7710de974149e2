/*
 * Shows one article in a WebView, loading a read URL built from the "id" extra, the stored "uid"
 * preference and ApiClient.appType. onCreate registers this activity on the EventBus for
 * RefreshEvent, and onDestroy removes that registration. initViews must run before initWebView,
 * because initWebView uses the webView and titleView fields that initViews assigns. The page's
 * reported title is copied into the header, link clicks are passed to ApiClient.openOutside, and
 * page script can call toBack and share through the object exposed as "artDetail".
 */
package com.talrilio.sharehelperc.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.base.BaseActivity;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;

public class ArtDetailActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;
    private WebView webView;
    private String artId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this, RefreshEvent.class);
        setContentView(R.layout.activity_art_detail);

        // The id read here becomes a path segment of the article URL, both in initWebView's load
        // and in toShare.
        artId = getIntent().getExtras().getString("id");

        initViews();

        initWebView();
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        // Alerts are confirmed at once and no dialog is shown, so a page alert never waits on the
        // user.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each title the page reports replaces the header text, so the header follows the
                // loaded page and not any value passed in the intent.
                titleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The boolean from openOutside decides who handles the navigation: true means the
                // WebView drops the URL, and false lets it load in place.
                return ApiClient.openOutside(ArtDetailActivity.this, url);
            }
        });
        // Script calls these methods as window.artDetail.toBack() and window.artDetail.share(...),
        // and they run on a WebView background thread rather than the UI thread.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void toBack() {
                ArtDetailActivity.this.finish();
            }

            @SuppressLint("JavascriptInterface")
            @JavascriptInterface
            public void share(String id, String title, String desc, String imgUrl, String shareUrl, String url1) {
                // The six values supplied by the page are passed to the inherited setShareInfo
                // unchanged.
                setShareInfo(id, title, desc, imgUrl, shareUrl, url1);
            }

        }, "artDetail");

        String uid = PrefUtils.getString(ArtDetailActivity.this, "uid");
        // For example, an id of 42 and a uid of 7 give .../Article/read/id/42/uid/7?apptype=
        // followed by ApiClient.appType.
        webView.loadUrl("http://app.articles.example/index.php/Article/read/id/" + artId + "/uid/" + uid + "?apptype=" + ApiClient.appType);
    }

    // 分享的方法
    public void toShare(View view) {
        // The same article URL as the page load is rebuilt here, with the uid read from
        // preferences again, and sent as the "data" extra of an implicit intent with request code
        // 1001.
        Intent shareIntent = new Intent();
        shareIntent.setAction("com.sharehelp.action");
        shareIntent.putExtra("data", "http://app.articles.example/index.php/Article/read/id/" + artId + "/uid/" + PrefUtils.getString(ArtDetailActivity.this, "uid") + "?apptype=" + ApiClient.appType);
        ArtDetailActivity.this.startActivityForResult(shareIntent, 1001);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unregister mirrors the register call in onCreate, so the bus keeps no reference to
        // a destroyed activity.
        EventBus.getInstance().unregister(this, RefreshEvent.class);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.wv_artdetail);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_detail);
        // The header back arrow closes the screen, just as the page's toBack call does.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtDetailActivity.this.finish();
            }
        });
    }
}
