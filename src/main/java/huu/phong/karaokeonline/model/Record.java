/*
 * Parses a pipe-separated server line into a Record and copies like state from another Like into
 * it. A local record is identified by its link, any other by account and song id.
 */
package huu.phong.karaokeonline.model;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Record extends Like implements Serializable {
    public String account;
    public String name;
    public String avatar;
    public long songId;
    public String title;
    public long count;
    public String link;
    public long time;
    public String page;
    public long numberOfComment;
    public int duration;
    public int delay;
    public long mediaTime;
    public boolean local;
    public String voice;
    public boolean headphone;

    /**
     * Reads the fields in a fixed order. StringTokenizer skips an empty field between two pipes,
     * which shifts every later field, and too few tokens throw NoSuchElementException. delay,
     * mediaTime, local, voice and headphone keep their defaults.
     */
    public static Record from(String data) {
        Record record = new Record();
        StringTokenizer st = new StringTokenizer(data, "|");
        record.account = st.nextToken();
        record.name = st.nextToken();
        record.avatar = st.nextToken();
        record.songId = Long.parseLong(st.nextToken());
        record.title = st.nextToken();
        record.duration = Integer.parseInt(st.nextToken());
        record.count = Long.parseLong(st.nextToken());
        record.like = Boolean.parseBoolean(st.nextToken());
        record.numberOfLike = Long.parseLong(st.nextToken());
        record.dislike = Boolean.parseBoolean(st.nextToken());
        record.numberOfDislike = Long.parseLong(st.nextToken());
        record.time = Long.parseLong(st.nextToken());
        record.page = st.nextToken();
        // The link is optional: if the token after page starts with http, it becomes the link and
        // the next token must be the comment count, so a line has 14 or 15 fields.
        String shouldBeNumberOfComment = st.nextToken();
        if (shouldBeNumberOfComment.startsWith("http")) {
            record.link = shouldBeNumberOfComment;
            shouldBeNumberOfComment = st.nextToken();
        }
        record.numberOfComment = Long.parseLong(shouldBeNumberOfComment);
        return record;
    }

    public void setLike(Like like) {
        this.like = like.like;
        this.dislike = like.dislike;
        this.numberOfLike = like.numberOfLike;
        this.numberOfDislike = like.numberOfDislike;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (this == obj)
                return true;
            if (obj instanceof Record) {
                Record other = (Record) obj;
                // The key is chosen by this record's local flag alone.
                return local ? link.equals(other.link) : account.equals(other.account) && songId == other.songId;
            }
        }
        return false;
    }
}
