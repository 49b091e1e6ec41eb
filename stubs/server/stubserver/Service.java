// Stand-in for the app's online service: its state in memory (accounts, songs, records, comments,
// messages, ...) seeded from the data folder, and every remote call of the native API computed from it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

/**
 * Keeps a karaoke service's state in memory and answers its named remote calls from that state.
 * The constructor seeds it from songs.json, setting.txt and seed.json in the data folder,
 * replacing ${server} with the server URL first. It synthesizes song media, recordings and images
 * through Media and passes them to the server, by path, through write or later. call sends each
 * name with its positional form arguments (a0, a1, ...) to a handler, which answers '|'-separated
 * text lines or JSON, pages them by offset or by last id, and throws Fail with an HTTP status on
 * bad input. A recording needs getAuthorization, then a matching upload, then createRecord, and
 * call and upload both lock this object.
 */
final class Service {
    static final int PAGE = 25;
    private static final long DAY = 24L * 3600 * 1000;

    /** A failed call: answered with this HTTP status. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The form fields a0, a1, ... of a call; text arguments come URL-encoded once more by the app. */
    static final class Args {
        private final Map<String, String> map;

        Args(Map<String, String> map) {
            this.map = map;
        }

        String raw(int i) {
            String v = map.get("a" + i);
            return v == null ? "" : v;
        }

        String s(int i) {
            String v = raw(i);
            try {
                return URLDecoder.decode(v, StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                return v.trim();
            }
        }

        long l(int i) {
            return Long.parseLong(s(i));
        }

        int i(int i) {
            return Integer.parseInt(s(i));
        }

        boolean b(int i) {
            return Boolean.parseBoolean(raw(i));
        }
    }

    record Word(long tick, String text, long diff) {
    }

    static final class Acc {
        String id, fullName, avatar, cover, profile, email, gender, instanceId, facebookToken;
        long signupTime;
        boolean facebookAccount, banned;
        int daysAgo;
    }

    static final class Song {
        long id, count;
        String title, musicBy, lyricBy;
        int seconds;
        boolean melody, hq, isNew, video, official;
        List<String> lyric = new ArrayList<>();
    }

    static final class Rec {
        long id, songId, count, time;
        String account, path;
        int duration;
    }

    static final class Cmt {
        long id, songId, addedTime, modifiedTime;
        String owner, user, content, parent;
        int type, width, height;
    }

    static final class Msg {
        long id, addedTime, seen;
        String from, to, message;
        int type, width, height;
    }

    static final class Note {
        long id, addedTime;
        String to, from, account, songId, commentId, parentId, message;
        int action;
        boolean read;
    }

    static final class Upload {
        String path, authorization, md5, key;
        long length;
    }

    static final class Sticker {
        long id;
        int width, height, size;
        String link;
    }

    static final class Group {
        int id, numberOfColumn;
        String image;
        List<Sticker> stickers = new ArrayList<>();
    }

    static final class Ad {
        String title, url, action, gender;
        List<String> images = new ArrayList<>();
        int time, skip;
        long price, discount;
        boolean showTitle;
    }

    /** The seed file: what the data folder holds beside the song catalogue and the setting. */
    static final class Seed {
        List<Acc> accounts = new ArrayList<>();
        List<List<String>> follows = new ArrayList<>();
        List<SeedRecord> records = new ArrayList<>();
        List<SeedScore> scores = new ArrayList<>();
        List<SeedGroup> stickers = new ArrayList<>();
        List<Ad> ads = new ArrayList<>();
    }

    static final class SeedRecord {
        String account;
        long songId, count;
        int seconds, daysAgo;
        List<String> likes = new ArrayList<>();
        List<SeedComment> comments = new ArrayList<>();
    }

    static final class SeedComment {
        String user, comment;
        List<SeedComment> replies = new ArrayList<>();
    }

    static final class SeedScore {
        String account;
        long songId;
        int score;
    }

    static final class SeedGroup {
        int id, numberOfColumn, count, size;
    }

    private final KaraokeServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final Map<String, Acc> accounts = new LinkedHashMap<>();
    private final Map<Long, Song> songs = new LinkedHashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final Map<Long, Cmt> comments = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Map<String, Integer>> reactions = new HashMap<>();
    private final Map<String, LinkedHashSet<Long>> favourites = new HashMap<>();
    private final Map<Long, Map<String, Integer>> scores = new HashMap<>();
    private final Set<String> follows = new LinkedHashSet<>();
    private final Map<String, Integer> relations = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Set<String> uploadedRecords = new HashSet<>();
    private final List<String> songRequests = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final List<Group> stickers = new ArrayList<>();
    private final List<Ad> ads = new ArrayList<>();
    private final List<String> setting = new ArrayList<>();
    private long nextId = 1000;

