package huu.phong.karaokeonline.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

public class Lyric {
    public String audio, title;
    public long duration;
    /**
     * The queue and origin share the same block lists, so a block changed through one is changed
     * in the other.
     */
    public Queue<List<TextData>> lyrics = new ArrayDeque<>();
    public List<List<TextData>> origin = new ArrayList<>();

    public static Lyric fromString(String lrc) {
        Lyric lyric = new Lyric();
        String[] rows = lrc.split("\\r?\\n");
        lyric.audio = rows[0];
        lyric.duration = Long.parseLong(rows[1]);

        List<TextData> block = new ArrayList<>();
        lyric.lyrics.add(block);
        lyric.origin.add(block);

        // Index 2 is never read, and title is not set by this parser.
        for (int index = 3; index < rows.length; index++) {
            String row = rows[index];
            if (row.isEmpty()) {
                // Two blank rows in a row leave an empty block between them; the check after the
                // loop looks only at the final block.
                block = new ArrayList<>();
                lyric.lyrics.add(block);
                lyric.origin.add(block);
            } else {
                // "1200;Hello;300" gives tick 1200, text "Hello" and diff 300; a missing field
                // throws NoSuchElementException.
                StringTokenizer stringTokenizer = new StringTokenizer(row, ";");
                TextData textData = new TextData();
                textData.tick = Long.parseLong(stringTokenizer.nextToken());
                textData.text = stringTokenizer.nextToken();
                textData.diff = Long.parseLong(stringTokenizer.nextToken());
                block.add(textData);
            }
        }

        // If the final block collected no rows, as after a trailing blank line, an empty block is
        // removed from both collections.
        if (block.isEmpty()) {
            lyric.lyrics.remove(block);
            lyric.origin.remove(block);
        }

        return lyric;
    }

    /**
     * Skips blank text and any text that starts with one of the listed prefixes, case-sensitively:
     * "oh baby" and "ohio" are dropped, while "Oh baby" and "it" are kept, because "i " needs the
     * space.
     */
    public List<TextData> getTextData() {
        List<TextData> listTextData = new ArrayList<>();
        for (List<TextData> textData : origin) {
            for (TextData data : textData) {
                if (!data.text.trim().isEmpty() && !textIn(data.text,
                        "#", "oh", "ah", "hah", "uh", "u ", "huh", "ih", "i ")) {
                    listTextData.add(data);
                }
            }
        }
        return listTextData;
    }

    /**
     * Stops at the first prefix that matches; with no prefixes given it returns false.
     */
    private boolean textIn(String text, String ... values) {
        boolean result = false;
        for (String value : values) {
            if (text.startsWith(value)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
