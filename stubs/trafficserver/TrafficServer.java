/*
 * Stand-in for the traffic servers that can't be had here: a small HTTP server that serves the
 * files of one folder by request path. Requests sent through a proxy carry absolute URIs; their
 * path is used, so runs point the app's fixed hosts at this server with the JVM settings
 * http.proxyHost and http.proxyPort.
 *
 * Alone: java stubs/trafficserver/TrafficServer.java PORT FOLDER
 */
package trafficserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class TrafficServer {
    private final HttpServer server;

    /**
     * Starts serving folder on the loopback address; port 0 takes a free port.
     */
    public TrafficServer(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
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

    public static void main(String[] args) throws IOException {
        TrafficServer server = new TrafficServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving " + args[1] + " on port " + server.getPort());
    }
}
