// The phone's equalizer: like a phone's, five bands (60, 230, 910, 4000 and 14000 Hz) with a level range of
// -1500 to 1500 millibels, named presets with their band levels, and the levels it was given
// (Robolectric's own has no level range and no presets, and fails to read a band level).
package phone;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Flat", "Pop", "Rock"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {0, 0, 0, 0, 0},
            {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

    private final short[] levels = new short[5];

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        // the band count, presets and levels are this phone's own
    }

    @Implementation
    protected short getNumberOfBands() {
        return (short) levels.length;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        levels[band] = level;
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected short getNumberOfPresets() {
        return (short) PRESET_NAMES.length;
    }

    @Implementation
    protected String getPresetName(short preset) {
        return PRESET_NAMES[preset];
    }

    @Implementation
    protected void usePreset(short preset) {
        System.arraycopy(PRESET_LEVELS[preset], 0, levels, 0, levels.length);
    }
}
