/*
 * Static helpers shared by the screens: an installed-package check, an MD5 signature, form POSTs
 * through xUtils, routing of outside URLs to another app, and a URL builder that adds the app
 * type. The static fields hold the article currently being shared and whether the version check
 * has run. That state is process-wide, and any screen can read or overwrite it.
 */
package com.talrilio.sharehelperc.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ApiClient {
    public static final String appType = "1";

    // 当前分享的文章
    public static String articleId;
    public static String shareTitle;
    public static String shareDesc;
    public static String imageUrl;
    public static String targetUrl;
    public static String browserUrl;

    public static boolean versionChecked = false;

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // that becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String sign(String text, String key) {
        try {
            // Hashes the UTF-8 bytes of text followed by key and writes each of the 16 digest
            // bytes as two lowercase hex digits, giving 32 characters. Masking with 0xff turns a
            // byte such as -16 into 240, written f0.
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + key).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Callback.Cancelable post(String url, Map<String, ?> params, Callback.CommonCallback<String> callback) {
        RequestParams requestParams = new RequestParams(url);
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Each value is sent as its String.valueOf text, so 5 becomes "5" and a null value
            // becomes the text "null".
            requestParams.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return x.http().post(requestParams, callback);
    }

    /** 本应用网页之外的网址不在带 JS 接口的 WebView 里打开，交给系统浏览器 */
    public static boolean openOutside(Context context, String url) {
        String host = Uri.parse(url).getHost();
        // Either of the two fixed hosts returns false so the caller keeps loading the page itself.
        // Any other host, including a URL with none, is offered to a viewing app and returns true
        // even when no app can take it.
        if ("app.articles.example".equals(host) || "app.backend.example".equals(host)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        return true;
    }

    public static Uri buildUrl(String url) {
        // Appends apptype=1 after any existing query, so ?id=7 becomes ?id=7&apptype=1. An
        // existing apptype is not replaced, so it would then appear twice.
        return Uri.parse(url).buildUpon().appendQueryParameter("apptype", appType).build();
    }
}
