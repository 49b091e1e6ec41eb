// Stand-in for ExoPlayer 2's Cache: one file per key in a folder, kept in size by an LRU evictor.
// getCachedSpans() gives the cached spans of a key, getNextHole() (a method ExoPlayer's Cache
// lacks) the span still being written.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class Cache {
    private final File dir;
    private final LeastRecentlyUsedCacheEvictor evictor;
    private final Map<String, File> writing = new HashMap<>();

    public Cache(File dir, LeastRecentlyUsedCacheEvictor evictor) {
        this.dir = dir;
        this.evictor = evictor;
        dir.mkdirs();
    }

    public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
        NavigableSet<CacheSpan> spans = new TreeSet<>();
        File file = fileFor(key);
        if (file.exists()) {
            spans.add(new CacheSpan(0, file.length(), true, file));
        }
        return spans;
    }

    public synchronized CacheSpan getNextHole(String key) {
        File file = writing.get(key);
        return file == null ? null : new CacheSpan(0, file.length(), false, file);
    }

    /** The cached file of a key, marked as just used, or null when the key is not cached. */
    public synchronized File read(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    public synchronized File startWrite(String key) throws IOException {
        dir.mkdirs();
        File file = File.createTempFile(fileFor(key).getName(), ".part", dir);
        writing.put(key, file);
        return file;
    }

    /** Moves a finished file into place and evicts old files; the committed file is returned. */
    public synchronized File commit(String key, File part) throws IOException {
        endWrite(key, part);
        File file = fileFor(key);
        file.delete();
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot move " + part + " to " + file);
        }
        file.setLastModified(System.currentTimeMillis());
        evictor.evict(dir, file);
        return file;
    }

    public synchronized void endWrite(String key, File part) {
        if (writing.get(key) == part) {
            writing.remove(key);
        }
    }

    private File fileFor(String key) {
        String name;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        // The extension of the URL's last path segment is kept, so the file shows its type.
        String path = android.net.Uri.parse(key).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0 && path.length() - dot <= 5) {
            name += path.substring(dot);
        }
        return new File(dir, name);
    }
}
