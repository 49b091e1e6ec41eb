/*
 * Copies file contents through FileChannel.transferTo, either the first count bytes or the whole
 * source. Output either replaces or extends the target file. The String overloads wrap paths in
 * Files, and the two-argument form overwrites.
 */
package huu.phong.karaokeonline.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Copies from offset 0. If the source holds fewer than count bytes, transferTo returns 0 at
     * its end and the loop stops early. Both streams are closed by try-with-resources.
     */
    public static void copy(File in, File out, long count, boolean append) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(in);
             FileOutputStream outputStream = new FileOutputStream(out, append)) {
            FileChannel source = inputStream.getChannel();
            FileChannel destination = outputStream.getChannel();
            // a transfer may move fewer bytes than asked, so it goes on until none are left
            for (long done = 0, n; done < count && (n = source.transferTo(done, count - done, destination)) > 0; ) {
                done += n;
            }
        }
    }

    /**
     * The source size is read again on each pass, so the copy runs to the file's size at the time
     * of the check.
     */
    public static void copy(File in, File out, boolean append) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(in);
             FileOutputStream outputStream = new FileOutputStream(out, append)) {
            FileChannel source = inputStream.getChannel();
            FileChannel destination = outputStream.getChannel();
            for (long done = 0, n; done < source.size() && (n = source.transferTo(done, source.size() - done, destination)) > 0; ) {
                done += n;
            }
        }
    }

    public static void copy(String in, String out) throws IOException {
        copy(in, out, false);
    }

    public static void copy(String in, String out, boolean append) throws IOException {
        copy(new File(in), new File(out), append);
    }
}
