/*
 * Stand-in for the songs' web server, which can't be had here: a small static file server on
 * localhost that serves the files under a folder (by default stubs/www, which holds a few songs).
 * Start it from the project's folder with: java stubs/songserver/SongServer.java [port] [folder]
 */
package songserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SongServer {

    /**
     * Serves the files under root on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(int port, File root) throws IOException {
        final File top = root.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(top, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(top.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String type(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        HttpServer server = start(port, root);
        System.out.println("Serving " + root + " on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
