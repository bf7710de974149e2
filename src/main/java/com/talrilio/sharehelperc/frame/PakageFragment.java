/*
 * Shows a paged, tabbed article list pulled from a signed HTTP API. The tabs come from a category
 * request, with a synthetic "热门推荐" entry of id 0 put first. Selecting a tab or a popup item sets
 * categoryId and page, then calls loadContentList, which fills the contentList shared with the
 * adapter. The same screen runs an app-version check with an upgrade dialog and a server notice
 * dialog. A RefreshEvent2 from the EventBus reloads categories and the list. Item and share taps
 * open BrowserActivity with the chosen article's fields.
 */
package com.talrilio.sharehelperc.frame;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.common.ApiClient;
import com.talrilio.sharehelperc.common.PrefUtils;
import com.talrilio.sharehelperc.common.SpacingItemDecoration;
import com.talrilio.sharehelperc.adapter.ContentListAdapter;
import com.talrilio.sharehelperc.support.utils.AppInfoUtil;
import com.talrilio.sharehelperc.support.utils.ScreenUtils;
import com.talrilio.sharehelperc.activity.BrowserActivity;
import com.talrilio.sharehelperc.activity.HomePageActivity;
import com.talrilio.sharehelperc.base.BaseActivity;
import com.talrilio.sharehelperc.base.BaseFragment;
import com.talrilio.sharehelperc.event.EventBus;
import com.talrilio.sharehelperc.event.model.RefreshEvent2;
import com.talrilio.sharehelperc.http.ArtIndexResult;
import com.talrilio.sharehelperc.http.ContentListResult;
import com.talrilio.sharehelperc.http.HelperVersionResult;
import com.talrilio.sharehelperc.http.HomePageResult;
import com.talrilio.sharehelperc.view.CategoryPopup;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.tencent.mm.sdk.platformtools.MMApplicationContext;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class PakageFragment extends BaseFragment implements View.OnClickListener, ContentListAdapter.ItemClickListener,ContentListAdapter.ShareClickListener{
    private static final String TAG = "PakageFragment";
    List<Fragment> fragments;
    Fragment currentFragment;
    List<String> tabTitles;
    /**
     * Category response; initCategoryTabs inserts the id-0 entry at index 0, so tab positions and
     * popup positions both index straight into getData().
     */
    ArtIndexResult artIndex;
    private ImageView backImage;
    private TabLayout tabLayout;
    private ImageView addMoreImage;
    private ImageView homeTitleImage;
    private LinearLayout viewLayout;
    private LinearLayout containerLayout;
    private CategoryPopup categoryPopup;
    private RecyclerView contentRecycler;
    /**
     * Same list instance the adapter was built with; a refresh clears it, and each page load
     * appends to it before notifyDataSetChanged.
     */
    private ArrayList<ContentListResult.ContentListBean> contentList;
    private SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Sent as "cid" in list requests. Its int default of 0 matches the synthetic hot category, so
     * the first load before categories arrive asks for that category.
     */
    private int categoryId;
    private ContentListAdapter contentAdapter;
    /**
     * Copied from the last RefreshEvent2; a value of 1 makes initCategoryTabs restore the tab
     * saved under "tab_index" instead of tab 0.
     */
    private int tabIndex = 0;
    /**
     * One-based page number. A top pull resets it to 1, a bottom pull increments it, and a failed
     * append load decrements it again.
     */
    private int page=1;
    private RelativeLayout titleLayout;
    /**
     * Set only when scrollToPosition had to jump to an item below the visible range.
     */
    private boolean pendingScroll;

    /**
     * Last notice response; showNoticeDialog and its click handlers read title, content, button
     * text and url from it.
     */
    HomePageResult homePage;//广告
    /**
     * Filled by a successful version response; the upgrade dialog's confirm button stores its link
     * url.
     */
    private HelperVersionResult helperVersion;
    int unusedCount = 0;

    /**
     * Cached across onCreateView calls so the list, adapter and tabs survive the fragment's view
     * being recreated.
     */
    private View rootView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //复用已创建的根视图，先从旧的父布局中移除
        if (rootView == null) {
            // Inflated and bound only the first time; later calls reuse the same view tree and
            // listeners.
            rootView = inflater.inflate(R.layout.fragment_pakage,null);
            initViews(rootView);
        }

        // A view can have only one parent, so the cached root is detached from any previous
        // container before being returned; otherwise attaching it again would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for RefreshEvent2 so onEvent runs; onDestroy undoes this.
        EventBus.getInstance().register(this, RefreshEvent2.class);
        setListeners();
        // Categories and the first list page are requested in parallel; the list uses the default
        // categoryId 0 and page 1 without waiting for the tabs.
        loadCategories();
        loadContentList(true);
        loadNotice();
        // ApiClient.versionChecked is static, so once the user declines an optional upgrade no
        // later screen repeats the check.
        if (!ApiClient.versionChecked){
            checkAppVersion();//比较版本
        }
    }


    private void checkAppVersion() {

        // Clears any stored download link first; a new one is stored only when the user confirms
        // in the upgrade dialog.
        PrefUtils.put(getActivity(), "APKURL", "");
        // 比较版本
        requestAppVersion();
    }


    private void requestAppVersion() {
        showProgress(true);
        // The map and the param string are built in the same key order. The string is key and
        // value concatenated, uppercased and signed. For example, appType "a" and versionCode 7
        // give "APPTYPEAEDITION7PLATFORMANDROID".
        Map<String, String> map = new HashMap<>();
        String param = "";
        map.put("apptype", ApiClient.appType);
        param += "apptype" + ApiClient.appType;
        map.put("edition", "" + AppInfoUtil.getPackageInfo(getActivity()).versionCode);
        param += "edition" + AppInfoUtil.getPackageInfo(getActivity()).versionCode;
        map.put("platform", "android");
        param += "platformandroid";
        String sign = ApiClient.sign(param.toUpperCase(), "SIGN_KEY_PLACEHOLDER");
        map.put("sign", sign);
        Log.e(TAG, "mytest升级");
        ApiClient.post("http://api.sharehelper.example/check_edition.php", map, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                dismissProgress();
                Log.e(TAG, "mytest主包版本"+result.toString());
                try {
                    JSONObject j = new JSONObject(result);
                    // This endpoint reports its result in "status"; a code other than 200 shows
                    // the server's "info" text as a toast.
                    int resultCode = j.getInt("status");
                    String resultInfo = j.getString("info");
                    if (200 == resultCode) {
                        helperVersion = JSON.parseObject(result, HelperVersionResult.class);
                        // Only is_update == 1 leads anywhere. In that case mustdownload == 1
                        // forces the dialog, otherwise the optional dialog is shown unless the
                        // check was already done, in which case the tabs are built.
                        if (helperVersion.getIs_update() == 1) {
                            if (helperVersion.getMustdownload() == 1) {
                                showUpgradeDialog(1);
                            } else {
                                if (!ApiClient.versionChecked) {
                                    showUpgradeDialog(0);
                                } else {
                                    initCategoryTabs();
                                }

                            }
                        }
                    } else {
                        // 失败
                        Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgress();
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

                dismissProgress();
            }

            @Override
            public void onFinished() {

                // dismissProgress runs in onSuccess and again in onFinished, so the progress view
                // is hidden on every outcome.
                dismissProgress();
            }
        });
    }


    /**
     * forceUpdate 1 makes the dialog mandatory and 0 makes it optional; both paths save the link
     * and call startDownload(1) on confirm.
     */
    private void showUpgradeDialog(final int forceUpdate) {
        final Dialog dialog;
        final Button ok;
        final Button cancel;
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_circle_dialog, null);
        ok = view.findViewById(R.id.draft_ok);
        cancel = view.findViewById(R.id.draft_cancel);
        dialog = new Dialog(getActivity(), R.style.MyDialog);
        // Tapping outside cannot close it, so the user must choose one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 更新
                if (forceUpdate == 1) {
                    //强制更新
                    PrefUtils.put(getActivity(), "APKURL", helperVersion.getLinkurl());
                    // In the forced case the tabs are built right after the download starts, in
                    // the same click.
                    startDownload(1);
                    initCategoryTabs();
                    dialog.dismiss();
                } else {
                    //可选更新
                    PrefUtils.put(getActivity(), "APKURL", helperVersion.getLinkurl());
                    startDownload(1);
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 取消
                if (forceUpdate == 1) {
                    // Declining a forced upgrade ends the process with System.exit(0).
                    dialog.dismiss();//强制更新
                    // 如果没有更新到相应版本时退出app不能使用应用
                    System.exit(0);
                    ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(MMApplicationContext.getPackageName());
                } else {
                    // Declining an optional upgrade marks the version as checked, so the calls to
                    // checkAppVersion from tabs, popup and clicks become no-ops, and then builds
                    // the tabs.
                    ApiClient.versionChecked = true;
                    initCategoryTabs();
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
        // The window is sized after show(): its width is 0.85 of the display width, for example
        // 1080 px gives 918, and its height is 179 dp converted to pixels.
        final android.view.Display d = getActivity().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // 宽度设置为屏幕的0.85
        dialog.getWindow().setLayout((int) (d.getWidth() * 0.85), ScreenUtils.dp2px(getActivity(), 179));
    }

    private void loadNotice() {
        showProgress(true);
        Map<String, String> map = new HashMap<>();
        // Signed the same way as the version request, over apptype then user_id, with the uid read
        // from preferences.
        String param = "";
        map.put("apptype", ApiClient.appType);
        param += "apptype" + ApiClient.appType;
        map.put("user_id", PrefUtils.getString(getActivity(), "uid"));
        param += "user_id" + PrefUtils.getString(getActivity(), "uid");
        String sign = ApiClient.sign(param.toUpperCase(), "SIGN_KEY_PLACEHOLDER");
        map.put("sign", sign);
        ApiClient.post("http://app.sharehelper.example/api/system.php?a=notification", map, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                Log.e("mytest", "首页广告请求结果: " + result.toString());
                try {
                    JSONObject j = new JSONObject(result);
                    // Unlike the other endpoints, the notice response carries its result in
                    // "code".
                    int resultCode = j.getInt("code");
                    String resultInfo = j.getString("info");
                    if (200 == resultCode) {
                        homePage = JSON.parseObject(result, HomePageResult.class);
                        // The dialog appears only when the notice status is the string "1".
                        if ("1".equals(homePage.getData().getStatus())){
                            showNoticeDialog();
                        }
                    } else {
                        // 失败
                        Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgress();
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

                dismissProgress();
            }

            @Override
            public void onFinished() {

                dismissProgress();
            }

        });
    }

    private void showNoticeDialog() {
        Log.e(TAG, "弹出广告");
        final Dialog noticeDialog = new Dialog(getActivity(), R.style.MyDialog);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_advertisement, null);
        final ImageView close = dialogView.findViewById(R.id.dialog_close);
        final TextView title = dialogView.findViewById(R.id.diag_title);
        final TextView content = dialogView.findViewById(R.id.diag_content);
        final TextView diag_btn = dialogView.findViewById(R.id.diag_btn);
        title.setText(homePage.getData().getName());
        // The server sends literal backslash-n pairs, which are turned into real line breaks
        // before display.
        content.setText(homePage.getData().getContent().replace("\\n","\n"));
        diag_btn.setText(homePage.getData().getButton());
        //关闭按钮的点击事件
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.dismiss();
            }
        });
        diag_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button opens HomePageActivity only when a url is present, but it closes the
                // dialog in either case.
                if (!"".equals(homePage.getData().getUrl())){
                    Intent intent = new Intent(getActivity(),HomePageActivity.class);
                    intent.putExtra("url",homePage.getData().getUrl());
                    intent.putExtra("title",homePage.getData().getTitle());
                    startActivity(intent);
                }
                noticeDialog.dismiss();
            }
        });
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the content text opens the link and closes the dialog only when a url
                // is present; otherwise it does nothing.
                if (!"".equals(homePage.getData().getUrl())){
                    Intent intent = new Intent(getActivity(),HomePageActivity.class);
                    intent.putExtra("url",homePage.getData().getUrl());
                    intent.putExtra("title",homePage.getData().getTitle());
                    startActivity(intent);
                    noticeDialog.dismiss();
                }
            }
        });
        noticeDialog.setContentView(dialogView);
        noticeDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves key handling to the dialog's defaults, so the back key still
        // works as usual.
        noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                }

                return false;
            }
        });
        noticeDialog.show();
        // 对话框铺满屏幕
        noticeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 初始化控件
     */
    private void initViews(View view) {
        addMoreImage = (ImageView) view.findViewById(R.id.add_more);
        backImage = (ImageView) view.findViewById(R.id.back_iv);
        viewLayout = (LinearLayout) view.findViewById(R.id.view_ll);
        tabLayout = (TabLayout) view.findViewById(R.id.list_tab);
        contentRecycler = (RecyclerView) view.findViewById(R.id.content_list);
        swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh);
        titleLayout = view.findViewById(R.id.tl_title);
        homeTitleImage = view.findViewById(R.id.home_title_iv);

        // The adapter keeps this list, so later code mutates the list and calls
        // notifyDataSetChanged rather than creating a new adapter.
        contentList = new ArrayList<>();
        contentAdapter = new ContentListAdapter(contentList,getActivity());
        contentRecycler.setAdapter(contentAdapter);
        contentRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        contentRecycler.addItemDecoration(new SpacingItemDecoration(getActivity(), R.dimen.dp15));
        //下拉刷新监听
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull from the top reloads page 1 and replaces the list. A pull from the bottom
                // asks for the next page and appends it.
                switch (direction){
                    case TOP:
                        page = 1;
                        loadContentList(true);
                        break;
                    case BOTTOM:
                        page ++;
                        loadContentList(false);
                        break;
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The fragment itself receives item and share taps through the interfaces it implements.
        contentAdapter.setItemClickListener(this);
        contentAdapter.setShareClickListener(this);

    }

    private void setListeners() {
        addMoreImage.setOnClickListener(this);
        homeTitleImage.setOnClickListener(this);
        // Each finger lift starts scrollDownToItem(4, one third of the screen height). For
        // example, a 1920 px screen gives 640 px per item.
        contentRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenHeight = dm.heightPixels;
                    int scrollHeight = screenHeight / 3;
                    scrollDownToItem(4,scrollHeight);
                }
                // Returning false lets the RecyclerView go on handling the same touch for its
                // normal scrolling.
                return false;
            }
        });
    }

    private void loadCategories() {
        showProgress(true);
        Map<String, String> map = new HashMap<>();
        String param = "";
        map.put("apptype", ApiClient.appType);
        param += "apptype" + ApiClient.appType;
        map.put("user_id", PrefUtils.getString(getActivity(), "uid"));
        param += "user_id" + PrefUtils.getString(getActivity(), "uid");
        String sign = ApiClient.sign(param.toUpperCase(), "SIGN_KEY_PLACEHOLDER");
        map.put("sign", sign);
        ApiClient.post("http://api.sharehelper.example/article_category.php", map, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                Log.e("mytest", "分类信息的结果" + result.toString());
                try {
                    JSONObject j = new JSONObject(result);
                    int resultCode = j.getInt("status");
                    String resultInfo = j.getString("info");
                    if (200 == resultCode) {
                        // The parsed categories go straight into tab building; a failed parse or a
                        // non-200 status leaves artIndex as it was.
                        artIndex = JSON.parseObject(result, ArtIndexResult.class);
                        initCategoryTabs();
                    } else {
                        // 失败
                        Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("mytest", "result error:" + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgress();
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

                dismissProgress();
            }

            @Override
            public void onFinished() {

                dismissProgress();
            }

        });

    }

    /**
     * 插入“热门推荐”分类并初始化分类标签
     */
    private void initCategoryTabs() {
        // Called both from the category response and from the upgrade flow, so it does nothing
        // until categories have arrived.
        if (artIndex == null) return;
        Log.e("mytest", "artIndexResult: " + artIndex.toString());

        //添加TabLayout的标签的文字
        ArtIndexResult.DataBean hot = new ArtIndexResult.DataBean();
        hot.setName("热门推荐");
        hot.setId(0);
        // Inserts the hot entry only if the list is empty or does not already start with id 0, so
        // repeated calls on the same artIndex add no duplicate.
        if (artIndex.getData().isEmpty() || artIndex.getData().get(0).getId() != 0) {
            artIndex.getData().add(0, hot);
        }
        // Tabs are added only while the layout is empty; later calls keep the existing tab titles.
        if (tabLayout.getTabCount() == 0) {
            for (int i = 0; i < artIndex.getData().size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(artIndex.getData().get(i).getName()));
            }
        }
        // Replaces any previous listener, so repeated calls leave just one active handler.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!ApiClient.versionChecked) {
                    checkAppVersion();//比较版本
                }
                // 设置 滑动指示器 下划线 的颜色
                tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.yellow));

                // The tab position indexes artIndex because the tabs were added in the same order,
                // with the hot entry at 0.
                categoryId = artIndex.getData().get(tab.getPosition()).getId();
                // Saved so that a later RefreshEvent2 with index 1 can restore this tab.
                PrefUtils.put(getActivity(),"tab_index",tab.getPosition());
                Log.e(TAG, "click: tab index: " + PrefUtils.getInt(getActivity(),"tab_index"));
                Log.e("mytest", "tab页点击的 " + categoryId);
                // 跳转加载这个category数据
                page = 1 ;
                loadContentList(true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 设置 滑动指示器 下划线 的颜色
                tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.yellow));
                // 设置tab文字颜色
                tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.black));
            }
        });

        // setScrollPosition only moves the indicator and does not fire onTabSelected here, so
        // categoryId is assigned directly; the saved index must be a valid position in artIndex.
        if (tabIndex == 1) {
            int index = PrefUtils.getInt(getActivity(),"tab_index");
            Log.e(TAG, "onEvent: index : " + index);
            tabLayout.setScrollPosition(index, 0, true);
            categoryId = artIndex.getData().get(index).getId();
        } else {
            tabLayout.setScrollPosition(0, 0, true);
            categoryId = artIndex.getData().get(0).getId();
        }


    }

    //显示分类的弹出窗口
    private void showCategoryPopup(View view) {
        if (artIndex != null) {
            // The popup is created once and reused; its data and item listener are set again on
            // every show.
            if (categoryPopup == null) {
                categoryPopup = new CategoryPopup(getActivity());
            }
            categoryPopup.setData(artIndex.getData()).setOnItemClickListener(new CategoryPopup.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Log.e("mytest", "点击弹出滚到第 +  " + position);
                    if (!ApiClient.versionChecked) {
                        checkAppVersion();
                    }
                    // Mirrors tab selection: it moves the indicator, saves the position, sets the
                    // category and reloads from page 1.
                    tabLayout.setScrollPosition(position, 0, true);
                    PrefUtils.put(getActivity(), "tab_index", position);
                    Log.e(TAG, "onItemClick: tab index: " + PrefUtils.getInt(getActivity(), "tab_index"));
                    categoryId = artIndex.getData().get(position).getId();
                    page = 1;
                    loadContentList(true);
                }

                @Override
                public void onCancel() {

                }
            }).setFocusable(false).showAsDropDown(view,0,3);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_more:
                if (!ApiClient.versionChecked) {
                    checkAppVersion();
                }
                showCategoryPopup(titleLayout);
                break;
            case R.id.home_title_iv:
                if (!ApiClient.versionChecked) {
                    checkAppVersion();//比较版本
                }
                //广播通知切换tab
                Intent myIntent = new Intent("com.talrilio.mychangetab");
                myIntent.putExtra("position", "1");
                getActivity().sendBroadcast(myIntent);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "mytest onActivityResult: " +  requestCode + " resultCode: " + resultCode );
        // Forwards the result to the UMeng share API so its share callbacks can complete.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    public static File  saveBitmap(Bitmap bitmap) {
        /**
         * 在sd卡根目录下以当前时间戳为文件名保存bitmap。
         */
        //地址
        String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(FILE_PATH);
        File file = new File(dir, System.currentTimeMillis() + ".png");
        if (!dir.exists()) {
            dir.mkdirs();

        }
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect on the output.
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
        return file;
    }

    @Override
    protected boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // An unknown package throws NameNotFoundException, which leaves packageInfo null, so
            // the method returns false.
            packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "start onResume~~~");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "start onStop~~~");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onActivityCreated, so no events reach the fragment after it
        // is destroyed.
        EventBus.getInstance().unregister(this, RefreshEvent2.class);
    }

    public void loadContentList(final boolean isRefresh) {
        showProgress(true);
        Map<String, String> map = new HashMap<>();
        // The signature string follows the map order apptype, cid, page, user_id, version. For
        // example, cid 0 and page 2 contribute "cid0page2".
        String param = "";
        map.put("apptype", ApiClient.appType);
        param += "apptype" + ApiClient.appType;
        map.put("cid", categoryId + "");
        param += "cid" + categoryId;
        map.put("page", page + "");
        param += "page" + page;
        map.put("user_id", PrefUtils.getString(getActivity(), "uid"));
        param += "user_id" + PrefUtils.getString(getActivity(), "uid");
        map.put("version", AppInfoUtil.getPackageInfo(getActivity()).versionCode + "");
        param += "version" + AppInfoUtil.getPackageInfo(getActivity()).versionCode;
        String sign = ApiClient.sign(param.toUpperCase(), "SIGN_KEY_PLACEHOLDER");
        map.put("sign", sign);
        Log.e("mytest", "请求列表的param " + "cid   " + categoryId + "   page   " + page);
        ApiClient.post("http://api.sharehelper.example/article_list.php", map, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                Log.e("mytest", "列表的数据看这个！    " + result.toString());
                try {
                    JSONObject j = new JSONObject(result);
                    int resultCode = j.getInt("status");
                    String resultInfo = j.getString("info");
                    if (200 == resultCode) {
                        ContentListResult contents = JSON.parseObject(result, ContentListResult.class);
                        // A refresh jumps to the top and empties the list before the new page is
                        // appended. An append keeps the earlier items.
                        if (isRefresh){
                            contentRecycler.scrollToPosition(0);
                            contentList.clear();
                        }
                        contentList.addAll(contents.data);
                        contentAdapter.notifyDataSetChanged();
                        // Page 1 is shown from the top. For later pages the view jumps to
                        // (page-1)*10-4; for page 3 that is 16, four rows above the first new item
                        // when pages hold ten items.
                        if (page == 1){
                            LinearLayoutManager manager = (LinearLayoutManager) contentRecycler.getLayoutManager();
                            manager.scrollToPositionWithOffset(0,0);
                            manager.setStackFromEnd(false);
                        }else {
                            LinearLayoutManager manager = (LinearLayoutManager) contentRecycler.getLayoutManager();
                            int position = (page-1)*10-4;
                            Log.e(TAG, "position: " + position + "  page:" + page);
                            manager.scrollToPositionWithOffset(position,0);
                            manager.setStackFromEnd(true);
                        }
                    } else {
                        // 失败
                        Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
                    }
                    // Stops the pull spinner on both success and server-side failure.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    dismissProgress();
                    Log.e("mytest", "result error:" + e.toString());
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissProgress();
                swipeRefreshLayout.setRefreshing(false);
                // Undoes the page++ from a bottom pull so the next pull asks for the same page
                // again.
                if (!isRefresh) {
                    page--;
                }
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

                dismissProgress();
            }

            @Override
            public void onFinished() {

                dismissProgress();
            }
        });
    }


    @Override
    public void onItemClick(View view,String position) {
        Log.e("mytest", "点击的" + position + "条");
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        // The adapter passes the row index as a string; it is parsed on each field lookup into
        // contentList.
        Log.e("mytest", "detail url:" + contentList.get(Integer.parseInt(position)).url);
        intent.putExtra("url", contentList.get(Integer.parseInt(position)).url);
        intent.putExtra("title", contentList.get(Integer.parseInt(position)).title);
        String path;
        // Apps with versionCode above 6 use share_url as it is. Older ones append the item path
        // and a "str=" query holding the Base64 of the uid plus a fixed suffix.
        if (AppInfoUtil.getPackageInfo(getActivity()).versionCode > 6) {
            path = contentList.get(Integer.parseInt(position)).share_url;
        } else {
            String temp = PrefUtils.getString(getActivity(), "uid") + ":SALT_PLACEHOLDER";
            String str = "str=" + BaseActivity.encodeBase64(temp);
            path = contentList.get(Integer.parseInt(position)).share_url + contentList.get(Integer.parseInt(position)).path + "?" + str;
        }
        Log.e(TAG, "mytestcontent" + position + "条" + "path: " + path);
        intent.putExtra("id", "" + contentList.get(Integer.parseInt(position)).id);
        intent.putExtra("desc", contentList.get(Integer.parseInt(position)).description);
        intent.putExtra("imgurl", contentList.get(Integer.parseInt(position)).thumb);
        intent.putExtra("shareurl", contentList.get(Integer.parseInt(position)).share_url);
        intent.putExtra("url1", contentList.get(Integer.parseInt(position)).url1);
        Log.e(TAG, "mytest share:" + "title:  url: shareurl: url1:" + contentList.get(Integer.parseInt(position)).title + contentList.get(Integer.parseInt(position)).url + contentList.get(Integer.parseInt(position)).share_url + contentList.get(Integer.parseInt(position)).url1);
        startActivity(intent);

    }

    public void onEvent(RefreshEvent2 event) {
        // Reloads categories and refreshes the list with the current categoryId; the new tabIndex
        // takes effect when the category response rebuilds the tabs.
        loadCategories();
        Log.e(TAG, "onEvent: event index : " + event.getIndex());
        tabIndex = event.getIndex();
        // 刷新数据
        loadContentList(true);
        // Only an event with index 0 also reloads the notice and, if not yet done, runs the
        // version check.
        if (tabIndex == 0){
            loadNotice();
            if (!ApiClient.versionChecked){
                checkAppVersion();//比较版本
            }
        }
        Log.e(TAG, "刷新数据");
    }


    /**
     * @param position 滚动到的item
     * @param fn 每个item对应的滚动距离
     */
    public void scrollDownToItem(final int position, final int fn) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) contentRecycler.getLayoutManager();
        // The distance is the last visible index times fn. For example, a last visible index of 3
        // with fn 640 gives 1920 px.
        final int scrollDistance = layoutManager.findLastVisibleItemPosition() * fn; // 要是第position条完整显示 应该移动的距离
        contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once item position + 1 (item 5 for position 4) becomes the last visible row, the
                // listener calls smoothScrollBy(0,0) and removes itself, so it acts only once.
                if (layoutManager.findLastVisibleItemPosition() == position + 1 ) {
                  contentRecycler.smoothScrollBy(0,0);
                  contentRecycler.removeOnScrollListener(this);
                }
            }
        });
        contentRecycler.smoothScrollBy(0,scrollDistance);

    }

    private void scrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) contentRecycler.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        // A target above the view uses scrollToPosition. A visible target scrolls by its child's
        // top offset so it reaches the top. A target below the view is jumped to and flagged in
        // pendingScroll.
        if (position <= firstPosition) {
            contentRecycler.scrollToPosition(position);
        } else if (position <= lastPosition) {
            int top = contentRecycler.getChildAt(position - firstPosition).getTop();
            contentRecycler.scrollBy(0, top);
        } else {
            contentRecycler.scrollToPosition(position);
            pendingScroll = true;
        }
    }
    /**
     * @param position 滚动到的item
     * @param fn 每个item对应的滚动距离
     */
    public void scrollUpToItem(final int position, final int fn) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) contentRecycler.getLayoutManager();
        // Uses the same distance as scrollDownToItem, but passes it negated as the horizontal
        // amount, with a fixed -3000 px vertical amount.
        final int scrollDistance = layoutManager.findLastVisibleItemPosition() * fn; // 要是第position条完整显示 应该移动的距离
        contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stops and removes itself once item position + 1 becomes the first visible row.
                if (layoutManager.findFirstVisibleItemPosition() == position + 1 ) {
                    contentRecycler.smoothScrollBy(0,0);
                    contentRecycler.removeOnScrollListener(this);
                }
            }
        });
        contentRecycler.smoothScrollBy(-scrollDistance,-3000);

    }


    @Override
    public void onShareClick(View view, String position) {
        Log.e("mytest", "点击的" + position + "条");
        // Same as onItemClick, except that a pending version check runs first.
        if (!ApiClient.versionChecked) {
            checkAppVersion();
        }
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        Log.e("mytest", "detail url:" + contentList.get(Integer.parseInt(position)).url);
        intent.putExtra("url", contentList.get(Integer.parseInt(position)).url);
        intent.putExtra("title", contentList.get(Integer.parseInt(position)).title);
        String path;
        if (AppInfoUtil.getPackageInfo(getActivity()).versionCode > 6) {
            path = contentList.get(Integer.parseInt(position)).share_url;
        } else {
            String temp = PrefUtils.getString(getActivity(), "uid") + ":SALT_PLACEHOLDER";
            String str = "str=" + BaseActivity.encodeBase64(temp);
            path = contentList.get(Integer.parseInt(position)).share_url + contentList.get(Integer.parseInt(position)).path + "?" + str;
        }
        Log.e(TAG, "mytestcontent" + position + "条" + "path: " + path);
        intent.putExtra("id", "" + contentList.get(Integer.parseInt(position)).id);
        intent.putExtra("desc", contentList.get(Integer.parseInt(position)).description);
        intent.putExtra("imgurl", contentList.get(Integer.parseInt(position)).thumb);
        intent.putExtra("shareurl", contentList.get(Integer.parseInt(position)).share_url);
        intent.putExtra("url1", contentList.get(Integer.parseInt(position)).url1);
        Log.e(TAG, "mytest:" + "title:" + contentList.get(Integer.parseInt(position)).title);
        startActivity(intent);
    }
}
