/*
 * Drives the app with typed commands to show the score dialog for a mark of 97 points and 120000
 * ms, then checks how the upload button acts in two cases. In the first, no one is logged in, so
 * the upload leads through the login screen. In the second, the person logs in beforehand and
 * leaves the app right after tapping upload. Each test then reads the service's score board for
 * song 1001 and expects its second line to show the singer and the score.
 */
package huu.phong.karaokeonline;

import org.junit.Test;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.model.Mark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A score can be uploaded after two minutes of singing, once logged in. */
public class SongScoreDialogTest extends AppCase {

    @Test
    public void twoMinutesOfSingingUploadAfterLogin() {
        // Opens the first search result and closes what covers it, so that the front activity is a
        // KaraokeActivity, which the cast below needs.
        run("search night", "row songs 0", "tap closeButton");
        Mark mark = new Mark();
        mark.score = 97;
        // 120000 ms is exactly two minutes of singing.
        mark.duration = 120000;
        ((KaraokeActivity) phone.front()).showSongScore(mark);
        String screen = run("wait 300");
        assertFalse(screen, screen.contains("[noMatchRequire]"));
        assertTrue(phone.find("uploadScore").isEnabled());
        screen = run("tap uploadScore");
        // Tapping upload without an account opens the login screen; the first line of the screen
        // dump names the front activity.
        assertTrue(screen, screen.startsWith("== LoginActivity =="));
        // The sign-in app answers with the account; '+' in a value becomes a space, so the board
        // should show "Kim Do".
        screen = run("tap loginWithGoogle", "answer ok id=200000000000000002 displayName=Kim+Do email=kim.do@example.com", "wait");
        assertFalse(screen, screen.contains("Your score"));
        // Index 1 of the split reply is the board's second line, where the uploaded score is
        // expected.
        String board = KaraokeOnlineAPI.getInstance().getScore("", "1001", "", false, "");
        assertTrue(board, board.split("\n")[1].contains("Kim Do") && board.split("\n")[1].contains("97"));
    }

    @Test
    public void scoreUploadedWhileAwayClosesTheScore() {
        // Logs in through the account button first, then goes back to the song screen, so the
        // upload below needs no login.
        run("search night", "row songs 0", "tap closeButton", "tap accountButton", "tap loginWithGoogle",
                "answer ok id=200000000000000002 displayName=Kim+Do email=kim.do@example.com", "wait", "back");
        Mark mark = new Mark();
        mark.score = 97;
        mark.duration = 120000;
        ((KaraokeActivity) phone.front()).showSongScore(mark);
        run("wait 300");
        // the person taps upload and leaves the app before the service answers
        phone.find("uploadScore").performClick();
        leaveApp();
        String screen = run("wait");
        // The service answered while the app was away, and the dialog must still be closed by
        // then.
        assertFalse(screen, screen.contains("Your score"));
        comeBack();
        String board = KaraokeOnlineAPI.getInstance().getScore("", "1001", "", false, "");
        assertTrue(board, board.split("\n")[1].contains("Kim Do") && board.split("\n")[1].contains("97"));
    }
}
