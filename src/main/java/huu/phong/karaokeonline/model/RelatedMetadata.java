/*
 * Parses a multi-line response whose first line is metadata and whose other lines each describe
 * one related song.
 */
package huu.phong.karaokeonline.model;

import java.util.ArrayList;
import java.util.List;

public class RelatedMetadata extends Metadata {
    public List<Song> related = new ArrayList<>();

    public static RelatedMetadata from(String data) {
        RelatedMetadata relatedMetadata = new RelatedMetadata();
        relatedMetadata.getMeta(data);
        return relatedMetadata;
    }

    @Override
    protected void getMeta(String data) {
        // Splits on LF or CRLF and skips blank lines; related songs are added before the parent
        // class reads the first line.
        String[] splits = data.split("\\r?\\n");
        for (int i = 1; i < splits.length; i++) {
            String songInfo = splits[i];
            if (!songInfo.isEmpty())
                related.add(Song.getSong(songInfo));
        }
        super.getMeta(splits[0]);
    }
}