    Service(KaraokeServer http, File data) throws IOException {
        this.http = http;
        String server = http.url();
        List<Song> catalogue = gson.fromJson(read(new File(data, "songs.json"), server),
                new TypeToken<List<Song>>() { }.getType());
        for (Song song : catalogue) {
            songs.put(song.id, song);
            for (boolean melody : new boolean[]{false, true}) {
                for (boolean hq : new boolean[]{false, true}) {
                    if ((!melody || song.melody) && (!hq || song.hq)) {
                        http.later(mediaPath(song, melody, hq), () -> songMedia(song, melody, hq));
                    }
                }
            }
        }
        for (String line : read(new File(data, "setting.txt"), server).split("\\r?\\n")) {
            if (line.contains(":")) {
                setting.add(line);
            }
        }
        Seed seed = gson.fromJson(read(new File(data, "seed.json"), server), Seed.class);
        long now = System.currentTimeMillis();
        for (Acc acc : seed.accounts) {
            acc.signupTime = now - acc.daysAgo * DAY;
            acc.avatar = image("img/avatar/" + safe(acc.id) + ".png", 200, 200, acc.id.hashCode());
            accounts.put(acc.id, acc);
        }
        for (List<String> pair : seed.follows) {
            follows.add(pair.get(0) + ">" + pair.get(1));
        }
        for (SeedRecord s : seed.records) {
            Song song = song(s.songId);
            Rec rec = new Rec();
            rec.id = nextId++;
            rec.account = s.account;
            rec.songId = s.songId;
            rec.duration = s.seconds * 1000;
            rec.count = s.count;
            rec.time = now - s.daysAgo * DAY;
            rec.path = "records/" + safe(s.account) + "/" + s.songId + ".wav";
            http.later(rec.path, () -> Media.wav(rec.duration, 8000, rec.account.hashCode(), words(song)));
            records.put(rec.account + ":" + rec.songId, rec);
            for (String liker : s.likes) {
                react(recordKey(rec), liker, true, false);
            }
            for (SeedComment c : s.comments) {
                Cmt top = comment(rec, c.user, c.comment, "0", rec.time + DAY / 2);
                for (SeedComment reply : c.replies) {
                    comment(rec, reply.user, reply.comment, String.valueOf(top.id), rec.time + DAY);
                }
            }
        }
        for (SeedScore s : seed.scores) {
            scores.computeIfAbsent(s.songId, k -> new HashMap<>()).merge(s.account, s.score, Math::max);
        }
        for (SeedGroup g : seed.stickers) {
            Group group = new Group();
            group.id = g.id;
            group.numberOfColumn = g.numberOfColumn;
            group.image = image("img/sticker/" + g.id + ".png", 64, 64, g.id * 101L);
            for (int i = 1; i <= g.count; i++) {
                Sticker sticker = new Sticker();
                sticker.id = g.id * 1000L + i;
                sticker.width = sticker.height = 128;
                sticker.size = g.size;
                sticker.link = image("img/sticker/" + sticker.id + ".png", 128, 128, sticker.id);
                group.stickers.add(sticker);
            }
            stickers.add(group);
        }
        for (Ad ad : seed.ads) {
            for (int i = 0; i < ad.images.size(); i++) {
                ad.images.set(i, image(ad.images.get(i), 640, 360, ad.images.get(i).hashCode()));
            }
            ads.add(ad);
        }
        image("img/notice.png", 600, 300, 7);
    }

