/*
 * Downloads a package from the URL in the extras into the app's external files directory, shows
 * the percentage as data arrives, then hands the saved file to the system package installer.
 * onCreate starts the request, and the xUtils callback drives everything after it. Success, error
 * and cancellation each close the activity.
 */
package com.talrilio.sharehelperc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.base.BaseActivity;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 下载安装包并交给系统安装
 */
public class DownloadActivity extends BaseActivity {
    private TextView progressText;
    private ProgressBar progressBar;
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        progressText = (TextView) findViewById(R.id.download_tv);
        progressBar = (ProgressBar) findViewById(R.id.download_pb);
        // pakge_type 2 picks one label and any other value picks the other, including a missing
        // extra, which reads as 0. The label prefixes every progress message.
        label = extras.getInt("pakge_type") == 2 ? "分享助手" : "新版本";
        progressText.setText("正在下载" + label);

        String url = extras.getString("download_url");
        RequestParams params = new RequestParams(url);
        // The file is named after the URL's last path segment, so a URL ending in /a.apk saves to
        // a.apk under getExternalFilesDir(null). A later download with the same name lands on the
        // same path.
        params.setSaveFilePath(new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment()).getAbsolutePath());
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Updates are skipped while the total is unknown or zero, which also avoids
                // dividing by zero. Multiplying before dividing keeps precision in long
                // arithmetic: current 512 of total 2048 gives 51200 / 2048 = 25%.
                if (total > 0) {
                    int percent = (int) (current * 100 / total);
                    progressBar.setProgress(percent);
                    progressText.setText("正在下载" + label + " " + percent + "%");
                }
            }

            @Override
            public void onSuccess(File file) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The APK MIME type routes the file to the package installer. NEW_TASK lets the
                // installer start from this handoff, and the activity finishes right after.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the user sees a short toast and the screen closes; nothing is
                // retried.
                Toast.makeText(DownloadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                finish();
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
