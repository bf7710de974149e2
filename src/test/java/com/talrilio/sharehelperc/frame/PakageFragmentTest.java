/*
 * Tests the home article list in PakageFragment inside MainActivity against the test backend:
 * category tabs, paging by pull direction, choosing a category stored as tab_index, the notice
 * dialog, opening articles, a failed load, and a backend error shown as a toast. The helpers poll
 * the views instead of sleeping. homeList waits for the four category tabs and a row count, rows
 * waits for an exact adapter count, pull calls the swipe layout's listener directly, and title
 * binds a fresh view holder to read a row's title even when that row is off screen.
 */
package com.talrilio.sharehelperc.frame;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.BrowserActivity;
import com.talrilio.sharehelperc.activity.HomePageActivity;
import com.talrilio.sharehelperc.activity.MainActivity;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PakageFragmentTest extends AppTestCase {

    @Test
    public void categoriesBecomeTabsWithHotFirst() {
        MainActivity activity = launch(MainActivity.class);
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.list_tab);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the four category tabs and the ten-row first page must arrive before the
                // tab names are read.
                return tabs.getTabCount() == 4 && list.getAdapter().getItemCount() == 10;
            }
        });
        assertEquals("热门推荐", tabs.getTabAt(0).getText());
        assertEquals("生活百科", tabs.getTabAt(1).getText());
    }

    @Test
    public void pullDownReloadsFirstPage_pullUpAddsNextPage() {
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = homeList(activity, 10);
        // A BOTTOM pull appends the next page, so 10 rows become 12 and the newest last row sits
        // at index 11. A TOP pull then reloads only the first page, back to 10 rows.
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        rows(list, 12);
        assertEquals("早睡早起的好处", title(list, 11));
        pull(activity, SwipyRefreshLayoutDirection.TOP);
        rows(list, 10);
        assertEquals("夏天怎样给房间降温", title(list, 0));
    }

    @Test
    public void categoryPopupAndTabTapReloadFirstPageAndKeepTheChoice() {
        final MainActivity activity = launch(MainActivity.class);
        RecyclerView list = homeList(activity, 10);
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        rows(list, 12);

        // add_more opens a popup whose category_list holds the category names. Picking one reloads
        // that category from its first page (4 rows) and stores its index, 2, as tab_index.
        activity.findViewById(R.id.add_more).performClick();
        Application app = RuntimeEnvironment.getApplication();
        ListView names = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.category_list);
        shadowOf(names).clickFirstItemContainingText("科技资讯");
        rows(list, 4);
        assertEquals("手机电池的正确充电方式", title(list, 0));
        assertEquals(2, PrefUtils.getInt(activity, "tab_index"));

        ((TabLayout) activity.findViewById(R.id.list_tab)).getTabAt(1).select();
        // Selecting tab 1 does the same for that category: 5 rows, and tab_index becomes 1.
        rows(list, 5);
        assertEquals("厨房去油污的妙招", title(list, 1));
        assertEquals(1, PrefUtils.getInt(activity, "tab_index"));
    }

    @Test
    public void noticeButtonOpensItsPage_closeButtonClosesIt() {
        MainActivity activity = launch(MainActivity.class);
        // The notice dialog shows when MainActivity launches. diag_btn dismisses it and opens
        // HomePageActivity with the notice page, while dialog_close only dismisses it.
        Dialog notice = awaitDialogWith(R.id.diag_btn);
        assertEquals("系统通知", ((TextView) notice.findViewById(R.id.diag_title)).getText().toString());
        notice.findViewById(R.id.diag_btn).performClick();
        assertFalse(notice.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), intent.getComponent().getClassName());

        HomePageActivity page = launch(HomePageActivity.class, intent);
        assertEquals("版本更新说明", ((TextView) page.findViewById(R.id.home_title)).getText().toString());
        assertEquals("http://app.backend.example/index.php/Index/notice",
                shadowOf((WebView) page.findViewById(R.id.home_web)).getLastLoadedUrl());

        activity = launch(MainActivity.class);
        notice = awaitDialogWith(R.id.diag_btn);
        notice.findViewById(R.id.dialog_close).performClick();
        assertFalse(notice.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rowAndItsShareButtonOpenTheArticle() {
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = homeList(activity, 10);
        // Both a row tap and the row's content_share button start BrowserActivity with the full
        // set of article extras.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertArticle(shadowOf(activity).getNextStartedActivity(), "101", "夏天怎样给房间降温", "不开空调也能凉快的几个小办法。");
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_share).performClick();
        assertArticle(shadowOf(activity).getNextStartedActivity(), "102", "手机电池的正确充电方式", "关于充电的几个常见误区。");
    }

    @Test
    public void failedPullStopsTheSpinnerAndKeepsThePage() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = homeList(activity, 10);
        final SwipyRefreshLayout swipe = (SwipyRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // requests sent through it fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        proxyTo(closed.getLocalPort());
        // The spinner is set to refreshing by hand, as a real drag would, so the test can see the
        // failure switch it off.
        swipe.setRefreshing(true);
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // Once the backend port is restored, the same pull succeeds and grows the unchanged 10
        // rows to 12.
        proxyTo(backend.port());
        pull(activity, SwipyRefreshLayoutDirection.BOTTOM);
        rows(list, 12);
        assertEquals("早睡早起的好处", title(list, 11));
    }

    @Test
    public void unknownUserGetsTheBackendInfoAsToast_andCanStillSkipTheUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        // The backend does not know uid 999. Its message arrives as a toast, the list stays empty,
        // and the update dialog at versionCode 4 can still be cancelled.
        PrefUtils.put(app, "uid", "999");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 4;
        MainActivity activity = launch(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "用户不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.content_list)).getAdapter().getItemCount());
        awaitDialogWith(R.id.draft_ok).findViewById(R.id.draft_cancel).performClick();
        assertTrue(ApiClient.versionChecked);
    }

    private static void assertArticle(Intent intent, String id, String title, String desc) {
        // Every extra is derived from id: the read URL, the thumbnail, the shared shareurl, and
        // url1, which is the read URL plus ?from=browser.
        String read = "http://app.articles.example/index.php/Article/read/id/" + id;
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(read, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(desc, intent.getStringExtra("desc"));
        assertEquals("http://img.sharehelper.example/thumb/" + id + ".png", intent.getStringExtra("imgurl"));
        assertEquals("http://app.articles.example/index.php/Article/share", intent.getStringExtra("shareurl"));
        assertEquals(read + "?from=browser", intent.getStringExtra("url1"));
    }

    private static RecyclerView homeList(MainActivity activity, int count) {
        // Waits for the four category tabs, then for exactly count rows, and returns the list.
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.list_tab);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() == 4;
            }
        });
        return rows((RecyclerView) activity.findViewById(R.id.content_list), count);
    }

    private static void pull(MainActivity activity, SwipyRefreshLayoutDirection direction) {
        // Reads the private mListener field of the SwipyRefreshLayout and calls it with a
        // direction, so a pull needs no simulated drag.
        SwipyRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(
                activity.findViewById(R.id.swipe_refresh), "mListener");
        listener.onRefresh(direction);
    }

    private static RecyclerView rows(final RecyclerView list, final int count) {
        // The count must match exactly, so a list that overshoots never satisfies this wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
        return list;
    }

    private static String title(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates a holder of view type 0 and binds it to the position, so any row can be read
        // whether or not it is on screen. This relies on every row using type 0 and having a
        // content_title view.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.content_title)).getText().toString();
    }
}
