package huu.phong.karaokeonline.fft;

/**
 * Spectrum of one buffer of samples, handed to Minim's FFT (net.compartmental.code:minim), whose
 * amplitude scale the singing thresholds in task/MarkThread are set for. timeSize must be a power
 * of two.
 */
public class FFT extends ddf.minim.analysis.FFT {

    public FFT(int timeSize, float sampleRate) {
        super(timeSize, sampleRate);
    }
}
