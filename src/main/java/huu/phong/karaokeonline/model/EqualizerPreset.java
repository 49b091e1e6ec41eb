/*
 * Pairs a short preset number with a name; toString yields only the name.
 */
package huu.phong.karaokeonline.model;

public class EqualizerPreset {
    public short preset;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
