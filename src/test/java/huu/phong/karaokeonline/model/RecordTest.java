/*
 * Parses service record lines with Record.from and applies a Like line with setLike, checking each
 * asserted field against its position in the line.
 */
package huu.phong.karaokeonline.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A record line of the service: 13 fields, an optional media link (starting "http"), the comment count. */
public class RecordTest {

    /**
     * The shared head holds the first 13 fields: account, two unasserted fields, songId, title,
     * duration 125000, count 320, like, likes 2, dislike, dislikes 1, time, page. Its trailing '|'
     * leaves the rest to each test.
     */
    private static final String HEAD = "100000000000000001|Lan Tran|http://h/files/a.png|1001|Night Train Home|125000|320"
            + "|true|2|false|1|1764000000000|http://h/record?id=100000000000000001&songId=1001|";

    @Test
    public void lineWithOrWithoutMediaLink() {
        // With 15 fields, the 14th starts with "http" and becomes link; the last field is the
        // comment count.
        Record r = Record.from(HEAD + "http://h/files/records/1001.wav|3");
        assertEquals("100000000000000001", r.account);
        assertEquals(1001, r.songId);
        assertEquals("Night Train Home", r.title);
        assertEquals(125000, r.duration);
        assertEquals(320, r.count);
        assertTrue(r.like && !r.dislike);
        assertEquals(2, r.numberOfLike);
        assertEquals(1, r.numberOfDislike);
        assertEquals(1764000000000L, r.time);
        assertEquals("http://h/record?id=100000000000000001&songId=1001", r.page);
        assertEquals("http://h/files/records/1001.wav", r.link);
        assertEquals(3, r.numberOfComment);

        // With 14 fields, the last, 7, is not a link, so link stays null and 7 is the comment
        // count.
        Record bare = Record.from(HEAD + "7");
        assertNull(bare.link);
        assertEquals(7, bare.numberOfComment);
    }

    @Test
    public void likeLineSetsTheRecordsLikeState() {
        Record r = Record.from(HEAD + "0");
        // The Like line reads like, likes, dislike, dislikes, and it replaces all four values that
        // the head set.
        r.setLike(Like.from("false|1|true|4"));
        assertTrue(!r.like && r.dislike);
        assertEquals(1, r.numberOfLike);
        assertEquals(4, r.numberOfDislike);
    }
}
