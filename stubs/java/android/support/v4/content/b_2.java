// Stand-in for the support library's ContextCompat, on the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class b_2 {

    /** The drawable of the given id. */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }

    /** Whether the permission is granted (PackageManager.PERMISSION_GRANTED or _DENIED). */
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
