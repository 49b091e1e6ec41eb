/*
 * Plain holder for a notification's ids, accounts, message text, time, action code and flags.
 */
package huu.phong.karaokeonline.model;

public class Notification {
    public String avatar, account, fromAccount, toAccount, commentId, parentId, message, songId;
    public long addedTime, notificationId;
    public int action;
    public boolean notified, read;
}
