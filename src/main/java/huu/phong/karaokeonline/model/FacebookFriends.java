/*
 * Plain holder wrapping an array of FacebookFriendData entries.
 */
package huu.phong.karaokeonline.model;

public class FacebookFriends {
    public FacebookFriendData[] data;
}
