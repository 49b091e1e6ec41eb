/*
 * Wraps the list of sticker groups as a single object.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class StickerList {
    public List<StickerGroup> groups;
}
