// Stand-in for the support library's InputConnectionCompat: wraps an InputConnection so that
// committed rich content (a keyboard image) reaches a listener.
package android.support.e.a.a;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public class b_2 {

    /** Flag: the receiver must ask for read permission on the content URI. */
    public static final int a = InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;

    /** Wraps the connection so that commitContent goes to the listener. */
    public static InputConnection a(InputConnection connection, EditorInfo editorInfo, final d listener) {
        return new InputConnectionWrapper(connection, false) {
            @Override
            public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
                return listener.onCommitContent(new c(inputContentInfo), flags, opts);
            }
        };
    }

    /** Receives committed content. */
    public interface d {
        boolean onCommitContent(c inputContentInfo, int flags, Bundle opts);
    }
}
