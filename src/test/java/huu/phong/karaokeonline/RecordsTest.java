/*
 * Runs the recordings screens end to end, each test driving the app from launch through the phone
 * script and checking both the screen text and what the service stores. Helpers seed the service
 * with uploads, make real mp3 and png files with ffmpeg in a temporary folder, and read private
 * fields by reflection. Each test navigates, asserts screen markers such as "[audioList] list of
 * N", then checks the service directly through call. Failure tests switch the service off, expect
 * a retry control, switch it back on and retry.
 */
package huu.phong.karaokeonline;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import huu.phong.karaokeonline.setting.Setting;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The recordings jobs (issue 14), each from the app's start through the phone. */
public class RecordsTest extends AppCase {

    /**
     * Account ids of the three singers the service already knows. Tests pass them to call and put
     * them in the login answer.
     */
    private static final String LAN = "100000000000000001", MINH = "100000000000000002", THU = "100000000000000003";
    /**
     * Login answer for the sign-in screen as LAN. Other tests use replace to sign in under another
     * id or display name.
     */
    private static final String LOGIN_LAN = "answer ok id=" + LAN + " displayName=Lan+Tran email=lan.tran@example.com";

    /**
     * A new folder for each test holds the generated media, so files from one test are not seen by
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Another user's app uploads a recording of each song from..to (authorise, PUT, create). */
    private void upload(String account, long from, long to) throws Exception {
        // The base64 MD5 is passed both to getAuthorization and to put, so both must be made from
        // this same body.
        byte[] body = "ID3 recording".getBytes(StandardCharsets.UTF_8);
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        // The range includes both ends, so 1002 to 1027 uploads 26 songs.
        for (long song = from; song <= to; song++) {
            // The authorisation reply is split into lines and handed to put as is. createRecord
            // comes only after the PUT, once the file is stored.
            String[] auth = call("getAuthorization", account, song, body.length, md5, System.currentTimeMillis(), 0).split("\n");
            put(auth, md5, body);
            call("createRecord", account, song, 60000);
        }
    }

