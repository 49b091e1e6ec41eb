/*
 * Groups stickers under one image, with a column count for laying them out.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class StickerGroup {
    public int id;
    public String image;
    public List<Sticker> stickers;
    public int numberOfColumn;
}
