package huu.phong.karaokeonline;

import org.junit.Test;

import java.util.List;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.model.TextData;
import huu.phong.karaokeonline.task.MarkThread;
import huu.phong.karaokeonline.task.RecordThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The scoring rule: singing counts inside a lyric word, against the score between words, noise is no singing. */
public class MarkThreadTest extends AppCase {

    private static final int CHUNK = RecordThread.BUFFER_SIZE / 2;

    @Test
    public void scoresSingingAgainstTheLyricWords() throws InterruptedException {
        run("search night", "row songs 0", "tap closeButton");
        KaraokeActivity karaoke = (KaraokeActivity) phone.front();
        List<TextData> words = karaoke.getLyric().getTextData();
        short[] voice = tone(150), silence = new short[CHUNK];
        short[] noisy = tone(150);
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < CHUNK; i++) noisy[i] += (short) (random.nextGaussian() * 3000);

        assertEquals(100, score(karaoke, words, voice, silence));
        assertEquals(0, score(karaoke, words, silence, silence));
        // singing on between the words and lines costs points
        int always = score(karaoke, words, voice, voice);
        assertTrue(always + "", always > 0 && always < 100);
        // singing drowned in a loud high band does not count, and after ten such buffers the singer is told
        assertEquals(0, score(karaoke, words, noisy, noisy));
        String screen = run("wait 100");
        assertTrue(screen, screen.contains("The microphone is in use"));
    }

    /** Feeds 20 s of buffers stamped with the song's time: inWord inside a lyric word, else between. */
    private int score(KaraokeActivity karaoke, List<TextData> words, short[] inWord, short[] between)
            throws InterruptedException {
        MarkThread mark = new MarkThread(karaoke);
        mark.execute();
        for (long t = 0; t < 20000; t += 250) {
            boolean singing = false;
            for (TextData w : words) singing |= w.tick <= t && t <= w.tick + w.diff;
            mark.addSample(t, singing ? inWord : between, CHUNK);
        }
        Thread.sleep(1500); // the thread works through its queue
        mark.cancel(true);
        mark.join();
        return mark.getMark().score;
    }

    private static short[] tone(int hz) {
        short[] s = new short[CHUNK];
        for (int i = 0; i < CHUNK; i++) s[i] = (short) (6000 * Math.sin(2 * Math.PI * hz * i / RecordThread.SAMPLE_RATE));
        return s;
    }
}
