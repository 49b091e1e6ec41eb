// Stand-in for the support library's MenuBuilder under its short name (the code only tests a
// Menu against it and calls c(boolean) on it).
package android.support.v7.view.menu;

public class h {

    private boolean mOptionalIconsVisible;

    /** Whether optional icons show. */
    public void c(boolean visible) {
        mOptionalIconsVisible = visible;
    }
}
