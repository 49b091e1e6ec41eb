// Stand-in for Glide's entry point (Glide.with) under the short name the app uses; hands every call to real Glide 4.8.0.
package com.bumptech.glide;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.view.View;

public final class c_2 {

    public static j a(Activity activity) {
        return new j(Glide.with(activity));
    }

    public static j a(Fragment fragment) {
        return new j(Glide.with(fragment));
    }

    public static j a(android.support.v4.app.DialogFragment dialog) {
        return new j(Glide.with(dialog.getActivity()));
    }

    public static j a(View view) {
        return new j(Glide.with(view));
    }

    public static j b(Context context) {
        return new j(Glide.with(context));
    }
}
