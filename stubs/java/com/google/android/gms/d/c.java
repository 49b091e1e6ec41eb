// Stand-in for Google Play services' OnCompleteListener.
package com.google.android.gms.d;

public interface c<TResult> {

    void onComplete(g<TResult> task);
}
