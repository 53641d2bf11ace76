// Stand-in for the Wayfarer registration server (mobileRegister.jsp), which can't be had here.
// Run: java stubs/RegistrationServer.java [port]   (port 8088 by default, on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RegistrationServer {
    // iDEN carriers (Nextel, Boost Mobile, Southern LINC) download from the carrier's New Purchases list
    static final Set<String> IDEN_CARRIERS = Set.of("3", "4", "6");
    static final Set<String> usernames = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/html/mobile/mobileRegister.jsp", RegistrationServer::register);
        server.start(); // the default executor handles one exchange at a time
        System.out.println("Wayfarer registration stand-in on 127.0.0.1:" + port);
    }

    static void register(HttpExchange exchange) throws IOException {
        Map<String, String> fields = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String username = fields.getOrDefault("username", "");
        String carrierId = fields.getOrDefault("carrierID", "");
        String reply;
        if (!usernames.add(username)) {
            reply = "exists";
        } else {
            reply = "Register succeeded";
            if (IDEN_CARRIERS.contains(carrierId)) reply += "&iden=" + username;
        }
        System.out.println(username + " " + carrierId + " " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> decode(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                       URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
