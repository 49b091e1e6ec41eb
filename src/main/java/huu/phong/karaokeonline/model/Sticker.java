/*
 * Computes and caches the on-screen size of a sticker, scaling it so the longer side fits a limit
 * while keeping the aspect ratio. The value -1 marks a size not yet computed, so both getters
 * compute lazily.
 */
package huu.phong.karaokeonline.model;

import huu.phong.karaokeonline.tools.Utils;

public class Sticker {
    public long id;
    public int width;
    public int height;
    public String link;
    public int size;

    private int viewWidth = -1;
    private int viewHeight = -1;

    public int getViewWidth() {
        if (viewWidth == -1) {
            calculateViewSize();
        }
        return viewWidth;
    }

    /**
     * The limit is DEFAULT_STICKER_SIZE when size is 0, else size in dp. For example, 300x150 with
     * a 100 px limit gives 100x50; square stickers take the else branch.
     */
    private void calculateViewSize() {
        int maxSize = size == 0 ? Properties.DEFAULT_STICKER_SIZE : Utils.convertDpToPixel(size);
        if (width > height) {
            viewWidth = width < maxSize ? width : maxSize;
            viewHeight = viewWidth * height / width;
        } else {
            viewHeight = height < maxSize ? height : maxSize;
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
