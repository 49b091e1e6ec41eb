/*
 * Maps animation time to a damped cosine, 1 − e^(−t/amplitude)·cos(frequency·t), which starts at
 * 0, oscillates around 1 and settles toward it.
 */
package huu.phong.karaokeonline.interpolator;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    public BounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public BounceInterpolator() {
        this(0.2, 20);
    }

    public float getInterpolation(float time) {
        // With the defaults 0.2 and 20, t = 0 gives 0 and t = 1 gives about 0.997.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
