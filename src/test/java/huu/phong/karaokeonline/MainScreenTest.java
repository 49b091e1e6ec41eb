package huu.phong.karaokeonline;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.model.Song;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.MediaThread;
import huu.phong.karaokeonline.view.KaraokeAd;
import huu.phong.karaokeonline.view.OverlayLayout;
import stubserver.KaraokeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppCase {

    private static final String LOGIN = "answer ok id=200000000000000001 displayName=Hoa+Vu email=hoa.vu@example.com";

    private OverlayLayout overlay() {
        return (OverlayLayout) phone.front().findViewById(R.id.overlayLayout);
    }

    private static String seekBar(String screen) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[seekBar\\] .*").matcher(screen);
        return m.find() ? m.group() : screen;
    }

    @Test
    public void startRefusedByActivationSkipsOnlyFirstSearch() {
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[message] Activation failed"));
        assertTrue(screen, screen.contains("[songs] list of 0"));
        screen = run("search night");
        assertTrue(screen, screen.contains("[songs] list of 25"));
        assertTrue(screen, screen.contains("[title] Night Train Home"));
    }

    @Test
    public void searchByKeysIntentAndHomePagesAtTheEndAndOffersRequest() {
        String screen = run("keys rai");
        assertTrue(screen, screen.contains("[songs] list of 4"));
        screen = run("search zzqq");
        assertTrue(screen, screen.contains("[emptyTitle] No song found"));
        assertTrue(screen, screen.contains("[requestSong] Request song"));
        screen = run("intent android.intent.action.SEARCH query=roof");
        assertTrue(screen, screen.contains("[title] Night Rain On The Roof"));
        assertFalse(screen, screen.contains("No song found"));
        screen = run("tap showHomePage");
        assertTrue(screen, screen.contains("[songs] list of 25"));
        screen = run("row songs 24");
        assertTrue(screen, screen.contains("[songs] list of 30"));
        // a search intent that starts the app searches once it is up
        screen = run("close", "intent android.intent.action.SEARCH query=roof", "wait");
        assertTrue(screen, screen.contains("[title] Night Rain On The Roof"));
    }

    @Test
    public void failedSearchShowsRetryThatSearchesAgain() {
        serviceDown();
        String screen = run("search night");
        assertTrue(screen, screen.contains("[retryFirstSearch] Retry"));
        assertTrue(screen, screen.contains("[songs] list of 0"));
        serviceUp();
        screen = run("tap retryFirstSearch");
        assertTrue(screen, screen.contains("[songs] list of 25"));
        assertFalse(screen, screen.contains("[retryFirstSearch]"));
    }

    @Test
    public void lyricsFollowPlayback() {
        run("search night", "row songs 0", "tap closeButton");
        waitFor("[lyricView] The night train carries me home");
        waitFor("[lyricView] I count the stations one by one");
    }

    @Test
    public void lyricOfASongLeftWhileLoadingStaysOff() throws InterruptedException {
        run("search night", "row songs 0", "tap closeButton");
        // the song picked before: its media thread was cancelled while its lyric was on the way
        MediaThread left = new MediaThread((KaraokeActivity) phone.front(), null, null, null, null);
        left.cancel(true);
        left.execute(Song.getSong("1005|Night Sky Letter|M|L|I write|448|true|true|false"));
        left.join();
        waitFor("[lyricView] I count the stations one by one");
    }

    @Test
    public void seekIntoTheLastLineShowsIt() {
        run("search night", "row songs 0", "tap closeButton", "wait 1000");
        // the song's last line is sung from 120 s to 124.1 s, and stays up 5 s more
        String screen = run("drag seekBar 141 0 0 -5");
        int at = Integer.parseInt(seekBar(screen).replaceAll("\\D*(\\d+) of.*", "$1"));
        assertTrue(screen, at > 120000 && at < 127000);
        waitFor("[lyricView] I count the stations one by one");
    }

    @Test
    public void bestScoreAvatarShowsWhenItsRetryLoads() throws Exception {
        // Lan, the song's best singer, changes her avatar; its file is not up yet
        byte[] png = new URL(server.url() + "/files/img/avatar/100000000000000002.png").openStream().readAllBytes();
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(png));
        String[] auth = call("getAuthorization", "100000000000000001", 0, png.length, md5, System.currentTimeMillis(), 1).split("\n");
        call("updateAvatar", "100000000000000001", auth[0]);
        run("search night", "row songs 0");
        waitFor("[bestScore] 92");
        run("wait 1000");
        TextView best = (TextView) phone.find("bestScore");
        Drawable before = best.getCompoundDrawables()[1];
        // the file is up before the app's retry, five seconds after the failed load
        put(auth, md5, png);
        for (long end = System.currentTimeMillis() + 20000; best.getCompoundDrawables()[1] == before && System.currentTimeMillis() < end; ) {
            run("wait 500");
        }
        assertNotSame(before, best.getCompoundDrawables()[1]);
    }

    @Test
    public void playerControlsPauseSeekRelatedFullscreenMinimizeAndHide() {
        run("search night", "row songs 0", "tap closeButton", "wait 1000");
        assertTrue(overlay().isMaximize());
        run("tap togglePlay");
        String paused = seekBar(run("wait 1500"));
        assertEquals(paused, seekBar(run("wait 1500")));
        run("tap togglePlay");
        String screen = run("drag seekBar 100 0 0 -5");
        assertTrue(screen, Integer.parseInt(seekBar(screen).replaceAll("\\D*(\\d+) of.*", "$1")) > 90000);
        run("row relatedSongs 0");
        screen = waitFor("[lyricView] I write your name across the sky");
        assertTrue(screen, screen.contains("[songTitle] Night Sky Letter"));
        run("tap toggleFullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, phone.front().getRequestedOrientation());
        run("tap toggleFullscreen", "back");
        assertTrue(overlay().isMinimize());
        run("drag viewHeader -700 0");
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void failedPlaybackShowsRetryThatPlays() {
        run("search night");
        serviceDown();
        String screen = run("row songs 0");
        assertTrue(screen, screen.contains("mediaRetry"));
        serviceUp();
        run("tap mediaRetry");
        screen = waitFor("[lyricView] The night train carries me home");
        assertTrue(screen, screen.contains("[bestScore] 92"));
    }

    @Test
    public void likeDislikeAndFavouriteAfterLoginThenFavouritesList() {
        run("search night", "row songs 0", "tap closeButton");
        String screen = run("tap numberOfLike");
        assertTrue(screen, screen.contains("== LoginActivity =="));
        screen = run("tap loginWithGoogle", LOGIN, "wait");
        assertTrue(screen, screen.contains("[numberOfLike] 1"));
        screen = run("tap numberOfDislike");
        assertTrue(screen, screen.contains("[numberOfLike] 0") && screen.contains("[numberOfDislike] 1"));
        screen = run("tap addToFavorite", "tap showFavorite");
        assertTrue(screen, screen.contains("[songs] list of 1"));
        assertTrue(screen, screen.contains("[title] Night Train Home"));
        screen = run("tap addToFavorite");
        assertTrue(screen, screen.contains("[songs] list of 0"));
        assertTrue(screen, screen.contains("[emptyTitle] No favourite songs"));
    }

    @Test
    public void songRequestNeedsTwoLettersThenIsSent() {
        run("search zzqq", "tap requestSong", "type songTitle a");
        String screen = run("tap requestSong");
        assertTrue(screen, screen.contains("[message] Enter a song title of at least 2 characters"));
        screen = run("type songTitle Moon River", "type songArtist Andy", "tap requestSong");
        assertTrue(screen, screen.contains("[message] Request sent"));
        assertFalse(screen, screen.contains("[songArtist]"));
    }

    @Test
    public void songRequestSentWhileAwayClosesTheForm() {
        run("search zzqq", "tap requestSong", "type songTitle Moon River");
        // the person taps send and leaves the app before the service answers
        phone.find("requestSong").performClick();
        leaveApp();
        String screen = run("wait");
        assertFalse(screen, screen.contains("[songTitle]"));
        comeBack();
    }

    @Test
    public void audioEffectsAreSavedAndAppliedAtNextStart() {
        run("tap showAudioSetting", "tap toggleAudioEffect");
        String screen = run("drag bassEffect 60 0");
        assertTrue(screen, Setting.getInstance().isAudioEffectEnabled());
        short bass = Setting.getInstance().getBassValue();
        assertTrue(screen, bass > 0);
        assertTrue(screen, screen.contains("[TextView] Normal"));
        screen = run("drag equalizerValue60 30 0");
        assertTrue(screen, screen.contains("[TextView] User"));
        short level = ((KaraokeActivity) phone.front()).getEqualizer().getBandLevel((short) 0);
        assertTrue(screen, level > 300);
        run("tap closeButton", "close", "launch");
        KaraokeActivity again = (KaraokeActivity) phone.front();
        assertNotNull(again.getEqualizer());
        assertTrue(again.getEqualizer().getEnabled());
        assertEquals(level, again.getEqualizer().getBandLevel((short) 0));
    }

    @Test
    public void ownAdShowsOnTheSixthSongAndOpensItsLinkThenSkips() {
        run("search night", "row songs 0", "tap closeButton");
        for (int i = 1; i < 6; i++) run("row songs " + i);
        String screen = run("wait 500");
        assertTrue(screen, screen.contains("[title] KARAOKE MICROPHONE, SING ANYWHERE"));
        assertTrue(screen, screen.contains("[action] Buy now"));
        screen = run("tap action");
        assertTrue(screen, screen.contains("waiting for another app: Intent { act=android.intent.action.VIEW dat=" + server.url()));
        screen = run("wait 2500", "tap skipAd");
        assertFalse(screen, screen.contains("[action] Buy now"));
    }

    @Test
    public void ownAdWithoutDiscountShowsNoDiscount() throws Exception {
        Path data = Files.createTempDirectory("service-data");
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Path seed = data.resolve("seed.json");
        Files.writeString(seed, Files.readString(seed).replace("\"discount\": 350000", "\"discount\": 0"));
        serviceDown();
        serviceUp(data.toFile());
        run("search night", "row songs 0", "tap closeButton");
        for (int i = 1; i < 6; i++) run("row songs " + i);
        String screen = run("wait 500");
        assertTrue(screen, screen.contains("[price] 450,000"));
        assertFalse(screen, screen.contains("[discount]"));
    }

    @Test
    public void adCountdownEndsWithTheScreen() throws InterruptedException {
        List<Thread> countdowns = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith(KaraokeAd.class.getName() + "$")) countdowns.add(t.getKey());
            }
        }
        assertFalse(countdowns.isEmpty());
        run("close");
        for (Thread t : countdowns) {
            t.join(10000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void noticeOnFirstSongOnceAndNoUpdateOffered() {
        String screen = run("search night", "row songs 0");
        assertTrue(screen, screen.contains("[notifyTitle] Welcome"));
        assertTrue(screen, screen.contains("More songs"));
        screen = run("tap More songs");
        assertTrue(screen, screen.contains("waiting for another app: Intent { act=android.intent.action.VIEW dat=" + server.url()));
        screen = run("tap CH Play");
        assertTrue(screen, screen.contains("act=android.intent.action.VIEW dat=market://details"));
        screen = run("tap Options");
        assertTrue(screen, screen.contains("== SettingActivity =="));
        screen = run("back", "tap closeButton", "wait 1000");
        assertFalse(screen, screen.contains("[notifyTitle]"));
        assertFalse(screen, screen.contains("A new version is downloading"));
        assertFalse(Setting.getInstance().isShowMessage(1));
    }

    @Test
    public void newerVersionAtTheServiceDownloadsAndAsksTheInstaller() throws Exception {
        Path data = Files.createTempDirectory("service-data");
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Files.writeString(data.resolve("setting.txt"), "\nappVersion:35\n", StandardOpenOption.APPEND);
        serviceDown();
        serviceUp(data.toFile());
        run("search night", "row songs 0");
        waitFor("[message] A new version is downloading");
        waitFor("act=android.content.pm.action.REQUEST_PERMISSIONS");
        run("grant");
        String screen = waitFor("act=android.intent.action.VIEW dat=file:///... typ=application/vnd.android.package-archive");
        File apk = new File(Environment.getExternalStorageDirectory(), "KaraokeOnline/karaoke_online_latest.apk");
        assertArrayEquals(screen, Files.readAllBytes(data.resolve("latest.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals(Uri.fromFile(apk), phone.pending.get(phone.pending.size() - 1).intent.getData());
    }

    @Test
    public void rateAskedAtTheSeventhStartOnceTheNoticeWasSeenAndNoStartsCountingAgain() {
        run("search night", "row songs 0", "tap closeButton");
        for (int start = 2; start <= 7; start++) {
            String screen = run("close", "launch", "search night", "row songs 0");
            assertFalse(screen, screen.contains("[notifyTitle]"));
            assertEquals(screen, start == 7, screen.contains("[alertTitle] Rate the app"));
        }
        run("tap Cancel");
        assertEquals(0, Setting.getInstance().getNumberOfOpen());
        assertFalse(Setting.getInstance().isReviewed());
    }

    @Test
    public void sessionUpkeepSyncsFriendsUploadsInstanceIdShowsBadgeAndLogsOutBanned() throws Exception {
        run("tap showFavorite", "tap loginWithFacebook",
                "answer ok id=300000000000000001 name=Quang+Do email=quang.do@example.com friends=100000000000000001,100000000000000003",
                "wait");
        assertTrue(Setting.getInstance().isLogged());
        call("follow", "100000000000000002", "300000000000000001", "true");
        String screen = run("close", "launch", "wait");
        assertEquals(2, Setting.getInstance().getAccountFriendNumber());
        assertTrue(call("getAccount", "300000000000000001"), call("getAccount", "300000000000000001")
                .contains("\"instanceId\":\"" + Setting.getInstance().getInstanceId() + "\""));
        assertTrue(screen, screen.contains("[numberOfNotification] 1"));
        ban("300000000000000001");
        screen = run("tap showAudioList", "back", "wait");
        assertTrue(screen, screen.contains("[message] This account is banned"));
        assertFalse(Setting.getInstance().isLogged());
    }

    /** The service's staff ban the account. */
    private void ban(String id) throws Exception {
        java.lang.reflect.Field f = KaraokeServer.class.getDeclaredField("service");
        f.setAccessible(true);
        Object service = f.get(server);
        f = service.getClass().getDeclaredField("accounts");
        f.setAccessible(true);
        Object acc = ((java.util.Map<?, ?>) f.get(service)).get(id);
        f = acc.getClass().getDeclaredField("banned");
        f.setAccessible(true);
        f.setBoolean(acc, true);
    }

    @Test
    public void settingsFromToolbarChangeSettingAndShareOnFacebook() {
        assertFalse(Setting.getInstance().isHighQuality());
        String screen = run("menu home");
        assertTrue(screen, screen.contains("== SettingActivity =="));
        run("tap High quality audio");
        assertTrue(Setting.getInstance().isHighQuality());
        screen = run("tap Share the app on Facebook");
        assertTrue(screen, screen.contains("waiting for another app"));
    }
}
