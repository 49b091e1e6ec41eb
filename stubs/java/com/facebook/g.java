// Stand-in for the Facebook SDK's FacebookCallback.
package com.facebook;

public interface g<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(j error);
}
