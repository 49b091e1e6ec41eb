// Stand-in for the Facebook SDK's ShareDialog. No share service exists here: showing it hands the link
// to the Facebook app's share screen (another app, which the phone shows as waiting).
package com.facebook.share.c;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.share.b.f;

public class a_2 {

    public static void a(Activity activity, f content) {
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl())));
    }

    public static void a(Fragment fragment, f content) {
    }
}
