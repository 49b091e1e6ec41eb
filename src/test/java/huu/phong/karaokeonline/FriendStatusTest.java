package huu.phong.karaokeonline;

import org.junit.Test;

import huu.phong.karaokeonline.model.FriendStatus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The relation rules the chat rests on: when the first message opens the conversation, when block shows. */
public class FriendStatusTest {

    private static FriendStatus status(boolean followed, boolean friendFollowed, int friendType, int hostType) {
        FriendStatus s = new FriendStatus();
        s.followed = followed;
        s.friendFollowed = friendFollowed;
        s.friendType = friendType;
        s.hostType = hostType;
        return s;
    }

    @Test
    public void firstMessageOpensTheConversationUnlessMutualOrSettled() {
        assertTrue(status(false, false, 0, 0).needUpdate());
        assertTrue(status(true, false, 2, 0).needUpdate());
        assertFalse(status(true, true, 0, 0).needUpdate());
        assertFalse(status(false, false, 2, 1).needUpdate());
    }

    @Test
    public void blockShowsForMutualFollowersOrAcceptedConversations() {
        assertTrue(status(true, true, 0, 0).showBlock());
        assertTrue(status(false, false, 2, 2).showBlock());
        assertFalse(status(true, false, 2, 1).showBlock());
        assertFalse(status(false, false, 1, 2).showBlock());
    }
}
