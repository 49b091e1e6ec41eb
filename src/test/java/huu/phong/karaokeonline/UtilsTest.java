package huu.phong.karaokeonline;

import huu.phong.karaokeonline.model.Comments;
import huu.phong.karaokeonline.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The Utils rules the service calls and the players rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void encodesArgumentsAndParsesReplies() throws Exception {
        // a missing page token or parent goes to the service as an empty argument
        assertEquals("", Utils.getEncode(null));
        assertEquals("b%C3%A0i+h%C3%A1t%26", Utils.getEncode("bài hát&"));
        Comments page = Utils.getObject("{\"comments\":[{\"commentId\":\"7\",\"comment\":\"hi\"}],\"nextPage\":\"7\"}", Comments.class);
        assertEquals("hi", page.comments.get(0).comment);
        assertEquals("7", page.nextPage);
        assertNull(Utils.getObject("", Comments.class));
    }

    @Test
    public void durationsShowMinutesThenHours() {
        assertEquals("00:59", Utils.toDuration(59999));
        assertEquals("59:59", Utils.toDuration(3599999));
        assertEquals("1:01:01", Utils.toDuration(3661000));
    }
}
