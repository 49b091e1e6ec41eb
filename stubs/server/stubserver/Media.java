// Stand-in for the online service's media store: makes the song audio (a WAV tone), song videos and
// placeholder images that the stand-in service hands out.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

final class Media {
    private static final double[] CHORD = {1, 4 / 3.0, 1.5, 5 / 6.0};
    private static final double[] SCALE = {1, 9 / 8.0, 5 / 4.0, 3 / 2.0, 5 / 3.0};

    private Media() {
    }

    /** A 16-bit mono WAV of ms milliseconds: a chord pad and a beat, plus one note per lyric word. */
    static byte[] wav(int ms, int rate, long seed, List<Service.Word> words) {
        int n = (int) ((long) ms * rate / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        double root = 110 * Math.pow(2, Math.floorMod(seed, 12) / 12.0);
        int beat = rate / 2;
        int w = 0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / rate;
            double f = root * CHORD[(i / (rate * 2)) % CHORD.length];
            double v = 0.15 * Math.sin(2 * Math.PI * f * t) + 0.1 * Math.sin(3 * Math.PI * f * t);
            int k = i % beat;
            v += 0.3 * Math.exp(-k / (rate * 0.03)) * Math.sin(2 * Math.PI * 60.0 * k / rate);
            long now = (long) i * 1000 / rate;
            while (words != null && w < words.size() && words.get(w).tick() + words.get(w).diff() < now) {
                w++;
            }
            if (words != null && w < words.size() && words.get(w).tick() <= now) {
                Service.Word word = words.get(w);
                double pitch = root * 4 * SCALE[Math.floorMod(word.text().hashCode(), SCALE.length)];
                v += 0.25 * Math.sin(2 * Math.PI * pitch * t);
            }
            b.putShort((short) Math.max(-32000, Math.min(32000, v * 12000)));
        }
        return b.array();
    }

    /** An MP4 (MPEG-4 video of one colour, AAC audio) made by ffmpeg from a WAV. */
    static byte[] mp4(byte[] wav, long seed) throws IOException {
        File dir = Files.createTempDirectory("karaoke-video").toFile();
        File in = new File(dir, "in.wav");
        File out = new File(dir, "out.mp4");
        try {
            Files.write(in.toPath(), wav);
            String colour = String.format("0x%06x", color(seed).getRGB() & 0xffffff);
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "color=c=" + colour + ":s=320x180:r=10", "-i", in.getPath(), "-shortest",
                    "-c:v", "mpeg4", "-c:a", "aac", "-b:a", "64k", out.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg failed making " + out);
            }
            return Files.readAllBytes(out.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            in.delete();
            out.delete();
            dir.delete();
        }
    }

    /** A PNG of one colour chosen by seed, with a lighter disc in the middle. */
    static byte[] png(int width, int height, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color c = color(seed);
        g.setColor(c);
        g.fillRect(0, 0, width, height);
        g.setColor(c.brighter());
        int d = Math.min(width, height) / 2;
        g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Color color(long seed) {
        return Color.getHSBColor(Math.floorMod(seed * 37, 360) / 360f, 0.6f, 0.75f);
    }
}
