/*
 * Stand-in for the recommended-app server, for runs on this machine:
 *   java stubs/RecommendServer.java <list.json> <port>
 * It listens on 127.0.0.1, answers GET /api/recommendApp with the list file as it is on disk, and
 * any other path with the file of that name beside the list (the icons).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RecommendServer {
    public static void main(String[] args) throws IOException {
        Path list = Paths.get(args[0]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.equals("/api/recommendApp") ? list : list.resolveSibling(path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("RecommendServer on port " + server.getAddress().getPort());
    }
}
