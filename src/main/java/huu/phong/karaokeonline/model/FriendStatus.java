/*
 * Two flags and two type codes. needUpdate is true unless both follow each other, and only when
 * either type is 0; showBlock needs a mutual follow or both types equal to 2.
 */
package huu.phong.karaokeonline.model;

public class FriendStatus {
    public boolean followed, friendFollowed;
    public int friendType, hostType;

    public boolean needUpdate() {
        return !(followed && friendFollowed) && (friendType == 0 || hostType == 0);
    }

    public boolean showBlock() {
        return (followed && friendFollowed) || (friendType == 2 && hostType == 2);
    }
}
