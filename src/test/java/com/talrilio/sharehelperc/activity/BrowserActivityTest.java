/*
 * Exercises article sharing in BrowserActivity from end to end. Most tests launch it with the
 * extras built by article(), open the sheet through the helper version handshake in openSheet,
 * pick a target with choose and reply as that app would with answer. Which packages are installed
 * or removed decides the branch the activity takes for each choice. Reports are read from
 * backend.shares() starting at the size it had when the test began, so entries from earlier tests
 * do not count. Further tests cover opening from the home list, the page's script calls and the
 * web view's file chooser.
 */
package com.talrilio.sharehelperc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends AppTestCase {
    private static final String READ = "http://app.articles.example/index.php/Article/read/id/";
    private static final String SHARE = "http://app.articles.example/index.php/Article/share";
    private static final String TITLE = "夏天怎样给房间降温";
    private static final String DESC = "不开空调也能凉快的几个小办法。";

    @Test
    public void shareButtonAsksHelperVersionThenShowsSheetWithThumb() {
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        installPackage("com.talrilio.sharehelperadd1");
        activity.findViewById(R.id.share_btn).performClick();
        // With the helper installed, the share click does not show the sheet yet. It first starts
        // a version query for a result: action1, get_version "1" and request code 1002.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sharehelp.action1", ask.intent.getAction());
        assertEquals("1", ask.intent.getStringExtra("get_version"));
        assertEquals(1002, ask.requestCode);
        // The reply carries version_code as a string. After this reply the sheet with
        // share_select3 must appear.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("version_code", "3"));
        awaitDialogWith(R.id.share_select3);
    }

    @Test
    public void sheetIsNotShownOnceTheBrowserIsClosed() {
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        installPackage("com.talrilio.sharehelperadd1");
        activity.findViewById(R.id.share_btn).performClick();
        answerVersion(activity);
        // The activity finishes right after the version answer. waitRounds(50) gives any pending
        // step time to run, and the sheet must still never show for the closed activity.
        activity.finish();
        waitRounds(50);
        assertNull(shownDialogWith(R.id.share_select3));
    }

    @Test
    public void shareWithoutHelper_updateDialogThenDownloadsHelper() {
        // Storage read permission is granted up front, so confirming the update starts the
        // download directly. DownloadActivityTest covers the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        activity.findViewById(R.id.share_btn).performClick();
        // With no helper package installed, the share click shows the update dialog, found by its
        // draft_ok button.
        Dialog update = shownDialogWith(R.id.draft_ok);
        update.findViewById(R.id.draft_ok).performClick();
        assertFalse(update.isShowing());
        final Intent[] started = new Intent[1];
        // The download activity may be started after the dialog closes. The test polls
        // getNextStartedActivity, and keeps the intent in a one-slot array because the anonymous
        // class cannot assign a local variable.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(DownloadActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://download.sharehelper.example/apk/sharehelper.apk", started[0].getStringExtra("download_url"));
        // The helper download carries pakge_type 2. The app's own update in DownloadActivityTest
        // carries 1.
        assertEquals(2, started[0].getIntExtra("pakge_type", 0));
    }

    @Test
    public void sheetChoicesHandTheArticleToTheApps() {
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        Dialog sheet = openSheet(activity);
        // With only this package installed, share_select1 sends straight to that package's
        // ShareImgUI, using request code 10003 and ACTION_SEND.
        installPackage("com.tencent.mm");
        IntentForResult wechat = choose(activity, sheet, R.id.share_select1);
        assertEquals(10003, wechat.requestCode);
        assertEquals(Intent.ACTION_SEND, wechat.intent.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.intent.getComponent().getClassName());
        // The sent text is the title, a newline, then the shareurl extra, not the read URL.
        assertEquals(TITLE + "\n" + SHARE, wechat.intent.getStringExtra(Intent.EXTRA_TEXT));

        installPackage("com.UCMobile");
        // share_select opens url1, the read URL with ?from=browser, in whichever browser package
        // is installed.
        Intent browser = choose(activity, sheet, R.id.share_select).intent;
        assertEquals("com.UCMobile", browser.getComponent().getPackageName());
        assertEquals(READ + "101?from=browser", browser.getDataString());
        // Once both browser packages are installed, com.tencent.mtt is picked over com.UCMobile,
        // with the same ACTION_VIEW data.
        installPackage("com.tencent.mtt");
        browser = choose(activity, sheet, R.id.share_select).intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.tencent.mtt", browser.getComponent().getPackageName());
        assertEquals(READ + "101?from=browser", browser.getDataString());

        // After this package is installed, share_select1 and share_select2 stop sending directly
        // and go through the helper's action1 instead, with sharetype 1 and 4. share_select3 and
        // share_select4 target the new package.
        installPackage("com.tencent.mobileqq");
        Intent helper = choose(activity, sheet, R.id.share_select1).intent;
        assertEquals("com.sharehelp.action1", helper.getAction());
        assertEquals("1", helper.getStringExtra("sharetype"));
        assertEquals("4", choose(activity, sheet, R.id.share_select2).intent.getStringExtra("sharetype"));
        Intent qq = choose(activity, sheet, R.id.share_select3).intent;
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // share_select3 passes the title and the shareurl extra as targetUrl. share_select4
        // differs in its platform extra.
        assertEquals(TITLE, qq.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(SHARE, qq.getStringExtra("targetUrl"));
        assertEquals("QZONE", choose(activity, sheet, R.id.share_select4).intent.getStringExtra("platform"));

        // The same sheet object is used for every choice above, and share_canel dismisses it.
        sheet.findViewById(R.id.share_canel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void sheetChoicesWithoutTheirAppsSayWhatToInstall() {
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        Dialog sheet = openSheet(activity);
        // With no target packages installed, each choice only shows a toast naming what to
        // install.
        sheet.findViewById(R.id.share_select).performClick();
        assertEquals("请安装qq浏览器或者UC浏览器", ShadowToast.getTextOfLatestToast());
        int[] wechat = {R.id.share_select1, R.id.share_select2};
        for (int id : wechat) {
            // The toast is reset before each click, so the assertion sees the toast from this
            // click and not one left by the previous choice.
            ShadowToast.reset();
            sheet.findViewById(id).performClick();
            assertEquals("请安装微信应用", ShadowToast.getTextOfLatestToast());
        }
        int[] qq = {R.id.share_select3, R.id.share_select4};
        for (int id : qq) {
            ShadowToast.reset();
            sheet.findViewById(id).performClick();
            assertEquals("请安装QQ应用", ShadowToast.getTextOfLatestToast());
        }
        // None of the five clicks started an activity for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void finishedSharesAreReportedWithTheirSource() {
        int before = backend.shares().size();
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        Dialog sheet = openSheet(activity);
        installPackage("com.tencent.mm");
        installPackage("com.tencent.mobileqq");
        // For share_select2 the helper's reply itself carries id 101 and shareType 4, and the
        // report must show source 4.
        answer(activity, choose(activity, sheet, R.id.share_select2), Activity.RESULT_OK,
                new Intent().putExtra("id", "101").putExtra("shareType", "4"));
        awaitReport(before, "101", "4");
        // The direct sends for share_select3 and share_select4 reply with no data, and their
        // reports must show sources 2 and 3.
        answer(activity, choose(activity, sheet, R.id.share_select3), Activity.RESULT_OK, null);
        awaitReport(before, "101", "2");
        answer(activity, choose(activity, sheet, R.id.share_select4), Activity.RESULT_OK, null);
        awaitReport(before, "101", "3");
        // Removing the package sends share_select1 back down its direct path, whose report must
        // show source 1. awaitReport scans from the test's starting size, but each source here is
        // distinct, so each wait matches only its own step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mobileqq");
        answer(activity, choose(activity, sheet, R.id.share_select1), Activity.RESULT_OK, null);
        awaitReport(before, "101", "1");
    }

    @Test
    public void reportNeedsTheIp_closingBeforeTheIpComesIsNoCrash() throws Exception {
        int before = backend.shares().size();
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        Dialog sheet = openSheet(activity);
        installPackage("com.tencent.mobileqq");
        // The first report attempt is answered with an HTML body where the IP reply is expected.
        // waitRounds(25) gives that attempt time to finish before the server stops.
        HttpServer errorPage = serveAll("<html>error</html>".getBytes(StandardCharsets.UTF_8), 0);
        answer(activity, choose(activity, sheet, R.id.share_select3), Activity.RESULT_OK, null);
        waitRounds(25);
        errorPage.stop(0);
        // The second attempt gets a valid IP from the server named slowIp, but the activity is
        // destroyed right after the result. The final size check shows that neither attempt
        // reported and that nothing threw.
        HttpServer slowIp = serveAll("{\"ip\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8), 300);
        answer(activity, choose(activity, sheet, R.id.share_select4), Activity.RESULT_OK, null);
        destroy(activity);
        waitRounds(30);
        slowIp.stop(0);
        assertEquals(before, backend.shares().size());
    }

    @Test
    public void cancelledShareSendsNoReport() {
        int before = backend.shares().size();
        BrowserActivity activity = launch(BrowserActivity.class, article("102", "手机电池的正确充电方式", "关于充电的几个常见误区。"));
        Dialog sheet = openSheet(activity);
        installPackage("com.tencent.mobileqq");
        // A cancelled result shows a toast and must not report.
        answer(activity, choose(activity, sheet, R.id.share_select3), Activity.RESULT_CANCELED, null);
        assertEquals("取消了", ShadowToast.getTextOfLatestToast());
        // time for a wrong report to go out before the next share sets the source again
        waitRounds(26);
        answer(activity, choose(activity, sheet, R.id.share_select4), Activity.RESULT_OK, null);
        awaitReport(before, "102", "3");
        List<Map<String, String>> reports = backend.shares();
        for (Map<String, String> report : reports.subList(before, reports.size())) {
            // Only a report for article 102 with source 2, the cancelled share_select3, fails this
            // check. Source 3 from share_select4 is expected.
            assertFalse("102".equals(report.get("article_id")) && "2".equals(report.get("source")));
        }
    }

    @Test
    public void showsArticleFromHomeList_closesByBackOrWebFinish_opensArtDetail() throws Exception {
        MainActivity main = launch(MainActivity.class);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.content_list);
        // The first row exists only after the list has loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        // tab_index is stored as 2 before the article opens. webFinish later has to bring the main
        // screen's third tab into the selected state, which is why the test first checks that it
        // is not selected.
        PrefUtils.put(main, "tab_index", 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        BrowserActivity activity = launch(BrowserActivity.class, open);
        assertEquals(TITLE, ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        // When opened from the list, the page is the url extra plus ?apptype=1.
        assertEquals(READ + "101?apptype=1", shadowOf(webView(activity)).getLastLoadedUrl());

        js(webView(activity), "artDetail", "artDetail", "101");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));

        TabLayout tabs = (TabLayout) main.findViewById(R.id.list_tab);
        // The TabLayout's first child is the strip that holds one view per tab, so child 2 is the
        // third tab's view.
        final View tab2 = ((ViewGroup) tabs.getChildAt(0)).getChildAt(2);
        assertFalse(tab2.isSelected());
        js(webView(activity), "artDetail", "webFinish");
        assertTrue(activity.isFinishing());
        // webFinish closes the browser with RESULT_OK. The selection on the main screen follows
        // later, hence the polling.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab2.isSelected();
            }
        });

        BrowserActivity again = launch(BrowserActivity.class, open);
        // A second launch from the same intent checks the other exit, the back icon.
        again.findViewById(R.id.back_iv).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedImageOrElseTheCameraFile() throws Exception {
        BrowserActivity activity = launch(BrowserActivity.class, article("101", TITLE, DESC));
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };
        chrome.onShowFileChooser(webView, page, null);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(activity, chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0)[0]);

        chrome.onShowFileChooser(webView, page, null);
        // A result with no data makes the page receive a file Uri under /MyApp/IMG_ instead of a
        // picked image.
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, null);
        assertEquals("file", received.get(1)[0].getScheme());
        assertTrue(received.get(1)[0].getPath().contains("/MyApp/IMG_"));

        // the older WebView's chooser callback
        final Uri[] older = new Uri[1];
        // openFileChooser is not in WebChromeClient's public API, so it is looked up by name
        // through reflection. Its callback takes a single Uri rather than an array.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(chrome, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                older[0] = value;
            }
        });
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, older[0]);
    }

    /** The intent the home list builds for an article of the backend. */
    private static Intent article(String id, String title, String desc) {
        // url1 is what the browser choices open. shareurl is what the direct sends put in their
        // text or targetUrl.
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", READ + id).putExtra("title", title).putExtra("id", id)
                .putExtra("desc", desc)
                .putExtra("imgurl", "http://img.sharehelper.example/thumb/" + id + ".png")
                .putExtra("shareurl", SHARE).putExtra("url1", READ + id + "?from=browser");
    }

    /**
     * Installs the helper, clicks share, answers the version query and returns the sheet,
     * identified by its share_select3 view.
     */
    private static Dialog openSheet(BrowserActivity activity) {
        installPackage("com.talrilio.sharehelperadd1");
        activity.findViewById(R.id.share_btn).performClick();
        answerVersion(activity);
        return awaitDialogWith(R.id.share_select3);
    }

    /**
     * Clicks one sheet choice and returns the activity it started for a result. The result is null
     * when the click only showed a toast.
     */
    private static IntentForResult choose(Activity activity, Dialog sheet, int choice) {
        sheet.findViewById(choice).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers a result for the given started intent, as the target app would. data may be null,
     * as for the direct sends.
     */
    private static void answer(Activity activity, IntentForResult started, int result, Intent data) {
        shadowOf(activity).receiveResult(started.intent, result, data);
    }

    private static void awaitReport(final int from, final String articleId, final String source) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Map<String, String>> reports = backend.shares();
                for (Map<String, String> report : reports.subList(from, reports.size())) {
                    if (articleId.equals(report.get("article_id")) && source.equals(report.get("source"))
                            && "127.0.0.1".equals(report.get("ip"))) {
                        return shownDialogWith(R.id.rotateloading) == null;
                    }
                }
                return false;
            }
        });
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }
}
