/*
 * Drives ArtDetailActivity the way the app reaches it: a page call in BrowserActivity asks for
 * article 101, and the intent this starts is launched as the detail screen. The test then checks
 * the URL that is loaded, which links the web view keeps, the title taken from the page, both
 * share routes (the share button and the page's share call) and both ways to close. The same
 * opening intent is launched a second time so that the page-driven close is checked on a fresh
 * activity.
 */
package com.talrilio.sharehelperc.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtDetailActivityTest extends AppTestCase {
    private static final String READ = "http://app.articles.example/index.php/Article/read/id/";
    private static final String TITLE = "夏天怎样给房间降温";

    @Test
    public void showsArticlePageAndTitle_sharesFromPage_closesByBackOrToBack() throws Exception {
        BrowserActivity browser = launch(BrowserActivity.class);
        // Launched without an article, the browser loads nothing. It serves here only as the
        // source of the detail intent.
        assertNull(shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        js((WebView) browser.findViewById(R.id.webView), "artDetail", "artDetail", "101");
        Intent open = shadowOf(browser).getNextStartedActivity();
        ArtDetailActivity detail = launch(ArtDetailActivity.class, open);
        WebView webView = (WebView) detail.findViewById(R.id.wv_artdetail);
        // For id 101 the expected page is READ, then 101/uid/ with nothing in the uid segment,
        // then the apptype=1 query.
        String page = READ + "101/uid/?apptype=1";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // a link off the app's pages leaves the page with the bridge
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://ads.example/landing"));
        // A link under the article read path is not overridden, so it opens in the same web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, READ + "102"));
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, TITLE);
        assertEquals(TITLE, ((TextView) detail.findViewById(R.id.tv_detail)).getText().toString());

        // The share button hands the exact page URL to the helper, as the data extra.
        detail.findViewById(R.id.tv_share).performClick();
        IntentForResult toHelper = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("com.sharehelp.action", toHelper.intent.getAction());
        assertEquals(page, toHelper.intent.getStringExtra("data"));

        installPackage("com.talrilio.sharehelperadd1");
        js(webView, "artDetail", "share", "101", TITLE, "不开空调也能凉快的几个小办法。",
                "http://img.sharehelper.example/thumb/101.png", "http://app.articles.example/index.php/Article/share",
                READ + "101?from=browser");
        // The page's share call shows the sheet only after the helper package is installed and its
        // version query is answered. awaitDialogWith finds the sheet by its share_select3 view.
        answerVersion(detail);
        awaitDialogWith(R.id.share_select3);

        // Both exits are checked: the back icon on this instance, and the page's toBack call on a
        // second launch from the same intent.
        detail.findViewById(R.id.iv_back).performClick();
        assertTrue(detail.isFinishing());
        ArtDetailActivity again = launch(ArtDetailActivity.class, open);
        js((WebView) again.findViewById(R.id.wv_artdetail), "artDetail", "toBack");
        assertTrue(again.isFinishing());
    }
}
