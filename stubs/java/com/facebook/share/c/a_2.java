// Stand-in for the Facebook SDK's ShareDialog. No Facebook app or share service exists here, so
// showing it opens nothing.
package com.facebook.share.c;

import android.app.Activity;
import android.app.Fragment;

import com.facebook.share.b.f;

public class a_2 {

    public static void a(Activity activity, f content) {
    }

    public static void a(Fragment fragment, f content) {
    }
}
