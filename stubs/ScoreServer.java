/*
 * Stand-in for the game's score server, which cannot be had here: a small HTTP server on this
 * machine that WebSyncTask posts to (the MIDlet property Sync-URL points the game at it).
 *
 * It takes the form body "function=sync&device=...&data=..." where data is the game's table as
 * GameState.encodeState writes it: entries "slot.time.name" joined by '_'. It keeps every entry it
 * has been sent, once each, and answers with the merged table in the same form, fastest first and
 * as many rows per slot as the game sends, ending with '#'. A body it cannot read gets 400.
 *
 * Run: java stubs/ScoreServer.java [port]   (port 8642 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class ScoreServer {
    private static final Comparator<String[]> FASTEST_FIRST =
            Comparator.<String[]>comparingLong(entry -> Long.parseLong(entry[0])).thenComparing(entry -> entry[1]);

    // Entries {time, hex name} of each slot.
    private final List<TreeSet<String[]>> slots = new ArrayList<>();
    private int rows = 0;

    private ScoreServer() {
        for (int slot = 0; slot < 4; slot++) {
            slots.add(new TreeSet<>(FASTEST_FIRST));
        }
    }

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String reply;
        int status = 200;
        try {
            reply = sync(body);
        } catch (RuntimeException e) {
            status = 400;
            reply = "cannot read the request: " + e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String sync(String body) {
        String function = null;
        String data = null;
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                String value = URLDecoder.decode(field.substring(equals + 1), StandardCharsets.ISO_8859_1);
                if (field.startsWith("function=")) {
                    function = value;
                } else if (field.startsWith("data=")) {
                    data = value;
                }
            }
        }
        if (!"sync".equals(function) || data == null) {
            throw new IllegalArgumentException("function=sync with data expected");
        }
        List<String[]> upload = new ArrayList<>();
        int[] counts = new int[4];
        for (String entry : data.split("_")) {
            String[] parts = entry.split("\\.", -1);
            if (parts.length != 3 || !parts[1].matches("[0-9]{1,18}") || !parts[2].matches("([0-9a-f]{4})*")) {
                throw new IllegalArgumentException("bad entry " + entry);
            }
            int slot = Integer.parseInt(parts[0]);
            counts[slot]++;
            upload.add(parts);
        }
        for (String[] parts : upload) {
            slots.get(Integer.parseInt(parts[0])).add(new String[] {parts[1], parts[2]});
        }
        for (int count : counts) {
            rows = Math.max(rows, count);
        }

        StringBuilder reply = new StringBuilder();
        for (int slot = 0; slot < 4; slot++) {
            int rank = 0;
            for (String[] entry : slots.get(slot)) {
                if (rank++ == rows) {
                    break;
                }
                if (reply.length() > 0) {
                    reply.append('_');
                }
                reply.append(slot).append('.').append(entry[0]).append('.').append(entry[1]);
            }
        }
        return reply.append('#').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("score server stand-in on http://127.0.0.1:" + port + "/");
    }
}
