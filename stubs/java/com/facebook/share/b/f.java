// Stand-in for the Facebook SDK's ShareLinkContent (and its Builder a_2): the link to share.
package com.facebook.share.b;

import android.net.Uri;

public class f {

    private final Uri contentUrl;

    private f(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class a_2 {

        private Uri contentUrl;

        public a_2 a(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public f a() {
            return new f(contentUrl);
        }
    }
}
