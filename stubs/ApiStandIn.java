/*
 * Stand-in for the TrueChat app's API, which can't be had here: a small working replacement of
 * the two routes that the app's native code POSTs to, POST {apiBase}/calls/{id}/ringing
 * (CallRingAckSender) and POST {apiBase}/calls/{id}/decline (CallDeclineSender), each with
 * "Authorization: Bearer <token>" and the body {"caller_id":"..."}. It listens on the loopback
 * address, answers 401 when the bearer token is not the one it was given and 404 for any other
 * request, keeps each call's state (ringing or declined, with its caller_id) and prints each
 * request it handled.
 *
 * Run: java stubs/ApiStandIn.java <port> <token>
 * The app reaches it through the apiBase that the web page gives CallPlugin.setAuth, for example
 * http://127.0.0.1:<port>/api (any path before /calls is taken).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {

    private static final Pattern ROUTE = Pattern.compile(".*/calls/([^/]+)/(ringing|decline)");
    private static final Pattern CALLER_ID = Pattern.compile("\"caller_id\"\\s*:\\s*\"([^\"]*)\"");

    /** Call id to its state and caller id. */
    private static final Map<String, String[]> CALLS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ApiStandIn.java <port> <token>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, token));
        server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, String token) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Matcher route = ROUTE.matcher(path);
        int status;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod()) || !route.matches()) {
            status = 404;
            reply = "{\"error\":\"not found\"}";
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "{\"error\":\"unauthorized\"}";
        } else {
            Matcher caller = CALLER_ID.matcher(body);
            String callId = route.group(1);
            String state = "ringing".equals(route.group(2)) ? "ringing" : "declined";
            CALLS.put(callId, new String[]{state, caller.find() ? caller.group(1) : ""});
            status = 200;
            reply = "{\"call_id\":\"" + callId + "\",\"state\":\"" + state
                    + "\",\"caller_id\":\"" + CALLS.get(callId)[1] + "\"}";
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body + " -> " + status + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
