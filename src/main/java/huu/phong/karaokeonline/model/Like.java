/*
 * Like state parsed from a "|"-separated string: like, numberOfLike, dislike, numberOfDislike in
 * that order, so "true|12|false|3" means liked, 12 likes, not disliked, 3 dislikes. Serializable
 * so it can be passed whole.
 */
package huu.phong.karaokeonline.model;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Like implements Serializable {
    public boolean like, dislike;
    public long numberOfLike, numberOfDislike;
    public static Like from(String data) {
        Like like = new Like();
        like.getLike(data);
        return like;
    }

    protected void getLike(String data) {
        getLike(new StringTokenizer(data, "|"));
    }

    /**
     * Takes the tokenizer so subclasses such as Metadata can keep reading after the four like
     * tokens. A missing token throws NoSuchElementException.
     */
    protected void getLike(StringTokenizer stringTokenizer) {
        like = Boolean.parseBoolean(stringTokenizer.nextToken());
        numberOfLike = Long.parseLong(stringTokenizer.nextToken());
        dislike = Boolean.parseBoolean(stringTokenizer.nextToken());
        numberOfDislike = Long.parseLong(stringTokenizer.nextToken());
    }
}
