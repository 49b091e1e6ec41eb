package huu.phong.karaokeonline.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static void copy(File in, File out, long count, boolean append) throws IOException {
        final FileInputStream inputStream = new FileInputStream(in);
        final FileOutputStream outputStream = new FileOutputStream(out, append);
        FileChannel source = inputStream.getChannel();
        FileChannel destination = outputStream.getChannel();
        source.transferTo(0, count, destination);
        inputStream.close();
        outputStream.close();
    }

    public static void copy(File in, File out, boolean append) throws IOException {
        final FileInputStream inputStream = new FileInputStream(in);
        final FileOutputStream outputStream = new FileOutputStream(out, append);
        FileChannel source = inputStream.getChannel();
        FileChannel destination = outputStream.getChannel();
        source.transferTo(0, source.size(), destination);
        inputStream.close();
        outputStream.close();
    }

    public static void copy(String in, String out) throws IOException {
        copy(in, out, false);
    }

    public static void copy(String in, String out, boolean append) throws IOException {
        copy(new File(in), new File(out), append);
    }
}
