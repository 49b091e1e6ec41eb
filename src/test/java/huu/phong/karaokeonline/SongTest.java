/*
 * Checks the parsers for the pipe-separated lines of the service. A song row goes through
 * Song.getSong, a metadata line and its related song rows through RelatedMetadata.from, and a
 * timed lyric through Lyric.fromString. The inputs are written by hand, so each asserted property
 * can be traced to its field's position.
 */
package huu.phong.karaokeonline;

import org.junit.Test;

import huu.phong.karaokeonline.model.Lyric;
import huu.phong.karaokeonline.model.RelatedMetadata;
import huu.phong.karaokeonline.model.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The lines the main screen reads: a song row, the metadata with related songs, the timed lyric. */
public class SongTest {

    @Test
    public void songLineWithAndWithoutVideoFields() {
        // Eleven fields: id, title, two unasserted fields, lyric, count, then flags read as
        // melody, hq, isNew, video, official (true, false, true, true, false).
        Song s = Song.getSong("1001|Night Train|Minh|Anh|The night train|500|true|false|true|true|false");
        assertEquals("1001", s.id);
        assertEquals("Night Train", s.title);
        assertEquals("The night train", s.lyric);
        assertEquals(500, s.count);
        assertTrue(s.melody && !s.hq && s.isNew && s.video && !s.official);
        // A nine-field row has only three flags, here melody false, hq true, isNew false; the
        // missing video and official read as false.
        Song old = Song.getSong("7|T|M|L|first|3|false|true|false");
        assertTrue(old.hq);
        assertFalse(old.video || old.official);
        // Only the id matches, yet the rows compare equal.
        assertEquals(s, Song.getSong("1001|x|x|x|x|0|false|false|false"));
    }

    @Test
    public void metadataLineThenRelatedSongs() {
        // The first line reads like, likes 5, dislike, dislikes 2, a picture link, score 92,
        // favorite; it ends in \r\n, and the blank line between rows is skipped, so two related
        // songs come back.
        RelatedMetadata m = RelatedMetadata.from("true|5|false|2|http://a/p.png|92|true\r\n"
                + "1005|Sky|M|L|I write|448|true|true|false|false|true\n\n1011|Last|M|L|Last night|370|true|true|false|false|false");
        assertTrue(m.like && !m.dislike && m.favorite);
        assertEquals(5, m.numberOfLike);
        assertEquals(2, m.numberOfDislike);
        assertEquals(92, m.score);
        assertEquals(2, m.related.size());
        assertEquals("Last", m.related.get(1).title);
        // A line of six fields has no favorite flag and gives false.
        assertFalse(RelatedMetadata.from("false|0|false|0|NULL|0").favorite);
    }

    @Test
    public void lyricBlocksSplitAtBlankRows() {
        // Rows are the audio link, the duration in ms, a title, then tick;text;number rows; the
        // blank row splits the timed rows into two blocks of 2 and 1.
        Lyric l = Lyric.fromString("http://a/m.wav\n130000\nTitle\n4000;The ;500\n4600;night;500\n\n6400;Lights;500\n");
        assertEquals("http://a/m.wav", l.audio);
        assertEquals(130000, l.duration);
        assertEquals(2, l.origin.size());
        assertEquals(2, l.origin.get(0).size());
        assertEquals("The ", l.origin.get(0).get(0).text);
        assertEquals(6400, l.origin.get(1).get(0).tick);
        assertEquals(3, l.getTextData().size());
    }
}
