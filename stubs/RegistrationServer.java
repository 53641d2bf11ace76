// Stand-in for the Wayfarer registration server (mobileRegister.jsp), which can't be had here.
// Run: java stubs/RegistrationServer.java [port]   (port 8088 by default, on 127.0.0.1)
// The port is the phone's HTTPS proxy: each CONNECT is tunnelled to the stand-in, which answers over TLS as
// wayfarer.example with a certificate that keytool makes on the first start in target/registration-server.p12
// (password "changeit"); the phone's JVM takes that file as its trust store.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {
    // iDEN carriers (Nextel, Boost Mobile, Southern LINC) download from the carrier's New Purchases list
    static final Set<String> IDEN_CARRIERS = Set.of("3", "4", "6");
    static final Set<String> usernames = new HashSet<>();
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File keys = new File("target/registration-server.p12");
        if (!keys.exists()) {
            keys.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "wayfarer", "-keyalg", "RSA", "-dname", "CN=wayfarer.example", "-ext", "san=dns:wayfarer.example",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/html/mobile/mobileRegister.jsp", RegistrationServer::register);
        server.start(); // the default executor handles one exchange at a time
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Wayfarer registration stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    static void tunnel(Socket client, int tlsPort) {
        try (client; Socket server = new Socket("127.0.0.1", tlsPort)) {
            InputStream in = client.getInputStream();
            // the CONNECT request ends at its first blank line
            for (int c, last = 0; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
                if (c != '\r') last = c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                } catch (IOException closed) {
                }
            }).start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
        }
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