    /** An mp3 of the given seconds, made with ffmpeg. */
    private String mp3(String name, int seconds) throws Exception {
        // ffmpeg must be installed. Its lavfi sine source makes a tone of exactly the given
        // length, so the app reads a real duration: 5 seconds shows as 00:05.
        File f = new File(tmp.getRoot(), name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:a", "libmp3lame", "-b:a", "64k", f.getPath())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor stops ffmpeg from blocking on a full pipe. A non-zero
        // exit fails here, not later with a missing file.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    private String png() throws Exception {
        // One frame of a solid colour at 320 by 240. The keyboard image test expects the service
        // to store exactly these dimensions.
        File f = new File(tmp.getRoot(), "photo.png");
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=orange:s=320x240",
                "-frames:v", "1", f.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return f.getPath();
    }

    /**
     * Reads a field by name, even a private one, starting at the runtime class and moving up
     * through each superclass so inherited fields are found. The first class that declares the
     * name wins. NoSuchFieldException is thrown only when no class declares it.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Lets time pass until the screen shows the text (the record's media loads in the background), 20 s at most. */
    // ---- job 12

    @Test
    public void localRecordingsNewestFirstAndPlay() throws Exception {
        // The rain file is added second and has the later stamp in its name, and it is expected in
        // row 0. The list shows each title upper-cased without the stamp.
        run("tap showAudioList", "put " + mp3("night_song_20261201.mp3", 3) + " KaraokeOnline/Audio/night_song_20261201.mp3",
                "put " + mp3("rain_20261202.mp3", 5) + " KaraokeOnline/Audio/rain_20261202.mp3");
        // The grant answers the permission request that the local tab raises before it lists
        // files.
        String screen = run("tap showLocalRecord", "grant");
        assertTrue(screen, screen.contains("row 0: [title] RAIN | [author] Your phone"));
        assertTrue(screen, screen.contains("[duration] 00:05"));
        assertTrue(screen, screen.contains("row 1: [title] NIGHT_SONG"));
        screen = run("row audioList 0");
        assertTrue(screen, screen.contains("[recordTitle] rain"));
        assertTrue(screen, screen.contains("[endTime] 00:05"));
        // The media loads in the background, so the start time is waited for rather than read at
        // once.
        waitFor("[startTime] 00:00", false);
    }

    // ---- job 13 (and the delete of job 26)

    @Test
    public void browseSearchMineAndDeleteLeavesList() throws Exception {
        // The service starts with five records. The search "summer" narrows the list to one.
        String screen = run("tap showAudioList");
        assertTrue(screen, screen.contains("[audioList] list of 5"));
        assertTrue(screen, screen.contains("row 0: [title] Night Train Home | [author] Lan Tran"));
        screen = run("search summer");
        assertTrue(screen, screen.contains("[audioList] list of 1"));
        assertTrue(screen, screen.contains("row 0: [title] Summer Night Rain | [author] Thu Nguyen"));
        screen = run("tap showNewRecord");
        assertTrue(screen, screen.contains("row 0: [title] Night Sky Letter | [author] Lan Tran | [date] Yesterday"));
        // The "mine" tab needs a login. After signing in as LAN it lists that account's two
        // records.
        screen = run("tap showRecordOfMe", "tap loginWithGoogle", LOGIN_LAN, "wait");
        assertTrue(screen, screen.contains("[audioList] list of 2"));
        screen = run("row audioList 0", "wait");
        assertTrue(screen, screen.contains("== RecordPlayerActivity =="));
        screen = waitFor("[endTime] 02:15");
        assertTrue(screen, screen.contains("[deleteAudio] Delete"));
        // Deleting from the player goes back to the list with one record fewer. The service then
        // answers getRecord for 1005 with an empty string.
        screen = run("row listComment 0 deleteAudio", "tap OK", "wait");
        assertTrue(screen, screen.contains("== AudioActivity =="));
        assertTrue(screen, screen.contains("[message] Deleted"));
        assertTrue(screen, screen.contains("[audioList] list of 1"));
        assertTrue(screen, screen.contains("row 0: [title] Night Train Home | [author] Lan Tran"));
        assertEquals("", call("getRecord", LAN, 1005, ""));
    }

    @Test
    public void recordListsPageBy25() throws Exception {
        // Five existing records plus 26 uploads exceed one page. The first load stops at 25, and
        // scrolling to the last row, index 24, fetches the rest: 31 in all.
        upload(MINH, 1002, 1027);
        String screen = run("tap showAudioList", "tap showNewRecord", "wait");
        assertTrue(screen, screen.contains("[audioList] list of 25"));
        screen = run("scroll audioList 24", "wait");
        assertTrue(screen, screen.contains("[audioList] list of 31"));
    }

    @Test
    public void recordRowKeepsItsAvatarAfterAnotherRowsAvatarFailed() throws Exception {
        // 19 uploads by MINH, then one by THU, make THU's record the newest, so it is in row 0.
        upload(MINH, 1002, 1020);
        upload(THU, 1021, 1021);
        // the newest recording's singer has an avatar that is gone from the service
        call("updateAvatar", THU, server.url() + "/files/img/avatar/gone.png");
        run("tap showAudioList", "tap showNewRecord");
        waitFor("row 0: [title] Night Ferry Crossing | [author] Thu Nguyen");
        // Swipes the audioList rows while row 0's avatar address fails to load, and checks each
        // row's icon view keeps its own picture.
        swipeKeepsRowPicture("audioList", 2, 0, R.id.icon);
    }

    // ---- job 24

    @Test
    public void accountRecordsPageRefreshRetryOpen() throws Exception {
        // 25 uploads by MINH plus the record MINH already had make 26: one page of 25, then one
        // more after the scroll.
        upload(MINH, 1002, 1026);
        String screen = run("tap showAudioList", "search minh", "row audioList 0", "wait", "tap gotoAuthor", "wait",
                "tap numberOfRecord", "wait");
        assertTrue(screen, screen.contains("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[listRecord] list of 25"));
        screen = run("scroll listRecord 24", "wait");
        assertTrue(screen, screen.contains("[listRecord] list of 26"));
        // With the service off, pull-to-refresh must end on the reload control, shown in either
        // form, and stop its spinner.
        serviceDown();
        screen = run("refresh refreshList", "wait");
        assertTrue(screen, screen.contains("(reloadRecord)") || screen.contains("[reloadRecord]"));
        assertFalse(spinning("refreshList"));
        serviceUp();
        screen = run("tap reloadRecord", "wait");
        assertTrue(screen, screen.contains("[listRecord] list of 1"));
        // Opening the listed record must reach the player, and the end time shows its media
        // loaded.
        screen = run("row listRecord 0", "wait");
        assertTrue(screen, screen.contains("== RecordPlayerActivity =="));
        screen = waitFor("[endTime] 01:30");
    }

    // ---- job 25

    @Test
    public void playRecordTopRecordsVisualizerAuthorAndLink() throws Exception {
        String screen = run("tap showAudioList", "row audioList 0");
        // The player asks for the microphone first because of the visualizer. Allow and then grant
        // let it build one, which the reflection below checks.
        assertTrue(screen, screen.contains("[message] The visualizer needs the microphone permission"));
        run("tap Allow", "grant");
        screen = waitFor("[recordTitle] Night Train Home");
        screen = waitFor("[endTime] 02:05");
        screen = waitFor("[seekBar] 0 of", false);
        assertTrue(screen, screen.contains("row 0: [numberOfLike] 2 | [numberOfDislike] 0"));
        android.app.Activity player = phone.front();
        assertNotNull(((ImageView) player.findViewById(R.id.audioCover)).getDrawable());
        assertNotNull(((ImageView) player.findViewById(R.id.blurCover)).getDrawable());
        // The player's visualizer field holds an object whose own visualizer field must be
        // non-null once permission was given.
        assertNotNull(field(field(player, "visualizer"), "visualizer"));
        run("tap repeatRecord");
        assertEquals(true, field(player, "repeat"));
        // Tapping the blurred cover switches the visualizer type stored in Setting, so the stored
        // value must differ afterwards.
        int type = Setting.getInstance().getVisualizerType();
        run("tap blurCover");
        assertTrue(type != Setting.getInstance().getVisualizerType());
        screen = run("tap showTop", "wait");
        assertTrue(screen, screen.contains("[topRecords] list of 2"));
        screen = run("row topRecords 1", "wait");
        assertTrue(screen, screen.contains("row 0: [numberOfLike] 1 | [numberOfDislike] 0"));
        screen = run("tap gotoAuthor", "wait");
        assertTrue(screen, screen.contains("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[accountName] Minh Pham"));
        // A shared record link, the same form that copyLink puts on the clipboard, opens the
        // player straight on THU's song 1002.
        screen = run("open " + server.url() + "/record?id=" + THU + "&songId=1002", "wait");
        assertTrue(screen, screen.contains("== RecordPlayerActivity =="));
        screen = waitFor("[endTime] 01:10");
        assertTrue(screen, screen.contains("[comment] So fresh, like real rain."));
    }

    @Test
    public void recordRetryAfterServiceFailure() throws Exception {
        run("tap showAudioList");
        // The service goes off after the list has loaded, so only opening the record fails. The
        // retry control is accepted in either of its two forms.
        serviceDown();
        String screen = run("row audioList 0", "wait");
        assertTrue(screen, screen.contains("(retryRecord)") || screen.contains("[retryRecord]"));
        serviceUp();
        screen = run("tap retryRecord", "wait");
        screen = waitFor("[endTime] 02:05");
        assertTrue(screen, screen.contains("[comment] This one is my favourite."));
    }

    @Test
    public void notificationOpensReplyThreadAndMarksRead() throws Exception {
        run("tap showAudioList", "tap showRecordOfMe", "tap loginWithGoogle", LOGIN_LAN, "wait", "back");
        // Thu replies to Lan's comment on Thu's "Summer Night Rain": Lan is notified
        String parent = call("getComment", THU, 1002, "", "", "").replaceAll("(?s).*\"commentId\":\"(\\d+)\".*", "$1");
        call("addComment", THU, 1002, THU, "Thank you, Lan!", 0, 0, 0, "", parent);
        String screen = run("tap accountButton", "wait");
        assertTrue(screen, screen.contains("Thu Nguyen replied to your comment"));
        screen = run("row listNotification 0", "wait");
        assertTrue(screen, screen.contains("== RecordPlayerActivity =="));
        assertTrue(screen, screen.contains("[listChildComment] list of 2"));
        assertTrue(screen, screen.contains("[comment] Thank you, Lan!"));
        // Opening the notification must also mark it read on the service, not just on the screen.
        assertTrue(call("getNotification", LAN, "").contains("\"read\":true"));
    }

    // ---- job 26

    @Test
    public void likeDislikeCopyShareAndFacebook() throws Exception {
        String screen = run("tap showAudioList", "tap showNewRecord", "row audioList 2", "wait");
        screen = waitFor("[endTime] 01:10");
        // Liking needs a login, so the tap opens sign-in as MINH. The like waiting from before the
        // login is then applied, and the count goes to 2.
        screen = run("row listComment 0 numberOfLike", "tap loginWithGoogle", LOGIN_LAN.replace(LAN, MINH), "wait");
        assertTrue(screen, screen.contains("row 0: [numberOfLike] 2 | [numberOfDislike] 0"));
        // Dislike replaces the like: likes go from 2 to 1, dislikes from 0 to 1. The service's
        // pipe-separated record shows both flags and both counts.
        screen = run("row listComment 0 numberOfDislike", "wait");
        assertTrue(screen, screen.contains("row 0: [numberOfLike] 1 | [numberOfDislike] 1"));
        assertTrue(call("getRecord", THU, 1002, MINH).contains("|false|1|true|1|"));
        screen = run("row listComment 0 copyLink");
        assertTrue(screen, screen.contains("[message] Link copied"));
        // The copied text must equal the record's page address, made from the account id and the
        // song id.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String page = server.url() + "/record?id=" + THU + "&songId=1002";
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen = run("row listComment 0 shareAudio");
        assertTrue(screen, screen.contains("waiting for another app: Intent { act=android.intent.action.CHOOSER"));
        // Sharing goes through a chooser, and the link is in EXTRA_TEXT of the intent it wraps.
        // Cancelling clears that request, so the Facebook request after it is read at index 0 by
        // its link extra.
        Phone.Request share = phone.pending.get(0);
        assertEquals(page, ((android.content.Intent) share.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                .getStringExtra(android.content.Intent.EXTRA_TEXT));
        screen = run("answer cancel", "menu action_share_facebook");
        assertEquals(page, phone.pending.get(0).intent.getStringExtra("link"));
        // delete is offered only to the owner
        assertFalse(screen, screen.contains("[deleteAudio]"));
    }

    // ---- job 27

    /** The comments of Lan's "Night Train Home" (1001) as the service holds them. */
    private String comments(String parent) throws Exception {
        // With an empty parent this lists the top-level comments of song 1001; with a commentId it
        // lists that comment's replies.
        return call("getComment", LAN, 1001, "", parent, "");
    }

    @Test
    public void commentRowKeepsItsAvatarAfterAnotherRowsAvatarFailed() throws Exception {
        // Twenty new accounts, ids ending 10 to 29, each add one comment. The one ending 29 is
        // newest and is expected in row 1.
        for (int i = 10; i < 30; i++) {
            call("createAccount", "4000000000000000" + i, "Fan " + i, "", "", "", "false", "", "", "");
            call("addComment", LAN, 1001, "4000000000000000" + i, "nice " + i, 0, 0, 0, "", "");
        }
        // the newest comment's writer has an avatar that is gone from the service
        call("updateAvatar", "400000000000000029", server.url() + "/files/img/avatar/gone.png");
        run("tap showAudioList", "row audioList 0");
        waitFor("row 1: [accountName] Fan 29");
        // Swipes the comment rows while row 1's avatar address fails to load, and checks each
        // row's avatar view keeps its own picture.
        swipeKeepsRowPicture("listComment", 6, 1, R.id.avatar);
    }

    @Test
    public void commentAddEditReplyDeleteAndEmptySendShowsStickers() throws Exception {
        String screen = run("tap showAudioList", "row audioList 0", "wait", "tap tapToAddComment", "tap loginWithGoogle",
                LOGIN_LAN.replace(LAN, MINH).replace("Lan+Tran", "Minh+Pham"), "wait");
        assertTrue(screen, screen.contains("[commentContent] <Write a comment>"));
        // the harmless mistake: sending an empty comment opens the sticker panel and sends nothing
        screen = run("tap addComment", "wait");
        // An empty send opens the panel of eight stickers. The service is read before typing, so
        // the check below proves the text was not there before sending.
        assertTrue(screen, screen.contains("[listSticker] list of 8"));
        String before = comments("");
        screen = run("type commentContent Great song", "tap addComment", "wait");
        assertFalse(before.contains("Great song"));
        // The new comment shows in row 1 with a relative time of 0 minutes.
        assertTrue(screen, screen.contains("row 1: [accountName] Minh Pham | [commentTime] 0 minutes ago | [commentMore] More | [comment] Great song"));
        // Edit uses the same input and send button. The row then shows an edited mark, and the
        // service holds the new text.
        screen = run("row listComment 1 commentMore", "tap Edit", "type commentContent Great song, again", "tap addComment", "wait");
        assertTrue(screen, screen.contains("edited | [commentMore] More | [comment] Great song, again"));
        assertTrue(comments("").contains("\"comment\":\"Great song, again\""));
        // Row 3 has two replies, and a new reply makes three.
        screen = run("row listComment 3 viewReplyComment", "wait");
        assertTrue(screen, screen.contains("[listChildComment] list of 2"));
        screen = run("row listChildComment 0 replyComment", "type commentContent Thank you", "tap addComment", "wait");
        assertTrue(screen, screen.contains("[listChildComment] list of 3"));
        // Takes the commentId of the top-level comment that contains "Lovely voice". [^}]* keeps
        // the match inside one JSON object, so the id and the text must be in the same object.
        String top = comments("").replaceAll("(?s).*\"commentId\":\"(\\d+)\"[^}]*Lovely voice.*", "$1");
        assertTrue(comments(top).contains("\"comment\":\"Thank you\""));
        // Back leaves the reply thread. Deleting the edited comment removes it from both the
        // screen and the service.
        screen = run("back", "row listComment 1 commentMore", "tap Delete", "tap OK", "wait");
        assertFalse(screen, screen.contains("Great song, again"));
        assertFalse(comments("").contains("Great song, again"));
    }

    @Test
    public void stickerAndGalleryPhotoCommentsAndViewPhoto() throws Exception {
        String png = png();
        run("tap showAudioList", "row audioList 0", "wait", "tap tapToAddComment", "tap loginWithGoogle", LOGIN_LAN, "wait",
                "tap addComment", "wait");
        // Sticker row 2 posts a comment of type 3 whose text is the address of a sticker image
        // under /files/img/sticker.
        String screen = run("row listSticker 2", "wait");
        assertTrue(screen, screen.contains("[listComment] list of 4"));
        assertTrue(comments("").matches("(?s).*\"comment\":\"[^\"]*/files/img/sticker/1003.png\"[^}]*\"type\":3.*"));
        screen = run("tap tapToAddComment", "tap selectPhoto", "tap From the gallery", "grant");
        assertTrue(screen, screen.contains("waiting for another app: Intent { act=android.intent.action.CHOOSER"));
        screen = run("answer ok data=" + png, "wait");
        assertTrue(screen, screen.contains("[listComment] list of 5"));
        // Takes the first comment address under /files/comments/, since the lazy ^.*? stops at the
        // earliest match. With no match the whole JSON comes back, and the startsWith check fails.
        String link = comments("").replaceAll("(?s)^.*?\"comment\":\"([^\"]*/files/comments/[^\"]*)\".*$", "$1");
        assertTrue(link, link.startsWith(server.url()));
        assertTrue(comments("").contains("\"type\":1"));
        // The uploaded photo must be downloadable from the service with status 200.
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, c.getResponseCode());
        screen = run("row listComment 1", "wait");
        assertTrue(screen, screen.contains("== ViewPhotoActivity =="));
        assertNotNull(((ImageView) phone.front().findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void photoCommentThatCannotBeUploadedSaysSo() throws Exception {
        String png = png();
        run("tap showAudioList", "row audioList 0", "wait", "tap tapToAddComment", "tap loginWithGoogle", LOGIN_LAN, "wait");
        // The service goes off after login, so only the photo upload fails. The screen must show
        // the error and no progress left behind.
        serviceDown();
        String screen = run("tap selectPhoto", "tap From the gallery", "grant", "answer ok data=" + png, "wait");
        assertTrue(screen, screen.contains("Could not save the photo"));
        assertFalse(screen, screen.contains("[loadingPercent]"));
    }

    @Test
    public void cameraPhotoComment() throws Exception {
        String png = png();
        run("tap showAudioList", "row audioList 0", "wait", "tap tapToAddComment", "tap loginWithGoogle", LOGIN_LAN, "wait");
        // The two grants answer the two permission requests the camera path raises before the
        // capture intent is sent.
        String screen = run("tap selectPhoto", "tap From the camera", "grant", "grant");
        assertTrue(screen, screen.contains("waiting for another app: Intent { act=android.media.action.IMAGE_CAPTURE"));
        screen = run("answer ok photo=" + png, "wait");
        assertTrue(screen, screen.contains("[listComment] list of 4"));
        assertTrue(comments("").matches("(?s).*\"comment\":\"[^\"]*/files/comments/[^}]*\"type\":1.*"));
    }

    @Test
    public void keyboardImageComment() throws Exception {
        String png = png();
        // The keyboard command commits the local png together with a link. The comment is stored
        // under the link, with the png's 320 by 240 size.
        String link = server.url() + "/files/img/notice.png";
        run("tap showAudioList", "row audioList 0", "wait", "tap tapToAddComment", "tap loginWithGoogle", LOGIN_LAN, "wait");
        String screen = run("keyboard commentContent " + png + " " + link, "wait");
        assertTrue(screen, screen.contains("[listComment] list of 4"));
        assertTrue(comments("").contains("\"comment\":\"" + link + "\""));
        assertTrue(comments("").matches("(?s).*notice.png\"[^}]*\"type\":1,\"width\":320,\"height\":240.*"));
    }

    // ---- job 28

    @Test
    public void likeAndDislikeCommentAfterLogin() throws Exception {
        // Liking needs a login. After MINH signs in, the like waiting from before is applied: the
        // count is 1, and the service has like true for MINH.
        String screen = run("tap showAudioList", "row audioList 0", "wait", "row listComment 1 likeComment",
                "tap loginWithGoogle", LOGIN_LAN.replace(LAN, MINH), "wait");
        assertTrue(screen, screen.contains("[comment] This one is my favourite. | [expandComment] More | (likeComment) | [likeCommentCount] 1"));
        assertTrue(call("getComment", LAN, 1001, MINH, "", "").matches("(?s).*This one is my favourite.[^}]*\"like\":true.*"));
        // Dislike clears the like, so the service then holds like false and dislike true.
        screen = run("row listComment 1 dislikeComment", "wait");
        assertTrue(screen, screen.contains("(likeComment) | (dislikeComment) | [dislikeCommentCount] 1"));
        assertTrue(call("getComment", LAN, 1001, MINH, "", "").matches("(?s).*This one is my favourite.[^}]*\"like\":false,\"dislike\":true.*"));
    }

    // ---- job 29

    @Test
    public void reportAnotherUsersComment() {
        // Without a login, the menu for this comment offers Report and no Edit.
        String screen = run("tap showAudioList", "row audioList 0", "wait", "row listComment 1 commentMore");
        assertTrue(screen, screen.contains("[title] Report"));
        assertFalse(screen, screen.contains("[title] Edit"));
        screen = run("tap Report", "tap OK", "wait");
        assertTrue(screen, screen.contains("[message] Comment reported"));
    }

    // ---- job 34

    @Test
    public void photoThatFailsToLoadOffersRetry() throws Exception {
        // Adds a photo comment of type 1, 640 by 480, pointing to a file address that fails to
        // load. Opening it must show the network error and a Retry.
        call("addComment", LAN, 1001, THU, server.url() + "/files/comments/gone.jpg", 1, 640, 480, "", "");
        String screen = run("tap showAudioList", "row audioList 0", "wait", "row listComment 1", "wait");
        assertTrue(screen, screen.contains("== ViewPhotoActivity =="));
        assertTrue(screen, screen.contains("[message] Network connection error"));
        assertTrue(screen, screen.contains("Retry"));
    }
}
