/*
 * Plain holder for a single friend entry, keeping only its id.
 */
package huu.phong.karaokeonline.model;

public class FacebookFriendData {
    public String id;
}
