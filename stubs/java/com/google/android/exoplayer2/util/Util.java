// Stand-in for ExoPlayer 2's Util: the default buffer size of a track type.
package com.google.android.exoplayer2.util;

public final class Util {
    private static final int SEGMENT_SIZE = 64 * 1024;

    private Util() {
    }

    // Sized for about a minute of media, the load control's largest buffer: audio up to
    // 320 kbit/s takes 40 segments, video up to 2 Mbit/s takes 240.
    public static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case 1:
                return 40 * SEGMENT_SIZE;
            case 2:
                return 240 * SEGMENT_SIZE;
            default:
                return 16 * SEGMENT_SIZE;
        }
    }
}
