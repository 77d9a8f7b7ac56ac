/*
 * Stand-in for the update server at game-update.example, which this project does not have: a small
 * HTTPS static-file server (the JDK's HttpsServer) on 127.0.0.1:443. It serves the files of one folder
 * by request path, ignores the query string and answers 404 for anything else. Its certificate is the
 * self-signed one in stubs/update/server.p12, which the JVM is also given as its trust store, and
 * stubs/update/hosts points the name at this machine.
 */
package example.update;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    /** Serves folder until stop(0) is called on the returned server. */
    public static HttpsServer start(Path folder) throws Exception {
        final Path root = folder.toAbsolutePath().normalize();
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            Path f = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = f.startsWith(root) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }
}
