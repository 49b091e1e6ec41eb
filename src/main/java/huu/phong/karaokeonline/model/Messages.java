/*
 * Holds a list of messages alongside a nextPage string.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class Messages {
    public List<Message> messages;
    public String nextPage;
}
