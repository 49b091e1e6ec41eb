/*
 * Tests the account and social flows by driving the app with text commands through run, setting up
 * or reading the service's data through call, and feeding in pushes built as "push action=..."
 * commands. Login, sign-up, inbox, chat, message requests and notifications are each checked both
 * on screen and in the service's JSON. Small helpers turn a service message into its push command,
 * build typing pushes, write picture files for the gallery answer and read the size of images the
 * service serves. Several tests end by calling serviceDown and checking that a failed reload shows
 * its error with the spinner stopped.
 */
package huu.phong.karaokeonline;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import huu.phong.karaokeonline.setting.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account and social jobs, from the app's start through the phone. */
public class SocialTest extends AppCase {

    /**
     * LAN, MINH and BANNED are logged into or messaged here without any signUp call, so the
     * service's data must already hold them; HOA is created either by signUp or by its first
     * login.
     */
    static final String LAN = "100000000000000001", MINH = "100000000000000002", BANNED = "100000000000000005";
    static final String HOA = "200000000000000009";

    private String googleLogin(String id, String name) {
        return run("tap loginWithGoogle", "answer ok id=" + id + " displayName=" + name.replace(' ', '+')
                + " email=" + id + "@example.com", "wait");
    }

    /** Another person signs up with their own client. */
    private void signUp(String id, String name) {
        // All nine arguments go over as strings, the flag as the text "false"; this is the same
        // createAccount that SingingTest calls directly on KaraokeOnlineAPI.
        call("createAccount", id, name, "", "", "", "false", "", "", "");
    }

    /** A push of a chat message as the service sends it for a message it holds. */
    private String pushOf(String messageJson) {
        // Rebuilds the message JSON the service returns as an action 20 push, with the eleven keys
        // in a fixed order and spaces in values turned into '+'. If the JSON lacks any of these
        // keys, m.get returns null and getAsString throws, so the service's reply must carry all
        // eleven; "are you there" becomes message=are+you+there.
        JsonObject m = JsonParser.parseString(messageJson).getAsJsonObject();
        StringBuilder sb = new StringBuilder("push action=20");
        for (String key : new String[]{"messageId", "fromAccount", "toAccount", "name", "avatar", "message", "type",
                "width", "height", "addedTime", "seen"}) {
            sb.append(' ').append(key).append('=').append(m.get(key).getAsString().replace(' ', '+'));
        }
        return sb.toString();
    }

    /**
     * Gson's JsonObject.get returns null for an absent member, which the logout test relies on to
     * check that instanceId was removed.
     */
    private JsonObject account(String id) {
        return JsonParser.parseString(call("getAccount", id)).getAsJsonObject();
    }

    @Test
    public void googleLoginRegistersAccountAndReplaysTheGate() {
        // A logged-out tap on the account button opens login; after the Google answer the account
        // screen shows, and the stored account id, the service's fullName and the service's
        // instanceId must all match what the app holds.
        String screen = run("tap accountButton");
        assertTrue(screen, screen.contains("== LoginActivity =="));
        screen = googleLogin(HOA, "Hoa Vu");
        assertTrue(screen, screen.contains("== AccountActivity =="));
        assertTrue(screen, screen.contains("No notifications"));
        assertEquals(HOA, Setting.getInstance().getAccountId());
        JsonObject acc = account(HOA);
        assertEquals("Hoa Vu", acc.get("fullName").getAsString());
        // the new instance token went to the service through the messaging service's onNewToken
        assertNotNull(Setting.getInstance().getInstanceId());
        assertEquals(Setting.getInstance().getInstanceId(), acc.get("instanceId").getAsString());
    }

