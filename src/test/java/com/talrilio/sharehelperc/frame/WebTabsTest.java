/*
 * Robolectric tests of MainActivity's web tabs and HelperFragment. The money, my and help WebViews
 * each load their own PAGE URL with an empty uid. JS bridge calls switch tabs or open the
 * activity's own share sheet. The qq_group button either starts an intent or toasts for an unknown
 * user, and RefreshEvent2 reloads all four web tabs together with the home list. Fragments are
 * fetched by index from the support fragment manager, which holds five of them, with
 * HelperFragment at index 3. The tests reuse PAGE, THUMB and sheetOf from TaskFragmentTest and the
 * helpers of AppTestCase.
 */
package com.talrilio.sharehelperc.frame;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.MainActivity;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static com.talrilio.sharehelperc.frame.TaskFragmentTest.PAGE;
import static com.talrilio.sharehelperc.frame.TaskFragmentTest.THUMB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest extends AppTestCase {
    /**
     * The four web tab views whose URLs the refresh test blanks and then waits to see reloaded.
     */
    private static final int[] WEBS = {R.id.wv_shoutu, R.id.wv_money, R.id.wv_helper, R.id.wv_my};

    @Test
    public void moneyTabLoadsEncash_jsShareShowsActivitySheet() throws Exception {
        final MainActivity activity = launch(MainActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.wv_money);
        assertEquals(PAGE + "Index/encash?uid=&apptype=1", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.tab_money).performClick();

        installPackage("com.talrilio.sharehelperadd1");
        // The argument order differs from the artDetail share in TaskFragmentTest. Here the link
        // comes before THUMB and the id 101 is fifth; there the order is id, title, text, THUMB,
        // link.
        js(web, "changeTab", "share", "标题", "文字", "http://t.example/101", THUMB, "101",
                "http://b.example/101");
        answerVersion(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Here the sheet belongs to MainActivity itself, not to TaskFragment.
                return TaskFragmentTest.sheetOf(activity) != null;
            }
        });
    }

    @Test
    public void myTabLoadsMy_jsChangeTabShowsThatTab() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.wv_my);
        assertEquals(PAGE + "Index/my?uid=&apptype=1", shadowOf(web).getLastLoadedUrl());

        // Tab 2 selects fragment index 2, and the loop below expects the other four of the five
        // fragments to be hidden.
        js(web, "mychange", "changeTab", "2");
        final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !fragments.get(2).isHidden();
            }
        });
        for (int i : new int[]{0, 1, 3, 4}) {
            assertTrue(fragments.get(i).isHidden());
        }
    }

    @Test
    public void helperTabLoadsHelp() {
        MainActivity activity = launch(MainActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.wv_helper);
        assertEquals(PAGE + "Index/help?uid=&apptype=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void qqGroupOpensQqJoinWithKey() {
        final MainActivity activity = launch(MainActivity.class);
        // The button lives in HelperFragment's view, not in the activity layout.
        helper(activity).getView().findViewById(R.id.qq_group).performClick();
        // The intent does not start at once, so the test polls for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        String uri = shadowOf(activity).getNextStartedActivity().getDataString();
        // The URI must start with the join scheme and end with the group key, which is compared
        // exactly as written.
        assertTrue(uri.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(uri.endsWith("stubQqGroupKey0123456789abcdef"));
    }

    @Test
    public void qqGroupOfUnknownUserToastsInfo() {
        // Stored before launch, so every request carries user_id 999. The backend's check answers
        // any user_id missing from its users list with the same info text that this toast shows.
        PrefUtils.put(RuntimeEnvironment.getApplication(), "uid", "999");
        MainActivity activity = launch(MainActivity.class);
        helper(activity).getView().findViewById(R.id.qq_group).performClick();
        // the home tab's category, list and notice requests toast too
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The home tab's three requests toast as well, so 3 plus the qq_group one gives 4.
                // Since all four get the same unknown-user reply, the latest toast has that text
                // whichever came last.
                return ShadowToast.shownToastCount() == 4;
            }
        });
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        // No intent may start for an unknown user.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void refreshEvent2ReloadsWebTabsAndHomeList() {
        final MainActivity activity = launch(MainActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 10 is the backend's PAGE_SIZE, the size of a full first page of articles.
                return list.getAdapter().getItemCount() == 10;
            }
        });
        // A one-element array lets the anonymous observer set a flag that the poll below can read.
        final boolean[] listChanged = {false};
        // Registered only after the first page has arrived, so only a later refresh counts.
        // onChanged fires on notifyDataSetChanged, not on the item-range notifications.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listChanged[0] = true;
            }
        });
        // Blanking each view first lets the wait tell a reload apart from the URL set at launch.
        for (int id : WEBS) {
            ((WebView) activity.findViewById(id)).loadUrl("about:blank");
        }

        EventBus.getInstance().post(new RefreshEvent2());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes only once every web tab is back on a PAGE URL and the list has changed.
                for (int id : WEBS) {
                    if (!shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl().startsWith(PAGE)) {
                        return false;
                    }
                }
                return listChanged[0];
            }
        });
    }

    @Test
    public void progressWithTextShowsTextAndDismisses() {
        MainActivity activity = launch(MainActivity.class);
        HelperFragment helper = helper(activity);
        // The text passed here must appear in the dialog's load_tv.
        helper.showProgressWithText(true, "正在加载");
        Dialog progress = shownDialogWith(R.id.load_tv);
        assertEquals("正在加载", ((TextView) progress.findViewById(R.id.load_tv)).getText().toString());
        helper.dismissProgress();
        // Dismissing hides the dialog; the object stays and reports that it is not showing.
        assertFalse(progress.isShowing());
    }

    private static HelperFragment helper(MainActivity activity) {
        // Index 3 is where these tests find HelperFragment in the fragment list.
        return (HelperFragment) activity.getSupportFragmentManager().getFragments().get(3);
    }
}
