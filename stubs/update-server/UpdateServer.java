/*
 * Stand-in for the vendor's update server, for local runs and tests only: an HTTPS server on this
 * machine's loopback (127.0.0.1) that serves the files of one folder under their paths (manifests,
 * signature envelopes, calendar payloads, APKs) and answers 404 for anything the folder lacks.
 * It holds no signing key: what it serves is checked by the app against its pinned key as usual.
 *
 *   java stubs/update-server/UpdateServer.java FOLDER KEYSTORE.p12 [PORT]
 *
 * KEYSTORE.p12 is a PKCS12 key store (password "changeit") with the server's self-signed
 * certificate; the port defaults to 443. See README.md, "Stand-in update server".
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toRealPath();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes();
            String name = file.getFileName() == null ? "" : file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
                    : name.endsWith(".json") || name.endsWith(".sig") ? "application/json"
                    : name.endsWith(".gz") ? "application/gzip"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        });
        server.start();
        System.out.println("update-server: serving " + root + " on https://127.0.0.1:" + port);
    }
}
