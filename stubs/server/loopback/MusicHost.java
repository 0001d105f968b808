// Stand-in for the music host (AppConfig.getMusicHost, http://127.0.0.1:18081), which cannot be
// had here: serves /relaxing/music_list.json, a "data" array of the records it holds paged by the
// offset and limit query, and the tracks and cover images those records and the app's two
// built-in rows point at.
package loopback;

import com.caldato.AppInfo;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MusicHost implements Loopback.StandIn {

    static final String HOST = AppInfo.MUSIC_HOST;
    static final int TRACKS = 12;

    /** The records served, in order; tests may change them. */
    public static final List<Map<String, Object>> RECORDS = Collections.synchronizedList(new ArrayList<>());

    /** The page each list request asked for, in order ("offset=0&limit=10"). */
    public static final List<String> PAGES = Collections.synchronizedList(new ArrayList<>());

    /** While set, list requests fail with 503, as when the host is down; tests set it. */
    public static volatile boolean down;

    private HttpServer server;

    @Override
    public void start() throws IOException {
        URI uri = URI.create(HOST);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/relaxing/music_list.json", this::list);
        server.createContext("/relaxing/music/", exchange -> send(exchange, "audio/mpeg", track(exchange)));
        // Covers: /relaxing/cover/<n>.png, and the built-in rows' /relaxing/relax_<n>.jpg.
        server.createContext("/relaxing/", exchange -> send(exchange, "image/png", cover(exchange)));
        server.start();
    }

    @Override
    public void reset() {
        down = false;
        PAGES.clear();
        RECORDS.clear();
        for (int i = 0; i < TRACKS; i++) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("id", 100 + i);
            record.put("title", "Track " + (i + 1));
            record.put("artist", "Relaxing Music");
            record.put("music_url", HOST + "/relaxing/music/" + i + ".mp3");
            record.put("pic", HOST + "/relaxing/cover/" + i + ".png");
            RECORDS.add(record);
        }
    }

    private void list(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int offset = 0, limit = TRACKS;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("offset")) {
                offset = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("limit")) {
                limit = Integer.parseInt(kv[1]);
            }
        }
        PAGES.add("offset=" + offset + "&limit=" + limit);
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        List<Map<String, Object>> page;
        synchronized (RECORDS) {
            int from = Math.min(offset, RECORDS.size());
            page = new ArrayList<>(RECORDS.subList(from, Math.min(from + limit, RECORDS.size())));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", page);
        send(exchange, "application/json", new Gson().toJson(reply).getBytes("UTF-8"));
    }

    /** A short silent stretch of bytes per track, its length told by the track number. */
    private static byte[] track(HttpExchange exchange) {
        return new byte[1024 * (1 + number(exchange))];
    }

    /** A 16 x 16 PNG of one solid colour per cover number. */
    private static byte[] cover(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(number(exchange) / (float) TRACKS, 0.6f, 0.8f);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The number a file's name ends with ("3.png", "relax_01.jpg", "1770059653_2050944.mp3"),
     * taken below TRACKS.
     */
    private static int number(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)) % TRACKS;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
