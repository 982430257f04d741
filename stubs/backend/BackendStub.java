/*
 * Stand-in for the app's backend (fetch.php), which can't be had here: a small HTTP server on the
 * JDK's com.sun.net.httpserver. It answers GET and POST on any path by the "data" parameter, each
 * answer computed from the files of its data folder:
 *   database-<version>-<lang>.json  the figures databases, in the form the app imports
 *   videolinks.tsv                  the video links, a row each, with the votes they have had
 * Votes sent with data=rate are kept in memory while it runs.
 * Start: java stubs/backend/BackendStub.java <port> [stubs/data]
 */
package backend;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final Pattern DATABASE_FILE = Pattern.compile("database-(\\d+)-(\\w+)\\.json");
    private static final Pattern DATE = Pattern.compile("\"date\"\\s*:\\s*\"([^\"]*)\"");
    // videolinks.tsv columns, after a header line
    private static final String[] LINK_FIELDS = {"id", "figure", "title", "url", "thumbnail",
            "duration", "definition", "aspectRadio", "subtitle", "votes"};

    private final File mDir;
    private final HttpServer mServer;
    private final List<String[]> mLinks = new ArrayList<>();
    private final Map<String, List<Integer>> mVotes = new HashMap<>();

    /** Serves the data folder on 127.0.0.1:port; port 0 takes a free one. */
    public BackendStub(int port, File dir) throws IOException {
        mDir = dir;
        List<String> lines = Files.readAllLines(new File(dir, "videolinks.tsv").toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] link = line.split("\t", -1);
            List<Integer> votes = new ArrayList<>();
            for (String vote : link[9].split(" "))
                if (!vote.isEmpty())
                    votes.add(Integer.parseInt(vote));
            mLinks.add(link);
            mVotes.put(link[0], votes);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String data = String.valueOf(query.get("data"));
        String body = null;
        if (data.equals("databases"))
            body = databases();
        else if (data.equals("database")) {
            File file = new File(mDir, "database-" + query.get("version") + "-" + query.get("lang") + ".json");
            if (DATABASE_FILE.matcher(file.getName()).matches() && file.isFile())
                body = read(file);
        } else if (data.equals("videolinks"))
            body = links(1, Arrays.asList(String.valueOf(query.get("id"))));
        else if (data.equals("videolink"))
            body = links(0, Arrays.asList(String.valueOf(query.get("ids")).split(",")));
        else if (data.equals("rate") && mVotes.containsKey(query.get("id")))
            body = rate(query.get("id"), Integer.parseInt(query.get("old")), Integer.parseInt(query.get("value")));
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"<version>":{"date":"...","langs":["en",...]},...} from the database files. */
    private String databases() throws IOException {
        Map<Integer, String> dates = new TreeMap<>();
        Map<Integer, List<String>> langs = new TreeMap<>();
        File[] files = mDir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            Matcher name = DATABASE_FILE.matcher(file.getName());
            if (!name.matches())
                continue;
            int version = Integer.parseInt(name.group(1));
            Matcher date = DATE.matcher(read(file));
            dates.put(version, date.find() ? date.group(1) : "");
            if (!langs.containsKey(version))
                langs.put(version, new ArrayList<String>());
            langs.get(version).add(quote(name.group(2)));
        }
        StringBuilder json = new StringBuilder("{");
        for (int version : dates.keySet())
            json.append(json.length() > 1 ? "," : "").append(quote(String.valueOf(version)))
                .append(":{\"date\":").append(quote(dates.get(version)))
                .append(",\"langs\":").append(langs.get(version)).append('}');
        return json.append('}').toString();
    }

    /** The links whose column holds one of the values, as the app's JSONParser reads them. */
    private String links(int column, List<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String[] link : mLinks) {
            if (!values.contains(link[column]))
                continue;
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(link[0])
                .append(",\"rate\":").append(String.format(Locale.ROOT, "%.2f", rate(link[0])));
            for (int i = 2; i < 9; i++)
                if (!link[i].isEmpty())
                    json.append(',').append(quote(LINK_FIELDS[i])).append(':').append(quote(link[i]));
            json.append('}');
        }
        return json.append(']').toString();
    }

    /** A first vote (old 0) is added; a changed vote replaces the old one. */
    private String rate(String id, int old, int value) {
        List<Integer> votes = mVotes.get(id);
        if (old != 0)
            votes.remove(Integer.valueOf(old));
        votes.add(value);
        return String.format(Locale.ROOT, "{\"id\":%s,\"rate\":%.2f}", id, rate(id));
    }

    /** The mean of a link's votes, 0 with none. */
    public synchronized float rate(String id) {
        float sum = 0;
        for (int vote : mVotes.get(id))
            sum += vote;
        return mVotes.get(id).isEmpty() ? 0 : sum / mVotes.get(id).size();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Backend stand-in on http://127.0.0.1:" + stub.getPort() + "/fetch.php");
    }
}
