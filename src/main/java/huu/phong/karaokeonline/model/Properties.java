/*
 * Holds the app's shared constants: integer codes for UI updates, activity results, permission
 * requests, friend states and upload content types, plus MIME type strings and pixel size limits.
 * Codes in different groups overlap (10 is both SHOW_HOME_QUERY_RETRY and MESSAGE_TYPE_TYPING, 12
 * both MESSAGE_TYPE_BLOCK and HIDE_METADATA_LOADING), so a value must be read against the group it
 * is compared with.
 */
package huu.phong.karaokeonline.model;

import huu.phong.karaokeonline.tools.Utils;

public interface Properties {
    String NO_SONG_ID = "0";
    String EMPTY = "";
    String HOME_QUERY = EMPTY;
    String FILE_PROVIDER_AUTHORITY = "huu.phong.karaokeonline.provider";

    int SHOW_PROGRESS_BAR = 1;
    int HIDE_PROGRESS_BAR = 2;
    int SHOW_MESSAGE = 3;
    int LIKE_ACTION = 0;
    int ADD_COMMENT = 2;
    int RELATED_CHANGED = 5;
    int UPDATE_POSITION = 6;
    int REQUEST_MARK = 0b1101111;
    int RESULT_GOTO_FAVORITE = 1;
    int RESULT_GOTO_PROFILE = 2;
    int RESULT_LIKE_SONG = 3;
    int RESULT_DISLIKE_SONG = 4;
    int RESULT_ADD_TO_FAVORITE = 5;
    int RESULT_GOTO_LEADER_BOARD = 6;
    int RESULT_UPLOAD_SCORE = 7;
    int RESULT_UPLOAD_RECORD = 8;
    int RESULT_LIKE_RECORD = 9;
    int RESULT_DISLIKE_RECORD = 10;
    int RESULT_LIKE_COMMENT_RECORD = 11;
    int RESULT_DISLIKE_COMMENT_RECORD = 12;
    int RESULT_ADD_COMMENT_RECORD = 13;
    int RESULT_DELETED_RECORD = 14;
    int RESULT_ACCOUNT_PHOTO = 15;
    int RESULT_TAKE_PHOTO = 16;
    int RESULT_GOTO_RECORD_OF_ME = 17;
    int RESULT_FOLLOW_ACCOUNT = 18;
    int RESULT_SEND_MESSAGE = 19;
    int SET_MAXIMUM_VALUE = 7;
    int SHOW_MEDIA_LOADING = 8;
    int HIDE_MEDIA_LOADING = 9;
    int SHOW_HOME_QUERY_RETRY = 10;
    /**
     * Message types start at 10, and MessagingService notifies only types below 10, so these three
     * types reach the app only as local broadcasts.
     */
    int MESSAGE_TYPE_TYPING = 10;
    int MESSAGE_TYPE_STOP_TYPING = 11;
    int MESSAGE_TYPE_BLOCK = 12;
    int SHOW_META_RETRY = 13;
    int SHOW_MEDIA_RETRY = 14;
    int SHOW_SEARCH_RETRY = 15;
    int HIDE_METADATA_LOADING = 12;
    int SHOW_LOADING_MORE = 16;
    int UPDATE_MARK_POSITION = 17;
    int UPDATE_RECORD_POSITION = 18;
    int UPDATE_BUFFERING_POSITION = 19;
    int MAX_WIDTH_UPLOAD_PHOTO = 1080;
    int MAX_HEIGHT_UPLOAD_PHOTO = 1080;
    String SONG_SCORE = "SONG_SCORE";
    String LEADER_BOARD = "LEADER_BOARD";
    String NOTIFICATION = "NOTIFICATION";
    String STATE = "state";
    String AUDIO_MP3 = "audio/mp3";
    String IMAGE_JPEG = "image/jpg";
    /**
     * These three are not compile-time constants: each is computed by Utils.convertDpToPixel once,
     * when the interface is first initialized, and then stays fixed.
     */
    int MAX_IMAGE_SIZE = Utils.convertDpToPixel(200);
    int MAX_STICKER_SIZE = Utils.convertDpToPixel(100);
    /**
     * Sticker uses this bound when a sticker's own size field is 0.
     */
    int DEFAULT_STICKER_SIZE = Utils.convertDpToPixel(48);
    int REQUEST_RECORD_AUDIO = 113;
    int REQUEST_USING_CAMERA = 114;
    int REQUEST_WRITE_EXTERNAL_STORAGE = 0x73;
    int REQUEST_READ_EXTERNAL_STORAGE = 0x74;
    int TYPE_SEARCH = 1;
    int TYPE_LIST = 2;

    int FRIEND_STATUS_NO_CHANGE = 0;
    int FRIEND_STATUS_REQUEST = 1;
    int FRIEND_STATUS_ACCEPT = 2;
    int FRIEND_STATUS_DISAGREE = 8;
    int FRIEND_STATUS_BLOCK = 4;

    int CONTENT_TYPE_AUDIO = 0;
    int CONTENT_TYPE_AVATAR = 1;
    int CONTENT_TYPE_COVER = 2;
    int CONTENT_TYPE_MESSAGE_IMAGE = 3;
    int CONTENT_TYPE_COMMENT_IMAGE = 4;
}
