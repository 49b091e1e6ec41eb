/*
 * Extends Like with avatar, score and favorite, parsed from one "|"-separated string. The four
 * like tokens come first, then avatar, score and an optional favorite, for example
 * "true|12|false|3|a.png|85|true".
 */
package huu.phong.karaokeonline.model;

import java.util.StringTokenizer;

public class Metadata extends Like {
    public String avatar;
    public int score;
    public boolean favorite;

    public static Metadata from(String data) {
        Metadata metadata = new Metadata();
        metadata.getMeta(data);
        return metadata;
    }

    protected void getMeta(String data) {
        StringTokenizer stringTokenizer = new StringTokenizer(data, "|");
        getLike(stringTokenizer);
        avatar = stringTokenizer.nextToken();
        score = Integer.parseInt(stringTokenizer.nextToken());
        // favorite is optional and stays false when the token is absent.
        if (stringTokenizer.countTokens() > 0) {
            favorite = Boolean.parseBoolean(stringTokenizer.nextToken());
        }
    }

    /**
     * Overwrites only the like fields; avatar, score and favorite keep their values.
     */
    public void merge(Like like) {
        this.like = like.like;
        this.dislike = like.dislike;
        this.numberOfLike = like.numberOfLike;
        this.numberOfDislike = like.numberOfDislike;
    }
}
