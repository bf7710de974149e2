/*
 * Base activity that keeps intent extras across recreation, shows a spinner progress dialog, hides
 * the soft keyboard on taps outside a focused EditText, and drives an article share flow.
 * setShareInfo stores the share content in static ApiClient fields and then either asks the
 * installed helper app for its version or offers an update. The helper's reply triggers a signed
 * edition check. The reply either leads to an update dialog (requestUpdate, storage permission,
 * startUpdate, DownloadActivity) or posts a RefreshEvent; when onEvent receives it, the share
 * image is downloaded off the main thread and bitmapHandler opens a bottom share dialog. Each
 * dialog row either hands the share to the helper app, sends an intent to the target app, or uses
 * UMShare, and a reported success runs startReturnShare. That fetches the device IP on a thread,
 * and ipHandler passes it to submitShareReturn for the signed report.
 */
package com.talrilio.sharehelperc.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.activity.ArtDetailActivity;
import com.talrilio.sharehelperc.activity.DownloadActivity;
import com.talrilio.sharehelperc.support.utils.AppInfoUtil;
import com.talrilio.sharehelperc.support.utils.ScreenUtils;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;
import com.talrilio.sharehelperc.http.HelperVersionResult;
import com.talrilio.sharehelperc.view.RotateLoading;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The activity is itself the OnClickListener for the six rows of the share dialog, which
 * setShareClickListeners wires to this.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "BaseActivity";
    /**
     * Set to this in onCreate; onRequestPermissionsResult reads the saved APKTYPE through it.
     */
    protected Context context;

    /**
     * Not null once onCreate has run: saved state after recreation, otherwise the launch intent's
     * extras, otherwise an empty Bundle.
     */
    protected Bundle extras;
    /**
     * At most one progress dialog is tracked; both show methods dismiss the previous one before
     * building a new one.
     */
    private ProgressDialog progressDialog = null;
    private RotateLoading rotateLoading;
    private TextView loadText;
    /**
     * About 99 by 99 thumbnail made by bitmapHandler; sent to the helper app as the "sharebitmap"
     * extra.
     */
    private Bitmap shareBitmap;
    /**
     * Set by startUpdate; read later by the fetchVersionAndDownload callback and sent as
     * "pakge_type".
     */
    private int packageType;
    /**
     * Version sent as "edition": taken from the helper app's 1002 reply, or from this app's own
     * versionCode when startUpdate has to fetch the link first.
     */
    private String versionCode = "";
    /**
     * These six rows are bound each time showShareDialog runs and stay null until the share dialog
     * has been shown once.
     */
    RelativeLayout browserLayout;
    RelativeLayout wechatLayout;
    RelativeLayout wechatCircleLayout;
    RelativeLayout qqLayout;
    RelativeLayout qzoneLayout;
    RelativeLayout cancelLayout;
    Dialog shareDialog;
    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, the
     * main thread, and handleMessage can open the dialog for an image decoded on a worker thread.
     * The isFinishing check keeps a late download from opening a dialog on a closing activity.
     */
    private Handler bitmapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            Bitmap bitmap = (Bitmap) msg.obj;
            shareBitmap = scaleBitmap(bitmap);
            showShareDialog();
            // Drops any IP message still queued from an earlier share report, so it is not
            // submitted after the new dialog opens.
            if (ipHandler != null) {
                ipHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Callback for the UMShare ShareAction used by the QQ and QZONE rows. It maps each platform to
     * the "source" code sent with the report: WEIXIN "1", QQ "2", QZONE "3", WEIXIN_CIRCLE "4".
     * onClick and onActivityResult use the same codes, and any other platform is ignored.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.e("mytest", "share success onResult: ");
            switch (platform) {
                case WEIXIN:
                    //微信分享成功了
                    startReturnShare(ApiClient.articleId, "1");
                    Toast.makeText(BaseActivity.this, "微信分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case WEIXIN_CIRCLE:
                    //微信朋友圈分享成功了
                    startReturnShare(ApiClient.articleId, "4");
                    Toast.makeText(BaseActivity.this, "微信朋友圈分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case QQ:
                    //QQ分享成功了
                    startReturnShare(ApiClient.articleId, "2");
                    Toast.makeText(BaseActivity.this, "QQ分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case QZONE:
                    //QQ空间分享成功了
                    startReturnShare(ApiClient.articleId, "3");
                    Toast.makeText(BaseActivity.this, "QQ空间分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // A share error closes the whole activity; the toast still shows because it is created
            // from the activity before the finish takes effect.
            BaseActivity.this.finish();
            Toast.makeText(BaseActivity.this, "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            Toast.makeText(BaseActivity.this, "取消了", Toast.LENGTH_LONG).show();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // After recreation the saved state wins over the intent, because onSaveInstanceState
        // copied every extra into it.
        extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (extras == null) {
            extras = new Bundle();
        }

    }

    /**
     * 设置当前Activity展示得布局文件
     *
     * @param layoutResID R.layout
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentViewInternal(layoutResID, true);
    }

    public void setContentViewInternal(int layoutResID, boolean useInterSize) {
        super.setContentView(layoutResID);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copying extras into outState is what lets onCreate restore them from savedInstanceState
        // instead of the original intent.
        if (extras != null) {
            outState.putAll(extras);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * 显示进度框
     */
    public void showProgressDialog(boolean cancel) {
        // Dismissing first means two calls in a row never leave an orphaned dialog whose spinner
        // can't be stopped.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this, R.style.MyDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancel);
        progressDialog.setCanceledOnTouchOutside(false);
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Attributes are edited after show(): alpha 1.0 keeps the dialog fully opaque, and
        // dimAmount 0.6 dims what lies behind it by 60%.
        progressDialog.show();
        windowParams.alpha = 1.0f;
        windowParams.dimAmount = 0.6f;
        window.setAttributes(windowParams);
        View progressView = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
        // rotateLoading always points at the spinner of the newest dialog, and
        // dismissProgressDialog stops it there.
        rotateLoading = (RotateLoading) progressView.findViewById(R.id.rotateloading);
        loadText = (TextView) progressView.findViewById(R.id.load_tv);
        // This variant hides the label and shows only the spinner.
        loadText.setVisibility(View.GONE);
        progressDialog.setContentView(progressView);
        rotateLoading.start();
    }

    /**
     * 显示进度框
     */
    public void showProgressDialogWithMessage(boolean cancel, String msg) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this, R.style.MyDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancel);
        progressDialog.setCanceledOnTouchOutside(false);
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        progressDialog.show();
        windowParams.alpha = 1.0f;
        windowParams.dimAmount = 0.6f;
        window.setAttributes(windowParams);
        View progressView = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
        rotateLoading = (RotateLoading) progressView.findViewById(R.id.rotateloading);
        loadText = (TextView) progressView.findViewById(R.id.load_tv);
        // Same build as showProgressDialog, but the label below the spinner is shown with msg.
        loadText.setVisibility(View.VISIBLE);
        loadText.setText(msg);
        progressDialog.setContentView(progressView);
        rotateLoading.start();
    }

    /**
     * 取消进度框
     */
    public void dismissProgressDialog() {
        // Only a dialog that is still showing is stopped and cleared. One the user cancelled stays
        // referenced until the next show call replaces it, and repeated calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            rotateLoading.stop();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setShareInfo(String articleId, String title, String desc, String imageUrl, String artUrl, String fxUrl) {
        // These are static fields, so the listener, onClick and the handlers read the current
        // share without it being passed along. artUrl becomes targetUrl and fxUrl becomes
        // browserUrl.
        ApiClient.articleId = articleId;
        ApiClient.shareTitle = title;
        ApiClient.shareDesc = desc;
        ApiClient.imageUrl = imageUrl;
        ApiClient.targetUrl = artUrl;
        ApiClient.browserUrl = fxUrl;
        // With the helper package installed, its version is requested (reply under 1002); without
        // it, the update dialog offers the download.
        if (ApiClient.isAppInstalled(this, "com.talrilio.sharehelperadd1")) {
            requestVersionForResult();
        } else {
            showUpdateDialog(1);
        }
    }

    private void checkHelperVersion() {
        // Runs after the helper reports its version in onActivityResult 1002.
        showProgressDialog(true);
        Map<String, Object> params = new HashMap<>();
        params.put("apptype", ApiClient.appType);
        // The signature input joins each key and value in alphabetical key order and is uppercased
        // before signing. For example, appType "2" and versionCode "5" give "APPTYPE2EDITION5".
        String signString = "apptype" + ApiClient.appType;
        params.put("edition", versionCode);
        signString += "edition" + versionCode;
        String sign = ApiClient.sign(signString.toUpperCase(), "YOUR_SIGN_KEY");
        params.put("sign", sign);
        ApiClient.post("http://api.sharehelper.example/check_helper_edition.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                Log.e(TAG, "mytest分享助手版本" + result.toString());
                try {
                    JSONObject object = new JSONObject(result);
                    int status = object.getInt("status");
                    String info = object.getString("info");
                    // On status 200 the download link is cached under APKURL for startUpdate. A
                    // mandatory update always shows the dialog, an optional one shows it only
                    // while ApiClient.versionChecked is false, and in every other case a
                    // RefreshEvent continues to the share image.
                    if (200 == status) {
                        helperVersionResult = JSON.parseObject(result, HelperVersionResult.class);
                        PrefUtils.put(BaseActivity.this, "APKURL", helperVersionResult.getLinkurl());
                        if (helperVersionResult.getIs_update() == 1) {
                            if (helperVersionResult.getMustdownload() == 1) {
                                showUpdateDialog(1);
                            } else {
                                if (!ApiClient.versionChecked) {
                                    showUpdateDialog(0);
                                } else {
                                    postUpdateEvent();
                                }
                            }
                        } else {
                            postUpdateEvent();
                        }
                    } else {
                        // Any other status only shows the server's info text, and the share flow
                        // stops there.
                        Toast.makeText(BaseActivity.this, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgressDialog();
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissProgressDialog();
            }

            @Override
            public void onFinished() {
                // onFinished runs after success, error or cancel; repeating the dismiss is
                // harmless because dismissProgressDialog does nothing once the dialog is gone.
                dismissProgressDialog();
            }
        });
    }


    private void showUpdateDialog(final int type) {
        // Confirm runs requestUpdate(2) and closes; cancel only closes, which ends the share flow
        // without a RefreshEvent.
        View updateView = getLayoutInflater().inflate(R.layout.layout_circle_dialog, null);
        Button ok = (Button) updateView.findViewById(R.id.draft_ok);
        TextView tv = (TextView) updateView.findViewById(R.id.title_tv);
        tv.setText("分享助手升级\n建议您更新使用最新分享助手版本");
        Button cancel = (Button) updateView.findViewById(R.id.draft_cancel);
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUpdate(2);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(updateView);
        dialog.show();
        Display display = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        Window dialogWindow = dialog.getWindow();
        // Sized to 85% of the display width and 179dp tall; on a 1080px-wide screen that is 918px
        // wide.
        dialogWindow.setLayout((int) (display.getWidth() * .85), ScreenUtils.dp2px(this, 179));

    }

    /**
     * Reply from the most recent edition check, parsed by fastjson into HelperVersionResult.
     */
    private HelperVersionResult helperVersionResult;
    private String cachedValue;

    /**
     * Posts on the EventBus singleton; onEvent(RefreshEvent) reacts by loading the share image.
     */
    private static void postUpdateEvent() {
        RefreshEvent event = new RefreshEvent();
        EventBus.getInstance().post(event);
    }

    public void onEvent(RefreshEvent event) {
        loadShareImage();
    }

    /**
     * The download runs on a new thread because Android forbids network access on the main thread.
     * A null decode or an IOException sends nothing, so no share dialog appears and only a stack
     * trace is logged.
     */
    private void loadShareImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ApiClient.imageUrl);
                    InputStream inputStream = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        Message msg = new Message();
                        msg.obj = bitmap;
                        bitmapHandler.sendMessage(msg);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Scales each axis independently to about 99 pixels, ignoring aspect ratio. For example,
     * 396x198 gives factors 0.25 and 0.5, and both land at 99; filtering is on for smoother
     * downscaling.
     */
    public Bitmap scaleBitmap(Bitmap origin) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) 99 / width);
        float scaleHeight = ((float) 99 / height);
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    private void showShareDialog() {
        // A new dialog and view are built on every call, and the six row fields are rebound to the
        // new view.
        shareDialog = new Dialog(this, R.style.MyDialog);
        View shareView = LayoutInflater.from(this).inflate(R.layout.show_to_up, null);
        browserLayout = (RelativeLayout) shareView.findViewById(R.id.share_select);
        wechatLayout = (RelativeLayout) shareView.findViewById(R.id.share_select1);
        wechatCircleLayout = (RelativeLayout) shareView.findViewById(R.id.share_select2);
        qqLayout = (RelativeLayout) shareView.findViewById(R.id.share_select3);
        qzoneLayout = (RelativeLayout) shareView.findViewById(R.id.share_select4);
        cancelLayout = (RelativeLayout) shareView.findViewById(R.id.share_canel);
        setShareClickListeners();
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        shareDialog.setContentView(shareView);
        shareDialog.show();
        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(this);
        int width = displayMetrics.widthPixels;
        Window dialogWindow = shareDialog.getWindow();
        // Bottom-anchored, full screen width in pixels, with its height wrapping the row layout.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void setShareClickListeners() {
        browserLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        wechatCircleLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
    }

    public void requestUpdate(int type) {
        // APKTYPE is stored before any permission prompt, because onRequestPermissionsResult reads
        // it back to resume the update. Below API 23 permissions are granted at install, so the
        // update starts at once.
        PrefUtils.put(this, "APKTYPE", type);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission(this);
            } else {
                startUpdate(type);
            }
        } else {
            startUpdate(type);
        }
    }

    public void requestVersionForResult() {
        // Implicit intent to the helper's "com.sharehelp.action1" with get_version "1". The reply
        // comes back under 1002 with a "version_code" extra. With no matching activity,
        // startActivityForResult throws ActivityNotFoundException, so setShareInfo checks the
        // package first.
        Intent userIntent = new Intent();
        userIntent.setAction("com.sharehelp.action1");
        userIntent.putExtra("get_version", "1");
        this.startActivityForResult(userIntent, 1002);
    }

    public void startShareActivity(String artId, String title, String desc, String imgUrl, String fxUrl, String shareType, Bitmap bitmap) {
        Intent shareIntent = new Intent();
        shareIntent.setAction("com.sharehelp.action1");
        // Same action with get_version "0" carries the actual share. The helper's 1001 reply must
        // hold "id" and "shareType" extras, which go to startReturnShare. artId + "" turns a null
        // id into the text "null".
        shareIntent.putExtra("get_version", "0");
        shareIntent.putExtra("id", artId + "");
        shareIntent.putExtra("title", title);
        shareIntent.putExtra("desc", desc);
        shareIntent.putExtra("imgurl", imgUrl);
        shareIntent.putExtra("arturl", fxUrl);
        shareIntent.putExtra("sharetype", shareType);
        shareIntent.putExtra("imgtype", "1");
        shareIntent.putExtra("sharebitmap", bitmap);
        this.startActivityForResult(shareIntent, 1001);
    }

    private void fetchVersionAndDownload() {
        // Sends the same signed edition request as checkHelperVersion, but success always opens
        // DownloadActivity with the link it just cached, whatever is_update says.
        showProgressDialog(true);
        Map<String, Object> params = new HashMap<>();
        params.put("apptype", ApiClient.appType);
        String signString = "apptype" + ApiClient.appType;
        params.put("edition", versionCode);
        signString += "edition" + versionCode;
        String sign = ApiClient.sign(signString.toUpperCase(), "YOUR_SIGN_KEY");
        params.put("sign", sign);
        ApiClient.post("http://api.sharehelper.example/check_helper_edition.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                Log.e(TAG, "mytest分享助手版本" + result.toString());
                try {
                    JSONObject object = new JSONObject(result);
                    int status = object.getInt("status");
                    String info = object.getString("info");
                    if (200 == status) {
                        helperVersionResult = JSON.parseObject(result, HelperVersionResult.class);
                        PrefUtils.put(BaseActivity.this, "APKURL", helperVersionResult.getLinkurl());
                        Intent intent = new Intent(BaseActivity.this, DownloadActivity.class);
                        intent.putExtra("type", 1);
                        intent.putExtra("pakge_type", packageType);
                        intent.putExtra("download_url", PrefUtils.getString(BaseActivity.this, "APKURL"));
                        startActivity(intent);
                    } else {
                        Toast.makeText(BaseActivity.this, info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgressDialog();
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissProgressDialog();
            }

            @Override
            public void onFinished() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * 开始下载APK
     */
    public void startUpdate(int type) {
        // An empty cached APKURL means the link was never fetched, so this app's versionCode
        // becomes the edition and the link is requested first; otherwise DownloadActivity opens at
        // once.
        packageType = type;
        if ("".equals(PrefUtils.getString(this, "APKURL"))) {
            versionCode = AppInfoUtil.getPackageInfo(this).versionCode + "";
            fetchVersionAndDownload();
        } else {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("pakge_type", type);
            intent.putExtra("download_url", PrefUtils.getString(this, "APKURL"));
            Log.e(TAG, "doUpdate: downloadurl " + PrefUtils.getString(this, "APKURL"));
            startActivity(intent);
        }
    }

    /**
     * Set by startReturnShare and read later, on the main thread, by submitShareReturn, because
     * the ipHandler message carries only the IP.
     */
    private String articleId;
    private String shareType;

    /**
     * Reports a completed share in two hops: a worker thread reads the public IP, then ipHandler
     * runs submitShareReturn on the main thread.
     */
    public void startReturnShare(String articleId, String shareType) {
        Log.e(TAG, "doReturnShare:getMobileIP: ");
        this.articleId = articleId;
        this.shareType = shareType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://ip.lookup.example/get_ip.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { //判断服务器是否返回数据
                        InputStream inputStream = conn.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        inputStream.close();

                        // Takes the span from the first "{" to the first "}" inclusive. For
                        // example, cb({"ip":"a"}) yields {"ip":"a"}. A reply with no braces, or
                        // with "}" before "{", sends no message and no report.
                        int start = sb.indexOf("{");
                        int end = sb.indexOf("}");
                        String s = start < 0 || end < start ? null : sb.substring(start, end + 1);
                        String ip = null;
                        if (s != null) {
                            try {
                                // optString yields "" when the key is missing. A parse error
                                // leaves ip null, and the message is still sent, so the report
                                // goes out with a null IP.
                                ip = new JSONObject(s).optString("ip");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.obj = ip;
                            // ipHandler is nulled in onDestroy, so a reply that arrives after the
                            // activity is gone is dropped.
                            if (ipHandler != null) {
                                ipHandler.sendMessage(msg);
                            }
                        }
                        // Returns after any 200 response; a non-200 status falls through and is
                        // silently ignored.
                        return;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Main-thread handler that turns the fetched IP into the share report and then clears its own
     * queue; onDestroy sets it to null.
     */
    private Handler ipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String ip = (String) msg.obj;
            submitShareReturn(ip);
            if (ipHandler != null) {
                ipHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    private void submitShareReturn(String ip) {
        showProgressDialog(true);
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", PrefUtils.getString(this, "uid"));
        params.put("article_id", articleId);
        params.put("ip", ip);
        String mobileType = Build.MODEL;
        params.put("mobile_type", mobileType);
        String systemVersion = Build.VERSION.RELEASE;
        params.put("mobile_sys", systemVersion);
        params.put("source", shareType);
        params.put("apptype", ApiClient.appType);
        Log.e(TAG, "mytestdoReturnShare: " + articleId + "  shareType:" + shareType + " " + "IP: " + ip);
        // Keys are joined in alphabetical order (apptype, article_id, ip, mobile_sys, mobile_type,
        // source, user_id) and uppercased before signing. A null ip or articleId is concatenated
        // as "null".
        String signString = "apptype" + ApiClient.appType + "article_id" + articleId + "ip" + ip +
                "mobile_sys" + systemVersion + "mobile_type" + mobileType + "source" + shareType + "user_id"
                + PrefUtils.getString(this, "uid");
        String sign = ApiClient.sign(signString.toUpperCase(), "YOUR_SIGN_KEY");
        params.put("sign", sign);
        // Every outcome dismisses the spinner and clears queued IP messages; onFinished repeats
        // both after the other callbacks.
        ApiClient.post("http://api.sharehelper.example/share.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                if (ipHandler != null) {
                    ipHandler.removeCallbacksAndMessages(null);
                }
                Log.e(TAG, "mytestSHARERETURN: " + result.toString());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgressDialog();
                ex.printStackTrace();
                if (ipHandler != null) {
                    ipHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                dismissProgressDialog();
                if (ipHandler != null) {
                    ipHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onFinished() {
                dismissProgressDialog();
                if (ipHandler != null) {
                    ipHandler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only RESULT_OK replies for the helper requests. The reply intent's extras are
        // read without null checks, so the helper must always attach them.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                Log.e(TAG, "onActivityResult: Success");
                startReturnShare(data.getExtras().getString("id"), data.getExtras().getString("shareType"));
            } else if (requestCode == 1002) {
                versionCode = data.getExtras().getString("version_code");
                checkHelperVersion();
            }
        }
        // Every result is forwarded to UMShareAPI so shareListener fires for QQ and QZONE. The
        // explicit-component requests 10003 and 10004 then report shares "1" and "4" whatever the
        // resultCode; the browser requests 10001 and 10002 report nothing.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {

        } else if (requestCode == 10002) {

        } else if (requestCode == 10003) {
            startReturnShare(ApiClient.articleId, "1");

        } else if (requestCode == 10004) {
            startReturnShare(ApiClient.articleId, "4");

        }
    }

    public void openArtDetail(String artId) {
        // Opens ArtDetailActivity with the article id under "id".
        Intent userIntent = new Intent(BaseActivity.this, ArtDetailActivity.class);
        userIntent.putExtra("id", artId);
        startActivity(userIntent);
    }

    /**
     * Posts a RefreshEvent2 on the EventBus singleton.
     */
    private static void postShareEvent() {
        RefreshEvent2 event2 = new RefreshEvent2();
        EventBus.getInstance().post(event2);
    }

    /**
     * Delegates to the nested Base64Coder.
     */
    public static String encodeBase64(String str) {
        return Base64Coder.encode(str);
    }

    /**
     * Browser row: tries com.tencent.mtt, then com.UCMobile, opening browserUrl in that app's
     * explicit activity. The WEIXIN rows use the helper app (shareType "1" or "4", plus
     * shareBitmap) when any package in isBrowserInstalled is present, and shareToPlatform
     * otherwise. The QQ rows go through UMShare with shareListener.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.share_select:
                if (isPackageInstalled("com.tencent.mtt")) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(ApiClient.browserUrl);
                    intent.setData(content_url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
                    startActivityForResult(intent, 10001);
                } else if (isPackageInstalled("com.UCMobile")) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(ApiClient.browserUrl);
                    intent.setData(content_url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.UCMobile", "com.UCMobile.main.UCMobile");
                    startActivityForResult(intent, 10002);
                } else {
                    Toast.makeText(this, "请安装qq浏览器或者UC浏览器", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select1:
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    if (isBrowserInstalled()) {
                        startShareActivity(ApiClient.articleId, ApiClient.shareTitle, ApiClient.shareDesc, ApiClient.imageUrl, ApiClient.targetUrl, "1", shareBitmap);
                    } else {
                        shareToPlatform(1);
                    }
                } else {
                    Toast.makeText(this, "请安装微信应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select2:
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    if (isBrowserInstalled()) {
                        startShareActivity(ApiClient.articleId, ApiClient.shareTitle, ApiClient.shareDesc, ApiClient.imageUrl, ApiClient.targetUrl, "4", shareBitmap);
                    } else {
                        shareToPlatform(2);
                    }
                } else {
                    Toast.makeText(this, "请安装微信应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select3:
                if (isQqInstalled()) {
                    new ShareAction(this).setPlatform(SHARE_MEDIA.QQ)
                            .withTitle(ApiClient.shareTitle)
                            .withText(ApiClient.shareDesc)
                            .withMedia(new UMImage(this, ApiClient.imageUrl))
                            .withTargetUrl(ApiClient.targetUrl)
                            .setCallback(shareListener)
                            .share();
                } else {
                    Toast.makeText(this, "请安装QQ应用", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.share_select4:
                if (isQqInstalled()) {
                    new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE)
                            .withTitle(ApiClient.shareTitle)
                            .withText(ApiClient.shareDesc)
                            .withMedia(new UMImage(this, ApiClient.imageUrl))
                            .withTargetUrl(ApiClient.targetUrl)
                            .setCallback(shareListener)
                            .share();
                } else {
                    Toast.makeText(this, "请安装QQ应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_canel:
                // shareDialog is set whenever this row exists, because the row comes from
                // showShareDialog.
                shareDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 sends plain text (title, newline, targetUrl) to an explicit com.tencent.mm component
     * under 10003. Type 2 posts an image to the timeline from a worker thread.
     */
    private void shareToPlatform(int type) {
        switch (type) {
            case 1:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND);
                String text = ApiClient.shareTitle + "\n" + ApiClient.targetUrl;
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivityForResult(intent, 10003);
                break;
            case 2:
                try {
                    shareImageToTimeline();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Downloads the share image, saves it through saveBitmapToFile and shares a file Uri to an
     * explicit component under 10004; "Kdescription" carries the title and targetUrl. A failed
     * download or save stops silently.
     */
    private void shareImageToTimeline() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ApiClient.imageUrl);
                    InputStream inputStream = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        File picture = saveBitmapToFile(bitmap);
                        if (picture == null) return;
                        Uri uri = Uri.fromFile(picture);
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Kdescription", ApiClient.shareTitle + "\n" + ApiClient.targetUrl);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivityForResult(intent, 10004);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Writes car_zz.png at the external storage root, overwriting any earlier copy. It returns
     * null on any write failure, which the caller treats as the signal to stop. PNG is lossless,
     * so Android ignores the quality value 90.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path);
        File pictureFile = new File(file, "car_zz.png");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            pictureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return pictureFile;
    }

    private boolean isBrowserInstalled() {
        // True as soon as any one of the ten listed packages is installed; the || chain stops at
        // the first match.
        return isPackageInstalled("com.tencent.mobileqq") || isPackageInstalled("com.tencent.mtt") || isPackageInstalled("com.ss.android.article.news") || isPackageInstalled("com.sina.weibo") || isPackageInstalled("com.baidu.searchbox") || isPackageInstalled("com.UCMobile") || isPackageInstalled("com.UCMobile.ac") || isPackageInstalled("com.UCMobile.dev") || isPackageInstalled("com.UCMobile.x86") || isPackageInstalled("com.UCMobile.love");
    }

    /**
     * 检测用户手机是否安装QQ
     */
    private boolean isQqInstalled() {
        // Scans every installed package for an exact com.tencent.mobileqq match; a null list
        // counts as not installed.
        PackageManager pm = getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                if (packageInfoList.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isPackageInstalled(String packagename) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that is
            // turned into false.
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean openQqScanner(String qqKey) {
        Intent intent = new Intent();
        // qqKey is appended unencoded to an already URL-encoded query as the final k value, so it
        // must already be URL-safe.
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + qqKey));
        // Returns false when no app handles the URI, because startActivity then throws
        // ActivityNotFoundException.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing and nulling ipHandler stops the IP thread and the report callbacks from posting
        // into a destroyed activity.
        if (ipHandler != null) {
            ipHandler.removeCallbacksAndMessages(null);
            ipHandler = null;
        }
    }

    /**
     * Asks for CALL_PHONE only on API 23+ and only while it is not yet granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static final void requestCallPhonePermission(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(act,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, AppInfoUtil.REQUEST_CODE_CALL_PHONE);
        }
    }

    /**
     * Always prompts, whatever the current grant state; the answer arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static final void requestStoragePermission(Activity activity) {

        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppInfoUtil.REQUEST_CODE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked: a grant of the first permission in any request resumes
        // startUpdate with the stored APKTYPE.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startUpdate(PrefUtils.getInt(context, "APKTYPE"));
            Log.e(TAG, "onRequestPermissionsResult: " + PrefUtils.getInt(context, "APKTYPE"));
        } else {
            Toast.makeText(BaseActivity.this, "拒绝访问", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 点击当前editText外的部分隐藏键盘
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isOutsideEditText(v, ev)) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 判断是否在当前editText外
     *
     * @param v
     * @param event
     * @return
     */
    public boolean isOutsideEditText(View v, MotionEvent event) {
        // Compares window-relative bounds with the event's coordinates, which Activity dispatch
        // also gives relative to the window. The checks are strict, so for an EditText at (0,200)
        // sized 300x100, y = 300 counts as outside. A null or non-EditText focus returns false,
        // and the keyboard stays up.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if ((event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom)) {
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Base64 coder that treats each char as one 8-bit value, three chars to a four-symbol block.
     */
    public static class Base64Coder {
        /**
         * Indices 0 to 63 hold the 64 Base64 symbols; index 64 is a space.
         */
        static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                + ' ';

        public static String encode(String input) {

            char[] messageChar = padInput(input);

            // messageChar's length is a multiple of 3, so this is exactly one output block per
            // three input chars.
            int encodedLength = (messageChar.length + 2) / 3;
            char[] inputBlock = new char[4];

            char[] encodedMessage = new char[encodedLength * 4];

            for (int i = 0; i < encodedLength; i++) {
                encodeBlock(messageChar, 3 * i, inputBlock);
                for (int j = 0; j < inputBlock.length; j++) {
                    encodedMessage[i * 4 + j] = ALPHABET.charAt(inputBlock[j]);
                }
            }

            // pad the end of the message with '='

            int outputBlockLength = encodedMessage.length;
            // Counts the zero chars padInput appended (0, 1 or 2), and that many trailing output
            // symbols become '='. For example, "ab" is padded by one, so "YWIA" becomes "YWI=".
            int inputChars = messageChar.length - input.length();

            for (int i = outputBlockLength - inputChars; i < outputBlockLength; i++) {
                encodedMessage[i] = '=';
            }
            return new String(encodedMessage);
        }

        /**
         * Rounds the length up to a multiple of 3 with trailing zero chars: length 2 gives 3*(4/3)
         * = 3, 3 stays 3, and 4 gives 6.
         */
        private static char[] padInput(String msg) {

            char[] msgInp = msg.toCharArray();
            char[] msgPadded = new char[2 + msgInp.length];
            msgPadded = new char[3 * (msgPadded.length / 3)];
            System.arraycopy(msgInp, 0, msgPadded, 0, msgInp.length);

            return msgPadded;

        }

        /**
         * Splits the 24 bits of three chars into four 6-bit alphabet indices. For 'a' (97), 'b'
         * (98) and 0, that is 24, 22, 8 and 0, i.e. Y, W, I, A.
         */
        private static void encodeBlock(char[] message, int start, char[] result) {
            result[0] = (char) (message[start] >>> 2);
            result[1] = (char) (((message[start] & 0x03) << 4) | (message[start + 1] >>> 4));
            result[2] = (char) (((message[start + 1] & 0x0f) << 2) | (message[start + 2] >>> 6));
            result[3] = (char) (message[start + 2] & 0x3f);

        }

        public static String decode(String message) {
            // Input whose length is not a multiple of 4 is rejected with a RuntimeException.
            if (message.length() % 4 != 0) {
                throw new RuntimeException(
                        "valid Base64 codes have a multiple of 4 characters ");
            }
            int decodedLength = message.length() / 4;

            // Two bytes are trimmed for a message ending in "== " and one for a message ending in
            // "= "; any other ending trims none.
            int paddingCharacters = message.endsWith("== ") ? 2 : message
                    .endsWith("= ") ? 1 : 0;

            byte[] decodedMessage = new byte[decodedLength * 3];

            byte[] inputBlock = new byte[4];

            for (int i = 0; i < decodedLength; i++) {
                for (int j = 0; j < inputBlock.length; j++) {
                    // Characters missing from ALPHABET, '=' among them, give indexOf -1, which
                    // Math.max turns into 0.
                    inputBlock[j] = (byte) Math.max(0,
                            ALPHABET.indexOf(message.charAt(i * 4 + j)));
                }
                decodeBlock(inputBlock, decodedMessage, i * 3);
            }

            // Builds the string from the bytes with the platform default charset.
            return new String(decodedMessage, 0, decodedMessage.length
                    - paddingCharacters);
        }

        private static void decodeBlock(byte[] block, byte[] output, int start) {
            // Rebuilds three bytes from four 6-bit values. For Y, W, I (24, 22, 8) that is
            // (24<<2)|(22>>>4) = 97, then (6<<4)|(8>>>2) = 98, then 0.
            output[start] = (byte) ((block[0] << 2) | (block[1] >>> 4));
            output[start + 1] = (byte) (((block[1] & 0x0f) << 4) | (block[2] >>> 2));
            output[start + 2] = (byte) (((block[2] & 0x03) << 6) | block[3]);
        }

    }


}
