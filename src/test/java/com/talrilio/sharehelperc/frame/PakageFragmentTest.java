package com.talrilio.sharehelperc.frame;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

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
                return tabs.getTabCount() == 4 && list.getAdapter().getItemCount() == 10;
            }
        });
        assertEquals("热门推荐", tabs.getTabAt(0).getText());
        assertEquals("生活百科", tabs.getTabAt(1).getText());
    }
}
