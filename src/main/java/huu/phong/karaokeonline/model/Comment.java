/*
 * Comment entry that carries its own like counts through Like and is parsed from text by
 * Utils.getObject. Equality uses commentId only. Its on-screen size is computed once, on first
 * request from either view getter, and both dimensions are cached together.
 */
package huu.phong.karaokeonline.model;

import huu.phong.karaokeonline.tools.Utils;

public class Comment extends Like {
    public String avatar, user, name, comment, parent, account, songId, commentId;
    public boolean hasChild, modified, just;
    public int type, width, height;
    public long addedTime, numberOfReply, modifiedTime;
    /**
     * -1 marks "not computed yet"; calculateViewSize fills both fields at once, so either getter
     * triggers it.
     */
    private int viewWidth = -1, viewHeight = -1;

    public static Comment from(String data) {
        return Utils.getObject(data, Comment.class);
    }

    /**
     * Copies only the four like fields; every other comment field stays unchanged.
     */
    public void setLike(Like like) {
        this.like = like.like;
        this.dislike = like.dislike;
        this.numberOfLike = like.numberOfLike;
        this.numberOfDislike = like.numberOfDislike;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == null) {
            result = false;
        } else if (o == this) {
            result = true;
        } else if (o instanceof Comment) {
            Comment comment = (Comment) o;
            // Two comments that both lack a commentId count as equal.
            if (this.commentId == null) {
                result = comment.commentId == null;
            } else {
                result = this.commentId.equals(comment.commentId);
            }
        } else {
            result = false;
        }
        return result;
    }

    public int getViewWidth() {
        if (viewWidth == -1) {
            calculateViewSize();
        }
        return viewWidth;
    }

    private void calculateViewSize() {
        // Type 3 is a sticker; every other type is sized like an image
        if (type == 3) {
            // Stickers get a fixed width and a height scaled by the source aspect ratio, using
            // integer division that truncates.
            viewWidth = Properties.MAX_STICKER_SIZE;
            viewHeight = viewWidth * height / width;
        } else if (width > height) {
            // The longer side is capped at MAX_IMAGE_SIZE, and the other side keeps the ratio: for
            // a 1600x1200 image whose width exceeds a cap L, the view is L wide and L*1200/1600
            // high.
            viewWidth = width >= Properties.MAX_IMAGE_SIZE ? Properties.MAX_IMAGE_SIZE : width;
            viewHeight = viewWidth * height / width;
        } else {
            // Square images fall into this branch, so the height is capped first.
            viewHeight = height >= Properties.MAX_IMAGE_SIZE ? Properties.MAX_IMAGE_SIZE : height;
            viewWidth = viewHeight * width / height;
        }
    }

    public int getViewHeight() {
        if (viewHeight == -1) {
            calculateViewSize();
        }
        return viewHeight;
    }
}
