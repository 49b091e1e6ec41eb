/*
 * Holds a user's profile fields and counters; getAllNotification sums notifications and messages,
 * and the message count is never decremented below zero.
 */
package huu.phong.karaokeonline.model;

public class Account {
    public String id, fullName, avatar, cover, profile, email, gender, instanceId;
    public long signupTime, numberOfFollow, numberOfFollowed,  numberOfRecord;
    public int notification, numberOfMessage;
    public boolean facebookAccount, banned, followed;

    public int getAllNotification() {
        return notification + numberOfMessage;
    }

    public void decreaseNumberOfMessage() {
        // A zero count stays at zero, so repeated calls cannot make it negative.
        if (this.numberOfMessage != 0) {
           -- this.numberOfMessage;
        }
    }
}
