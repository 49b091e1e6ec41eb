/*
 * Comment list whose slot 0 always holds a header Comment that carries the record's song, account
 * and like state. Indexed inserts are shifted by one so callers address positions after the
 * header. clear() keeps the header, and isZero() reports when nothing but the header remains.
 */
package huu.phong.karaokeonline.model;

import java.util.ArrayList;

public class CommentList extends ArrayList<Comment> {
    private Comment header;
    public CommentList() {
        header = new Comment();
        this.add(header);
    }



    @Override
    public void add(int index, Comment element) {
        // Index 0 from a caller lands at position 1, just after the header.
        super.add(index + 1, element);
    }



    @Override
    public void clear() {
        // removeRange(1, size) drops everything except the header at slot 0.
        if (this.size() > 1) {
            removeRange(1, size());
        }
    }

    public void updateToolbar(Like like) {
        header.setLike(like);
    }

    public void init(Record record) {
        header.songId = String.valueOf(record.songId);
        header.account = record.account;
        header.setLike(record);
    }

    public boolean isZero() {
        return size() <= 1;
    }

    /**
     * Replaces slot 0 directly; the `header` field still refers to the Comment created in the
     * constructor.
     */
    public void init(Comment comment) {
        this.set(0, comment);
    }
}
