// Stand-in for the support library's AlertDialog and its Builder, on the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        /** Title. */
        public a a(int titleId) {
            setTitle(titleId);
            return this;
        }

        /** Message. */
        public a b(int messageId) {
            setMessage(messageId);
            return this;
        }

        /** Positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        /** Neutral button. */
        public a c(int textId, DialogInterface.OnClickListener listener) {
            setNeutralButton(textId, listener);
            return this;
        }

        /** Icon. */
        public a c(int iconId) {
            setIcon(iconId);
            return this;
        }

        /** Shows the dialog. */
        public AlertDialog c() {
            return show();
        }
    }

    /** The same builder under its second name. */
    public static class a_2 extends a {

        public a_2(Context context) {
            super(context);
        }
    }
}
