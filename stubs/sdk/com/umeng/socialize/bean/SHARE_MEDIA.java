/*
 * Stand-in for the share SDK's platform list (the SDK is served by no registry here):
 * only the platforms the app shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
