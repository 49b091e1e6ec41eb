/*
 * Holds a list of notifications alongside a nextPage string.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class Notifications {
    public List<Notification> notifications;
    public String nextPage;
}
