/*
 * Response model with is_update, mustdownload and linkurl, exposed through getter and setter pairs
 * that keep the field spelling.
 */
package com.talrilio.sharehelperc.http;

public class HelperVersionResult {
    /**
     * Held as ints, not booleans, so callers compare numeric codes.
     */
    private int is_update;
    private int mustdownload;
    private String linkurl;

    public int getIs_update() {
        return is_update;
    }

    public void setIs_update(int is_update) {
        this.is_update = is_update;
    }

    public int getMustdownload() {
        return mustdownload;
    }

    public void setMustdownload(int mustdownload) {
        this.mustdownload = mustdownload;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }
}
