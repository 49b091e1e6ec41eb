/*
 * Integer codes for notification actions, kept as constants; the values jump from 5 to 20 and then
 * to 80.
 */
package huu.phong.karaokeonline.model;

public class ActionType {
    public final static int
            LIKE_RECORD = 1,
            COMMENT_RECORD = 2,
            REPLY_COMMENT = 3,
            LIKE_COMMENT_RECORD = 4,
            NEW_RECORD = 5,
            NEW_MESSAGE = 20,
            FOLLOW = 80,
            UPDATE_NOTIFICATION = 81;
}
