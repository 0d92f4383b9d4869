/*
 * Stand-in server for what the app reaches on the network, which these machines can't: podcast
 * feeds with their episode files, and the two search services that SearchActivity's SearchAPI
 * names (provider 1 answers OPML, provider 2 JSON). It serves the files of stubs/data on a
 * loopback port, with "{base}" in a feed replaced by this server's address, and answers a search
 * with the served feeds whose title holds the keywords.
 * Run alone from the project's root: java stubs/server/stubserver/FeedServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {
    private final HttpServer mServer;
    private final File mData;

    public FeedServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serveFile);
        mServer.createContext("/v2r/search/", exchange -> search(exchange, "keywords", true));
        mServer.createContext("/api/v2/search", exchange -> search(exchange, "q", false));
        mServer.start();
    }

    /** The address to put before a path, such as base() + "/feeds/tech.xml". */
    public String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(mData, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (file.getName().endsWith(".xml")) {
            send(exchange, 200, "application/rss+xml", feed(file).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.getName().endsWith(".mp3") ? "audio/mpeg" : "text/html", Files.readAllBytes(file.toPath()));
        }
    }

    private String feed(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base());
    }

    private void search(HttpExchange exchange, String param, boolean opml) throws IOException {
        String keywords = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(param + "="))
                keywords = URLDecoder.decode(pair.substring(param.length() + 1), "UTF-8").toLowerCase(Locale.US);
        }

        StringBuilder out = new StringBuilder(opml
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.1\"><body>\n"
                : "{\"results\":[");
        String separator = "";
        File[] files = mData.listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            String text = feed(file);
            String title = first(text, "title");
            if (title == null || !title.toLowerCase(Locale.US).contains(keywords))
                continue;
            String feedUrl = base() + "/feeds/" + file.getName();
            if (opml) {
                out.append("<outline type=\"rss\" text=\"").append(xml(title))
                        .append("\" url=\"").append(xml(feedUrl)).append("\"/>\n");
            } else {
                out.append(separator).append("{\"title_original\":\"").append(json(title))
                        .append("\",\"website\":\"").append(json(first(text, "link"))).append("\"}");
                separator = ",";
            }
        }
        out.append(opml ? "</body></opml>\n" : "]}");
        send(exchange, 200, opml ? "text/xml" : "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String first(String text, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/data"));
        System.out.println("Serving stubs/data at " + server.base());
        System.out.println("Feeds to add: " + server.base() + "/feeds/tech.xml and " + server.base() + "/feeds/garden.xml");
    }
}
