package app.emc2.truechat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's API as a local HTTP peer on the loopback address: keeps each request as
 * "METHOD path | Authorization | body" and answers with the status it is given.
 */
final class ApiPeer implements AutoCloseable {

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;
    volatile int status = 200;

    ApiPeer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " | " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " | " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The next request, or null when none came within the time. */
    String next(long millis) throws InterruptedException {
        return requests.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
