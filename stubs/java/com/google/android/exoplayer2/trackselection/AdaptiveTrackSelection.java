// Stand-in for ExoPlayer 2's AdaptiveTrackSelection; only its factory a_3 is built and passed.
package com.google.android.a.i;

import com.google.android.a.j.k;

public class a_2 {

    public static final class a_3 {
        private final k bandwidthMeter;

        public a_3(k bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
