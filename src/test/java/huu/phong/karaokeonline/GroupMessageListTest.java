package huu.phong.karaokeonline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import huu.phong.karaokeonline.adapter.GroupMessageAdapter;
import huu.phong.karaokeonline.model.GroupMessageList;
import huu.phong.karaokeonline.model.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** How the chat groups a page of messages into rows, and where a new message goes. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageListTest {

    private static Message m(String from, String text) {
        Message m = new Message();
        m.fromAccount = from;
        m.message = text;
        return m;
    }

    @Test
    public void pagesGroupRunsOfOneAuthorAndExtendTheOldestRow() {
        GroupMessageList groups = new GroupMessageList();
        groups.addMessage(Arrays.asList(m("a", "3"), m("a", "2"), m("b", "1")));
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).size());
        assertEquals("3", groups.get(0).mMessage.message);
        // an older page whose newest message is b's joins b's row
        groups.addMessage(Arrays.asList(m("b", "0"), m("a", "-1")));
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(1).size());
        groups.addMessage(null);
        assertEquals(3, groups.size());
    }

    @Test
    public void newMessageJoinsTheNewestRowOrStartsOne() {
        GroupMessageList groups = new GroupMessageList();
        assertTrue(groups.add(0, m("a", "1")));
        Message second = m("a", "2");
        assertFalse(groups.add(0, second));
        assertSame(second, groups.get(0).mMessage);
        assertTrue(groups.add(0, m("b", "3")));
        assertEquals(2, groups.size());
        assertFalse(groups.add(1, m("b", "4")));
        assertEquals(2, groups.size());
    }

    @Test
    public void typingMovedToTheTopKeepsEveryMessageOfTheRowItPasses() {
        GroupMessageList groups = new GroupMessageList();
        Message typing = m("b", "");
        typing.type = 10;
        groups.addMessage(Arrays.asList(m("a", "3"), m("a", "2"), typing, m("a", "1"), m("b", "0")));
        groups.moveReplying(new GroupMessageAdapter(groups, null));
        assertEquals(3, groups.size());
        assertSame(typing, groups.get(0).mMessage);
        assertEquals(3, groups.get(1).size());
        assertEquals("3", groups.get(1).get(0).message);
        assertEquals("2", groups.get(1).get(1).message);
        assertEquals("1", groups.get(1).get(2).message);
    }
}
