/*
 * STAND-IN, not part of the app: a plain dashcam HTTP API on 127.0.0.1 for trying and testing
 * DeviceFileClient, DvrPlayerActivity and the bridge without the camera. It serves one folder:
 *   /api/getdeviceinfo/?custom=1&cmd=2001|2004|3031  JSON about itself (status, config, version)
 *   ...cmd=3015 (any list endpoint)                  {"List":[{"name","path","size","time","type"}]}
 *   /DCIM/<file>                                     the file, with Range (206) support
 * cutAfter > 0 cuts every file response after that many bytes, so downloads must resume.
 *
 *   java stubs/DashcamStub.java [port] [folder] [cutAfterBytes]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves a folder over HTTP on the loopback address, each exchange handled on a cached thread pool
 * and closed in handle's finally block. Paths under /api/ pick a reply by the cmd number taken
 * from the query; 3015 answers with list(), which builds JSON from files() sorted by name. Paths
 * under /DCIM/ stream the file through serveFile, which answers a bytes= Range with 206 and
 * Content-Range unless rangeStatus forces another status. A rangeStatus of 200 sends the whole
 * file instead. cutAfter caps the bytes written while the declared length stays the full count.
 */
public final class DashcamStub {
    private final File folder;
    private final HttpServer server;
    /** Bytes after which each file response is cut off; 0 sends it whole. */
    public volatile long cutAfter;
    /** Status to answer a Range request with instead of 206 (e.g. 416 or 200), 0 for normal. */
    public volatile int rangeStatus;

    public DashcamStub(int port, File folder, long cutAfter) throws IOException {
        this.folder = folder;
        this.cutAfter = cutAfter;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            if (path.startsWith("/api/")) {
                String cmd = query.replaceAll(".*cmd=(\\d+).*", "$1");
                String json;
                switch (cmd) {
                    case "2001": json = "{\"result\":0,\"info\":{\"status\":\"recording\",\"sd\":\"ok\",\"files\":" + files().length + "}}"; break;
                    case "2004": json = "{\"result\":0,\"info\":{\"resolution\":\"1080P\",\"loop\":3,\"folder\":" + quote(folder.getName()) + "}}"; break;
                    case "3031": json = "{\"result\":0,\"info\":{\"model\":\"stand-in\",\"version\":\"1.0\"}}"; break;
                    case "3015": json = list(); break;
                    default: send(ex, 404, "{\"result\":-1}"); return;
                }
                send(ex, 200, json);
                return;
            }
            File f = path.startsWith("/DCIM/") ? new File(folder, path.substring(6)) : null;
            if (f == null || f.getName().contains("/") || !f.isFile()) { send(ex, 404, "not found"); return; }
            serveFile(ex, f);
        } finally {
            ex.close();
        }
    }

    private File[] files() {
        File[] fs = folder.listFiles(File::isFile);
        if (fs == null) return new File[0];
        java.util.Arrays.sort(fs);
        return fs;
    }

    private String list() {
        StringBuilder sb = new StringBuilder("{\"List\":[");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        File[] fs = files();
        for (int i = 0; i < fs.length; i++) {
            File f = fs[i];
            if (i > 0) sb.append(',');
            sb.append("{\"name\":").append(quote(f.getName()))
              .append(",\"path\":").append(quote("/DCIM/" + f.getName()))
              .append(",\"size\":").append(f.length())
              .append(",\"time\":").append(quote(fmt.format(new Date(f.lastModified()))))
              .append(",\"type\":").append(f.getName().toLowerCase().endsWith(".jpg") ? 6 : 0).append('}');
        }
        return sb.append("]}").toString();
    }

    private void serveFile(HttpExchange ex, File f) throws IOException {
        long len = f.length(), start = 0, end = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            if (rangeStatus != 0 && rangeStatus != 206) {
                if (rangeStatus != 200) { send(ex, rangeStatus, ""); return; }
            } else {
                String[] se = range.substring(6).split("-", -1);
                start = Long.parseLong(se[0]);
                if (se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
                if (start >= len) { send(ex, 416, ""); return; }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(status, count);
        long limit = cutAfter > 0 ? Math.min(count, cutAfter) : count;
        OutputStream out = ex.getResponseBody();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            byte[] buf = new byte[8192];
            long sent = 0;
            while (sent < limit) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, limit - sent));
                if (n <= 0) break;
                out.write(buf, 0, n);
                sent += n;
            }
            out.flush();
        }
        // A cut response leaves the declared length unmet: the client sees the body end early.
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        File dir = new File(args.length > 1 ? args[1] : ".");
        long cut = args.length > 2 ? Long.parseLong(args[2]) : 0;
        DashcamStub s = new DashcamStub(port, dir, cut);
        System.out.println("Dashcam stand-in on 127.0.0.1:" + s.port() + " serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
