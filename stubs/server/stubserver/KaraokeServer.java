// Stand-in for the app's online service: the HTTP API that the native library (libgdx stand-in)
// calls, POST /api/{method} with the arguments a0, a1, ..., plus the files it hands out
// (/files/...: media, lyrics audio, images, uploads taken by PUT), the ffmpeg download (/libs/...) and the
// newest app package that its data folder holds (/download).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class KaraokeServer {
    private static final File FFMPEG = new File("/usr/bin/ffmpeg");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private final File dataDir;
    private final Map<String, Callable<byte[]>> lazy = new ConcurrentHashMap<>();
    private final Service service;

    private KaraokeServer(int port, File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        root = Files.createTempDirectory("karaoke-server").toFile();
        this.dataDir = dataDir;
        service = new Service(this, dataDir);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::files);
        server.createContext("/libs/", this::libs);
        server.createContext("/download", this::download);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the service on 127.0.0.1:port (0 = a free port), seeded from dataDir. */
    public static KaraokeServer start(int port, File dataDir) {
        try {
            return new KaraokeServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.out.println("cannot remove " + root);
        }
    }

    public static void main(String[] args) {
        KaraokeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.url());
    }

    /** The public address of a file path relative to /files/. */
    String fileUrl(String path) {
        return url() + "/files/" + path;
    }

    /** Registers a file that is made on its first download. */
    String later(String path, Callable<byte[]> maker) {
        lazy.put(path, maker);
        return fileUrl(path);
    }

    void write(String path, byte[] data) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    void delete(String path) {
        lazy.remove(path);
        new File(root, path).delete();
    }

    private void api(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "POST only");
                return;
            }
            Map<String, String> args = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    args.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String result;
            try {
                result = service.call(name, new Service.Args(args));
            } catch (Service.Fail e) {
                send(exchange, e.code, e.getMessage());
                return;
            } catch (NumberFormatException | NullPointerException e) {
                send(exchange, 400, "bad arguments for " + name + ": " + e);
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, e.toString());
                return;
            }
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 200, result);
            }
        }
    }

    private void files(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(root, path);
            if (path.contains("..")) {
                send(exchange, 404, "not found");
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                Headers h = exchange.getRequestHeaders();
                byte[] body = exchange.getRequestBody().readAllBytes();
                try {
                    service.upload(path, h.getFirst("Authorization"), h.getFirst("Content-MD5"), body);
                    send(exchange, 200, "");
                } catch (Service.Fail e) {
                    send(exchange, e.code, e.getMessage());
                }
            } else {
                Callable<byte[]> maker = lazy.get(path);
                if (!file.isFile() && maker != null) {
                    synchronized (maker) {
                        if (!file.isFile()) {
                            try {
                                write(path, maker.call());
                            } catch (Exception e) {
                                e.printStackTrace();
                                send(exchange, 500, e.toString());
                                return;
                            }
                        }
                    }
                }
                sendFile(exchange, file);
            }
        }
    }

    private void libs(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestURI().getPath().endsWith("/ffmpeg")) {
                sendFile(exchange, FFMPEG);
            } else {
                send(exchange, 404, "not found");
            }
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            sendFile(exchange, new File(dataDir, "latest.apk"));
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.startsWith("bytes=-")) {
            String[] parts = range.substring(6).split("[-,]");
            from = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].isBlank()) {
                to = Math.min(to, Long.parseLong(parts[1].trim()));
            }
            code = 206;
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        Headers h = exchange.getResponseHeaders();
        h.set("Content-Type", type(file.getName()));
        h.set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[65536];
            long left = to - from + 1;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static String type(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
