/*
 * Shows the backend encash page in a WebView, set up the same way as the help tab. The layout is
 * inflated once. onActivityCreated attaches the image click listener, registers for RefreshEvent2
 * and RefreshEvent, and calls initWebView. initWebView configures native alert dialogs, link
 * handling and the JavaScript bridge, then loads the page for the stored uid. The bridge adds a
 * share call that hands the page's six strings straight to the inherited startShare. A
 * RefreshEvent2 reloads the page, and tapping the image calls requestQqGroupKey.
 */
package com.talrilio.sharehelperc.frame;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.base.BaseFragment;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;

public class MoneyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and reused, so the WebView keeps its loaded page when the fragment's view is
     * created again.
     */
    private View rootView = null;
    private WebView webView;
    private ImageView qqGroupImage;
    private static final String TAG = "MoneyFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventBus.getInstance().register(this, RefreshEvent2.class);//刷新界面
        // Both registrations are undone in onDestroy; onEvent below takes RefreshEvent2.
        EventBus.getInstance().register(this, RefreshEvent.class);

        // initViews has already run in onCreateView, so webView and qqGroupImage are set before
        // these calls use them.
        initListeners();
        initWebView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null){

            rootView = inflater.inflate(R.layout.fragment_money, null);

            initViews(rootView);
        }

        // Detaching the reused view from an earlier container avoids the IllegalStateException
        // raised when a view that already has a parent is added to a new one.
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
                        // Closing the dialog in any way also runs the dismiss listener, which
                        // cancels the result, so the page's alert call is always settled.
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
                // navigate inside the view.
                return ApiClient.openOutside(getActivity(), url);
            }
        });


        // Both methods are called from the page under the name "changeTab", for example
        // window.changeTab.share(...), on a WebView bridge thread.
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void changeTab(String activeIndex){
                Log.e("111111111", activeIndex + "---------------------");
            }
            @JavascriptInterface
            public void share(String title, String text, String targetUrl, String imageUrl,
                              String artId, String url) {
                // Forwards the page's arguments unchanged, in the order title, text, targetUrl,
                // imageUrl, artId, url.
                startShare(title,text,targetUrl,imageUrl,artId,url);
            }

        }, "changeTab");

        // The uid comes from preferences at call time, so a reload after a refresh event uses
        // whatever uid is then stored.
        webView.loadUrl("http://app.backend.example/index.php/Index/encash?uid=" + PrefUtils.getString(getActivity(),
                "uid") + "&apptype=" + ApiClient.appType);
    }

    private void initViews(View rootView) {

        webView = (WebView) rootView.findViewById(R.id.wv_money);
        qqGroupImage = (ImageView) rootView.findViewById(R.id.qq_group);
    }


    private void initListeners() {
        qqGroupImage.setOnClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this, RefreshEvent2.class);
        EventBus.getInstance().unregister(this, RefreshEvent.class);
    }

    public void onEvent(RefreshEvent2 event) {// 更新数据
        // Rebuilds the WebView clients and bridge and reloads the encash page.
        initWebView();
        Log.e(TAG,"刷新数据");
    }

    @Override
    public void onClick(View view) {

        // Compared by identity, since only qqGroupImage has this fragment as its click listener.
        if (view == qqGroupImage){

            requestQqGroupKey();
        }
    }
}
