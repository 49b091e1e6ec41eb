// Stand-in for the Facebook SDK's ShareDialog. No Facebook app exists here: the share screen belongs to
// the service, so showing the dialog starts it for result (request code 64207, the SDK's share code)
// with the action "com.facebook.share.SHARE" and the link in the String extra "link"; the phone stand-in
// answers it as the person sharing or backing out.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    private static final int SHARE_REQUEST = 64207;

    public static void show(Activity activity, ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra("link", String.valueOf(content.getContentUrl())), SHARE_REQUEST);
    }

    public static void show(Fragment fragment, ShareLinkContent content) {
        show(fragment.getActivity(), content);
    }
}
