// Stand-in for the support library's LocalBroadcastManager: an in-process list of receivers,
// delivered to on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class d {

    private static d sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final List<IntentFilter> mFilters = new ArrayList<>();

    private d(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** The one instance of the process. */
    public static d a(Context context) {
        synchronized (d.class) {
            if (sInstance == null) {
                sInstance = new d(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /** Registers the receiver for the filter. */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(receiver);
            mFilters.add(filter);
        }
    }

    /** Unregisters every registration of the receiver. */
    public void a(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int k = mReceivers.size() - 1; k >= 0; k--) {
                if (mReceivers.get(k) == receiver) {
                    mReceivers.remove(k);
                    mFilters.remove(k);
                }
            }
        }
    }

    /** Sends the intent to the receivers whose filter matches; true when there was one. */
    public boolean a(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (int k = 0; k < mReceivers.size(); k++) {
                if (mFilters.get(k).match(intent.getAction(), intent.resolveTypeIfNeeded(mContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcast") >= 0) {
                    targets.add(mReceivers.get(k));
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (mReceivers) {
                        registered = mReceivers.contains(receiver);
                    }
                    if (registered) {
                        receiver.onReceive(mContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
