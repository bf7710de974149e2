/*
 * Holds request codes for permission requests and looks up the app's own package information.
 */
package com.talrilio.sharehelperc.support.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoUtil {
    /**
     * Distinct codes let a result callback tell the phone-call request from the storage request.
     */
    public static final int REQUEST_CODE_CALL_PHONE = 1;
    public static final int REQUEST_CODE_STORAGE = 2;

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // The app's own package is installed whenever this runs, so a missing package is
            // treated as impossible and rethrown unchecked. Flags 0 asks for no extra details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
