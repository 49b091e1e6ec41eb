/*
 * String keys shared across the model; Message.from uses them to read Intent extras. Each constant
 * is a key name, not a value. Several constants differ from their field names, so look up the key
 * string rather than assuming it.
 */
package huu.phong.karaokeonline.model;

public interface Fields {
    String USER_ID = "user";
    String NAME = "name";
    String AVATAR = "avatar";
    String COMMENT_ID = "commentId";
    String ADDED_TIME = "addedTime";
    String ACCOUNT = "account";
    String TYPE = "type";
    String WIDTH = "width";
    String HEIGHT = "height";
    String SONG_ID = "songId";
    String MESSAGE_ID = "messageId";
    String MESSAGE_TYPE = "messageType";
    String FROM_ACCOUNT = "fromAccount";
    String TO_ACCOUNT = "toAccount";
    String NOTIFICATION_ID = "notificationId";
    String PARENT_ID = "parentId";
    String ACTION = "action";
    String MARK_SEEN = "markSeen";
    /**
     * The key is "id", not "account"; ACCOUNT uses "account".
     */
    String ACCOUNT_ID = "id";
    String MESSAGE = "message";
    String PHOTO_LINK = "photoLink";
    String ACCOUNT_NAME = "accountName";
    String NUMBER_OF_NOTIFICATION = "numberOfNotification";
    String NUMBER_OF_MESSAGE = "numberOfMessage";
    String SEEN = "seen";
    String SELECT_TAB = "selectTab";
}