    @Test
    public void facebookLoginBannedAndCancelled() {
        // A cancelled Google answer fails the login, the banned id is refused and leaves nobody
        // logged in, and a cancelled Facebook answer is reported separately; the last Facebook
        // answer carries a link that the service stores as profile.
        String screen = run("tap accountButton", "tap loginWithGoogle", "answer cancel");
        assertTrue(screen, screen.contains("Login failed"));
        screen = googleLogin(BANNED, "Quang Vo");
        assertTrue(screen, screen.contains("This account is banned"));
        assertFalse(Setting.getInstance().isLogged());
        screen = run("tap loginWithFacebook", "answer cancel");
        assertTrue(screen, screen.contains("Login cancelled"));
        screen = run("tap loginWithFacebook", "answer ok id=300000000000000007 name=Kim+Do email=kim.do@example.com"
                + " gender=female link=http://127.0.0.1/fb/kim", "wait");
        assertTrue(screen, screen.contains("== AccountActivity =="));
        JsonObject acc = account("300000000000000007");
        assertTrue(acc.get("facebookAccount").getAsBoolean());
        assertEquals("http://127.0.0.1/fb/kim", acc.get("profile").getAsString());
        assertTrue(Setting.getInstance().isFacebook());
    }

    @Test
    public void logoutAndDisconnectClearTheAccount() {
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        // Both leaving paths, logout and disconnect, must leave the service's account with no
        // instanceId member at all: an explicit JSON null would come back as JsonNull, not null,
        // and fail the == null checks.
        assertNotNull(account(HOA).get("instanceId"));
        String screen = run("tap logoutButton");
        assertTrue(screen, screen.contains("Do you want to log out?"));
        screen = run("tap OK", "wait");
        assertTrue(screen, screen.contains("== KaraokeActivity =="));
        assertFalse(Setting.getInstance().isLogged());
        assertTrue(account(HOA).get("instanceId") == null);

        // This Facebook answer gives only id and name; disconnecting must also drop the SDK's
        // current access token.
        run("tap accountButton", "tap loginWithFacebook", "answer ok id=300000000000000007 name=Kim+Do", "wait");
        assertNotNull(com.facebook.AccessToken.getCurrentAccessToken());
        screen = run("menu revoke_action");
        assertTrue(screen, screen.contains("Do you want to disconnect the app from your account?"));
        screen = run("tap OK", "wait");
        assertTrue(screen, screen.contains("== KaraokeActivity =="));
        assertFalse(Setting.getInstance().isLogged());
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
        assertTrue(account("300000000000000007").get("instanceId") == null);
    }

