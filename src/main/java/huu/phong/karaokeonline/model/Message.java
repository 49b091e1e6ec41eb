/*
 * Chat message that can be built from Intent extras keyed by Fields, or overwritten from another
 * message. compareTo sorts newer addedTime first. Its display size is computed lazily from type,
 * width and height, then cached in viewWidth and viewHeight.
 */
package huu.phong.karaokeonline.model;

import android.content.Intent;

import huu.phong.karaokeonline.tools.Utils;

import java.io.Serializable;

public class Message implements Serializable, Comparable<Message> {
    public String fromAccount, toAccount, avatar, message, name;
    public int type, width, height;

    public long addedTime, seen, messageId;
    /**
     * -1 means not computed; for types not handled by calculateViewSize it stays -1, so the
     * getters return -1 each time.
     */
    private int viewWidth = -1, viewHeight = -1;

    public static Message from(Intent intent) {
        Message message = new Message();
        // Each numeric extra is parsed, so a missing or non-numeric one throws
        // NumberFormatException; name is left null.
        message.messageId = Long.parseLong(intent.getStringExtra(Fields.MESSAGE_ID));
        message.fromAccount = intent.getStringExtra(Fields.FROM_ACCOUNT);
        message.toAccount = intent.getStringExtra(Fields.TO_ACCOUNT);
        message.avatar = intent.getStringExtra(Fields.AVATAR);
        message.message = intent.getStringExtra(Fields.MESSAGE);
        message.type = Integer.parseInt(intent.getStringExtra(Fields.TYPE));
        message.width = Integer.parseInt(intent.getStringExtra(Fields.WIDTH));
        message.height = Integer.parseInt(intent.getStringExtra(Fields.HEIGHT));
        message.addedTime = Long.parseLong(intent.getStringExtra(Fields.ADDED_TIME));
        message.seen = Long.parseLong(intent.getStringExtra(Fields.SEEN));
        return message;
    }

    @Override
    public int compareTo(Message o) {
        // The arguments are reversed, so times 200 and 100 compare with the 200 message first, and
        // an ascending sort yields newest first.
        return Long.compare(o.addedTime, this.addedTime);
    }

    /**
     * Copies every field filled by from(Intent); name, viewWidth and viewHeight are not copied.
     */
    public void mergeMessage(Message message) {
        messageId = message.messageId;
        fromAccount = message.fromAccount;
        toAccount = message.toAccount;
        avatar = message.avatar;
        this.message = message.message;
        type = message.type;
        width = message.width;
        height = message.height;
        addedTime = message.addedTime;
        seen = message.seen;
    }

    public int getViewWidth() {
        if (viewWidth == -1) {
            calculateViewSize();
        }
        return viewWidth;
    }

    private void calculateViewSize() {
        // 1: image, 3: sticker, 10: replying
        switch (type) {
            case 1:
                // Images cap the longer side at MAX_IMAGE_SIZE and scale the other side by the
                // ratio with truncating integer division; square images take the height branch.
                if (width > height) {
                    viewWidth = width >= Properties.MAX_IMAGE_SIZE ? Properties.MAX_IMAGE_SIZE : width;
                    viewHeight = viewWidth * height / width;
                } else {
                    viewHeight = height >= Properties.MAX_IMAGE_SIZE ? Properties.MAX_IMAGE_SIZE : height;
                    viewWidth = viewHeight * width / height;
                }
                break;
            case 3:
                // Stickers get a fixed width, and the height follows the source aspect ratio.
                viewWidth = Properties.MAX_STICKER_SIZE;
                viewHeight = viewWidth * height / width;
                break;
            case Properties.MESSAGE_TYPE_TYPING:
                // The typing placeholder's width and height pass through Utils.getPixel rather
                // than being capped.
                viewWidth = Utils.getPixel(width);
                viewHeight = Utils.getPixel(height);
                break;
        }
    }

    public int getViewHeight() {
        if (viewHeight == -1) {
            calculateViewSize();
        }
        return viewHeight;
    }
}
