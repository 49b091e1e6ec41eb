package huu.phong.karaokeonline;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppCase {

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
    public void lyricsFollowPlayback() {
        String screen = run("search night", "row songs 0", "tap closeButton", "wait 2000");
        assertTrue(screen, screen.contains("[lyricView] The night train carries me home"));
        screen = run("wait 12000");
        assertTrue(screen, screen.contains("[lyricView] I count the stations one by one"));
    }
}
