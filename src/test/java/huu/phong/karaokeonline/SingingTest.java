package huu.phong.karaokeonline;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.model.TextData;
import huu.phong.karaokeonline.task.KaraokeThread;
import huu.phong.karaokeonline.task.RecordThread;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The singing jobs: score, leaderboard, record, mix, upload and manage the recording. */
public class SingingTest extends AppCase {

    private static final String SIGN_IN = "answer ok id=200000000000000001 displayName=Hoa+Vu email=hoa.vu@example.com";

    @Test
    public void scoreMySinging() throws IOException {
        run("search night", "row songs 0", "tap closeButton");
        waitFor("[seekBar] 0 of", false);
        // the singer sings each lyric word in time with the song, and is silent between lines
        long position = number(phone.screen(), "\\[seekBar\\] (\\d+) of");
        File voice = sing(position, 10);
        String screen = run("mic " + voice, "tap startMark", "grant", "wait 8000");
        assertTrue(screen, screen.contains("[startMark] 00:"));
        screen = run("tap startMark", "wait 7000");
        assertTrue(screen, screen.contains("Your score"));
        assertTrue(screen, number(screen, "\\[totalScore\\] (\\d+)") >= 25);
        // eight seconds of singing are not enough to upload
        assertTrue(screen, screen.contains("[noMatchRequire] Sing for at least 2 minutes to upload a score"));
        assertFalse(phone.find("uploadScore").isEnabled());
    }

    @Test
    public void markTappedAsTheRecorderGoesIdleIsTakenUp() throws Exception {
        run("search night", "row songs 0", "tap closeButton");
        RecordThread recorder = new RecordThread((KaraokeActivity) phone.front());
        Field lock = KaraokeThread.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // the singer taps Sing just as the idle recorder reaches its lock
        synchronized (lock.get(recorder)) {
            recorder.execute(null, false, false);
            while (recorder.getState() != Thread.State.BLOCKED
                    || !recorder.getStackTrace()[0].getClassName().equals(RecordThread.class.getName())) {
                Thread.onSpinWait();
            }
            recorder.toggleMark();
        }
        // it takes the mark up and waits for the player to play, not for another tap
        for (long end = System.currentTimeMillis() + 10000; recorder.getState() != Thread.State.TIMED_WAITING
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, recorder.getState());
        recorder.stopThread();
        recorder.join(10000);
    }

    @Test
    public void closingTheAppWhileScoringEndsTheRecorder() throws Exception {
        run("search night", "row songs 0", "tap closeButton");
        run("mic " + sing(0, 10), "tap startMark", "grant");
        waitFor("[startMark] 00:0");
        Field field = KaraokeActivity.class.getDeclaredField("recordThread");
        field.setAccessible(true);
        RecordThread recorder = (RecordThread) field.get(phone.front());
        AtomicReference<Throwable> crash = new AtomicReference<>();
        recorder.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        run("close");
        recorder.join(10000);
        assertNull(String.valueOf(crash.get()), crash.get());
        assertFalse(recorder.isAlive());
    }

    @Test
    public void videoSongRefusesScoring() {
        String screen = run("search video", "row songs 0", "tap closeButton", "tap startMark");
        assertTrue(screen, screen.contains("[songTitle] Night Blue Video"));
        screen = run("grant");
        assertTrue(screen, screen.contains("Video songs cannot be scored"));
        assertTrue(screen, screen.contains("[startMark] Sing"));
    }

