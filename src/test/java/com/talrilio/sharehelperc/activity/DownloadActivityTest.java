/*
 * Covers the app update path. launchWithVersion sets the installed versionCode before MainActivity
 * starts, and that value decides whether cancelling the update dialog skips the update or ends the
 * process. Confirming leads, through the storage permission, to DownloadActivity. That activity
 * downloads the APK and starts the installer, or shows a toast and finishes if the download fails.
 * Skipping at versionCode 4 sets ApiClient.versionChecked and lets the home list load.
 */
package com.talrilio.sharehelperc.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.support.utils.AppInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends AppTestCase {
    private static final String APK = "http://download.sharehelper.example/apk/sharehelperc.apk";
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateOkDownloadsAndInstalls_cancelSetsVersionChecked() {
        // With the permission granted, draft_ok starts DownloadActivity directly, without a
        // permission request.
        shadowOf(app).grantPermissions(READ);
        MainActivity main = launchWithVersion(4);
        awaitDialogWith(R.id.draft_ok).findViewById(R.id.draft_ok).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(APK, intent.getStringExtra("download_url"));
        // pakge_type is 1 here, while the helper download in BrowserActivityTest gets 2.
        assertEquals(1, intent.getIntExtra("pakge_type", 0));

        final DownloadActivity download = launch(DownloadActivity.class, intent);
        // The download runs in the background. The activity finishes itself when done, and only
        // then is the installer intent available.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.isFinishing();
            }
        });
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file", install.getData().getScheme());
        // The file must be over 4096 bytes, so the downloaded body was really written.
        assertTrue(new File(install.getData().getPath()).length() > 4096);

        // A second launch at the same version shows the dialog again. Waiting for the four tabs
        // first means the categories have loaded before the dialog is cancelled.
        main = launchWithVersion(4);
        final TabLayout tabs = (TabLayout) main.findViewById(R.id.list_tab);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.content_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() == 4;
            }
        });
        awaitDialogWith(R.id.draft_ok).findViewById(R.id.draft_cancel).performClick();
        // Cancelling at versionCode 4 only marks the version as checked. The list then loads the
        // five rows of tab 1.
        assertTrue(ApiClient.versionChecked);
        tabs.getTabAt(1).select();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 5;
            }
        });
    }

    @Test
    public void storagePermissionDeniedToasts_grantedStartsDownload() {
        MainActivity main = launchWithVersion(4);
        awaitDialogWith(R.id.draft_ok).findViewById(R.id.draft_ok).performClick();
        // Without the grant, draft_ok requests READ_EXTERNAL_STORAGE instead of starting anything.
        assertEquals(READ, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the queue means the null check after the denial can only pass if the denial
        // started nothing.
        shadowOf(main).clearNextStartedActivities();
        // The permission callback is called directly, with the request code the app uses for
        // storage.
        main.onRequestPermissionsResult(AppInfoUtil.REQUEST_CODE_STORAGE, new String[]{READ},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝访问", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(AppInfoUtil.REQUEST_CODE_STORAGE, new String[]{READ},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(APK, intent.getStringExtra("download_url"));
    }

    @Test
    public void failedDownloadToastsAndFinishes() {
        // The extras are built by hand, with a download URL that the test backend does not serve.
        Intent intent = new Intent(app, DownloadActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("pakge_type", 1);
        intent.putExtra("download_url", "http://download.sharehelper.example/apk/missing.apk");
        final DownloadActivity download = launch(DownloadActivity.class, intent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.isFinishing();
            }
        });
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void cancelOfForcedUpdateEndsTheApp() {
        // At versionCode 2, cancelling the dialog has to end the process.
        launchWithVersion(2);
        Dialog dialog = awaitDialogWith(R.id.draft_ok);
        SecurityManager old = System.getSecurityManager();
        // This manager allows everything except exit, turning System.exit into a SecurityException
        // that carries the status, so the test JVM keeps running. The old manager is restored in
        // finally even when an assertion fails.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.draft_cancel).performClick();
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The dialog is dismissed before the exit call.
        assertFalse(dialog.isShowing());
    }

    private MainActivity launchWithVersion(int versionCode) {
        // Rewrites versionCode in Robolectric's stored PackageInfo for this app, so the activity
        // launched next sees that number as its installed version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        return launch(MainActivity.class);
    }
}
