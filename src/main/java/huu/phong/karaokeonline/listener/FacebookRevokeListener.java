package huu.phong.karaokeonline.listener;

import com.facebook.t;

/**
 * Single-method callback that receives the completed revoke response, typed as t.
 */
public interface FacebookRevokeListener {

    void onCompleted(t response);
}
