/*
 * Serializable holder for a score, a duration and a fullSong flag.
 */
package huu.phong.karaokeonline.model;

import java.io.Serializable;

public class Mark implements Serializable{
    public int score;
    public int duration;
    public boolean fullSong;
}
