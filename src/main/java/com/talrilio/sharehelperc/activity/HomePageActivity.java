/*
 * Shows a titled web page whose title and address come from the extras, with a back icon that
 * closes the screen.
 */
package com.talrilio.sharehelperc.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.base.BaseActivity;

/**
 * 首页通知的详情页
 */
public class HomePageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        ImageView backImage = (ImageView) findViewById(R.id.home_back);
        TextView titleText = (TextView) findViewById(R.id.home_title);
        WebView webView = (WebView) findViewById(R.id.home_web);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(extras.getString("title"));
        // JavaScript is enabled for the page. The plain WebViewClient keeps link navigation inside
        // this WebView instead of handing it to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(extras.getString("url"));
    }
}
