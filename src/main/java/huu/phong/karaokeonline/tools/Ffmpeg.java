/*
 * Manages a device-specific ffmpeg binary: it downloads it into app storage, marks it executable,
 * and uses it to mix a voice track over a backing audio track into an MP3. One shared instance
 * holds the binary path, the support flag and a single Callback, which receives progress from the
 * download thread, the stderr reader thread and mergeAudio. The download must finish before
 * mergeAudio can run the binary. mergeAudio blocks until ffmpeg exits, while a side thread parses
 * its stderr into percentages. The parsing flag links the two threads and tells the reader to
 * stop.
 */
package huu.phong.karaokeonline.tools;

import android.content.Context;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.application.KaraokeApplication;
import huu.phong.karaokeonline.model.LoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Ffmpeg {
    private static final String FFMPEG_BIN_NAME = "ffmpeg";
    /**
     * %1$s is filled with the CpuArchHelper result, and the path is appended to the download base
     * URL.
     */
    private static final String FFMPEG_URL =
            "/libs/karaokeonline/%1$s/ffmpeg";

    /**
     * Mixing options. voice is ffmpeg input 0 and goes through the optional filter chain; audio is
     * input 1, trimmed by audioStart and scaled by volAudio. 44100 for frequency, 1 for volVoice
     * and 0 for the others leave a filter out.
     */
    public static class Params {
        public String output;

        public String audio;
        public double audioStart;
        public double volAudio;

        public String voice;
        public double voiceStart;
        public double volVoice;

        public boolean noiseReduction;

        public double frequency;

        public int delay;
        public double inGain;
        public double outGain;
        public double decay;
    }

    private static Ffmpeg instance;
    /**
     * False when no known CPU ABI exists or the binary cannot be made executable; download can
     * clear it later.
     */
    private boolean support;
    private File mFile;
    private String mUrl;
    private Callback mCallback;
    private Thread downloadThread;
    /**
     * Set true when the stderr reader starts and false after mergeAudio finishes; the reader
     * checks it after each progress report.
     */
    private boolean parsing;

    /**
     * The lookbehinds return only the text after "time=" and "Duration: " in ffmpeg's stderr, such
     * as "00:01:40.00".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(?<=time=)[\\d:.]*");
    private static final Pattern DURATION_PATTERN = Pattern.compile("(?<=Duration: )[^,]*");
    /**
     * Shared by all parses and set to GMT in the constructor, so "00:01:40.00" parses to 100000 ms
     * since the epoch, which is used directly as a length.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.S", Locale.US);

    private Ffmpeg(Context context) {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String arch = CpuArchHelper.getCpuArch();
        support = arch != null;
        mFile = new File(context.getFilesDir(), FFMPEG_BIN_NAME);
        // An existing file that cannot execute turns support off. An executable file on an unknown
        // CPU only logs, since support is already false. mUrl is set only when the file is
        // missing.
        if (mFile.exists()) {
            if (mFile.canExecute() && support) {
                System.out.println("ffmpeg existed");
            } else if (!mFile.canExecute()) {
                System.out.println("system don't support execute a file");
                support = false;
            } else {
                System.out.println("cpu don't support");
            }
        } else {
            // The base URL can be overridden with the karaoke.download system property.
            mUrl = System.getProperty("karaoke.download", "https://cdn.example") + String.format(FFMPEG_URL, arch);
        }
    }

    /**
     * Replaces any existing instance; getInstance builds one lazily from the application context.
     */
    public static void init(Context context) {
        instance = new Ffmpeg(context);
    }

    public static Ffmpeg getInstance() {
        if (instance == null) {
            instance = new Ffmpeg(KaraokeApplication.getInstance());
        }
        return instance;
    }

    /**
     * Runs ffmpeg synchronously, so call it off the UI thread. Without support it reports
     * cannot_set_executable and runs nothing.
     */
    public void mergeAudio(final Params params) throws IOException, InterruptedException {
        if (!support) {
            if (mCallback != null) {
                mCallback.onFailed(R.string.cannot_set_executable);
            }
            return;
        }
        if (mCallback != null) {
            mCallback.onLoading(0);
        }
        // Voice filters on input 0 are chained with a trailing comma after each one.
        final StringBuilder afFilter = new StringBuilder("[0:a]");
        // atrim drops the first voiceStart seconds of the voice.
        if (params.voiceStart != 0) {
            afFilter.append("atrim").append("=").append("start=").append(params.voiceStart).append(",");
        }
        // Keeps roughly the 200 Hz to 3000 Hz band.
        if (params.noiseReduction) {
            afFilter.append("highpass=f=200,lowpass=f=3000").append(",");
        }
        if (params.volVoice != 1) {
            afFilter.append("volume=").append(params.volVoice).append(",");
        }
        // asetrate changes both pitch and speed, and atempo=44100/frequency restores the speed.
        // For example, 48000 gives asetrate=r=48000.0, then atempo=44100/48000.0, slowing playback
        // back down.
        if (params.frequency != 44100) {
            afFilter.append("asetrate=").append("r=").append(params.frequency).append(",")
                    .append("atempo").append("=").append(44100).append("/").append(params.frequency).append(",");
        }
        // aecho runs only when both delay and decay are nonzero; the values go in as
        // in_gain:out_gain:delays:decays.
        if (params.delay != 0 && params.decay != 0) {
            afFilter.append("aecho=")
                    .append(params.inGain).append(":")
                    .append(params.outGain).append(":")
                    .append(params.delay).append(":")
                    .append(params.decay).append(",");
        }
        // filters were added to the voice chain: drop the trailing comma and label the output
        if (afFilter.length() != 5) {
            // Length 5 is the bare "[0:a]". With only volVoice 1.5, the chain "[0:a]volume=1.5,"
            // becomes "[0:a]volume=1.5[a];[a]". With no filters, "[0:a]" feeds amix directly.
            afFilter.deleteCharAt(afFilter.length() - 1);
            afFilter.append("[a];[a]");
        }
        // -y overwrites the output, and amix duration=first makes the mix as long as the voice
        // stream. -vn drops video, and the result is encoded as 128k MP3 by libmp3lame.
        final String[] command = {
                mFile.getAbsolutePath(), "-y", "-i", params.voice, "-i", params.audio,
                "-filter_complex", "" +
                "[1:a]atrim" + "=" + "start=" + params.audioStart + "," +
                "volume=" + params.volAudio + "[b];" + afFilter.toString() + "[b]amix=inputs=2:duration=first",
                "-vn", "-b:a", "128k", "-c:a", "libmp3lame", params.output
        };
        // The array form passes each argument as is, with no shell splitting, so paths with spaces
        // stay intact.
        final Process process = Runtime.getRuntime().exec(command);
        // The reader consumes stderr on another thread while waitFor blocks here.
        parseProgress(process.getErrorStream());
        process.waitFor();
        // Success is judged by the output file existing once ffmpeg exits; the exit code is not
        // checked.
        if (new File(params.output).exists()) {
            if (mCallback != null) {
                mCallback.onSuccess();
            }
        } else {
            if (mCallback != null) {
                mCallback.onFailed(R.string.cannot_mix_audio);
            }
        }
        // If exec or waitFor throws, this line is skipped.
        parsing = false;
    }

    /**
     * Reads the first Duration, then each time= value, and reports time*100/duration. For example,
     * 50000 ms of 100000 ms gives 50. findWithinHorizon with horizon 0 scans without limit and
     * returns null at the end of the stream, which ends the loop.
     */
    private void parseProgress(final InputStream in) {
        parsing = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    final Scanner scanner = new Scanner(in);
                    final String str_duration = scanner.findWithinHorizon(DURATION_PATTERN, 0);
                    long duration;
                    try {
                        Date date = TIME_FORMAT.parse(str_duration);
                        duration = date.getTime();
                    } catch (ParseException e) {
                        System.out.println("error during parse duration from ffmpeg output");
                        duration = 0;
                    }
                    String str_time;
                    while ((str_time = scanner.findWithinHorizon(TIME_PATTERN, 0)) != null) {
                        long time;
                        try {
                            Date date = TIME_FORMAT.parse(str_time);
                            time = date.getTime();
                        } catch (ParseException e) {
                            System.out.println("error during parse time from ffmpeg output");
                            time = 0;
                        }
                        // An unparsed duration of 0 reports 0% instead of dividing by zero.
                        final long percent = duration > 0 ? time * 100 / duration : 0;
                        if (mCallback != null) {
                            mCallback.onLoading(percent);
                        }
                        if (!parsing) break;
                    }
                } catch (Exception e) {
                    System.out.println("error during parse progress from ffmpeg output");
                }
                System.out.println("exit thread parse time");
            }
        }.start();
    }

    /**
     * Does nothing without support and ignores calls while a download is running. Bytes go to a
     * ".download" file that is renamed to the binary only after the whole stream is written.
     */
    public void download() {
        if (!support) return;
        final File tempFile = new File(mFile.getAbsolutePath() + ".download");
        if (downloadThread == null) {
            downloadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (mCallback != null) {
                            mCallback.onLoading(0);
                        }
                        final HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                        final long total_size = connection.getContentLength();
                        connection.connect();
                        final InputStream input = new BufferedInputStream(connection.getInputStream());
                        final OutputStream outputStream = new FileOutputStream(tempFile);
                        final byte data[] = new byte[8192];
                        long total = 0;
                        int count;
                        while ((count = input.read(data, 0, data.length)) >= 0) {
                            total += count;
                            outputStream.write(data, 0, count);
                            // getContentLength gives -1 when the size is unknown, so progress is
                            // only reported for a known size.
                            if (mCallback != null && total_size > 0) {
                                mCallback.onLoading(total * 100 / total_size);
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                        input.close();
                        // If setExecutable fails, chmod is tried; if the file still cannot
                        // execute, support is turned off.
                        if (tempFile.renameTo(mFile)) {
                            if (!mFile.canExecute()) {
                                if (!mFile.setExecutable(true)) {
                                    try {
                                        Runtime.getRuntime().exec(
                                                "chmod -R 777 " + mFile.getAbsolutePath()).waitFor();
                                    } catch (Exception e) {
                                        System.out.println("can not set execute permission");
                                    }
                                    if (!mFile.canExecute()) {
                                        support = false;
                                    }
                                }
                            }
                        }
                        System.out.println("download done " + mFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.out.println("there is an error during copying stream to file");
                        boolean result = tempFile.delete();
                        System.out.println("delete result is " + result);
                    }
                    // Cleared before the callback, so onFailed or onDownloaded can start another
                    // download. Success requires support and an existing binary.
                    downloadThread = null;
                    if (mCallback != null) {
                        if (support && isExist()) {
                            mCallback.onDownloaded();
                        } else {
                            mCallback.onFailed(R.string.cannot_download_ffmpeg);
                        }
                    }
                }
            };
            downloadThread.start();
        }
    }


    public boolean isSupported() {
        return support;
    }

    public boolean isExist() {
        return mFile.exists();
    }

    /**
     * One callback at a time; setting a new one redirects all later events.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback extends LoadingListener {
        void onSuccess();

        /**
         * message is a string resource id.
         */
        void onFailed(int message);

        void onDownloaded();
    }

}
