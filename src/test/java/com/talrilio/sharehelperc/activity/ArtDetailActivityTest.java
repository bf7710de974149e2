package com.talrilio.sharehelperc.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtDetailActivityTest extends AppTestCase {
    private static final String READ = "http://app.articles.example/index.php/Article/read/id/";
    private static final String TITLE = "夏天怎样给房间降温";

    @Test
    public void showsArticlePageAndTitle_sharesFromPage_closesByBackOrToBack() throws Exception {
        BrowserActivity browser = launch(BrowserActivity.class);
        js(browser, R.id.webView, "artDetail", "101");
        Intent open = shadowOf(browser).getNextStartedActivity();
        ArtDetailActivity detail = launch(ArtDetailActivity.class, open);
        WebView webView = (WebView) detail.findViewById(R.id.wv_artdetail);
        String page = READ + "101/uid/&apptype=1";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, TITLE);
        assertEquals(TITLE, ((TextView) detail.findViewById(R.id.tv_detail)).getText().toString());

        detail.findViewById(R.id.tv_share).performClick();
        IntentForResult toHelper = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("com.sharehelp.action", toHelper.intent.getAction());
        assertEquals(page, toHelper.intent.getStringExtra("data"));

        installPackage("com.talrilio.sharehelperadd1");
        js(detail, R.id.wv_artdetail, "share", "101", TITLE, "不开空调也能凉快的几个小办法。",
                "http://img.sharehelper.example/thumb/101.png", "http://app.articles.example/index.php/Article/share",
                READ + "101?from=browser");
        IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("1", ask.intent.getStringExtra("get_version"));
        shadowOf(detail).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("version_code", "3"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialogWith(R.id.share_select3) != null;
            }
        });

        detail.findViewById(R.id.iv_back).performClick();
        assertTrue(detail.isFinishing());
        ArtDetailActivity again = launch(ArtDetailActivity.class, open);
        js(again, R.id.wv_artdetail, "toBack");
        assertTrue(again.isFinishing());
    }

    private static void js(Activity activity, int webViewId, String method, String... args) throws Exception {
        Object page = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("artDetail");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = page.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(page, (Object[]) args);
    }
}
