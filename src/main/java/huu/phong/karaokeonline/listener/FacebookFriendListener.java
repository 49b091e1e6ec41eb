/*
 * Single-method callback that is handed a FacebookFriends object through onCompleted.
 */
package huu.phong.karaokeonline.listener;

import huu.phong.karaokeonline.model.FacebookFriends;

public interface FacebookFriendListener {

    void onCompleted(FacebookFriends facebookFriends);
}
