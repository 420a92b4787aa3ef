// Stand-in for the remote hosts of the sample content: the podcast feed of an expandable playlist,
// its downloadable tracks, and a SHOUTcast v1 server with its live stream and its /7.html status
// page. It runs on this machine only, serving the files of one media folder:
//   /<file>    a file of the media folder, with Content-Type and Content-Length (404 if missing)
//   /feed.xml  a podcast RSS 2.0 feed, one item per audio file; its URLs name the Host of the request
//   /live      an endless stream looping the first audio file of the folder, with icy-* headers
//   /7.html    CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
// By hand:  java stubs/StandInServer.java [port] [mediaFolder]   (defaults 8750 and stubs/media)
// In tests: StandInServer server = StandInServer.start(port, folder); ... server.stop();
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private static final int DEFAULT_PORT = 8750;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64; // kbit/s, the rate of the generated MP3 files

    private final File mediaFolder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private StandInServer(int port, File mediaFolder) throws IOException {
        this.mediaFolder = mediaFolder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(int port, File mediaFolder) throws IOException {
        return new StandInServer(port, mediaFolder);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/feed.xml")) {
                sendFeed(exchange);
            } else if (path.equals("/live")) {
                sendLive(exchange);
            } else if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else {
                sendFile(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mediaFolder, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    private void sendFeed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort()) + "/";
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>Stand-in Podcast</title>\n")
                .append("<link>").append(base).append("</link>\n")
                .append("<description>Generated tones served by the stand-in server.</description>\n")
                .append("<language>en</language>\n")
                .append("<category>Music</category>\n")
                .append("<itunes:author>Stand-in Server</itunes:author>\n")
                .append("<itunes:category text=\"Music\"/>\n")
                .append("<itunes:image href=\"").append(base).append("cover.png\"/>\n")
                .append("<image><url>").append(base).append("cover.png</url><title>Stand-in Podcast</title><link>")
                .append(base).append("</link></image>\n");
        for (File file : audioFiles()) {
            String url = base + file.getName();
            xml.append("<item>\n")
                    .append("<title>").append(title(file)).append("</title>\n")
                    .append("<description>The generated file ").append(file.getName()).append(".</description>\n")
                    .append("<itunes:author>Stand-in Server</itunes:author>\n")
                    .append("<guid>").append(url).append("</guid>\n")
                    .append("<enclosure url=\"").append(url).append("\" type=\"").append(contentType(file.getName()))
                    .append("\" length=\"").append(file.length()).append("\"/>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Loops the looped file's audio frames (its ID3v2 tag left out) at BITRATE until the client leaves.
    private void sendLive(HttpExchange exchange) throws IOException {
        File file = loopedFile();
        byte[] data = file != null ? Files.readAllBytes(file.toPath()) : new byte[0];
        int start = data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3'
                ? 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                : 0;
        if (start >= data.length) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Live");
        exchange.getResponseHeaders().set("icy-genre", "Test tones");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-pub", "0");
        // Headers go out on an ordinary HTTP status line, where a SHOUTcast v1 server answers with
        // an ICY 200 OK line. The request's Icy-MetaData header is ignored here, so no icy-metaint
        // header is sent and no song titles are woven into the audio, unlike SHOUTcast, which
        // inserts metadata blocks when the client asks for them.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            // Every client is admitted. MAX_LISTENERS only appears in the /7.html figures, whereas
            // a SHOUTcast server refuses new listeners once its limit is reached.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 10; // a tenth of a second
            int pos = start;
            while (running) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos += n;
                if (pos == data.length) {
                    pos = start;
                }
                Thread.sleep(100L * n / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        File file = loopedFile();
        String body;
        synchronized (this) {
            body = listeners + "," + (running && file != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + uniqueListeners.size() + "," + BITRATE + "," + (file != null ? title(file) : "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private File[] audioFiles() {
        File[] files = mediaFolder.listFiles(f -> f.isFile() && contentType(f.getName()).startsWith("audio/"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private File loopedFile() {
        File[] files = audioFiles();
        return files.length > 0 ? files[0] : null;
    }

    private static String title(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "xml": return "application/rss+xml";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("StandInServer on http://localhost:" + port + "/ serving " + folder);
    }
}
