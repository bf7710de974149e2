/*
 * Hosts five fragments in one container behind five bottom tabs and shows only one at a time.
 * onCreate adds all fragments once, wires each tab to showTab, and registers a receiver so other
 * components can switch tabs by broadcast. The receiver is unregistered in onDestroy.
 */
package com.talrilio.sharehelperc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.base.BaseActivity;
import com.talrilio.sharehelperc.frame.HelperFragment;
import com.talrilio.sharehelperc.frame.MoneyFragment;
import com.talrilio.sharehelperc.frame.MyFragment;
import com.talrilio.sharehelperc.frame.PakageFragment;
import com.talrilio.sharehelperc.frame.TaskFragment;

/**
 * 主界面：底部五个标签
 */
public class MainActivity extends BaseActivity {
    /**
     * Index i in fragments, tabs and tabIds refers to the same tab, so the three must keep the
     * same order and length 5.
     */
    private final Fragment[] fragments = new Fragment[5];
    private final TextView[] tabs = new TextView[5];

    private final BroadcastReceiver changeTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the position as a string extra. A missing or non-numeric value throws
            // NumberFormatException here, and a number outside 0 to 4 hides every fragment and
            // greys every tab.
            showTab(Integer.parseInt(intent.getStringExtra("position")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int[] tabIds = {R.id.tab_home, R.id.tab_task, R.id.tab_money, R.id.tab_helper, R.id.tab_my};
        fragments[0] = new PakageFragment();
        fragments[1] = new TaskFragment();
        fragments[2] = new MoneyFragment();
        fragments[3] = new HelperFragment();
        fragments[4] = new MyFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(R.id.main_container, fragments[i]);
            // Copied into a final local so each listener keeps its own index.
            final int position = i;
            tabs[i] = (TextView) findViewById(tabIds[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(position);
                }
            });
        }
        // All fragments are added once and later only hidden or shown, so each keeps its state
        // between tab switches. The showTab commit is queued after this one, so the fragments are
        // added before they are hidden or shown.
        transaction.commit();
        showTab(0);
        registerReceiver(changeTabReceiver, new IntentFilter("com.talrilio.mychangetab"));
    }

    /**
     * Shows the chosen fragment, hides the other four, colours the chosen tab black and greys the
     * rest. For example, position 2 shows the third fragment and only its tab turns black.
     */
    private void showTab(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == position) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            tabs[i].setTextColor(ContextCompat.getColor(this, i == position ? R.color.black : R.color.gray));
        }
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive this
        // activity.
        unregisterReceiver(changeTabReceiver);
    }
}
