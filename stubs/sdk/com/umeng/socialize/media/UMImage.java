/*
 * Stand-in for the share SDK's image (the SDK is served by no registry here): the image's URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
