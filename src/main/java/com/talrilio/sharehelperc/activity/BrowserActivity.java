/*
 * Hosts a web page together with a share flow. onCreate reads the URL, title and share fields from
 * the intent, loads the URL and configures the WebView. initWebView then installs the clients and
 * the "artDetail" script bridge, and falls back to the article read page when only an id was
 * given. A RefreshEvent starts a download of the share image on a worker thread, and
 * thumbnailHandler carries the bitmap back to the UI thread to build the bottom share dialog.
 * onClick routes each dialog choice to the share SDK, to explicit intents or to an outside
 * browser. onActivityResult feeds file-chooser results back to the page and reports completed
 * shares through startReturnShare.
 */
package com.talrilio.sharehelperc.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.support.utils.ScreenUtils;
import com.talrilio.sharehelperc.base.BaseActivity;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {

    public final static String TAG = "BrowserActivity";
    private WebView webView;
    private TextView titleText;
    private ImageView backButton;
    private TextView shareButton;

    /**
     * This is the request code openImageChooser uses, and handleFileChooserResult ignores results
     * carrying any other code.
     */
    private final static int REQUEST_CODE_FILE_CHOOSER = 1;

    /**
     * Each chooser request sets only one of these two callbacks, depending on which
     * WebChromeClient hook fired. Each callback is nulled after onReceiveValue, so a later result
     * is never delivered to it twice.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackLollipop;
    /**
     * A new file URI is assigned on every openImageChooser call. It is returned to the page
     * whenever a camera capture comes back with no data of its own.
     */
    private Uri cameraImageUri;//图片上传Uri

    /**
     * This stays "" unless the intent carried a non-empty url, and initWebView checks it to decide
     * whether to load the article page instead.
     */
    private String currentUrl = "";//当前加载的URL
    private String extraText = "";
    private String extraInfo = "";

    /**
     * The share fields are first filled from intent extras in onCreate and are overwritten by the
     * page's share call. onClick reads them at the moment a dialog option is chosen.
     */
    private String title;
    private String shareId;
    private String shareDesc;
    private String shareImageUrl;
    private String shareUrl;
    private String targetBrowserUrl;
    /**
     * This is set only by thumbnailHandler, so it is null until a share image has been downloaded.
     */
    private Bitmap shareThumbnail;

    // 分享结果回调监听器
    private UMShareListener shareResultListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Log.e("mytest", "share success onResult: ");
            // Each platform maps to a code passed with shareId to startReturnShare: WEIXIN "1", QQ
            // "2", QZONE "3" and WEIXIN_CIRCLE "4". onActivityResult reuses codes "1" and "4" for
            // the explicit-intent paths, and any other platform reports nothing.
            switch (share_media) {
                case WEIXIN:
                    // 微信好友分享成功
                    startReturnShare(shareId, "1");
                    Toast.makeText(BrowserActivity.this, "\u5fae\u4fe1\u5206\u4eab\u6210\u529f\u4e86!", Toast.LENGTH_SHORT).show();
                    break;
                case WEIXIN_CIRCLE:
                    // 微信朋友圈分享成功
                    startReturnShare(shareId, "4");
                    Toast.makeText(BrowserActivity.this, "\u5fae\u4fe1\u670b\u53cb\u5708\u5206\u4eab\u6210\u529f\u4e86!", Toast.LENGTH_SHORT).show();
                    break;
                case QQ:
                    // QQ好友分享成功
                    startReturnShare(shareId, "2");
                    Toast.makeText(BrowserActivity.this, "QQ\u5206\u4eab\u6210\u529f\u4e86!", Toast.LENGTH_SHORT).show();
                    break;
                case QZONE:
                    // QQ空间分享成功
                    startReturnShare(shareId, "3");
                    Toast.makeText(BrowserActivity.this, "QQ\u7a7a\u95f4\u5206\u4eab\u6210\u529f\u4e86!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // An error closes this screen, and the throwable's message is appended to the toast
            // text.
            finish();
            Toast.makeText(BrowserActivity.this, "\u5931\u8d25" + throwable.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(BrowserActivity.this, "\u53d6\u6d88\u4e86", Toast.LENGTH_LONG).show();
        }
    };
    private String loadedFlag = "false";

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RefreshEvent is delivered to onEvent below, and onDestroy removes this registration.
        super.onCreate(savedInstanceState);
        // 订阅事件
        EventBus.getInstance().register(this, RefreshEvent.class);

        setContentView(R.layout.activity_browser);

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            //设置页面标题标题
            String url = intent.getStringExtra("url");

            title = intent.getStringExtra("title");
            titleText.setText(title);

            shareId = intent.getStringExtra("id");
            shareDesc = intent.getStringExtra("desc");
            shareImageUrl = intent.getStringExtra("imgurl");
            shareUrl = intent.getStringExtra("shareurl");
            targetBrowserUrl = intent.getStringExtra("url1");

            // The url is passed through ApiClient.buildUrl both for the load and for currentUrl.
            // An absent or empty url leaves currentUrl as "", which lets initWebView choose the
            // article fallback.
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(ApiClient.buildUrl(url).toString());
                currentUrl = ApiClient.buildUrl(url).toString();
            }
        }

        //支持JS
        webView.getSettings().setJavaScriptEnabled(true);
        // 开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        //设置网页缩放
        WebSettings webSettings = webView.getSettings();
        // 设置此属性，可任意比例缩放。
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 设置支持缩放
        webSettings.setSupportZoom(true);

        // 开启数据库缓存
        webSettings.setDatabaseEnabled(true);
        // getDir returns the app-private "database" directory and creates it if needed. Its path
        // is given to setDatabasePath.
        String dir = this.getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        // 设置定位的数据库路径
        webSettings.setDatabasePath(dir);
        // 开启地理定位
        webSettings.setGeolocationEnabled(true);

        //点击监听
        bindToolbarClickListeners();
        // This call must follow the intent reading, because the fallback load inside initWebView
        // tests currentUrl and shareId, both set above.
        initWebView();
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page start and finish hooks only call super and keep no state.
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // As in ArtDetailActivity, returning true here keeps the WebView from loading the
                // URL itself.
                return ApiClient.openOutside(BrowserActivity.this, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are only logged and confirmed, so the page continues without any dialog.
                Log.e(TAG, message);
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // On API 21 and later this hook is used. Returning true promises the WebView that the
            // callback will be answered later, in handleFileChooserResult.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadCallbackLollipop = filePathCallback;

                openImageChooser();
                return true;
            }

            // These three overloads are not overrides of public API. Older WebView builds look up
            // methods with these signatures, and each overload stores the single-Uri callback
            // before opening the chooser.
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                uploadCallback = filePathCallback;
                openImageChooser();
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
                uploadCallback = filePathCallback;
                openImageChooser();
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                uploadCallback = filePathCallback;
                openImageChooser();
            }
        });

        // The interface name "artDetail" is the same one ArtDetailActivity registers.
        webView.addJavascriptInterface(new Object() {

            /**
             * 关闭页面并通知刷新
             */
            @SuppressLint("JavascriptInterface")
            @JavascriptInterface
            public void webFinish() {
                // The result is set before finish, so the launching activity receives RESULT_OK.
                // Then RefreshEvent2 is posted before this screen closes.
                BrowserActivity.this.setResult(RESULT_OK);
                postRefreshEvent();
                finish();
            }

            @SuppressLint("JavascriptInterface")
            @JavascriptInterface
            public void artDetail(String id) {
                // The id from the page is passed on to the inherited openArtDetail.
                openArtDetail(id);
            }


            @SuppressLint("JavascriptInterface")
            @JavascriptInterface
            public void share(String id, String title, String desc, String imgUrl, String shareUrl, String url1) {
                // The page's values are stored in the fields before setShareInfo runs, so later
                // dialog clicks in onClick share the same data.
                BrowserActivity.this.shareId = id;
                BrowserActivity.this.title = title;
                BrowserActivity.this.shareDesc = desc;
                BrowserActivity.this.shareImageUrl = imgUrl;
                BrowserActivity.this.shareUrl = shareUrl;
                BrowserActivity.this.targetBrowserUrl = url1;
                setShareInfo(id, title, desc, imgUrl, shareUrl, url1);
            }

        }, "artDetail");


        // The fallback runs only when no usable url came in and an id exists. For example, with no
        // url and id "42", it loads .../read/id/42/uid/<stored uid>?apptype=....
        if (TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(shareId)) {
            String uid = PrefUtils.getString(BrowserActivity.this, "uid");
            webView.loadUrl("http://app.articles.example/index.php/Article/read/id/" + shareId + "/uid/" + uid + "?apptype=" + ApiClient.appType);
        }

    }

    /**
     * A RefreshEvent2 with index 1 is posted on the shared bus for whichever subscribers listen
     * for that type.
     */
    private static void postRefreshEvent() {
        RefreshEvent2 refreshEvent = new RefreshEvent2();
        refreshEvent.setIndex(1);
        EventBus.getInstance().post(refreshEvent);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        titleText = (TextView) findViewById(R.id.title_tv);
        backButton = (ImageView) findViewById(R.id.back_iv);
        shareButton = (TextView) findViewById(R.id.share_btn);
    }

    private void bindToolbarClickListeners() {
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * 收到刷新事件后下载分享图片并显示分享弹出层
     */
    public void onEvent(RefreshEvent event) {
        // The dialog is not shown here. It appears only after the download thread delivers a
        // non-null bitmap to thumbnailHandler.
        downloadShareImage();
        Log.e(TAG, "\u5237\u65b0\u6570\u636e");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this, RefreshEvent.class);
        if (webView != null) {
            // The WebView is destroyed to release its resources, and the field is nulled so this
            // activity no longer holds it.
            webView.destroy();
            webView = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns here, so browser and share results fall through to the
        // rest of onActivityResult.
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) return;

        if (uploadCallback != null) {
            // A camera capture writes to EXTRA_OUTPUT and may return no data, so a missing data
            // Uri falls back to cameraImageUri. A cancel delivers null, which completes the page's
            // request.
            Uri result = data == null || data.getData() == null ? cameraImageUri : data.getData();
            uploadCallback.onReceiveValue(resultCode == RESULT_OK ? result : null);
            uploadCallback = null;
        }

        if (uploadCallbackLollipop != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // With RESULT_OK and no intent, the camera file is assumed. When there is
                // ClipData, an array is built from its items, but a non-null data string then
                // replaces that array with a single Uri. For example, two picked items plus a data
                // string give one Uri.
                if (data == null) {
                    results = new Uri[]{cameraImageUri};
                } else {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // results is still null on a cancel or when the intent had neither ClipData nor a data
            // string. The else branch then sends the camera Uri for RESULT_OK, or null otherwise.
            if (results != null) {
                uploadCallbackLollipop.onReceiveValue(results);
                uploadCallbackLollipop = null;
            } else {
                results = resultCode == RESULT_OK ? new Uri[]{cameraImageUri} : null;
                uploadCallbackLollipop.onReceiveValue(results);
                uploadCallbackLollipop = null;
            }
        }
    }

    private void openImageChooser() { //选择图片

        // The capture target is Pictures/MyApp/IMG_<currentTimeMillis>.jpg, so a time value of 123
        // would give IMG_123.jpg. The folder is created if it is missing.
        File pictureFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File storageDir = new File(pictureFolder, "MyApp");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        String timeStamp = String.valueOf(System.currentTimeMillis());
        File imageFile = new File(storageDir + File.separator + "IMG_" + timeStamp + ".jpg");
        cameraImageUri = Uri.fromFile(imageFile);

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        // One explicit capture intent is built for each camera activity found, each pointing
        // EXTRA_OUTPUT at cameraImageUri. They are offered as extra initial intents next to the
        // gallery GET_CONTENT picker.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntents.add(i);
        }

        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);

    }

    @Override
    public void onClick(View view) {
        // Both the toolbar buttons and the dialog options bind this method, so a single switch on
        // view ids serves both.
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.share_btn:
                setShareInfo(shareId, title, shareDesc, shareImageUrl, shareUrl, targetBrowserUrl);
                break;
            case R.id.share_select1: // 分享到微信
                //判断是否安装了微信
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    if (isAnyShareAppInstalled()) {
                        startShareActivity(shareId, title, shareDesc, shareImageUrl, shareUrl, "1", shareThumbnail);
                    } else {
                        shareByIntent(1);
                    }
                } else {
                    Toast.makeText(this, "\u8bf7\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select2: // 分享到朋友圈
                //判断是否安装了微信
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    // This works like the branch above, but passes code "4" or shareByIntent(2)
                    // for the timeline share.
                    if (isAnyShareAppInstalled()) {
                        startShareActivity(shareId, title, shareDesc, shareImageUrl, shareUrl, "4", shareThumbnail);
                    } else {
                        shareByIntent(2);
                    }
                } else {
                    Toast.makeText(this, "\u8bf7\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select: // 默认浏览器打开
                // 优先使用 QQ自带浏览器打开 其次是 UC浏览器
                if (isAppInstalled("com.tencent.mtt")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(targetBrowserUrl);
                    intent.setData(content_url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName comp = new ComponentName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
                    intent.setComponent(comp);
                    startActivityForResult(intent, 10001); // 标识
                } else if (isAppInstalled("com.UCMobile")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(targetBrowserUrl);
                    intent.setData(content_url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName comp = new ComponentName("com.UCMobile", "com.UCMobile.main.UCMobile");
                    intent.setComponent(comp);
                    startActivityForResult(intent, 10002); // 标识
                } else {
                    Toast.makeText(this, "\u8bf7\u5b89\u88c5qq\u6d4f\u89c8\u5668\u6216\u8005UC\u6d4f\u89c8\u5668", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_select3: // 分享到QQ
                // The SDK share reports through shareResultListener, so a success arrives in
                // onResult, which sends code "2" here or "3" for QZONE.
                if (isQqAppInstalled()) {
                    // 分享到QQ调用qq客户端，可以获得分享成功回调
                    new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withTitle(title)
                            .withText(shareDesc)
                            .withMedia(new UMImage(this, shareImageUrl))
                            .withTargetUrl(shareUrl)
                            .setCallback(shareResultListener).share();
                } else {
                    Toast.makeText(this, "\u8bf7\u5b89\u88c5QQ\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.share_select4: //分享到 QQ空间
                if (isQqAppInstalled()) {
                    // 分享到Qzone调用qq客户端，可以获得分享成功回调
                    new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE).withTitle(title)
                            .withText(shareDesc)
                            .withMedia(new UMImage(this, shareImageUrl))
                            .withTargetUrl(shareUrl)
                            .setCallback(shareResultListener).share();
                } else {
                    Toast.makeText(this, "\u8bf7\u5b89\u88c5QQ\u5e94\u7528", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_canel:
                // The share_canel view exists only inside the dialog, so shareDialog has already
                // been built whenever this case runs.
                shareDialog.dismiss();
                break;
        }
    }

    /**
     * Every installed package is scanned for an exact name match. A null package list counts as
     * not installed.
     */
    private boolean isQqAppInstalled() {
        final PackageManager packageManager = getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq"))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File-chooser results are handled first. Every result then also goes to super and to the
        // share SDK, so the SDK can deliver its own callbacks.
        handleFileChooserResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "mytest onActivityResult: " + requestCode + " resultCode: " + resultCode);

        // 调用 sdk 处理回传回来的结果
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // 供其他浏览器打开的回传
        switch (requestCode) {
            case 10001://QQ浏览器
                break;
            case 10002: //UC浏览器
                break;
            // Codes 10003 and 10004 come from shareByIntent's explicit-intent paths and report
            // codes "1" and "4", matching onResult.
            case 10003: // 微信分享
                startReturnShare(shareId, "1");
                break;
            case 10004: // 朋友圈分享
                startReturnShare(shareId, "4");
                break;
        }


    }


    /**
     * Type 1 sends the plain text title, a newline and shareUrl to a fixed activity with request
     * code 10003. Type 2 starts the image-based timeline share, and any other type does nothing.
     */
    private void shareByIntent(int type) {
        switch (type) {
            case 1: //分享到 微信 聊天  -- ShareImgUI -- com.tencent.mm.ui.tools.ShareImgUI
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                shareIntent.setComponent(comp);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + shareUrl);
                startActivityForResult(shareIntent, 10003);
                break;
            case 2: //分享到 微信 朋友圈  --比较麻烦
                try {
                    downloadAndShareToTimeline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * 所以只能自己 先下载下来，然后转存到指定的路径
     */
    private void downloadAndShareToTimeline() {
        // The network read runs on a new thread. If decoding fails or saveBitmapToFile returns
        // null, the method stops silently. Otherwise the saved image is sent with a "Kdescription"
        // extra holding the title and URL, under request code 10004.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(shareImageUrl);
                    InputStream is = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    if (bitmap != null) {
                        File pic = saveBitmapToFile(bitmap);
                        if (pic == null) return;
                        Uri uri = Uri.fromFile(pic);

                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Kdescription", BrowserActivity.this.title + "\n" + BrowserActivity.this.shareUrl);

                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivityForResult(intent, 10004);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 下载分享图片,用于显示到 弹出层
     */
    private void downloadShareImage() {
        // The download runs off the UI thread. Only a non-null bitmap is posted, so a failed or
        // undecodable download never shows the dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(shareImageUrl);
                    InputStream is = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    if (bitmap != null) {
                        Message msg = new Message();
                        msg.obj = bitmap;
                        thumbnailHandler.sendMessage(msg);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, which is the UI
     * thread for an activity field initializer. The isFinishing guard keeps a dialog from opening
     * on a closing screen, and clearing the queue drops any other pending thumbnails.
     */
    private Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            Bitmap tempBitmap = (Bitmap) msg.obj;
            shareThumbnail = scaleBitmap(tempBitmap);
            displayShareDialog();
            if (thumbnailHandler != null) thumbnailHandler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * 保存图片 到本地
     */
    @Override
    public File saveBitmapToFile(Bitmap bitmap) {
        //在sd卡创建一个存储用的文件夹
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The image is always written to the same "car_zz.png" in the external storage root,
        // replacing any earlier file. PNG compression is lossless, so the quality value 90 has no
        // effect, and callers check for the null returned on failure.
        File dir = new File(sdPath);
        File file = new File(dir, "car_zz.png");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private boolean isAnyShareAppInstalled() {
        // The checks short-circuit at the first installed package. Any single match sends the
        // WEIXIN clicks to startShareActivity.
        return isAppInstalled("com.tencent.mobileqq")
                || isAppInstalled("com.tencent.mtt")
                || isAppInstalled("com.ss.android.article.news")
                || isAppInstalled("com.sina.weibo")
                || isAppInstalled("com.baidu.searchbox")
                || isAppInstalled("com.UCMobile")
                || isAppInstalled("com.UCMobile.ac")
                || isAppInstalled("com.UCMobile.dev")
                || isAppInstalled("com.UCMobile.x86")
                || isAppInstalled("com.UCMobile.love");
    }

    private boolean isAppInstalled(String packageName) {

        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that is
            // turned into false.
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }


    // 底部弹出层布局
    RelativeLayout browserLayout; // 默认浏览器
    /**
     * These views are reassigned every time displayShareDialog builds a new dialog.
     */
    RelativeLayout wechatLayout; // 微信
    RelativeLayout wechatCircleLayout; // 朋友圈
    RelativeLayout qqLayout; // QQ
    RelativeLayout qzoneLayout; // QQ空间
    RelativeLayout cancelLayout; // 取消按钮
    Dialog shareDialog;

    /**
     * 显示 底部分享 弹出层
     */
    private void displayShareDialog() {
        // Each call creates a new Dialog and replaces the shareDialog reference that the cancel
        // option dismisses.
        shareDialog = new Dialog(this, R.style.MyDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.show_to_up, null);

        browserLayout = (RelativeLayout) view.findViewById(R.id.share_select);
        wechatLayout = (RelativeLayout) view.findViewById(R.id.share_select1);
        wechatCircleLayout = (RelativeLayout) view.findViewById(R.id.share_select2);
        qqLayout = (RelativeLayout) view.findViewById(R.id.share_select3);
        qzoneLayout = (RelativeLayout) view.findViewById(R.id.share_select4);
        cancelLayout = (RelativeLayout) view.findViewById(R.id.share_canel);

        bindDialogClickListeners();

        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        shareDialog.setContentView(view);
        shareDialog.show();

        // 设置对话框显示在最底部
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // The layout is set after show(), stretching the window to the full screen width with
        // content height at the bottom.
        int width = dm.widthPixels;
        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * 给分享弹出层的各个选项绑定监听器
     */
    private void bindDialogClickListeners() {
        // All six options send their clicks to this activity's onClick, which tells them apart by
        // view id.
        browserLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        wechatCircleLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
    }
}
