package huu.phong.karaokeonline.model;

import java.util.ArrayList;

/**
 * Index 0 always holds a header Comment with the record's like state; real comments start at 1.
 */
public class CommentList extends ArrayList<Comment> {
    private Comment comment;
    public CommentList() {
        comment = new Comment();
        this.add(comment);
    }



    @Override
    public void add(int index, Comment element) {
        // Shifted so that a caller's index 0 lands after the header.
        super.add(index + 1, element);
    }



    @Override
    public void clear() {
        // Keeps the header row.
        if (this.size() > 1) {
            removeRange(1, size());
        }
    }

    public void updateToolbar(Like comment) {
        this.comment.setLike(comment);
    }

    public void init(Record record) {
        comment.songId = String.valueOf(record.songId);
        comment.account = record.account;
        comment.setLike(record);
    }

    public boolean isZero() {
        return size() <= 1;
    }

    public void init(Comment comment) {
        this.set(0, comment);
    }
}
