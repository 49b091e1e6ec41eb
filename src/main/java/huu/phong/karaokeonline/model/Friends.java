/*
 * Holds a list of Friend entries alongside a nextPage string.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class Friends {
    public List<Friend> friends;
    public String nextPage;
}
