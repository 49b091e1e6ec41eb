/*
 * Holds a list of comments alongside a nextPage string; it has no behaviour.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class Comments {
    public List<Comment> comments;
    public String nextPage;
}
