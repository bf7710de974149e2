/*
 * Stand-in for the old WeChat SDK's application context helper (served by no registry here).
 */
package com.tencent.mm.sdk.platformtools;

import android.app.ActivityThread;

public class MMApplicationContext {
    public static String getPackageName() {
        return ActivityThread.currentApplication().getPackageName();
    }
}
