/*
 * Checks that CommentList keeps its own row at index 0 through inserts and clear. It also checks
 * that isZero turns false once a comment is added, and that updateToolbar writes a Like line's
 * counts into that row.
 */
package huu.phong.karaokeonline.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Row 0 of a comment list is the record's toolbar; comments are placed after it and it survives a clear. */
public class CommentListTest {

    @Test
    public void headerStaysFirstThroughInsertAndClear() {
        CommentList list = new CommentList();
        Comment header = list.get(0);
        assertTrue(list.isZero());
        Comment older = new Comment(), newer = new Comment();
        list.add(older);
        // add(0, newer) still lands at index 1, behind the header, pushing older to index 2.
        list.add(0, newer);
        assertSame(header, list.get(0));
        assertSame(newer, list.get(1));
        assertSame(older, list.get(2));
        assertFalse(list.isZero());
        // The Like line's second field, 5, becomes the header's numberOfLike.
        list.updateToolbar(Like.from("true|5|false|0"));
        assertEquals(5, list.get(0).numberOfLike);
        list.clear();
        assertEquals(1, list.size());
        assertSame(header, list.get(0));
    }
}
