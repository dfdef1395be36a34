// Stand-in for the resource CDN files.asset-cdn.example, which can't be had here: a small HTTPS
// static file server (the JDK's com.sun.net.httpserver) on 127.0.0.1:443 with the self-signed
// certificate in stubs/cdn/cdn-key.p12. It serves the files under a folder (stubs/cdn/www) the way
// ResourceDownloader needs them: HEAD and GET with Content-Length, Accept-Ranges and an ETag, and a
// single byte range answered 206 with its exact Content-Range. An optional rate (bytes per second
// for each response) makes the transfer last long enough to watch, as over a real link.
//   Start alone (as root, from the project folder): java stubs/cdn/AssetCdn.java [folder] [rate]
// Clients reach it with -Djdk.net.hosts.file=stubs/cdn/hosts and trust it with
// -Djavax.net.ssl.trustStore=stubs/cdn/cdn-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AssetCdn {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : "stubs/cdn/www";
        long rate = args.length > 1 ? Long.parseLong(args[1]) : 0;
        start(Paths.get(folder), rate);
        System.out.println("Resource CDN stand-in serving " + folder + " at https://files.asset-cdn.example/ (127.0.0.1:443)");
    }

    /** Serves folder on 127.0.0.1:443; rate 0 sends at full speed. Stop it with stop(0). */
    public static HttpsServer start(Path folder, long rate) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("stubs/cdn/cdn-key.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try { serve(exchange, root, rate); } catch (IOException | InterruptedException e) { /* client went away */ }
            finally { exchange.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path root, long rate) throws IOException, InterruptedException {
        String method = exchange.getRequestMethod();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) { exchange.sendResponseHeaders(404, -1); return; }
        if (!"GET".equals(method) && !"HEAD".equals(method)) { exchange.sendResponseHeaders(405, -1); return; }
        long size = Files.size(file), begin = 0, end = size - 1;
        String etag = "\"" + Long.toHexString(Files.getLastModifiedTime(file).toMillis()) + "-" + Long.toHexString(size) + "\"";
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // A range is honoured only while the file is the one the client saw (If-Range); otherwise,
        // and for forms this server doesn't answer (several ranges), the whole file comes back.
        if (m != null && m.matches() && (ifRange == null || ifRange.equals(etag))
                && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) begin = Math.max(0, size - Long.parseLong(m.group(2)));
            else {
                begin = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (begin > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + begin + "-" + end + "/" + size);
        }
        long length = end - begin + 1;
        exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
        if ("HEAD".equals(method)) { exchange.sendResponseHeaders(status, -1); return; }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(begin);
            byte[] buffer = new byte[16 << 10];
            long sent = 0, started = System.nanoTime();
            while (sent < length) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                if (read < 0) throw new IOException("File shrank while being served.");
                out.write(buffer, 0, read);
                out.flush();
                sent += read;
                if (rate > 0) {
                    long due = sent * 1000 / rate - (System.nanoTime() - started) / 1000000;
                    if (due > 0) Thread.sleep(due);
                }
            }
        }
    }
}
