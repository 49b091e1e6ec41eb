/*
 * Single-method callback that is handed a FacebookAccount through onCompleted.
 */
package huu.phong.karaokeonline.listener;

import huu.phong.karaokeonline.model.FacebookAccount;

public interface FacebookAccountListener {

    void onCompleted(FacebookAccount facebookAccount);
}
