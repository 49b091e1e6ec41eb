// Stand-in for the support library's InputContentInfoCompat, wrapping the framework
// InputContentInfo.
package android.support.e.a.a;

import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public class c {

    private final InputContentInfo mInfo;

    public c(InputContentInfo info) {
        mInfo = info;
    }

    /** The content URI. */
    public Uri a() {
        return mInfo.getContentUri();
    }

    /** The link URI, or null. */
    public Uri b() {
        return mInfo.getLinkUri();
    }

    /** Asks for read permission on the content URI. */
    public void c() {
        mInfo.requestPermission();
    }

    /** Gives the permission back. */
    public void d() {
        mInfo.releasePermission();
    }
}
