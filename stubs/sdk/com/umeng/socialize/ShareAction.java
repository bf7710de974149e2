/*
 * Stand-in for the share SDK's share builder (the SDK is served by no registry here): share() hands
 * the title, text, link and image URL to the platform's app and waits for its result.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Sends a plain ACTION_SEND intent to the platform's app and reports the outcome through
 * UMShareAPI's activity result, unlike the real SDK, which shares through each platform's own SDK.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(UMShareAPI.packageOf(platform));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra("targetUrl", targetUrl);
        intent.putExtra("imageUrl", media == null ? null : media.url);
        intent.putExtra("platform", platform.name());
        UMShareAPI.get(activity).waitForResult(platform, listener);
        activity.startActivityForResult(intent, UMShareAPI.REQUEST_CODE_SHARE);
    }
}
