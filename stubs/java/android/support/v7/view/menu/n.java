// Stand-in for the support library's MenuPopupHelper under its short name (the code only tests a
// popup against it and calls setForceShowIcon on it).
package android.support.v7.view.menu;

public class n {

    private boolean mForceShowIcon;

    public void setForceShowIcon(boolean forceShow) {
        mForceShowIcon = forceShow;
    }
}
