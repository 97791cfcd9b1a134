// Stand-in for the dictionary and model download server: serves one folder over HTTP on this machine
// (the port of the download addresses in res/values/strings.xml), answering a Range request with 206.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileServer {
    public static final int PORT = 18642;
    /** The folder served: the test data zips that the build makes. */
    public static volatile File root = new File("target/testdata");
    /** The requests answered so far. */
    public static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", FileServer::serve);
            server.start();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }
}
