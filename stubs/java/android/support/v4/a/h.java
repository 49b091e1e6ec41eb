// Stand-in for the support library's DialogFragment: a plain class driving a framework
// DialogFragment (its peer) and forwarding the peer's lifecycle to itself.
package android.support.v4.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h {

    private final Peer mPeer = new Peer();
    private n mChildManager;

    public h() {
        mPeer.mOwner = this;
    }

    public void show(n manager, String tag) {
        mPeer.show(manager.getFrameworkManager(), tag);
    }

    public void dismiss() {
        mPeer.dismiss();
    }

    public void dismissAllowingStateLoss() {
        mPeer.dismissAllowingStateLoss();
    }

    public void setStyle(int style, int theme) {
        mPeer.setStyle(style, theme);
    }

    public void setCancelable(boolean cancelable) {
        mPeer.setCancelable(cancelable);
    }

    public Activity getActivity() {
        return mPeer.getActivity();
    }

    public Context getContext() {
        return mPeer.getContext();
    }

    public final String getString(int resId) {
        return mPeer.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return mPeer.getString(resId, formatArgs);
    }

    public n getChildFragmentManager() {
        if (mChildManager == null) {
            mChildManager = new n(mPeer.getChildFragmentManager());
        }
        return mChildManager;
    }

    public void startActivity(Intent intent) {
        mPeer.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mPeer.startActivityForResult(intent, requestCode);
    }

    public void onCreate(Bundle savedInstanceState) {
        mPeer.superOnCreate(savedInstanceState);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mPeer.superOnCreateDialog(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
        mPeer.superOnResume();
    }

    public void onDestroy() {
        mPeer.superOnDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mPeer.superOnSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The framework DialogFragment behind an h. Each lifecycle call goes to the owner, whose
     * default hands it back to the framework class.
     */
    public static class Peer extends DialogFragment {

        h mOwner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            mOwner.onCreate(savedInstanceState);
        }

        void superOnCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mOwner.onCreateDialog(savedInstanceState);
        }

        Dialog superOnCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mOwner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            mOwner.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onResume() {
            mOwner.onResume();
        }

        void superOnResume() {
            super.onResume();
        }

        @Override
        public void onDestroy() {
            mOwner.onDestroy();
        }

        void superOnDestroy() {
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            mOwner.onSaveInstanceState(outState);
        }

        void superOnSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mOwner.onActivityResult(requestCode, resultCode, data);
        }
    }
}
