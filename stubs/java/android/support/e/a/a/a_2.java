// Stand-in for the support library's EditorInfoCompat (the one call the code makes).
package android.support.e.a.a;

import android.view.inputmethod.EditorInfo;

public class a_2 {

    /** Sets the MIME types the editor accepts as rich content. */
    public static void a(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