    /** A picture in the phone's storage, as the gallery would hand it over. */
    private String picture(int width, int height) {
        // Writes a solid-colour ARGB_8888 bitmap of the asked size as a lossless PNG in a temp
        // file removed when the JVM exits, and returns its path for an "answer ok data=" command.
        // The IOException is rethrown unchecked so the helper can sit inside the command strings.
        try {
            java.io.File file = java.io.File.createTempFile("picture", ".png");
            file.deleteOnExit();
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3366CC);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int[] imageSize(String url) {
        // If ImageIO cannot decode the stream, read returns null and getWidth throws a
        // NullPointerException, failing the test.
        try (java.io.InputStream in = new URL(url).openStream()) {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(in);
            return new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void myProfileEditsAvatarAndCoverAndRefreshes() {
        run("tap accountButton");
        googleLogin(LAN, "Lan Tran");
        String screen = run("tab tabs 0");
        assertTrue(screen, screen.contains("[accountName] Lan Tran"));
        assertTrue(screen, screen.contains("[numberOfFollowed] 2"));
        assertTrue(screen, screen.contains("[numberOfRecord] 2"));
        screen = run("tap numberOfRecord", "wait");
        assertTrue(screen, screen.contains("[listRecord] list of 2"));
        assertTrue(screen, screen.contains("Night Sky Letter"));

        // The same 600x500 picture comes back as a 400x400 avatar and a 1080x600 cover, each at a
        // .jpg URL with a ?t= number; the avatar URL must also be what Setting holds.
        run("tab tabs 0", "tap editAvatar");
        screen = run("answer ok data=" + picture(600, 500), "wait");
        String avatar = account(LAN).get("avatar").getAsString();
        assertTrue(avatar, avatar.matches(".*/avatars/.*\\.jpg\\?t=\\d+"));
        assertEquals(avatar, Setting.getInstance().getAccountAvatar());
        assertEquals(400, imageSize(avatar)[0]);
        assertEquals(400, imageSize(avatar)[1]);
        run("tap editCover", "answer ok data=" + picture(600, 500), "wait");
        String cover = account(LAN).get("cover").getAsString();
        assertTrue(cover, cover.matches(".*/covers/.*\\.jpg\\?t=\\d+"));
        assertEquals(1080, imageSize(cover)[0]);
        assertEquals(600, imageSize(cover)[1]);

        // Following your own account is refused on screen; a follow made by another id through the
        // service only shows after a pull-to-refresh, taking the count from 2 to 3.
        screen = run("tap numberOfFollowed");
        assertTrue(screen, screen.contains("You cannot follow your own account"));
        call("follow", "100000000000000004", LAN, "true");
        screen = run("refresh refreshList", "wait");
        assertTrue(screen, screen.contains("[numberOfFollowed] 3"));

        // with the service down a new cover cannot be sent: the upload's progress goes away
        serviceDown();
        screen = run("tap editCover", "answer ok data=" + picture(600, 500), "wait");
        assertTrue(screen, screen.contains("Could not save the photo"));
        assertFalse(spinning("refreshList"));
    }

    @Test
    public void anotherUsersProfileFollowReportAndMessage() {
        // Following while logged out goes through login and then completes the follow on return, 2
        // to 3 and followed true on the service; a second tap unfollows back to 2 and false.
        String screen = run("tap showAudioList", "row audioList 0", "tap gotoAuthor", "wait");
        assertTrue(screen, screen.contains("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[accountName] Lan Tran"));
        assertTrue(screen, screen.contains("[numberOfFollowed] 2"));
        screen = run("tap numberOfFollowed");
        assertTrue(screen, screen.contains("== LoginActivity =="));
        screen = googleLogin(HOA, "Hoa Vu");
        assertTrue(screen, screen.contains("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[numberOfFollowed] 3"));
        assertTrue(screen, screen.contains("You now follow Lan Tran"));
        assertTrue(call("getRelation", LAN, HOA).contains("\"followed\":true"));
        screen = run("tap numberOfFollowed", "wait");
        assertTrue(screen, screen.contains("[numberOfFollowed] 2"));
        assertTrue(call("getRelation", LAN, HOA).contains("\"followed\":false"));

        run("menu report_action");
        screen = run("tap OK", "wait");
        assertTrue(screen, screen.contains("Account reported"));
        screen = run("tap sendMessage", "wait");
        assertTrue(screen, screen.contains("== MessageActivity =="));
        assertTrue(screen, screen.contains("Lan Tran"));
        assertTrue(screen, screen.contains("No messages"));
    }

    @Test
    public void inboxPagesRefreshesAndBumpsIncoming() {
        // Ids 400000000000000010 to 400000000000000035 are 26 friends with one message each. The
        // first page holds 25 rows, newest first, so Friend 35 is row 0; swiping down loads the
        // 26th, Friend 10, and the unread badge shows 9+.
        signUp(HOA, "Hoa Vu");
        for (int i = 10; i < 36; i++) {
            signUp("4000000000000000" + i, "Friend " + i);
            call("sendMessage", "4000000000000000" + i, HOA, "hi from " + i, "0", "0", "0");
        }
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        String screen = run("tab tabs 2");
        assertTrue(screen, screen.contains("[numberOfMessage] 9+"));
        assertTrue(screen, screen.contains("[listFriend] list of 25"));
        assertTrue(screen, screen.contains("row 0: [accountName] Friend 35 | [lastMessage] hi from 35 | [numberOfMessage] 1"));
        screen = run("swipe listFriend 8", "wait");
        assertTrue(screen, screen.contains("[listFriend] list of 26"));
        assertTrue(screen, screen.contains("[accountName] Friend 10 | [lastMessage] hi from 10"));

        // A push from a sender not in the loaded list leaves the count at 26, while a push from
        // Friend 20 moves that row to the top with two unread. A refresh then reloads only the
        // first page of 25, with Friend 20 and then the other sender on top.
        screen = run(pushOf(call("sendMessage", LAN, HOA, "are you there", "0", "0", "0")));
        // a message from someone not in the list waits for the next load
        assertTrue(screen, screen.contains("[listFriend] list of 26"));
        screen = run(pushOf(call("sendMessage", "400000000000000020", HOA, "me again", "0", "0", "0")), "swipe listFriend -8");
        assertTrue(screen, screen.contains("row 0: [accountName] Friend 20 | [lastMessage] me again | [numberOfMessage] 2"));
        screen = run("refresh refreshList", "wait");
        assertTrue(screen, screen.contains("[listFriend] list of 25"));
        assertTrue(screen, screen.contains("row 0: [accountName] Friend 20 | [lastMessage] me again | [numberOfMessage] 2"));
        assertTrue(screen, screen.contains("row 1: [accountName] Lan Tran | [lastMessage] are you there | [numberOfMessage] 1"));

        screen = run("row listFriend 0", "wait");
        assertTrue(screen, screen.contains("== MessageActivity =="));
        assertTrue(screen, screen.contains("Friend 20"));
        assertTrue(screen, screen.contains("me again"));

        // a refresh that fails shows the error alone, its spinner stopped
        run("back", "wait");
        serviceDown();
        screen = run("refresh refreshList", "wait");
        // Either of the two forms the screen dump may use for the reloadFriend view passes.
        assertTrue(screen, screen.contains("(reloadFriend)") || screen.contains("[reloadFriend]"));
        assertFalse(spinning("refreshList"));
    }

    @Test
    public void messagesSentOfflineWaitAndGoOutOnceOnline() {
        run("tap showAudioList", "wait", "row audioList 0", "tap gotoAuthor", "wait", "tap numberOfFollowed");
        googleLogin(MINH, "Minh Pham");
        run("tap sendMessage", "wait");
        serviceDown();
        // Twelve messages typed while the service is down; once it is back and one more character
        // is typed, the service must hold both the first and the twelfth.
        for (int i = 1; i <= 12; i++) run("type messageContent offline" + i, "tap sendMessage", "wait");
        serviceUp();
        run("type messageContent x", "wait");
        String held = call("getMessage", MINH, LAN, "");
        assertTrue(held, held.contains("\"message\":\"offline1\"") && held.contains("\"message\":\"offline12\""));
    }

    @Test
    public void inboxRowKeepsItsAvatarAfterAnotherRowsAvatarFailed() {
        // Friends 10 to 29 each send one message, so Friend 29 is newest and sits at row 0, the
        // row whose avatar URL is pointed at a missing file.
        signUp(HOA, "Hoa Vu");
        for (int i = 10; i < 30; i++) {
            signUp("4000000000000000" + i, "Friend " + i);
            call("sendMessage", "4000000000000000" + i, HOA, "hi from " + i, "0", "0", "0");
        }
        // the newest friend's avatar is gone from the service
        call("updateAvatar", "400000000000000029", server.url() + "/files/img/avatar/gone.png");
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        run("tab tabs 2", "refresh refreshList");
        waitFor("row 0: [accountName] Friend 29");
        swipeKeepsRowPicture("listFriend", 2, 0, R.id.avatar);
    }

    /** A typing push (10 start, 11 stop) from a friend, as the service relays it. */
    private String typingPush(String from, String to, int type) {
        // The placeholder fields fill out the same eleven keys pushOf sends, with messageId 0 and
        // the current time as addedTime.
        return "push action=20 messageId=0 fromAccount=" + from + " toAccount=" + to + " name=x avatar=x message=x type="
                + type + " width=0 height=0 addedTime=" + System.currentTimeMillis() + " seen=0";
    }

    @Test
    public void chatPagesSendsTextStickerPhotoAndTakesPushes() {
        signUp(HOA, "Hoa Vu");
        // Thirty messages m1 to m30: the first page shows 25 with m30 at row 0, and swiping up
        // three rows loads the other five, making 30.
        for (int i = 1; i <= 30; i++) call("sendMessage", LAN, HOA, "m" + i, "0", "0", "0");
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        String screen = run("tab tabs 2", "row listFriend 0", "wait");
        assertTrue(screen, screen.contains("[AppCompatTextView] Lan Tran"));
        assertTrue(screen, screen.contains("[listMessage] list of 25 |   row 0: [message] m30"));
        screen = run("swipe listMessage 3", "wait");
        assertTrue(screen, screen.contains("[listMessage] list of 30"));
        assertTrue(screen, screen.contains("[message] m1"));

        screen = run("swipe listMessage -6", "type messageContent hello", "tap sendMessage", "wait");
        assertTrue(screen, screen.contains("row 0: [listMessage] list of 1 |   row 0: [message] hello"));
        // The order matters for the checks below: the service lists newest first, so the photo
        // (type 1, kept at its full 800 width) is message 0 and the sticker from row 2 (type 3,
        // ending 1003.png) is message 1; the text went out as type 0.
        run("tap sendMessage", "row listSticker 2", "wait");
        run("tap selectPhoto", "tap From the gallery", "grant", "answer ok data=" + picture(800, 600), "wait");
        String held = call("getMessage", HOA, LAN, "");
        JsonObject photo = JsonParser.parseString(held).getAsJsonObject().getAsJsonArray("messages").get(0).getAsJsonObject();
        JsonObject sticker = JsonParser.parseString(held).getAsJsonObject().getAsJsonArray("messages").get(1).getAsJsonObject();
        assertEquals(1, photo.get("type").getAsInt());
        assertEquals(800, imageSize(photo.get("message").getAsString())[0]);
        assertEquals(3, sticker.get("type").getAsInt());
        assertTrue(sticker.get("message").getAsString().endsWith("/img/sticker/1003.png"));
        assertTrue(held.contains("\"message\":\"hello\",\"type\":0"));

        // A typing start adds one row (2 to 3) and a stop removes it again; a real message then
        // lands in a new group at row 0, and leaving the chat must bring the service's unread
        // count for the account to 0.
        screen = run(typingPush(LAN, HOA, 10));
        assertTrue(screen, screen.contains("[listMessage] list of 3"));
        screen = run(typingPush(LAN, HOA, 11));
        assertTrue(screen, screen.contains("[listMessage] list of 2"));
        screen = run(pushOf(call("sendMessage", LAN, HOA, "nice photo", "0", "0", "0")));
        assertTrue(screen, screen.contains("row 0: [listMessage] list of 1 |   row 0: [message] nice photo"));
        screen = run("back");
        assertTrue(screen, screen.contains("== AccountActivity =="));
        assertEquals(0, account(HOA).get("numberOfMessage").getAsInt());
    }

    /** Another person's client starts a conversation: a message request, then the message. */
    private void request(String from, String to, String text) {
        call("setType", from, to, "2", "1");
        call("sendMessage", from, to, text, "0", "0", "0");
    }

    /**
     * Returns the service's status JSON for the pair; the tests read friendType from it: 2 after
     * agree or unblock, 4 after block, 8 after disagree.
     */
    private String relation(String me, String friend) {
        return call("getStatus", me, friend);
    }

    @Test
    public void messageRequestAcceptDeclineBlockUnblock() {
        signUp(HOA, "Hoa Vu");
        // The request from LAN is sent last, so it is row 0 of the inbox and MINH's is row 1.
        request(MINH, HOA, "hello from Minh");
        request(LAN, HOA, "hello from Lan");
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        String screen = run("tab tabs 2", "row listFriend 0", "wait");
        assertTrue(screen, screen.contains("hello from Lan"));
        assertTrue(screen, screen.contains("[agree] "));
        screen = run("tap agree", "wait");
        assertFalse(screen, screen.contains("[agree] "));
        assertTrue(relation(HOA, LAN).contains("\"friendType\":2"));

        screen = run("back", "row listFriend 0", "wait");
        assertFalse(screen, screen.contains("[agree] "));
        screen = run("menu block_action", "wait");
        assertTrue(relation(HOA, LAN).contains("\"friendType\":4"));
        screen = run("back", "row listFriend 0", "wait");
        screen = run("menu unblock_action", "wait");
        assertTrue(relation(HOA, LAN).contains("\"friendType\":2"));
        run("menu block_action", "wait");
        assertTrue(relation(HOA, LAN).contains("\"friendType\":4"));

        screen = run("back", "row listFriend 1", "wait");
        assertTrue(screen, screen.contains("hello from Minh"));
        screen = run("tap disagree", "wait");
        assertTrue(screen, screen.contains("== AccountActivity =="));
        assertTrue(relation(HOA, MINH).contains("\"friendType\":8"));
    }

    @Test
    public void notificationsPageOpenTheirScreensAndMarkAllRead() {
        // One like of record 1001 plus 26 follows from ids ending 10 to 35 make 27 notifications.
        // The first page shows 25 with the newest follow at row 0, and swiping loads the last two,
        // so row 26 is the like, which opens the record player.
        call("likeRecord", LAN, "1001", "100000000000000004", "true", "false");
        for (int i = 10; i < 36; i++) {
            signUp("4000000000000000" + i, "Fan " + i);
            call("follow", "4000000000000000" + i, LAN, "true");
        }
        run("tap accountButton");
        String screen = googleLogin(LAN, "Lan Tran");
        assertTrue(screen, screen.contains("[numberOfNotification] 9+"));
        assertTrue(screen, screen.contains("[listNotification] list of 25"));
        assertTrue(screen, screen.contains("row 0: [notificationMessage] Fan 35 followed you"));
        screen = run("swipe listNotification 8", "wait");
        assertTrue(screen, screen.contains("[listNotification] list of 27"));
        assertTrue(screen, screen.contains("Bao Le liked your recording"));

        screen = run("row listNotification 26", "wait");
        assertTrue(screen, screen.contains("== RecordPlayerActivity =="));
        waitFor("[recordTitle] Night Train Home");
        screen = run("back", "row listNotification 0", "wait");
        assertTrue(screen, screen.contains("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[accountName] Fan 35"));
        // After both rows have been opened the service's notification count must read 25; clearing
        // all must then drop it to 0 and hide the badge.
        assertEquals(25, account(LAN).get("notification").getAsInt());

        screen = run("back", "tap clearNotification", "wait");
        assertTrue(screen, screen.contains("All notifications marked as read"));
        assertFalse(screen, screen.contains("[numberOfNotification]"));
        assertEquals(0, account(LAN).get("notification").getAsInt());

        // a refresh that fails shows the error alone, its spinner stopped
        serviceDown();
        screen = run("refresh refreshList", "wait");
        assertTrue(screen, screen.contains("(reloadNotification)") || screen.contains("[reloadNotification]"));
        assertFalse(spinning("refreshList"));
    }

    @Test
    public void notificationRowKeepsItsAvatarAfterAnotherRowsAvatarFailed() {
        // Fans 10 to 29 follow, so Fan 29 is the newest notification and the row whose avatar URL
        // is made to fail.
        for (int i = 10; i < 30; i++) {
            signUp("4000000000000000" + i, "Fan " + i);
            call("follow", "4000000000000000" + i, LAN, "true");
        }
        // the newest fan's avatar is gone from the service
        call("updateAvatar", "400000000000000029", server.url() + "/files/img/avatar/gone.png");
        run("tap accountButton");
        googleLogin(LAN, "Lan Tran");
        run("refresh refreshList");
        waitFor("row 0: [notificationMessage] Fan 29 followed you");
        swipeKeepsRowPicture("listNotification", 2, 0, R.id.avatar);
    }

    @Test
    public void pushesNotifyElsewhereAndUpdateBadges() {
        // A message push that arrives on the main screen posts a system notification after a
        // one-second wait. Tapping it opens the account screen with that conversation on top and
        // removes the notification.
        signUp(HOA, "Hoa Vu");
        run("tap accountButton");
        googleLogin(HOA, "Hoa Vu");
        run("back");
        // the notification is posted once the sender's avatar has loaded
        String screen = run(pushOf(call("sendMessage", LAN, HOA, "see you tonight", "0", "0", "0")), "wait 1000");
        assertTrue(screen, screen.contains("== KaraokeActivity =="));
        assertTrue(screen, screen.contains("notification: Karaoke Online | Lan Tran sent you a message"));
        screen = run("notification", "wait");
        assertTrue(screen, screen.contains("== AccountActivity =="));
        assertTrue(screen, screen.contains("row 0: [accountName] Lan Tran | [lastMessage] see you tonight | [numberOfMessage] 1"));
        assertFalse(screen, screen.contains("notification: "));

        // An action 81 push carries badge counts; on the account screen they show as sent, 3 and
        // 2, and after going back a second push with 4 must leave the main screen's badge at 5.
        screen = run("push action=81 numberOfNotification=3 numberOfMessage=2");
        assertTrue(screen, screen.contains("[numberOfNotification] 3"));
        assertTrue(screen, screen.contains("[numberOfMessage] 2"));
        screen = run("back", "push action=81 numberOfNotification=4 numberOfMessage=1");
        assertTrue(screen, screen.contains("== KaraokeActivity =="));
        assertTrue(screen, screen.contains("[numberOfNotification] 5"));
    }
}
