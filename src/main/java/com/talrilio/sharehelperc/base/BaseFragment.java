/*
 * Drives article sharing through an external helper app, direct share intents and share SDK
 * callbacks, then reports each finished share to a server. startShare stores the share data in
 * static ApiClient fields and then either asks the helper for its version (request 1002) or shows
 * the upgrade dialog. onActivityResult routes helper and share results into checkHelperVersion or
 * doReturnShare. doReturnShare fetches the public IP on a worker thread and passes it through
 * handler to reportShare, which posts RefreshEvent2 when the report succeeds. The download path
 * runs startDownload, then launchDownload, then either checkEditionAndDownload or DownloadActivity
 * directly, and these share packageType, versionCode and the APKURL preference; each network
 * request shows the single progress dialog managed by showProgress and dismissProgress.
 */
package com.talrilio.sharehelperc.base;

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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.DownloadActivity;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;
import com.talrilio.sharehelperc.http.HelperVersionResult;
import com.talrilio.sharehelperc.support.utils.AppInfoUtil;
import com.talrilio.sharehelperc.support.utils.ScreenUtils;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.view.RotateLoading;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.xutils.common.Callback;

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

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

    /**
     * fragment传递参数
     */
    protected Bundle arguments;

    /**
     * 当前的依附activity
     */
    protected Activity activity;

    private static final String TAG = "BaseFragment";

    /**
     * Single modal spinner shared by every request in this class; each show call first goes
     * through dismissProgress and then overwrites this field, so at most one dialog is referenced
     * at a time.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Edition value that is signed and sent by the version checks; it is set from the helper's
     * reply (request 1002) or, in launchDownload, from this app's own versionCode.
     */
    private String versionCode = "";

    private HelperVersionResult versionResult;
    /**
     * Package kind chosen in launchDownload, kept here so the asynchronous checkEditionAndDownload
     * callback can pass it to DownloadActivity as pakge_type.
     */
    private int packageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state wins over the original arguments because onSaveInstanceState copies every
        // argument key into the saved bundle; the empty Bundle fallback lets subclasses read
        // arguments without a null check.
        arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (arguments == null) {
            arguments = new Bundle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (arguments != null) {
            outState.putAll(arguments);
        }
        super.onSaveInstanceState(outState);
    }

    public void showProgress(boolean cancelable) {
        // Dismissing first keeps a second call from leaving an earlier dialog on screen with no
        // reference left to close it.
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity(), R.style.MyDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);

        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        progressDialog.show();

        // Attributes are read before show() and written back after it, giving an opaque dialog
        // over a background dimmed to 60%.
        wl.alpha = 1.0f;
        wl.dimAmount = 0.60f;
        window.setAttributes(wl);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_dialog, null);

        loadingView = (RotateLoading) view.findViewById(R.id.rotateloading);
        // Setting the content view after show() replaces the default progress layout with the
        // custom spinner layout; the spinner is started last and is stopped again in
        // dismissProgress.
        progressDialog.setContentView(view);
        loadingView.start();
    }

    private RotateLoading loadingView;
    private TextView loadingText;

    /**
     * Same dialog as showProgress, but it also makes the load_tv label visible and shows the given
     * text in it.
     */
    public void showProgressWithText(boolean cancelable, String text) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity(), R.style.MyDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);

        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        progressDialog.show();

        wl.alpha = 1.0f;
        wl.dimAmount = 0.60f;
        window.setAttributes(wl);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_dialog, null);
        loadingView = (RotateLoading) view.findViewById(R.id.rotateloading);
        loadingText = (TextView) view.findViewById(R.id.load_tv);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(text);
        progressDialog.setContentView(view);
        loadingView.start();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // Only a dialog that is still showing is stopped and cleared; one the user already
            // closed with back (allowed when cancelable is true) keeps its reference until the
            // next show call overwrites it.
            if (progressDialog.isShowing()) {
                loadingView.stop();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Entry point for a share: copies the share data into static ApiClient fields, which later
     * steps (text intent, timeline image, result reporting) read instead of taking parameters.
     */
    public void startShare(String id, String title, String desc, String imgurl, String arturl, String browserUrl) {

        ApiClient.articleId = id;
        ApiClient.shareTitle = title;
        ApiClient.shareDesc = desc;
        ApiClient.imageUrl = imgurl;
        ApiClient.targetUrl = arturl;
        ApiClient.browserUrl = browserUrl;

        // The helper's version can only be requested when its package is installed; otherwise the
        // upgrade dialog offers the download.
        boolean installed = ApiClient.isAppInstalled(getActivity(), "com.talrilio.sharehelperadd1");

        if (installed) {
            requestVersionCode();
        } else {
            showUpgradeDialog(1);
        }
    }

    /**
     * Asks the server whether the helper's versionCode is current, then chooses between a forced
     * upgrade prompt, an optional prompt while ApiClient.versionChecked is false, and a
     * RefreshEvent.
     */
    private void checkHelperVersion() {
        showProgress(true);
        Map<String, String> params = new HashMap<>();
        params.put("apptype", ApiClient.appType);
        // The sign input joins each key with its value in alphabetical key order and upper-cases
        // the result; for example, apptype 2 and edition 15 give APPTYPE2EDITION15.
        String apptype = "apptype" + ApiClient.appType;
        params.put("edition", versionCode);
        String edition = "edition" + versionCode;
        String sParaTemp = (apptype + edition).toUpperCase();
        params.put("sign", ApiClient.sign(sParaTemp, "YOUR_SIGN_KEY"));
        ApiClient.post("http://api.share.example/check_helper_edition.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {

                dismissProgress();

                Log.e(TAG, "mytest分享助手版本" + s.toString());

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.getInt("status");
                    String info = jsonObject.getString("info");
                    // Any status other than 200 only shows the server's info text; versionResult
                    // and APKURL stay unchanged.
                    if (200 == status) {
                        versionResult = JSON.parseObject(s, HelperVersionResult.class);
                        // Caching the link URL lets launchDownload skip a second version request
                        // later.
                        PrefUtils.put(getActivity(), "APKURL", versionResult.getLinkurl());
                        // is_update 1 together with mustdownload 1 always shows the dialog; an
                        // optional update shows it only while ApiClient.versionChecked is false,
                        // and otherwise a RefreshEvent is posted, the same as when no update
                        // exists.
                        if (versionResult.getIs_update() == 1) {
                            if (versionResult.getMustdownload() == 1) {
                                showUpgradeDialog(1);
                            } else {
                                if (!ApiClient.versionChecked) {
                                    showUpgradeDialog(0);
                                } else {
                                    postUpdateEvent();
                                }
                            }
                        } else {
                            postUpdateEvent();
                        }

                    } else {
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A malformed body is only logged; the progress dialog was already dismissed
                    // at the top of onSuccess.
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                dismissProgress();
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                dismissProgress();
            }

            @Override
            public void onFinished() {
                // onFinished follows success, error or cancel, so dismissProgress can run twice;
                // the second call finds no dialog and does nothing.
                dismissProgress();
            }
        });
    }

    /**
     * Shows the upgrade prompt, which cannot be closed by touching outside it; OK starts a
     * download with package type 2 and cancel only closes the dialog.
     */
    private void showUpgradeDialog(int type) {
        // 填充对话框的布局
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_circle_dialog,
                null);
        Button draft_ok = (Button) inflate.findViewById(R.id.draft_ok);
        TextView title_tv = (TextView) inflate.findViewById(R.id.title_tv);
        title_tv.setText("分享助手升级\n建议您更新使用最新分享助手版本");
        Button draft_cancel = (Button) inflate.findViewById(R.id.draft_cancel);
        // 初始化自定义样式dialog

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(false);
        draft_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(2);
                dialog.dismiss();
            }
        });
        draft_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(inflate);

        dialog.show();
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Width is 85% of the display width and height is 179dp; for example, a 1080 px wide
        // screen gives a 918 px wide dialog.
        dialog.getWindow().setLayout((int) (display.getWidth() * 0.85), ScreenUtils.dp2px(getActivity(), 179));
    }

    // QQ群接口 获取群Key

    public void requestQqGroupKey() {
        // Requests a group key signed over apptype, platform and user_id; for example, apptype 2
        // and uid 77 sign APPTYPE2PLATFORMANDROIDUSER_ID77, and a 200 reply passes the key to
        // openQqScanner.
        showProgress(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("apptype", ApiClient.appType);
        params.put("user_id", PrefUtils.getString(getActivity(), "uid"));
        params.put("platform", "android");
        String apptype = "apptype" + ApiClient.appType;
        String platform = "platform" + "android";
        String uid = "user_id" + PrefUtils.getString(getActivity(), "uid");
        String sParaTemp = (apptype + platform + uid).toUpperCase();
        params.put("sign", ApiClient.sign(sParaTemp, "YOUR_SIGN_KEY"));
        Log.e("mytest", "获取QQ群 " + PrefUtils.getString(getActivity(), "uid"));
        ApiClient.post("http://api.share.example/add_q_group.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                dismissProgress();
                Log.e("mytest", "列表的数据看这个！    " + s.toString());
                try {

                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.getInt("status");
                    String info = jsonObject.getString("info");
                    if (200 == status) {
                        String key = jsonObject.getString("key");
                        Log.e(TAG, "onSuccess: get qq key:  " + key);
                        openQqScanner(key);
                    } else {
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    dismissProgress();
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                dismissProgress();
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                dismissProgress();
            }

            @Override
            public void onFinished() {
                dismissProgress();
            }
        });
    }

    /**
     * Posts a fresh RefreshEvent on the shared EventBus instance; it needs no fragment state.
     */
    private static void postUpdateEvent() {
        RefreshEvent refreshEvent = new RefreshEvent();
        EventBus.getInstance().post(refreshEvent);
    }

    /**
     * Forwards refresh events to the host only while this fragment is visible; the host must be a
     * BaseActivity or the cast throws.
     */
    public void onEvent(RefreshEvent event) {
        if (isVisible()) {
            ((BaseActivity) getActivity()).onEvent(event);
        }
    }

    Dialog shareDialog;
    RelativeLayout browserLayout, wechatLayout, wechatCircleLayout, qqLayout, qzoneLayout, cancelLayout;

    /**
     * Bottom sheet of share targets that spans the full screen width, with its clickable rows
     * wired up by bindShareClicks.
     */
    private void showShareDialog() {

        shareDialog = new Dialog(getActivity(), R.style.MyDialog);
        View shareView = LayoutInflater.from(getActivity()).inflate(R.layout.show_to_up, null);
        browserLayout = (RelativeLayout) shareView.findViewById(R.id.share_select);
        wechatLayout = (RelativeLayout) shareView.findViewById(R.id.share_select1);
        wechatCircleLayout = (RelativeLayout) shareView.findViewById(R.id.share_select2);
        qqLayout = (RelativeLayout) shareView.findViewById(R.id.share_select3);
        qzoneLayout = (RelativeLayout) shareView.findViewById(R.id.share_select4);
        cancelLayout = (RelativeLayout) shareView.findViewById(R.id.share_canel);
        bindShareClicks();
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        shareDialog.setContentView(shareView);
        shareDialog.show();
        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(getActivity());
        int width = displayMetrics.widthPixels;
        shareDialog.getWindow().setGravity(Gravity.BOTTOM);
        shareDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each row sends its clicks to the host activity, which must implement View.OnClickListener or
     * these casts throw ClassCastException.
     */
    private void bindShareClicks() {
        browserLayout.setOnClickListener((View.OnClickListener) getActivity());
        wechatLayout.setOnClickListener((View.OnClickListener) getActivity());
        wechatCircleLayout.setOnClickListener((View.OnClickListener) getActivity());
        qqLayout.setOnClickListener((View.OnClickListener) getActivity());
        qzoneLayout.setOnClickListener((View.OnClickListener) getActivity());
        cancelLayout.setOnClickListener((View.OnClickListener) getActivity());
    }

    /**
     * Same signed version request as checkHelperVersion, but a 200 reply always opens
     * DownloadActivity with the fetched link instead of checking any update flags.
     */
    private void checkEditionAndDownload() {
        showProgress(true);
        Map<String, String> params = new HashMap<>();
        params.put("apptype", ApiClient.appType);
        String apptype = "apptype" + ApiClient.appType;
        params.put("edition", versionCode);
        String edition = "edition" + versionCode;
        String sParaTemp = (apptype + edition).toUpperCase();
        params.put("sign", ApiClient.sign(sParaTemp, "YOUR_SIGN_KEY"));
        ApiClient.post("http://api.share.example/check_helper_edition.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {

                dismissProgress();

                Log.e(TAG, "mytest分享助手版本" + s.toString());

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.getInt("status");
                    String info = jsonObject.getString("info");
                    if (200 == status) {
                        versionResult = JSON.parseObject(s, HelperVersionResult.class);
                        PrefUtils.put(getActivity(), "APKURL", versionResult.getLinkurl());
                        //加载当前的下载界面
                        Intent intent = new Intent(getActivity(), DownloadActivity.class);
                        // Extras passed to DownloadActivity: type 1, the package type remembered
                        // by launchDownload, and the APKURL that was just stored.
                        intent.putExtra("type", 1);
                        intent.putExtra("pakge_type", packageType);
                        intent.putExtra("download_url", PrefUtils.getString(getActivity(), "APKURL"));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                dismissProgress();
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                dismissProgress();
            }

            @Override
            public void onFinished() {
                dismissProgress();
            }
        });
    }

    public void startDownload(int packageType) {
        // Stores the package type under APKTYPE before the permission check, so it is saved even
        // when BaseActivity asks for read-storage permission on Android 6.0 or later and no
        // download starts here.
        PrefUtils.put(getActivity(), "APKTYPE", packageType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            BaseActivity.requestStoragePermission(getActivity());
        } else {
            launchDownload(packageType);
        }
    }

    public void requestVersionCode() {
        // Asks the helper (action com.sharehelp.action1, get_version 1) for its version; a result
        // with request code 1002 carries version_code, which onActivityResult below passes to
        // checkHelperVersion.
        Intent intent = new Intent();
        intent.setAction("com.sharehelp.action1");
        intent.putExtra("get_version", "1");
        getActivity().startActivityForResult(intent, 1002);
    }

    public void startShareRequest(String id, String title, String desc, String imgurl,
                                  String arturl, String sharetype, Bitmap bitmap) {
        // Sends the share data to the helper with get_version 0 and imgtype 2 under request code
        // 1001; id + "" turns a null id into the text null.
        Intent intent = new Intent();
        intent.setAction("com.sharehelp.action1");
        intent.putExtra("get_version", "0");
        intent.putExtra("id", id + "");
        intent.putExtra("title", title);
        intent.putExtra("desc", desc);
        intent.putExtra("imgurl", imgurl);
        intent.putExtra("arturl", arturl);
        intent.putExtra("sharetype", sharetype);
        intent.putExtra("imgtype", "2");
        getActivity().startActivityForResult(intent, 1001);
    }

    public void launchDownload(int packageType) {
        // Uses the cached APKURL when there is one; when it reads as an empty string, this app's
        // own versionCode becomes versionCode and checkEditionAndDownload fetches the link first.
        this.packageType = packageType;
        if ("".equals(PrefUtils.getString(getActivity(), "APKURL"))) {
            versionCode = AppInfoUtil.getPackageInfo(getActivity()).versionCode + "";
            checkEditionAndDownload();
        } else {
            //加载当前的下载界面
            Intent intent = new Intent(getActivity(), DownloadActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("pakge_type", packageType);
            intent.putExtra("download_url", PrefUtils.getString(getActivity(), "APKURL"));
            startActivity(intent);
        }
    }

    /**
     * 上报分享结果
     */
    private void reportShare(String ip) {

        // Reports a finished share using the article id and source stored by doReturnShare; the
        // sign input is seven key-and-value pairs in alphabetical key order, upper-cased.
        showProgress(true);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", PrefUtils.getString(getActivity(), "uid"));
        params.put("article_id", articleId);
        params.put("ip", ip);
        params.put("mobile_type", Build.MODEL);
        params.put("mobile_sys", Build.VERSION.RELEASE);
        params.put("source", shareSource);
        params.put("apptype", ApiClient.appType);
        Log.e(TAG, "mytestdoReturnShare: " + articleId + "  shareType:" + shareSource + " IP: " + ip);
        String apptype = "apptype" + ApiClient.appType;
        String article_id = "article_id" + articleId;
        String ipparam = "ip" + ip;
        String mb_sys = "mobile_sys" + Build.VERSION.RELEASE;
        String mt_type = "mobile_type" + Build.MODEL;
        String source = "source" + shareSource;
        String uid = "user_id" + PrefUtils.getString(getActivity(), "uid");
        String sParaTemp = (apptype + article_id + ipparam + mb_sys + mt_type + source + uid).toUpperCase();
        params.put("sign", ApiClient.sign(sParaTemp, "YOUR_SIGN_KEY"));
        ApiClient.post("http://api.share.example/share.php", params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {

                dismissProgress();
                // RefreshEvent2 is posted only when the report succeeds.
                postShareEvent();
                Log.e(TAG, "mytestSHARERETURN: " + s.toString());
                // Each outcome clears messages still queued on handler, which drops IP results
                // left over from earlier doReturnShare calls.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                dismissProgress();
                throwable.printStackTrace();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                dismissProgress();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onFinished() {
                dismissProgress();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: requestCode:" + requestCode + "  resultCode:" + resultCode);
        // Helper results count only with RESULT_OK: 1001 reports the share using the helper's id
        // and shareType, and 1002 carries the helper's version code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                //分享助手回调
                Log.e(TAG, "onActivityResult: Success");
                // The helper's reply must carry extras; its id and shareType become the reported
                // article id and source.
                doReturnShare(data.getExtras().getString("id"), data.getExtras().getString("shareType"));
            } else if (requestCode == 1002) {
                //获取版本号的回调
                versionCode = data.getExtras().getString("version_code");

                checkHelperVersion();
            }
        }
        // Every result is also forwarded to the share SDK, whatever its code.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
        // Results of the direct intents are reported whatever their resultCode: 10003 (text share
        // from shareToApp case 1) as source 1 and 10004 (timeline image) as source 4; 10001 and
        // 10002 get no handling here.
        if (requestCode == 10001 || requestCode == 10002) {
            //单独处理分享回传
        } else if (requestCode == 10003) {
            doReturnShare(ApiClient.articleId, "1");
        } else if (requestCode == 10004) {
            doReturnShare(ApiClient.articleId, "4");
        }

    }

    /**
     * Opens a group-join deep link made by appending the key to a fixed encoded URI; returns false
     * when starting it throws, for example when no app handles the scheme.
     */
    public boolean openQqScanner(String qqKey) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqKey));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void postShareEvent() {
        RefreshEvent2 refreshEvent = new RefreshEvent2();
        EventBus.getInstance().post(refreshEvent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing and then nulling handler makes doReturnShare's worker and the network callbacks
        // skip any message after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the fragment is attached to an Activity context.
        activity = (Activity) context;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * reportShare runs there and not on the IP worker thread; after one report it drops any other
     * queued IPs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String ip = (String) msg.obj;
            reportShare(ip);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * 将图片缩放为99x99
     *
     * @param bm 原图
     * @return Bitmap 对象
     */
    public Bitmap scaleBitmap(Bitmap bm) {

        // Scales each axis on its own, so the aspect ratio is not kept; for example, a 198x396
        // image gets factors 0.5 and 0.25 and comes out as 99x99.
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = 99;
        int newHeight = 99;
        // 计算缩放因子
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 新建立矩阵
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 压缩后图片的宽和高以及kB大小均会变化
        return Bitmap.createBitmap(bm, 0, 0, width,
                height, matrix, true);
    }

    public void doReturnShare(String id, String shareType) {
        // Stores id and shareType for reportShare, then fetches the public IP off the main thread;
        // reportShare reads whatever the latest call stored.
        Log.e(TAG, "doReturnShare:getMobileIP: ");
        articleId = id;
        shareSource = shareType;
        //分享后启动worker上传数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://ip.share.example/get_ip.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                        StringBuilder builder = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }
                        inputStream.close();
                        //在这里把发哦获取的文本取出来
                        int start = builder.indexOf("{");
                        int end = builder.indexOf("}");
                        String jsonString = start < 0 || end < start ? null : builder.substring(start, end + 1);
                        if (jsonString != null) {
                            try {
                                JSONObject object = new JSONObject(jsonString);
                                // line is null after the read loop, so a parse failure sends a
                                // null IP; a missing ip key gives an empty string through
                                // optString.
                                line = object.optString("ip");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Posting through handler moves reportShare off this worker thread;
                            // once the fragment is destroyed handler is null and the IP is
                            // dropped.
                            Message message = new Message();
                            message.obj = line;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                        }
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
     * Written by doReturnShare and read by reportShare when the handler message runs.
     */
    private String shareSource;
    private String articleId;

    /*分享到各大应用*/
    public void shareToApp(int id) {
        // Case 1 sends the title and target URL as plain text to the com.tencent.mm share screen
        // under request 10003; case 2 shares the image to the timeline; any other id does nothing.
        switch (id) {
            case 1:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // 分享发送到数据类型
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, ApiClient.shareTitle + "\n" + ApiClient.targetUrl);
                startActivityForResult(intent, 10003);
                break;
            case 2:
                try {
                    shareImageToTimeline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 朋友圈分享，下载图片保存到本地后分享
     */
    private void shareImageToTimeline() {
        //解析图片 保存成本地
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker thread because it downloads ApiClient.imageUrl; an image
                    // that cannot be decoded, or a failed save, ends without sharing.
                    URL url = new URL(ApiClient.imageUrl);
                    InputStream inputStream = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        File img = saveBitmapToFile(bitmap);
                        if (img == null) return;
                        Uri uri = Uri.fromFile(img);
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The caption goes in the Kdescription extra next to the saved file's Uri;
                        // the result comes back as request 10004.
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
     * 将bitmap保存为本地文件
     *
     * @param bitmap
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        //文件
        String bitmapName = "car_zz.png";
        // Always writes car_zz.png at the root of external storage, so each save replaces the
        // previous image; returns null if the file cannot be created or written.
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(fileName);
        File file = new File(dir, bitmapName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality value of 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream); //将bitmap 保存成png
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    protected boolean isAnyShareAppInstalled() {

        // True if any of the ten listed packages is installed; the checks stop at the first match.
        return isPackageInstalled("com.tencent.mobileqq") || isPackageInstalled("com.tencent.mtt") ||
                isPackageInstalled("com.ss.android.article.news") || isPackageInstalled("com.sina.weibo") ||
                isPackageInstalled("com.baidu.searchbox") || isPackageInstalled("com.UCMobile")
                || isPackageInstalled("com.UCMobile.ac") || isPackageInstalled("com.UCMobile.dev")
                || isPackageInstalled("com.UCMobile.x86") || isPackageInstalled("com.UCMobile.love");
    }

    protected boolean isQqInstalled() {

        // Scans every installed package for com.tencent.mobileqq, rather than asking for that
        // package directly as isPackageInstalled does.
        PackageManager manager = getActivity().getPackageManager();
        List<PackageInfo> installedPackages = manager.getInstalledPackages(0);
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                if (installedPackages.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    protected boolean isPackageInstalled(String packagename) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which leaves
            // packageInfo null and returns false.
            packageInfo = getActivity().getPackageManager().getPackageInfo(
                    packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.e("mytest", "share success onResult: ");
            // Maps each platform to the source code sent by reportShare: WEIXIN 1, QQ 2, QZONE 3,
            // WEIXIN_CIRCLE 4; other platforms are neither reported nor announced.
            switch (platform) {
                case WEIXIN:
                    doReturnShare(ApiClient.articleId, "1");
                    Toast.makeText(getActivity(), "微信分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case QQ:
                    doReturnShare(ApiClient.articleId, "2");
                    Toast.makeText(getActivity(), "QQ分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case QZONE:
                    doReturnShare(ApiClient.articleId, "3");
                    Toast.makeText(getActivity(), "QQ空间分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
                case WEIXIN_CIRCLE:
                    doReturnShare(ApiClient.articleId, "4");
                    Toast.makeText(getActivity(), "微信朋友圈分享成功了!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            // An error finishes the host activity first, then shows the failure message.
            getActivity().finish();
            Toast.makeText(getActivity(), "失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台名称
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // A cancel only shows a toast; nothing is reported.
            Toast.makeText(getActivity(), "取消了", Toast.LENGTH_LONG).show();
        }
    };
}
