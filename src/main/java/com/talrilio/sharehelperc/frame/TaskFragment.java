/*
 * Hosts the backend apprentice page in a WebView and drives a share sheet from it. The page's
 * bridge, named "artDetail", either opens ArtDetailActivity for an article id, or stores the share
 * data in fields and calls the inherited startShare. A RefreshEvent makes loadShareImage download
 * the share image on a worker thread. bitmapHandler then scales it and showShareDialog opens a
 * bottom sheet whose options route back to onClick. onClick shares through the Umeng SDK or a
 * browser, using the stored fields. shareListener reports each successful share with a
 * per-platform code, and onActivityResult forwards results to the SDK.
 */
package com.talrilio.sharehelperc.frame;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.activity.ArtDetailActivity;
import com.talrilio.sharehelperc.support.utils.ScreenUtils;
import com.talrilio.sharehelperc.base.BaseFragment;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TaskFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and reused, so the WebView keeps its page when the fragment's view is created
     * again.
     */
    private View rootView = null;
    private WebView webView;
    private static final String TAG = "TaskFragment";
    private ImageView qqGroupImage;
    /**
     * The scaled share image, set by bitmapHandler and passed to startShareRequest by the two
     * WEIXIN options; it is null until an image has loaded.
     */
    private Bitmap shareBitmap;
    /**
     * Rebuilt by each showShareDialog call; the option fields below are rebound to that dialog's
     * views.
     */
    Dialog shareDialog;
    RelativeLayout browserShareOption;

    RelativeLayout wechatShareOption;
    RelativeLayout wechatCircleShareOption;
    RelativeLayout qqShareOption;
    RelativeLayout qzoneShareOption;
    RelativeLayout cancelOption;

    /**
     * Written by the bridge's share call and read later by onClick and shareListener, so each new
     * share call replaces the data the next dialog and share result use.
     */
    private String artId;
    private String shareTitle;
    private String shareText;
    private String shareImageUrl;
    private String shareTargetUrl;
    private String browserUrl;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment. loadShareImage's worker thread posts decoded bitmaps here.
     */
    private Handler bitmapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fragment may have been detached while the download ran; without an activity
            // there is nowhere to show the dialog.
            if (getActivity() == null) return;
            Bitmap orgBitmap = (Bitmap) msg.obj;
            shareBitmap = scaleBitmap(orgBitmap);
            showShareDialog();
            // Drops any bitmap messages still queued at this point, so downloads that finish close
            // together do not stack several dialogs.
            if (bitmapHandler != null)
                bitmapHandler.removeCallbacksAndMessages(null);
        }
    };

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.e("mytest", "share success onResult: ");
            // Maps each platform to the code sent with doReturnShare: WEIXIN "1", QQ "2", QZONE
            // "3", WEIXIN_CIRCLE "4". The share_select1 and share_select2 options pass the same
            // "1" and "4" to startShareRequest.
            switch (platform) {
                case WEIXIN:
                    doReturnShare(artId,"1");
                    Toast.makeText(getActivity(), "微信分享成功了!", Toast
                            .LENGTH_SHORT).show();
                    break;
                case WEIXIN_CIRCLE:
                    doReturnShare(artId,"4");
                    Toast.makeText(getActivity(), "微信朋友圈分享成功了!", Toast
                            .LENGTH_SHORT).show();
                    break;
                case QQ:
                    doReturnShare(artId,"2");
                    Toast.makeText(getActivity(), "QQ分享成功了!", Toast
                            .LENGTH_SHORT).show();
                    break;
                case QZONE:
                    doReturnShare(artId,"3");
                    Toast.makeText(getActivity(), "QQ空间分享成功了!", Toast
                            .LENGTH_SHORT).show();
                default:
                    break;
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            getActivity().finish();
            Toast.makeText(getActivity(), "失败" + t.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

            Toast.makeText(getActivity(), "取消了", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventBus.getInstance().register(this, RefreshEvent2.class);//刷新界面
        EventBus.getInstance().register(this, RefreshEvent.class);//刷新界面

        // Both calls use views found in onCreateView, which runs before onActivityCreated.
        initListeners();
        initWebView();
    }

    private void initListeners() {

        qqGroupImage.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null){

            rootView = inflater.inflate(R.layout.fragment_task, null);

            initViews(rootView);
        }

        // Detaching the reused view from an earlier container avoids the IllegalStateException for
        // adding a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){

            parent.removeView(rootView);
        }

        return rootView;
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {

        webView.getSettings().setJavaScriptEnabled(true); //启用支持javascript

        webView.setWebChromeClient(new WebChromeClient(){
            //此处可实现网页中alert警告框变成android中的AlertDialog警告窗口
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                //设置Title和内容
                b.setTitle("警告");
                b.setMessage(message);
                //设置一个PositiveButton
                b.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dismiss listener below cancels the result on any close, so the
                        // page's alert call is always settled.
                        result.confirm();
                    }
                });
                AlertDialog dialog=b.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                // 显示
                dialog.show();
                // Returning true means the WebView shows no alert of its own.
                return true;
            }
        });




        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When openOutside returns true the WebView does not load the URL; false lets it
                // navigate in place.
                return ApiClient.openOutside(getActivity(), url);
            }
        });


        // Both methods are reached by the page under the name "artDetail" and run on a WebView
        // bridge thread.
        webView.addJavascriptInterface(new Object(){

            @JavascriptInterface
            public void artDetail(String artId){

                Intent intent = new Intent(getActivity(),ArtDetailActivity.class);
                // ArtDetailActivity receives the article id as the String extra "id".
                intent.putExtra("id",artId);
                startActivity(intent);

            }

            @JavascriptInterface
            public void share(String artId, String title, String text, String imageUrl, String targetUrl, String url) {
                // Storing first lets the dialog options and shareListener use the same values
                // later. For example, share("7", ...) followed by a successful WEIXIN share leads
                // to doReturnShare("7", "1").
                TaskFragment.this.artId = artId;
                TaskFragment.this.shareTitle = title;
                TaskFragment.this.shareText = text;
                TaskFragment.this.shareImageUrl = imageUrl;
                TaskFragment.this.shareTargetUrl = targetUrl;
                TaskFragment.this.browserUrl = url;

                // Argument order here is artId, title, text, imageUrl, targetUrl, url.
                startShare(artId,shareTitle,shareText,shareImageUrl,shareTargetUrl,browserUrl);
            }
        }, "artDetail");

        // The uid is read from preferences on each call, so a reload uses the current value.
        webView.loadUrl("http://app.backend.example/index.php/User/apprentice?uid=" + PrefUtils.getString(getActivity(),
                "uid") + "&apptype=" + ApiClient.appType);
    }

    /**
     * Runs on a new thread because network access on the main thread throws
     * NetworkOnMainThreadException. decodeStream reads the stream before it is closed.
     */
    private void loadShareImage() {
        (new Thread(new Runnable() {

            public void run() {
                try {
                    URL picUrl = new URL(shareImageUrl);
                    InputStream in = picUrl.openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data it cannot decode; no message is then sent
                    // and no dialog opens.
                    if (bitmap != null) {
                        Message message = new Message();
                        message.obj = bitmap;
                        bitmapHandler.sendMessage(message);

                    }
                } catch (MalformedURLException e) {
                    // Bad URLs and network failures are only printed, so the share dialog simply
                    // does not appear.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        })).start();
    }

    public void onEvent(RefreshEvent event) {// 更新数据
        // A RefreshEvent starts the image download and, through bitmapHandler, the share dialog.
        loadShareImage();
        Log.e(TAG,"刷新数据");
    }

    private void initViews(View rootView) {

        webView = (WebView) rootView.findViewById(R.id.wv_shoutu);
        qqGroupImage = (ImageView) rootView.findViewById(R.id.qq_group);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both event registrations from onActivityCreated are undone here.
        EventBus.getInstance().unregister(this, RefreshEvent2.class);
        EventBus.getInstance().unregister(this,RefreshEvent.class);
    }

    public void onEvent(RefreshEvent2 event) {// 更新数据
        // Re-runs the WebView setup, reloading the page with the current stored uid.
        initWebView();
        Log.e(TAG,"刷新数据");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "mytest onActivityResult: " + requestCode + " resultCode: "
                + resultCode);
        // Passes every result on to the Umeng SDK, which uses it to complete shares started
        // through ShareAction.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // One listener serves the QQ group image and every share dialog option, told apart by view
        // id.
        switch (view.getId()) {
            case R.id.qq_group:
                requestQqGroupKey();
                break;
            case R.id.share_select1:

                // Both WEIXIN options need the WEIXIN app. When isAnyShareAppInstalled returns
                // true, startShareRequest sends the stored data with code "1" and the scaled
                // bitmap; otherwise shareToApp(1) is used.
                if (UMShareAPI.get(getActivity()).isInstall(getActivity(), SHARE_MEDIA.WEIXIN)) {
                    if (isAnyShareAppInstalled()) {
                        startShareRequest(artId,shareTitle,shareText,shareImageUrl,shareTargetUrl,
                                "1",shareBitmap);
                    } else {
                        shareToApp(1);
                    }
                } else {
                    Toast.makeText(getActivity(), "请安装微信应用", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.share_select2:

                // Same checks as share_select1, but with code "4" and shareToApp(2).
                if (UMShareAPI.get(getActivity()).isInstall(getActivity(), SHARE_MEDIA.WEIXIN)) {
                    if (isAnyShareAppInstalled()) {
                        startShareRequest(artId,shareTitle,shareText,shareImageUrl,shareTargetUrl,
                                "4",shareBitmap);

                    } else {
                        shareToApp(2);
                    }
                } else {
                    Toast.makeText(getActivity(), "请安装微信应用", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.share_select:

                // Opens browserUrl in a named browser activity. It tries the first package, then
                // the second, each with its own request code, 10001 or 10002. If neither is
                // installed, only a toast is shown.
                if(isPackageInstalled("com.tencent.mtt")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(browserUrl);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.tencent.mtt","com.tencent.mtt.MainActivity");
                    startActivityForResult(intent,10001);
                }else if(isPackageInstalled("com.UCMobile")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(browserUrl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    intent.setClassName("com.UCMobile","com.UCMobile.main.UCMobile");
                    startActivityForResult(intent,10002);
                }else {
                    Toast.makeText(getActivity(), "请安装qq浏览器或者UC浏览器", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.share_select3:

                // QQ and QZONE both require the QQ app. The SDK gets the image from shareImageUrl
                // rather than shareBitmap, and shareListener receives the outcome.
                if (isQqInstalled()) {
                    ShareAction shareAction = new ShareAction(getActivity());
                    UMImage image = new UMImage
                            (getActivity(), shareImageUrl);

                    shareAction.setPlatform(SHARE_MEDIA.QQ)
                            .withTitle(shareTitle)
                            .withText(shareText)
                            .withMedia(image)
                            .withTargetUrl(shareTargetUrl)
                            .setCallback(shareListener)
                            .share();
                } else {
                    Toast.makeText(getActivity(), "请安装QQ应用", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.share_select4:

                if (isQqInstalled()) {
                    ShareAction shareAction = new ShareAction(getActivity());
                    UMImage image = new UMImage
                            (getActivity(), shareImageUrl);

                    // Same as the QQ option except for the target platform, which shareListener
                    // reports as code "3" on success.
                    shareAction.setPlatform(SHARE_MEDIA.QZONE)
                            .withTitle(shareTitle)
                            .withText(shareText)
                            .withMedia(image)
                            .withTargetUrl(shareTargetUrl)
                            .setCallback(shareListener)
                            .share();
                } else {
                    Toast.makeText(getActivity(), "请安装QQ应用", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.share_canel:
                // shareDialog is always set when this option is clicked, because the option exists
                // only inside the dialog's layout.
                shareDialog.dismiss();
                break;
            default:break;
        }
    }

    private void showShareDialog() {
        // Each call makes a new dialog and new option views; the fields must be rebound before
        // bindShareClicks, which uses them.
        shareDialog = new Dialog(getActivity(), R.style.MyDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.show_to_up,
                null);

        browserShareOption = (RelativeLayout) view.findViewById(R.id
                .share_select);

        wechatShareOption = (RelativeLayout) view.findViewById(R.id
                .share_select1);

        wechatCircleShareOption = (RelativeLayout) view.findViewById(R.id
                .share_select2);

        qqShareOption = (RelativeLayout) view.findViewById(R.id.share_select3);

        qzoneShareOption = (RelativeLayout) view.findViewById(R.id.share_select4);

        cancelOption = (RelativeLayout) view.findViewById(R.id
                .share_canel);
        bindShareClicks();

        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // The window is sized after show: full display width from ScreenUtils, height wrapping the
        // content, pinned to the bottom edge.
        shareDialog.setContentView(view);
        shareDialog.show();
        int windowWidth = ScreenUtils.getDisplayMetrics(getActivity()).widthPixels;
        shareDialog.getWindow().setGravity(Gravity.BOTTOM);
        shareDialog.getWindow().setLayout(windowWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void bindShareClicks() {

        // All six options go to this fragment's onClick, which dispatches on their ids.
        browserShareOption.setOnClickListener(this);
        wechatShareOption.setOnClickListener(this);
        wechatCircleShareOption.setOnClickListener(this);
        qqShareOption.setOnClickListener(this);
        qzoneShareOption.setOnClickListener(this);
        cancelOption.setOnClickListener(this);
    }
}
