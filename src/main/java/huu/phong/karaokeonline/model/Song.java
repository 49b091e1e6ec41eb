/*
 * Parses a pipe-separated line into a Song. Two songs are equal, and hash alike, exactly when
 * their ids match, so a set or map keeps one entry per id.
 */
package huu.phong.karaokeonline.model;

import java.util.StringTokenizer;

public class Song {
    public String id;
    public String title;
    public long count;
    public boolean hq;
    public boolean melody;
    public boolean isNew;
    public String musicBy;
    public String lyricBy;
    public String media;
    public String lyric;
    public boolean video;
    public boolean official;

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj == this)
                return true;
            if (obj instanceof Song) {
                Song song = (Song) obj;
                return id.equals(song.id);
            }
        }
        return false;
    }

    /**
     * Nine fields are required, in order. video and official are read only when more tokens
     * follow, and then both must be present. media is never set here.
     */
    public static Song getSong(String info) {
        StringTokenizer st = new StringTokenizer(info, "|");
        Song song = new Song();
        song.id = st.nextToken();
        song.title = st.nextToken();
        song.musicBy = st.nextToken();
        song.lyricBy = st.nextToken();
        song.lyric = st.nextToken();
        // count must parse as a long. Any flag text other than true, ignoring case, reads as
        // false.
        song.count = Long.parseLong(st.nextToken());
        song.melody = Boolean.parseBoolean(st.nextToken());
        song.hq = Boolean.parseBoolean(st.nextToken());
        song.isNew = Boolean.parseBoolean(st.nextToken());
        if (st.hasMoreTokens()) {
            song.video = Boolean.parseBoolean(st.nextToken());
            song.official = Boolean.parseBoolean(st.nextToken());
        }
        return song;
    }
}
