/*
 * Stand-in for the remote config host, https://config.example/, which can't be had here: a small
 * static file server on 127.0.0.1 at a free port, serving the files under its root folder
 * (stubs/config-server/files by default). start() also routes https://config.example/ to it for
 * this JVM, so the app's code keeps its URLs. Used by the start and the tests only.
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigServer {
    public static final String HOST = "config.example";

    /** The sample config and its images. */
    public static final Path FILES = Paths.get("stubs/config-server/files").toAbsolutePath();

    /** The folder whose files are served; a test may point it at its own. */
    public static volatile Path root = FILES;

    private static HttpServer server;

    private ConfigServer() {
    }

    /** Starts the server and the routing once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ConfigServer::serve);
        server.start();
        final int port = server.getAddress().getPort();
        // Other https hosts keep the JDK's own handler, inherited from this URL.
        final URL defaultHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOST.equals(url.getHost())) {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
                return new URL(defaultHttps, url.toExternalForm()).openConnection();
            }
        });
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Path base = root;
        Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
