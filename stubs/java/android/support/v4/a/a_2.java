// Stand-in for the support library's ActivityCompat (permission calls) on the framework Activity.
package android.support.v4.a;

import android.app.Activity;

public class a_2 {

    /** Whether to show why the permission is needed. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks for the permissions; the answer arrives in onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