    @Test
    public void leaderBoardOfPlayingSong() {
        String screen = run("tap bestScore");
        assertTrue(screen, screen.contains("No song is playing"));
        run("back");
        // thirty more singers have scored the song: the board comes in pages of 25
        KaraokeOnlineAPI api = KaraokeOnlineAPI.getInstance();
        for (int i = 0; i < 30; i++) {
            api.createAccount("3000000000000000" + (10 + i), "Singer " + i, "", "", "", false, "", "", "");
            api.uploadScore("3000000000000000" + (10 + i), "1001", 10 + i);
        }
        screen = run("search night", "row songs 0", "tap closeButton", "tap bestScore", "wait");
        assertTrue(screen, number(screen, "\\[scoreView\\] list of (\\d+)") < 33);
        assertTrue(screen, screen.contains("row 0: [numberText] 1 | [accountName] Lan Tran | [score] 92"));
        // back from a singer's page the board shows its first page again
        screen = run("row scoreView 1", "wait", "back", "wait");
        assertTrue(screen, number(screen, "\\[scoreView\\] list of (\\d+)") < 33);
        assertTrue(screen, screen.contains("row 0: [numberText] 1 | [accountName] Lan Tran | [score] 92"));
        screen = run("scroll scoreView 24", "wait");
        assertTrue(screen, screen.contains("[scoreView] list of 33"));
        screen = run("tap Friends", "wait");
        assertTrue(screen, screen.contains("Log in to see your friends' scores"));
        screen = run("tap World", "row scoreView 1", "wait");
        assertTrue(screen, screen.startsWith("== AuthorActivity =="));
        assertTrue(screen, screen.contains("[accountName] Minh Pham"));
        // back with the service down: the board's reload fails and offers a retry, its spinner stopped
        serviceDown();
        screen = run("back", "wait");
        assertTrue(screen, screen.contains("[retryLeaderBoard]"));
        assertFalse(spinning("scoreView"));
    }

    @Test
    public void leaderBoardRowKeepsItsAvatarAfterAnotherRowsAvatarFailed() {
        KaraokeOnlineAPI api = KaraokeOnlineAPI.getInstance();
        for (int i = 0; i < 30; i++) {
            api.createAccount("3000000000000000" + (10 + i), "Singer " + i, "", "", "", false, "", "", "");
            api.uploadScore("3000000000000000" + (10 + i), "1001", 10 + i);
        }
        // the best singer's avatar is gone from the service
        call("updateAvatar", "100000000000000001", server.url() + "/files/img/avatar/gone.png");
        run("search night", "row songs 0", "tap closeButton", "tap bestScore");
        waitFor("row 0: [numberText] 1 | [accountName] Lan Tran");
        swipeKeepsRowPicture("scoreView", 2, 0, R.id.avatar);
    }

    @Test
    public void recordMySinging() throws IOException {
        run("search night", "row songs 0", "tap closeButton");
        String screen = run("mic " + sing(0, 10), "tap startRecord", "grant", "grant", "wait 3000");
        assertTrue(screen, screen.contains("[recordPosition] 00:0"));
        screen = run("tap startRecord", "wait");
        assertTrue(screen, screen.contains("[mixAudio] Mix"));
        assertTrue(screen, screen.contains("[hideMixerButton] Skip"));
        // the voice was encoded to mp3 while it was sung
        File voice = new File(phone.front().getFilesDir(), "voice.mp3");
        double seconds = probe(voice);
        assertTrue(seconds + " s", seconds > 2.5 && seconds < 10);
        // under a minute it cannot be uploaded
        screen = run("tap uploadAudio");
        assertTrue(screen, screen.contains("A recording must be at least one minute long to upload"));
    }

    @Test
    public void mixTheRecordingWithTheBeat() throws IOException {
        run("search night", "row songs 0", "tap closeButton");
        run("mic " + sing(0, 10), "tap startRecord", "grant", "grant", "wait 3000", "tap startRecord", "wait");
        String screen = run("tap mixAudio", "wait");
        // ffmpeg came from the service, and the mix of voice and beat plays in the dialog
        assertTrue(new File(phone.front().getFilesDir(), "ffmpeg").canExecute());
        File[] mixed = audioFolder().listFiles((dir, name) -> name.startsWith("Night train home_") && name.endsWith(".mp3"));
        assertEquals(1, mixed.length);
        assertTrue(screen, screen.contains("[recordTitle] Night train home"));
        assertTrue(screen, screen.contains("[endTime] 00:0"));
        assertTrue(probe(mixed[0]) > 2.5);
        // mix again: the mixed file goes and the mixer comes back; skip mixing keeps the voice alone
        screen = run("tap remixAudio");
        assertFalse(mixed[0].exists());
        assertTrue(screen, screen.contains("[mixAudio] Mix"));
        run("tap hideMixerButton");
        assertEquals(new File(phone.front().getFilesDir(), "voice.mp3").length(), mixed[0].length());
    }

