/*
 * Response model for the article list, using public fields. ContentListAdapter reads the title of
 * each entry.
 */
package com.talrilio.sharehelperc.http;

import java.util.List;

public class ContentListResult {
    public List<ContentListBean> data;

    public static class ContentListBean {
        public int id;
        public String title;
        public String description;
        public String thumb;
        public String url;
        public String share_url;
        public String path;
        public String url1;
    }
}
