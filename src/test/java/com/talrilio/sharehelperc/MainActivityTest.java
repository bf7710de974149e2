/*
 * Checks that MainActivity starts with five tab fragments in a fixed order, with only the first
 * one visible, and that clicking the home title icon swaps the visible fragment for the second.
 * The fragment list is read once and checked again after the click. The later assertions therefore
 * rely on the manager keeping the same five instances and only changing which of them are hidden.
 */
package com.talrilio.sharehelperc;

import android.support.v4.app.Fragment;

import com.talrilio.sharehelperc.activity.MainActivity;
import com.talrilio.sharehelperc.frame.HelperFragment;
import com.talrilio.sharehelperc.frame.MoneyFragment;
import com.talrilio.sharehelperc.frame.MyFragment;
import com.talrilio.sharehelperc.frame.PakageFragment;
import com.talrilio.sharehelperc.frame.TaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    @Test
    public void startsWithFiveTabsAndHomeShown_homeTitleShowsTaskTab() {
        MainActivity activity = launch(MainActivity.class);
        final List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Each index below is the position the fragment manager reports. Changing the order in
        // which the tabs are added would break these instanceof checks.
        assertEquals(5, fragments.size());
        assertTrue(fragments.get(0) instanceof PakageFragment);
        assertTrue(fragments.get(1) instanceof TaskFragment);
        assertTrue(fragments.get(2) instanceof MoneyFragment);
        assertTrue(fragments.get(3) instanceof HelperFragment);
        assertTrue(fragments.get(4) instanceof MyFragment);
        assertFalse(fragments.get(0).isHidden());
        for (int i = 1; i < 5; i++) {
            assertTrue(fragments.get(i).isHidden());
        }

        activity.findViewById(R.id.home_title_iv).performClick();
        // The switch may finish after performClick returns. The test therefore polls until
        // fragment 1 is visible, and only then checks that fragment 0 was hidden in exchange.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !fragments.get(1).isHidden();
            }
        });
        assertTrue(fragments.get(0).isHidden());
    }
}
