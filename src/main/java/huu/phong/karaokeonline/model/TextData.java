/*
 * Holds a text item with its diff and tick values and formats all three with the US locale.
 */
package huu.phong.karaokeonline.model;

import java.util.Locale;

public class TextData {
    public long diff;
    public String text;
    public long tick;

    @Override
    public String toString() {
        return String.format(Locale.US, "text = %s, diff = %d, tick = %d", text, diff, tick);
    }
}
