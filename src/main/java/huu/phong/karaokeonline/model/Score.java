/*
 * Parses a pipe-separated line into a Score holding avatar, name, score and id, all kept as
 * strings; a missing field throws NoSuchElementException.
 */
package huu.phong.karaokeonline.model;

import java.util.StringTokenizer;

public class Score {
    public String avatar;
    public String name;
    public String score;
    public String id;

    public static Score from(String data) {
        StringTokenizer st = new StringTokenizer(data, "|");
        Score score = new Score();
        score.avatar = st.nextToken();
        score.name = st.nextToken();
        score.score = st.nextToken();
        score.id = st.nextToken();
        return score;
    }
}