    private static String read(File file, String server) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8).replace("${server}", server);
    }

    private String image(String path, int width, int height, long seed) {
        try {
            http.write(path, Media.png(width, height, seed));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return http.fileUrl(path);
    }

    synchronized String call(String name, Args a) {
        switch (name) {
            case "searchSong": return searchSong(a.s(0), a.s(1));
            case "list": return list(a.s(0), a.s(1));
            case "requestSong": songRequests.add(a.s(0) + "|" + a.s(1) + "|" + a.s(2)); return null;
            case "getLyric": return getLyric(a.l(0), a.b(1), a.b(2));
            case "getMetadata": return getMetadata(a.s(0), a.l(1));
            case "like": return like(a.s(0), a.l(1), a.b(2), a.b(3));
            case "addFavorite": return addFavorite(a.s(0), a.l(1), a.b(2));
            case "uploadScore": uploadScore(a.s(0), a.l(1), a.i(2)); return null;
            case "getScore": return getScore(a.s(0), a.l(1), a.s(2), a.b(3));
            case "searchRecord": return searchRecord(a.s(0), a.s(1), a.b(2));
            case "getRecord": return getRecord(a.s(0), a.l(1), a.s(2));
            case "getTopRecord": return getTopRecord(a.l(0));
            case "getAccountRecord": return getAccountRecord(a.s(0), a.s(1));
            case "deleteRecord": deleteRecord(a.s(0), a.l(1)); return null;
            case "createRecord": return createRecord(a.s(0), a.l(1), a.i(2));
            case "getAuthorization": return getAuthorization(a.s(0), a.l(1), a.l(2), a.s(3), a.l(4), a.i(5));
            case "likeRecord": return likeRecord(a.s(0), a.l(1), a.s(2), a.b(3), a.b(4));
            case "getComment": return getComment(a.s(0), a.l(1), a.s(2), a.s(3), a.s(4));
            case "addComment": return addComment(a.s(0), a.l(1), a.s(2), a.s(3), a.i(4), a.i(5), a.i(6), a.s(7), a.s(8));
            case "deleteComment": deleteComment(a.l(0)); return null;
            case "likeComment": return likeComment(a.l(0), a.s(1), a.b(2), a.b(3));
            case "reportComment": reports.add("comment " + a.s(0)); return null;
            case "reportAccount": reports.add("account " + a.s(0)); return null;
            case "createAccount": return createAccount(a);
            case "getAccount": return gson.toJson(account(acc(a.s(0)), null, true));
            case "getRelation": return gson.toJson(account(acc(a.s(0)), a.s(1), false));
            case "updateAvatar": acc(a.s(0)).avatar = a.s(1); return null;
            case "updateCover": return acc(a.s(0)).cover = a.s(1);
            case "updateInstanceId": return updateInstanceId(a.s(0), a.raw(1));
            case "addFriend": acc(a.s(0)).facebookToken = a.raw(1); return null;
            case "follow": return follow(a.s(0), a.s(1), a.b(2));
            case "getStatus": return getStatus(a.s(0), a.s(1));
            case "setType": setType(a.s(0), a.s(1), a.i(2), a.i(3)); return null;
            case "getFriend": return getFriend(a.s(0), a.s(1));
            case "sendMessage": return sendMessage(a.s(0), a.s(1), a.s(2), a.i(3), a.i(4), a.i(5));
            case "getMessage": return getMessage(a.s(0), a.s(1), a.s(2));
            case "seenMessage": seenMessage(a.s(0), a.s(1)); return null;
            case "getNotification": return getNotification(a.s(0), a.s(1));
            case "read": read(a.s(0), a.l(1)); return null;
            case "readAllNotification": notesTo(a.s(0)).forEach(n -> n.read = true); return null;
            case "getSticker": return gson.toJson(Map.of("groups", stickers));
            case "randomAd": return randomAd(a.s(0));
            case "getGlobalSetting": return String.join("\n", setting);
            case "activeApplication": throw new Fail(403, "this copy is not activated");
            default: throw new Fail(404, "no call " + name);
        }
    }

    // ---- songs, lyrics, likes, favourites, scores

    private String searchSong(String query, String page) {
        String q = norm(query);
        List<Song> found = songs.values().stream()
                .filter(s -> q.isEmpty() || norm(s.title + " " + s.musicBy + " " + s.lyricBy).contains(q))
                .sorted(Comparator.comparingLong((Song s) -> -s.count)).collect(Collectors.toList());
        return songLines(found, page);
    }

    private String list(String account, String page) {
        List<Song> found = new ArrayList<>();
        favourites.getOrDefault(account, new LinkedHashSet<>()).forEach(id -> found.add(0, songs.get(id)));
        return songLines(found, page);
    }

    private String songLines(List<Song> found, String page) {
        return lines(found, page, this::songLine);
    }

    /** One page of a line list: the next page's offset on line 0, then one line an item. */
    private <T> String lines(List<T> found, String page, Function<T, String> line) {
        int from = none(page) ? 0 : Integer.parseInt(page);
        int to = Math.min(found.size(), from + PAGE);
        if (from >= to) {
            return "";
        }
        StringBuilder out = new StringBuilder().append(to);
        for (T item : found.subList(from, to)) {
            out.append('\n').append(line.apply(item));
        }
        return out.toString();
    }

    private String songLine(Song s) {
        return join(s.id, s.title, s.musicBy, s.lyricBy, s.lyric.isEmpty() ? "-" : s.lyric.get(0), s.count,
                s.melody, s.hq, s.isNew, s.video, s.official);
    }

    private String getLyric(long songId, boolean melody, boolean hq) {
        Song song = song(songId);
        song.count++;
        StringBuilder out = new StringBuilder(http.fileUrl(mediaPath(song, melody && song.melody, hq && song.hq)))
                .append('\n').append(song.seconds * 1000L).append('\n').append(field(song.title));
        List<List<Word>> lines = timing(song);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append('\n');
            }
            for (Word w : lines.get(i)) {
                out.append('\n').append(w.tick()).append(';').append(w.text()).append(';').append(w.diff());
            }
        }
        return out.toString();
    }

    private static String mediaPath(Song song, boolean melody, boolean hq) {
        return "media/" + song.id + (melody ? "-melody" : "-beat") + (hq ? "-hq" : "-sd") + (song.video ? ".mp4" : ".wav");
    }

    private byte[] songMedia(Song song, boolean melody, boolean hq) throws IOException {
        byte[] wav = Media.wav(song.seconds * 1000, hq ? 16000 : 8000, song.id, melody ? words(song) : null);
        return song.video ? Media.mp4(wav, song.id) : wav;
    }

    /** The lyric lines laid over the song: the lines repeat from 4 s until 3 s before the end. */
    static List<List<Word>> timing(Song song) {
        List<List<Word>> lines = new ArrayList<>();
        long t = 4000;
        long end = song.seconds * 1000L - 3000;
        for (int i = 0; !song.lyric.isEmpty(); i++) {
            String[] words = song.lyric.get(i % song.lyric.size()).replace(';', ',').trim().split("\\s+");
            if (t + words.length * 600L > end) {
                break;
            }
            List<Word> line = new ArrayList<>();
            for (int j = 0; j < words.length; j++) {
                // a word is followed by its space, as the lyric view joins the words of a line
                line.add(new Word(t, j < words.length - 1 ? words[j] + " " : words[j], 500));
                t += 600;
            }
            lines.add(line);
            t += 1400;
        }
        return lines;
    }

    private static List<Word> words(Song song) {
        return timing(song).stream().flatMap(List::stream).collect(Collectors.toList());
    }

    private String getMetadata(String me, long songId) {
        Song song = song(songId);
        Map<String, Integer> best = scores.getOrDefault(songId, Map.of());
        String top = best.keySet().stream().filter(accounts::containsKey)
                .max(Comparator.comparingInt(best::get)).orElse(null);
        StringBuilder out = new StringBuilder(likeLine("s:" + songId, me)).append('|')
                .append(top == null ? "NULL" : field(accounts.get(top).avatar)).append('|')
                .append(top == null ? 0 : best.get(top)).append('|')
                .append(favourites.getOrDefault(me, new LinkedHashSet<>()).contains(songId));
        songs.values().stream().filter(s -> s != song)
                .sorted(Comparator.comparing((Song s) -> !s.musicBy.equals(song.musicBy)).thenComparingLong(s -> -s.count))
                .limit(10).forEach(s -> out.append('\n').append(songLine(s)));
        return out.toString();
    }

    private String like(String me, long songId, boolean like, boolean dislike) {
        acc(me);
        song(songId);
        react("s:" + songId, me, like, dislike);
        return likeLine("s:" + songId, me);
    }

    private String addFavorite(String me, long songId, boolean favourite) {
        acc(me);
        song(songId);
        LinkedHashSet<Long> set = favourites.computeIfAbsent(me, k -> new LinkedHashSet<>());
        if (favourite) {
            set.add(songId);
        } else {
            set.remove(songId);
        }
        return String.valueOf(set.contains(songId));
    }

    private void uploadScore(String me, long songId, int score) {
        acc(me);
        song(songId);
        scores.computeIfAbsent(songId, k -> new HashMap<>()).merge(me, score, Math::max);
    }

    private String getScore(String me, long songId, String page, boolean friendsOnly) {
        Set<String> circle = friendsOnly ? circle(me) : null;
        Map<String, Integer> all = scores.getOrDefault(songId, Map.of());
        List<String> ranked = all.keySet().stream()
                .filter(id -> accounts.containsKey(id) && (circle == null || circle.contains(id)))
                .sorted(Comparator.comparingInt((String id) -> -all.get(id))).collect(Collectors.toList());
        int from = none(page) ? 0 : Integer.parseInt(page);
        int to = Math.min(ranked.size(), from + PAGE);
        if (from >= to) {
            return "";
        }
        StringBuilder out = new StringBuilder(to < ranked.size() ? String.valueOf(to) : "");
        for (String id : ranked.subList(from, to)) {
            Acc acc = accounts.get(id);
            out.append('\n').append(join(acc.avatar, acc.fullName, all.get(id), id));
        }
        return out.toString();
    }

    /** The account itself, whom it follows and whom it has accepted as a friend (either way). */
    private Set<String> circle(String me) {
        Set<String> set = new HashSet<>();
        set.add(me);
        for (String f : follows) {
            if (f.startsWith(me + ">")) {
                set.add(f.substring(me.length() + 1));
            }
        }
        relations.forEach((k, type) -> {
            String[] p = k.split(">");
            if (type == 2 && p[0].equals(me)) set.add(p[1]);
            if (type == 2 && p[1].equals(me)) set.add(p[0]);
        });
        return set;
    }

    // ---- records and uploads

    private String searchRecord(String query, String page, boolean recent) {
        String q = norm(query);
        Predicate<Rec> match = recent && accounts.containsKey(query) ? r -> r.account.equals(query)
                : r -> q.isEmpty() || norm(song(r.songId).title + " " + accounts.get(r.account).fullName).contains(q);
        Comparator<Rec> order = recent ? Comparator.comparingLong((Rec r) -> -r.time)
                : Comparator.comparingLong((Rec r) -> -(r.count + likes(recordKey(r), 1)));
        List<Rec> found = records.values().stream().filter(match).sorted(order).collect(Collectors.toList());
        return lines(found, page, r -> recordLine(r, ""));
    }

    private String recordLine(Rec r, String viewer) {
        Acc owner = accounts.get(r.account);
        return join(r.account, owner.fullName, owner.avatar, r.songId, song(r.songId).title, r.duration, r.count)
                + "|" + likeLine(recordKey(r), viewer) + "|" + join(r.time, page(r), http.fileUrl(r.path), commentCount(r));
    }

    private Map<String, Object> recordJson(Rec r) {
        Acc owner = accounts.get(r.account);
        Map<String, Integer> m = reactions.getOrDefault(recordKey(r), Map.of());
        return map("account", r.account, "name", owner.fullName, "avatar", owner.avatar, "songId", r.songId,
                "title", song(r.songId).title, "link", http.fileUrl(r.path), "page", page(r), "count", r.count,
                "time", r.time, "numberOfComment", commentCount(r), "duration", r.duration,
                "numberOfLike", likes(recordKey(r), 1), "numberOfDislike", likes(recordKey(r), -1),
                "like", false, "dislike", false);
    }

    private String page(Rec r) {
        return http.url() + "/record?id=" + r.account + "&songId=" + r.songId;
    }

    private String getRecord(String owner, long songId, String viewer) {
        Rec r = records.get(owner + ":" + songId);
        if (r == null) {
            return null;
        }
        r.count++;
        return recordLine(r, viewer);
    }

    private String getTopRecord(long songId) {
        List<Map<String, Object>> top = records.values().stream().filter(r -> r.songId == songId)
                .sorted(Comparator.comparingLong((Rec r) -> -(likes(recordKey(r), 1) * 1000 + r.count)))
                .limit(PAGE).map(this::recordJson).collect(Collectors.toList());
        return gson.toJson(map("records", top));
    }

    private String getAccountRecord(String account, String page) {
        List<Rec> own = records.values().stream().filter(r -> r.account.equals(account))
                .sorted(Comparator.comparingLong((Rec r) -> -r.time)).collect(Collectors.toList());
        int from = none(page) ? 0 : Integer.parseInt(page);
        int to = Math.min(own.size(), from + PAGE);
        if (from >= to) {
            return "";
        }
        return gson.toJson(map("records", own.subList(from, to).stream().map(this::recordJson).collect(Collectors.toList()),
                "nextPage", to < own.size() ? String.valueOf(to) : null));
    }

    private void deleteRecord(String owner, long songId) {
        Rec r = records.remove(owner + ":" + songId);
        if (r == null) {
            throw new Fail(404, "no record " + owner + ":" + songId);
        }
        reactions.remove(recordKey(r));
        comments.values().removeIf(c -> c.owner.equals(owner) && c.songId == songId);
        http.delete(r.path);
    }

    private String getAuthorization(String me, long songId, long length, String md5, long time, int type) {
        acc(me);
        Upload up = new Upload();
        String folder = new String[]{"records", "avatars", "covers", "messages", "comments"}[type];
        if (type == 0) {
            song(songId);
            up.key = me + ":" + songId;
            up.path = "records/" + safe(me) + "/" + songId + ".mp3";
        } else {
            up.path = folder + "/" + safe(me) + "/" + time + ".jpg";
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        up.authorization = "KOS " + Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        up.md5 = md5;
        up.length = length;
        uploads.put(up.path, up);
        String out = http.fileUrl(up.path) + "\n" + up.authorization;
        return type == 0 ? out + "\n" + records.containsKey(up.key) : out;
    }

    /** Takes a PUT to a path that getAuthorization handed out, checked against its authorization and MD5. */
    synchronized void upload(String path, String authorization, String md5, byte[] body) throws IOException {
        Upload up = uploads.get(path);
        if (up == null || !up.authorization.equals(authorization)) {
            throw new Fail(403, "upload not authorised");
        }
        String actual;
        try {
            actual = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (body.length != up.length || !actual.equals(md5) || !actual.equals(up.md5)) {
            throw new Fail(400, "content does not match the authorised length and MD5");
        }
        uploads.remove(path);
        http.write(path, body);
        if (up.key != null) {
            uploadedRecords.add(up.key);
        }
    }

    private String createRecord(String me, long songId, int duration) {
        Acc acc = acc(me);
        Song song = song(songId);
        String key = me + ":" + songId;
        if (!uploadedRecords.remove(key)) {
            throw new Fail(409, "no uploaded audio for " + key);
        }
        Rec r = records.get(key);
        if (r == null) {
            r = new Rec();
            r.id = nextId++;
            r.account = me;
            r.songId = songId;
            records.put(key, r);
        }
        r.duration = duration;
        r.time = System.currentTimeMillis();
        r.path = "records/" + safe(me) + "/" + songId + ".mp3";
        for (String f : follows) {
            if (f.endsWith(">" + me)) {
                notify(f.substring(0, f.indexOf('>')), me, 5, me, songId, null, "0",
                        acc.fullName + " posted a new recording of " + song.title);
            }
        }
        return String.valueOf(r.id);
    }

    private String likeRecord(String owner, long songId, String me, boolean like, boolean dislike) {
        acc(me);
        Rec r = records.get(owner + ":" + songId);
        if (r == null) {
            throw new Fail(404, "no record " + owner + ":" + songId);
        }
        if (react(recordKey(r), me, like, dislike) != 1 && like) {
            notify(owner, me, 1, owner, songId, null, "0",
                    accounts.get(me).fullName + " liked your recording of " + song(songId).title);
        }
        return likeLine(recordKey(r), me);
    }

    private static String recordKey(Rec r) {
        return "r:" + r.account + ":" + r.songId;
    }

    private long commentCount(Rec r) {
        return comments.values().stream().filter(c -> c.owner.equals(r.account) && c.songId == r.songId).count();
    }

    // ---- comments

    private Cmt comment(Rec r, String user, String content, String parent, long time) {
        Cmt c = new Cmt();
        c.id = nextId++;
        c.owner = r.account;
        c.songId = r.songId;
        c.user = user;
        c.content = content;
        c.parent = parent;
        c.addedTime = time;
        comments.put(c.id, c);
        return c;
    }

    private Map<String, Object> commentJson(Cmt c, String viewer) {
        Acc author = accounts.get(c.user);
        String key = "c:" + c.id;
        int mine = reactions.getOrDefault(key, Map.of()).getOrDefault(viewer, 0);
        return map("commentId", String.valueOf(c.id), "user", c.user, "name", author.fullName, "avatar", author.avatar,
                "comment", c.content, "parent", c.parent, "account", c.owner, "songId", String.valueOf(c.songId),
                "type", c.type, "width", c.width, "height", c.height, "addedTime", c.addedTime,
                "modifiedTime", c.modifiedTime, "numberOfReply", replies(c).size(),
                "like", mine == 1, "dislike", mine == -1, "numberOfLike", likes(key, 1), "numberOfDislike", likes(key, -1));
    }

    private List<Cmt> replies(Cmt c) {
        String id = String.valueOf(c.id);
        return comments.values().stream().filter(r -> r.parent.equals(id)).collect(Collectors.toList());
    }

    private String getComment(String owner, long songId, String viewer, String parent, String page) {
        String p = none(parent) ? "0" : parent;
        List<Cmt> list = comments.values().stream()
                .filter(c -> c.owner.equals(owner) && c.songId == songId && c.parent.equals(p))
                .sorted(Comparator.comparingLong((Cmt c) -> -c.id)).collect(Collectors.toList());
        return byId(list, page, c -> c.id, "comments", c -> commentJson(c, viewer));
    }

    private String addComment(String owner, long songId, String me, String content, int type, int width, int height,
                              String commentId, String parent) {
        Acc acc = acc(me);
        Rec r = records.get(owner + ":" + songId);
        if (r == null) {
            throw new Fail(404, "no record " + owner + ":" + songId);
        }
        if (!none(commentId)) {
            Cmt c = comments.get(Long.parseLong(commentId));
            if (c == null || !c.user.equals(me)) {
                throw new Fail(404, "no comment " + commentId + " of " + me);
            }
            c.content = content;
            c.modifiedTime = System.currentTimeMillis();
            return gson.toJson(commentJson(c, me));
        }
        Cmt top = none(parent) ? null : comments.get(Long.parseLong(parent));
        if (!none(parent) && (top == null || !top.owner.equals(owner) || top.songId != songId || !top.parent.equals("0"))) {
            throw new Fail(404, "no comment " + parent);
        }
        Cmt c = comment(r, me, content, top == null ? "0" : parent, System.currentTimeMillis());
        c.type = type;
        c.width = width;
        c.height = height;
        if (top == null) {
            notify(owner, me, 2, owner, songId, String.valueOf(c.id), "0",
                    acc.fullName + " commented on your recording of " + song(songId).title);
        } else {
            notify(top.user, me, 3, owner, songId, String.valueOf(c.id), parent, acc.fullName + " replied to your comment");
        }
        return gson.toJson(commentJson(c, me));
    }

    private void deleteComment(long id) {
        Cmt c = comments.remove(id);
        if (c == null) {
            throw new Fail(404, "no comment " + id);
        }
        comments.values().removeIf(r -> r.parent.equals(String.valueOf(id)));
    }

    private String likeComment(long id, String me, boolean like, boolean dislike) {
        acc(me);
        Cmt c = comments.get(id);
        if (c == null) {
            throw new Fail(404, "no comment " + id);
        }
        if (react("c:" + id, me, like, dislike) != 1 && like) {
            notify(c.user, me, 4, c.owner, c.songId, String.valueOf(id), c.parent,
                    accounts.get(me).fullName + " liked your comment");
        }
        return likeLine("c:" + id, me);
    }

    // ---- accounts, follows, friends

    private String createAccount(Args a) {
        String id = a.s(0);
        if (id.isEmpty()) {
            throw new Fail(400, "no account id");
        }
        Acc acc = accounts.get(id);
        if (acc == null) {
            acc = new Acc();
            acc.id = id;
            acc.signupTime = System.currentTimeMillis();
            acc.avatar = a.s(3).startsWith(http.url()) ? a.s(3)
                    : image("img/avatar/" + safe(id) + ".png", 200, 200, id.hashCode());
            accounts.put(id, acc);
        }
        acc.fullName = a.s(1).isEmpty() ? (acc.fullName == null ? id : acc.fullName) : a.s(1);
        acc.email = a.s(2).isEmpty() ? acc.email : a.s(2);
        acc.gender = a.s(4).isEmpty() ? acc.gender : a.s(4);
        acc.facebookAccount = a.b(5);
        acc.facebookToken = a.raw(6).isEmpty() ? acc.facebookToken : a.raw(6);
        acc.instanceId = a.s(7).isEmpty() ? acc.instanceId : a.s(7);
        acc.profile = a.s(8).isEmpty() ? acc.profile : a.s(8);
        return gson.toJson(account(acc, null, true));
    }

    private Map<String, Object> account(Acc a, String viewer, boolean own) {
        return map("id", a.id, "fullName", a.fullName, "avatar", a.avatar, "cover", a.cover, "profile", a.profile,
                "email", own ? a.email : null, "gender", a.gender, "instanceId", own ? a.instanceId : null,
                "signupTime", a.signupTime,
                "numberOfFollow", follows.stream().filter(f -> f.startsWith(a.id + ">")).count(),
                "numberOfFollowed", follows.stream().filter(f -> f.endsWith(">" + a.id)).count(),
                "numberOfRecord", records.values().stream().filter(r -> r.account.equals(a.id)).count(),
                "notification", notesTo(a.id).stream().filter(n -> !n.read).count(),
                "numberOfMessage", messages.stream().filter(m -> m.to.equals(a.id) && m.seen == 0)
                        .map(m -> m.from).distinct().count(),
                "facebookAccount", a.facebookAccount, "banned", a.banned,
                "followed", viewer != null && follows.contains(viewer + ">" + a.id));
    }

    private String updateInstanceId(String me, String token) {
        Acc acc = accounts.get(me);
        if (acc == null && !token.isEmpty()) {
            throw new Fail(404, "no account " + me);
        }
        if (acc != null) {
            acc.instanceId = token.isEmpty() ? null : token;
        }
        return null;
    }

    private String follow(String me, String target, boolean follow) {
        Acc acc = acc(me);
        acc(target);
        if (me.equals(target)) {
            throw new Fail(400, "cannot follow oneself");
        }
        if (follow && follows.add(me + ">" + target)) {
            notify(target, me, 80, null, 0, null, null, acc.fullName + " followed you");
        } else if (!follow) {
            follows.remove(me + ">" + target);
        }
        return follows.contains(me + ">" + target) + "|" + follows.stream().filter(f -> f.endsWith(">" + target)).count();
    }

    private String getStatus(String me, String friend) {
        return gson.toJson(map("followed", follows.contains(me + ">" + friend),
                "friendFollowed", follows.contains(friend + ">" + me),
                "friendType", relations.getOrDefault(me + ">" + friend, 0),
                "hostType", relations.getOrDefault(friend + ">" + me, 0)));
    }

    private void setType(String me, String friend, int mine, int theirs) {
        acc(me);
        acc(friend);
        if (mine != 0) {
            relations.put(me + ">" + friend, mine);
        }
        if (theirs != 0) {
            relations.put(friend + ">" + me, theirs);
        }
    }

    // ---- messages

    private Map<String, Object> messageJson(Msg m) {
        Acc from = accounts.get(m.from);
        return map("messageId", m.id, "fromAccount", m.from, "toAccount", m.to, "name", from.fullName,
                "avatar", from.avatar, "message", m.message, "type", m.type, "width", m.width, "height", m.height,
                "addedTime", m.addedTime, "seen", m.seen);
    }

    private String sendMessage(String me, String friend, String text, int type, int width, int height) {
        acc(me);
        acc(friend);
        if (type >= 10) {
            return null;
        }
        Msg m = new Msg();
        m.id = nextId++;
        m.from = me;
        m.to = friend;
        m.message = text;
        m.type = type;
        m.width = width;
        m.height = height;
        m.addedTime = System.currentTimeMillis();
        messages.add(m);
        return gson.toJson(messageJson(m));
    }

    private List<Msg> between(String me, String friend) {
        return messages.stream().filter(m -> m.from.equals(me) && m.to.equals(friend)
                || m.from.equals(friend) && m.to.equals(me))
                .sorted(Comparator.comparingLong((Msg m) -> -m.id)).collect(Collectors.toList());
    }

    private String getMessage(String me, String friend, String page) {
        return byId(between(me, friend), page, m -> m.id, "messages", this::messageJson);
    }

    private void seenMessage(String me, String friend) {
        long now = System.currentTimeMillis();
        messages.stream().filter(m -> m.from.equals(friend) && m.to.equals(me) && m.seen == 0).forEach(m -> m.seen = now);
    }

    private String getFriend(String me, String page) {
        Map<String, Msg> last = new LinkedHashMap<>();
        messages.stream().sorted(Comparator.comparingLong((Msg m) -> -m.id)).forEach(m -> {
            if (m.from.equals(me)) last.putIfAbsent(m.to, m);
            if (m.to.equals(me)) last.putIfAbsent(m.from, m);
        });
        List<String> friends = new ArrayList<>(last.keySet());
        int from = none(page) ? 0 : Integer.parseInt(page);
        int to = Math.min(friends.size(), from + PAGE);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String f : friends.subList(Math.min(from, to), to)) {
            Map<String, Object> json = messageJson(last.get(f));
            Acc other = accounts.get(f);
            json.put("name", other.fullName);
            json.put("avatar", other.avatar);
            json.put("friend", f);
            json.put("friendType", relations.getOrDefault(me + ">" + f, 0));
            json.put("numberOfMessage", messages.stream().filter(m -> m.from.equals(f) && m.to.equals(me) && m.seen == 0).count());
            out.add(json);
        }
        return gson.toJson(map("friends", out, "nextPage", to < friends.size() ? String.valueOf(to) : null));
    }

    // ---- notifications

    private void notify(String to, String from, int action, String owner, long songId, String commentId,
                        String parentId, String message) {
        if (to.equals(from)) {
            return;
        }
        Note n = new Note();
        n.id = nextId++;
        n.to = to;
        n.from = from;
        n.action = action;
        n.account = owner;
        n.songId = songId == 0 ? null : String.valueOf(songId);
        n.commentId = commentId;
        n.parentId = parentId;
        n.message = message;
        n.addedTime = System.currentTimeMillis();
        notes.add(n);
    }

    private List<Note> notesTo(String me) {
        return notes.stream().filter(n -> n.to.equals(me)).sorted(Comparator.comparingLong((Note n) -> -n.id))
                .collect(Collectors.toList());
    }

    private String getNotification(String me, String page) {
        return byId(notesTo(me), page, n -> n.id, "notifications", n -> map("notificationId", n.id,
                "toAccount", n.to, "fromAccount", n.from, "avatar", accounts.get(n.from).avatar, "action", n.action,
                "account", n.account, "songId", n.songId, "commentId", n.commentId, "parentId", n.parentId,
                "message", n.message, "addedTime", n.addedTime, "read", n.read));
    }

    private void read(String me, long id) {
        Note n = notesTo(me).stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new Fail(404, "no notification " + id + " for " + me));
        n.read = true;
    }

    // ---- ads

    private String randomAd(String gender) {
        List<Ad> fit = ads.stream().filter(ad -> ad.gender == null || ad.gender.isEmpty()
                || ad.gender.equalsIgnoreCase(gender)).collect(Collectors.toList());
        if (fit.isEmpty()) {
            return null;
        }
        Ad ad = fit.get(random.nextInt(fit.size()));
        return String.join("\n", ad.title, ad.url, String.join("|", ad.images), String.valueOf(ad.time),
                String.valueOf(ad.price), String.valueOf(ad.discount), String.valueOf(ad.showTitle),
                ad.action == null ? "" : ad.action, String.valueOf(ad.skip));
    }

    // ---- helpers

    private Acc acc(String id) {
        Acc acc = accounts.get(id);
        if (acc == null) {
            throw new Fail(404, "no account " + id);
        }
        return acc;
    }

    private Song song(long id) {
        Song song = songs.get(id);
        if (song == null) {
            throw new Fail(404, "no song " + id);
        }
        return song;
    }

    /** Sets who's reaction (1 like, -1 dislike, none) on key and answers the one it replaced. */
    private int react(String key, String who, boolean like, boolean dislike) {
        Map<String, Integer> m = reactions.computeIfAbsent(key, k -> new HashMap<>());
        Integer old = like ? m.put(who, 1) : dislike ? m.put(who, -1) : m.remove(who);
        return old == null ? 0 : old;
    }

    private long likes(String key, int kind) {
        return reactions.getOrDefault(key, Map.of()).values().stream().filter(v -> v == kind).count();
    }

    private String likeLine(String key, String viewer) {
        int mine = reactions.getOrDefault(key, Map.of()).getOrDefault(viewer, 0);
        return (mine == 1) + "|" + likes(key, 1) + "|" + (mine == -1) + "|" + likes(key, -1);
    }

    /** A JSON page of a list sorted by descending id: the token is the last id sent. */
    private <T> String byId(List<T> sorted, String page, ToLongFunction<T> id, String field,
                            java.util.function.Function<T, Map<String, Object>> json) {
        long below = none(page) ? Long.MAX_VALUE : Long.parseLong(page);
        List<T> rest = sorted.stream().filter(x -> id.applyAsLong(x) < below).collect(Collectors.toList());
        List<T> items = rest.subList(0, Math.min(PAGE, rest.size()));
        String next = rest.size() > PAGE ? String.valueOf(id.applyAsLong(items.get(PAGE - 1))) : null;
        return gson.toJson(map(field, items.stream().map(json).collect(Collectors.toList()), "nextPage", next));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** One line of '|' separated fields; no field may be empty or hold a separator. */
    private static String join(Object... fields) {
        return java.util.Arrays.stream(fields).map(f -> field(f == null ? null : String.valueOf(f))).collect(Collectors.joining("|"));
    }

    private static String field(String value) {
        String v = value == null ? "" : value.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
        return v.isEmpty() ? "-" : v;
    }

    private static boolean none(String value) {
        return value == null || value.isEmpty() || value.equals("0") || value.equals("null");
    }

    private static String norm(String text) {
        return Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('đ', 'd').trim();
    }

    private static String safe(String id) {
        return id.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
