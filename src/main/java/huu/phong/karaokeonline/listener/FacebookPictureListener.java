/*
 * Single-method callback that is handed a FacebookPicture through onCompleted.
 */
package huu.phong.karaokeonline.listener;

import huu.phong.karaokeonline.model.FacebookPicture;

public interface FacebookPictureListener {

    void onCompleted(FacebookPicture picture);
}
