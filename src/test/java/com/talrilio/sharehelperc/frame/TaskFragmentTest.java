/*
 * Robolectric tests that drive the wv_shoutu WebView of MainActivity through its JavaScript bridge
 * and follow the share flow of the fragment that the tests cast to TaskFragment, the second in the
 * activity's fragment list. shareToSheet installs the helper package, fires the share call,
 * answers the version check and then waits until a dialog shows whose share_select3 listener is
 * that fragment. sheetOf tells one sheet from another only by that listener. The first test
 * follows a successful share through to the report the backend records. The second checks the
 * cases that must only toast, ask for an update or leave no report.
 */
package com.talrilio.sharehelperc.frame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.ArtDetailActivity;
import com.talrilio.sharehelperc.activity.MainActivity;
import com.talrilio.sharehelperc.event.model.RefreshEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest extends AppTestCase {
    /**
     * Thumbnail URL of article 101. It is passed in the JS share arguments and also read directly
     * to get image bytes, and WebTabsTest imports it too.
     */
    static final String THUMB = "http://img.sharehelper.example/thumb/101.png";
    /**
     * Prefix that every web tab URL is checked against; a blanked page that starts with it again
     * counts as reloaded.
     */
    static final String PAGE = "http://app.backend.example/index.php/";

    @Test
    public void artDetailOpensArticle_shareGoesThroughOwnSheetToQqAndIsReported() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        final WebView web = (WebView) activity.findViewById(R.id.wv_shoutu);
        // The uid parameter is empty here because this test stores no uid before launching.
        assertEquals(PAGE + "User/apprentice?uid=&apptype=1", shadowOf(web).getLastLoadedUrl());
        // a link off the app's pages leaves the page with the bridge
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true keeps the WebView from loading the outside link itself, while false lets
        // a link under PAGE load in place.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://ads.example/landing"));
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE + "Index/my"));

        js(web, "artDetail", "artDetail", "101");
        // The detail screen must be started for a result; a plain start would leave this null and
        // fail on .intent.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArtDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));

        Dialog sheet = shareToSheet(activity);
        // MainActivity's own sheet would come once the thumb is fetched: none may within 50 rounds
        waitRounds(50);
        // sheetOf(activity) matches only a sheet whose share_select3 listener is the activity
        // itself, so the fragment's sheet returned above is not counted.
        assertNull(sheetOf(activity));
        // Installed just before the click; the second test shows that a choice whose app is
        // missing only toasts.
        installPackage("com.tencent.mobileqq");
        sheet.findViewById(R.id.share_select3).performClick();
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent is bound to the package installed above, so no other app can take it.
        assertEquals("com.tencent.mobileqq", send.getPackage());

        // shares() returns a copy, so this is a fixed count, and the first report that comes after
        // it sits at this index.
        final int before = backend.shares().size();
        // Blanking the page lets the wait below see that the result reloads a PAGE URL; without
        // it, the old URL would already pass.
        web.loadUrl("about:blank");
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        // Both a new report and a reload must be seen, in either order, before the test goes on.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.shares().size() > before
                        && shadowOf(web).getLastLoadedUrl().startsWith(PAGE);
            }
        });
        Map<String, String> report = backend.shares().get(before);
        // The backend adds the host the report was sent to, so this checks which server received
        // it.
        assertEquals("api.share.example", report.get("host"));
        assertEquals("101", report.get("article_id"));
        // Source 2 is the code reported for the share_select3 choice.
        assertEquals("2", report.get("source"));

        // leaving the app while the thumb for another sheet still comes
        byte[] thumb = new URL(THUMB).openStream().readAllBytes();
        HttpServer slowThumb = serveAll(thumb, 300);
        ((TaskFragment) activity.getSupportFragmentManager().getFragments().get(1)).onEvent(new RefreshEvent());
        // Nothing is asserted after this point: the test passes as long as destroying the activity
        // and the 30 rounds that follow raise nothing.
        destroy(activity);
        waitRounds(30);
        // Stopping with no delay frees the server before the next test.
        slowThumb.stop(0);
    }

    @Test
    public void helperMissingAsksUpdate_missingAppsToast_cancelledOrIpLessShareNotReported() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.wv_shoutu);
        // The helper package is not installed yet, so this share first shows the dialog that holds
        // draft_ok and draft_cancel.
        js(web, "artDetail", "share", "101", "标题", "文字", THUMB, "http://t.example/101", "http://b.example/101");
        Dialog update = shownDialogWith(R.id.draft_ok);
        assertNotNull(update);
        // shareToSheet below then installs the helper and shares again.
        update.findViewById(R.id.draft_cancel).performClick();

        Dialog sheet = shareToSheet(activity);
        // Neither the app for share_select1 nor the browsers for share_select are installed, so
        // each click only shows the toast checked after it.
        sheet.findViewById(R.id.share_select1).performClick();
        assertEquals("请安装微信应用", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.share_select).performClick();
        assertEquals("请安装qq浏览器或者UC浏览器", ShadowToast.getTextOfLatestToast());

        installPackage("com.tencent.mobileqq");
        sheet.findViewById(R.id.share_select3).performClick();
        // Taken after the click but before the result, so only reports caused by the result count.
        final int before = backend.shares().size();
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled result must toast and must not report.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消了", ShadowToast.getTextOfLatestToast());
        // no report may arrive within 50 rounds of waitFor
        waitFor(new Callable<Boolean>() {
            // Counts calls so the wait ends at the 50th call even when no report comes; the assert
            // below then tells the two endings apart.
            int rounds;

            @Override
            public Boolean call() {
                return backend.shares().size() > before || ++rounds == 50;
            }
        });
        assertEquals(before, backend.shares().size());

        // serveAll answers with an HTML page that holds no IP, and a share finished while it runs
        // must add no report.
        HttpServer errorPage = serveAll("<html>error</html>".getBytes(StandardCharsets.UTF_8), 0);
        sheet.findViewById(R.id.share_select3).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitRounds(25);
        // The server is stopped before the check, after 25 rounds in which a report could have
        // come.
        errorPage.stop(0);
        assertEquals(before, backend.shares().size());
    }

    /** JS share of article 101 with the helper (version 3) installed: waits for TaskFragment's own sheet. */
    private static Dialog shareToSheet(MainActivity activity) throws Exception {
        // Index 1 is the fragment these tests treat as TaskFragment; the first test casts the same
        // index.
        final TaskFragment task = (TaskFragment) activity.getSupportFragmentManager().getFragments().get(1);
        installPackage("com.talrilio.sharehelperadd1");
        js((WebView) activity.findViewById(R.id.wv_shoutu), "artDetail", "share",
                "101", "标题", "文字", THUMB, "http://t.example/101", "http://b.example/101");
        answerVersion(activity);
        // The sheet is polled for rather than read at once, then looked up again for the return
        // value.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sheetOf(task) != null;
            }
        });
        return sheetOf(task);
    }

    /** The shown share sheet whose choices go to this listener, or null. */
    static Dialog sheetOf(View.OnClickListener owner) {
        // getShownDialogs also lists dialogs that were already dismissed, hence the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View qq = dialog.findViewById(R.id.share_select3);
            // The owner is compared by identity. Dialogs without share_select3, such as the update
            // or progress dialogs, are skipped by the null check.
            if (dialog.isShowing() && qq != null && shadowOf(qq).getOnClickListener() == owner) {
                return dialog;
            }
        }
        return null;
    }
}
