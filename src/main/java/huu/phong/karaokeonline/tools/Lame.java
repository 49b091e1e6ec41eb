package huu.phong.karaokeonline.tools;

public class Lame {

    static {
        System.loadLibrary("lame");
    }

    /**
     * Initialize Lame params with quality 7.
     */
    public static void init(int inSamplerate, int inChannel,
                            int outSamplerate, int outBitrate) {
        init(inSamplerate, inChannel, outSamplerate, outBitrate, 7);
    }

    /**
     * Initialize Lame params
     */
    public static native void init(int inSamplerate, int inChannel,
                                   int outSamplerate, int outBitrate, int quality);

    /**
     * Encode buffer to mp3.
     *
     * @param left Left channel data.
     * @param right Right channel data.
     * @param samples Number of samples per channel.
     * @param mp3buf Result encoded MP3 stream.
     * @return Number of bytes output in mp3buf.
     */
    public static native int encode(short[] left, short[] right,
                                    int samples, byte[] mp3buf);

    /**
     * Call it to collect remaining data
     */

    public static native int flush(byte[] mp3buf);

    /**
     *  Call it to close lame handle
     */
    public static native void close();
}
