/*
 * Checks two parts of the chat message model. Message.from fills typed fields by parsing the
 * string extras of a push Intent. getViewWidth and getViewHeight scale a picture so its longer
 * side fits a cap while keeping its proportions, and type 3 uses the sticker cap instead of the
 * image cap. Robolectric runs the test so a real Intent can be built.
 */
package huu.phong.karaokeonline;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.model.Properties;

import static org.junit.Assert.assertEquals;

/** A chat message read from a push, and the size its picture gets in the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void pushFieldsBecomeAMessage() {
        // Every extra is a string, as a push carries it, so from() must parse the numbers,
        // including addedTime, which is too large for an int and needs a long.
        Intent push = new Intent().putExtra("messageId", "1042").putExtra("fromAccount", "a").putExtra("toAccount", "b")
                .putExtra("avatar", "http://x/a.png").putExtra("message", "hi").putExtra("type", "3")
                .putExtra("width", "128").putExtra("height", "64").putExtra("addedTime", "1797458734165").putExtra("seen", "0");
        Message m = Message.from(push);
        assertEquals(1042, m.messageId);
        assertEquals("a", m.fromAccount);
        assertEquals("b", m.toAccount);
        assertEquals(3, m.type);
        assertEquals(64, m.height);
        assertEquals(1797458734165L, m.addedTime);
    }

    /**
     * Sets only type and size, which is all the view-size getters read.
     */
    private static Message picture(int type, int width, int height) {
        Message m = new Message();
        m.type = type;
        m.width = width;
        m.height = height;
        return m;
    }

    @Test
    public void picturesAreCappedOnTheirLongerSideKeepingTheirShape() {
        int max = Properties.MAX_IMAGE_SIZE;
        // Width is twice the height, so width is cut to the cap and height to half of it. The tall
        // case mirrors this, and the 10 by 20 picture is under the cap and keeps its own size.
        Message wide = picture(1, max * 4, max * 2);
        assertEquals(max, wide.getViewWidth());
        assertEquals(max / 2, wide.getViewHeight());
        Message tall = picture(1, max, max * 2);
        assertEquals(max / 2, tall.getViewWidth());
        assertEquals(max, tall.getViewHeight());
        Message small = picture(1, 10, 20);
        assertEquals(10, small.getViewWidth());
        assertEquals(20, small.getViewHeight());
        // Type 3 is measured against MAX_STICKER_SIZE instead: 128 by 64 becomes the cap by half
        // the cap.
        Message sticker = picture(3, 128, 64);
        assertEquals(Properties.MAX_STICKER_SIZE, sticker.getViewWidth());
        assertEquals(Properties.MAX_STICKER_SIZE / 2, sticker.getViewHeight());
    }
}
