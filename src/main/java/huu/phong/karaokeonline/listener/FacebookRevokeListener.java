package huu.phong.karaokeonline.listener;

import com.facebook.GraphResponse;

/**
 * Single-method callback that receives the completed revoke response, typed as GraphResponse.
 */
public interface FacebookRevokeListener {

    void onCompleted(GraphResponse response);
}
