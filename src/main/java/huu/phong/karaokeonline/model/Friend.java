/*
 * Conversation entry that adds a friend id and counts to Message; equality compares only the
 * friend string and ignores every inherited message field.
 */
package huu.phong.karaokeonline.model;

public class Friend extends Message {
    public String friend;
    public int friendType, numberOfMessage;

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == null) {
            result = false;
        } else if (o == this) {
            result = true;
        } else if (o instanceof Friend) {
            Friend friend = (Friend) o;
            result = this.friend.equals(friend.friend);
        } else {
            result = false;
        }
        return result;
    }
}
