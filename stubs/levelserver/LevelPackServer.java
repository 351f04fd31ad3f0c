// Stand-in for the game's level-pack server (lp.php at www.studio.example), which can't be had: a
// small HTTP server on a loopback port that serves the packs in a folder (NAME.xl6 and its icon
// NAME.png). The game reaches it with its JVM's proxy set to this server; it answers requests in
// proxy form and serves whatever key it is sent.
//   java stubs/levelserver/LevelPackServer.java [port [folder]]
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LevelPackServer implements HttpHandler {
    static final int CHUNK_SIZE = 4096;

    private final File[] packs;

    LevelPackServer(File folder) {
        File[] found = folder.listFiles((dir, name) -> name.endsWith(".xl6"));
        packs = found == null ? new File[0] : found;
        Arrays.sort(packs);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new LevelPackServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/levelserver/packs");
        HttpServer server = start(port, folder);
        System.out.println("Level-pack server on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        if (exchange.getRequestURI().getPath().endsWith("/lp.php")) {
            try {
                body = answer(query(exchange.getRequestURI().getRawQuery()));
            } catch (NumberFormatException e) {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // every answer is a 3-byte big-endian length, then that many bytes
        exchange.sendResponseHeaders(200, 3 + body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(new byte[] {(byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
        out.write(body);
        out.close();
    }

    private byte[] answer(Map<String, String> query) throws IOException {
        String cmd = query.get("cmd");
        if ("list".equals(cmd)) {
            byte[] numbers = new byte[packs.length * 2];
            for (int i = 0; i < packs.length; i++) {
                numbers[i * 2] = (byte) ((i + 1) >> 8);
                numbers[i * 2 + 1] = (byte) (i + 1);
            }
            return numbers;
        }
        if ("item".equals(cmd)) {
            // by pack number, as the list gives them
            File pack = pack(Integer.parseInt(query.get("num")) - 1);
            if (pack == null) {
                return null;
            }
            String name = pack.getName().substring(0, pack.getName().length() - 4);
            byte[] icon = Files.readAllBytes(new File(pack.getParentFile(), name + ".png").toPath());
            byte[] item = new byte[1 + name.length() + icon.length];
            item[0] = (byte) name.length();
            System.arraycopy(name.getBytes("ISO-8859-1"), 0, item, 1, name.length());
            System.arraycopy(icon, 0, item, 1 + name.length(), icon.length);
            return item;
        }
        if ("level".equals(cmd)) {
            // by the place in the list the client chose
            File pack = pack(Integer.parseInt(query.get("num")));
            if (pack == null) {
                return null;
            }
            byte[] data = Files.readAllBytes(pack.toPath());
            if ("info".equals(query.get("add"))) {
                return new byte[] {(byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length};
            }
            int start = Integer.parseInt(query.get("chunk")) * CHUNK_SIZE;
            if (start < 0 || start >= data.length) {
                return null;
            }
            return Arrays.copyOfRange(data, start, Math.min(start + CHUNK_SIZE, data.length));
        }
        return null;
    }

    private File pack(int index) {
        return index >= 0 && index < packs.length ? packs[index] : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return query;
    }
}