    @Test
    public void manageTheRecordingFile() throws IOException {
        run("search night", "row songs 0", "tap closeButton");
        run("mic " + sing(0, 10), "tap startRecord", "grant", "grant", "wait 3000", "tap startRecord", "wait", "tap hideMixerButton");
        File file = audioFolder().listFiles()[0];
        String screen = run("tap shareAudio");
        Phone.Request share = phone.pending.get(0);
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("huu.phong.karaokeonline.provider", stream.getAuthority());
        run("answer cancel");
        screen = run("tap fileLocation");
        assertTrue(screen, screen.contains("No file manager found"));
        screen = run("tap deleteAudio");
        assertTrue(screen, screen.contains("Do you want to delete it?"));
        run("tap " + phone.front().getString(android.R.string.yes));
        assertFalse(file.exists());
    }

    @Test
    public void uploadTheRecording() throws Exception {
        run("search night", "row songs 0", "tap closeButton");
        // a recording of a minute and a second, as the record thread hands it over
        KaraokeActivity karaoke = (KaraokeActivity) phone.front();
        File voice = new File(karaoke.getFilesDir(), "voice.mp3");
        Process encode = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=150:d=61",
                "-ar", "44100", "-ac", "1", voice.getPath()).start();
        assertEquals(0, encode.waitFor());
        Record record = new Record();
        record.local = true;
        record.voice = voice.getPath();
        audioFolder().mkdirs();
        record.link = new File(audioFolder(), "Night train home_1.mp3").getPath();
        record.title = "Night Train Home";
        record.songId = 1001;
        record.duration = 61000;
        // the dialog's player answers a call in a wrong state as a phone's does (with an error), not silently
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        karaoke.setRecordResult(record);
        run("wait 300");
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        String screen = run("tap hideMixerButton", "tap uploadAudio");
        assertTrue(screen, screen.startsWith("== LoginActivity =="));
        screen = run("tap loginWithGoogle", SIGN_IN, "wait");
        assertTrue(screen, screen.contains("Uploaded"));
        // after the upload the recording plays on from where the person seeks to
        screen = run("drag seekBar -100 0");
        String sought = screen.substring(screen.lastIndexOf("[seekBar]")).split("\n")[0];
        for (long end = System.currentTimeMillis() + 20000; screen.contains(sought) && System.currentTimeMillis() < end; ) {
            screen = run("wait 500");
        }
        assertFalse(screen, screen.contains(sought));
        // the service holds the file that was put, and the record
        String found = KaraokeOnlineAPI.getInstance().getRecord("200000000000000001", "1001", "");
        assertTrue(found, found.contains("Hoa Vu"));
        // a second upload of the same song asks first
        screen = run("tap uploadAudio", "wait");
        assertTrue(screen, screen.contains("Do you want to replace the uploaded recording?"));
        // back leaves the question as No does: the next upload asks again
        screen = run("back", "tap uploadAudio", "wait");
        assertTrue(screen, screen.contains("Do you want to replace the uploaded recording?"));
        screen = run("tap " + phone.front().getString(android.R.string.no), "tap Open", "wait");
        assertTrue(screen, screen.startsWith("== RecordPlayerActivity =="));
    }

    // ---- the singer

    private long number(String screen, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(screen);
        assertTrue(screen, m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * A 44.1 kHz WAV of a 150 Hz voice sung over each lyric word of the playing song (its tick and
     * length), the song being at the given position when the file starts to play.
     */
    private File sing(long position, int seconds) throws IOException {
        List<TextData> words = ((KaraokeActivity) phone.front()).getLyric().getTextData();
        int rate = 44100;
        ByteBuffer pcm = ByteBuffer.allocate(seconds * rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < seconds * rate; i++) {
            long ms = position + i * 1000L / rate;
            boolean singing = false;
            for (TextData w : words) singing |= w.tick <= ms && ms <= w.tick + w.diff;
            pcm.putShort((short) (singing ? 6000 * Math.sin(2 * Math.PI * 150 * i / rate) : 0));
        }
        File wav = File.createTempFile("voice", ".wav");
        wav.deleteOnExit();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.capacity());
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(pcm.array());
        }
        return wav;
    }

    private static File audioFolder() {
        return new File(Environment.getExternalStorageDirectory(), "KaraokeOnline/Audio");
    }

    /** The length in seconds of a media file, read by ffprobe. */
    private static double probe(File media) throws IOException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", media.getPath()).redirectErrorStream(true).start();
        return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
    }
}
