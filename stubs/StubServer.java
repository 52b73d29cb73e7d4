// Stand-in for the two servers that the app calls and that can't be had here: its API server
// (https://api-server.example) and the IP service (https://api.myip.com/), both on 127.0.0.1:443,
// with the key pair that stubs/run gives it.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String reply = "Front page of " + host;
        if (path.equals("/app/api/getAppVersion")) {
            reply = "{\"status\":\"400\"}";
            if (body.contains("\"webSiteType\"") && body.contains("\"marketingGroup\"") && body.contains("\"deviceType\"")) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                reply = "{\"status\":\"200\",\"domains\":[\"https://" + host
                        + "\",\"https://backup.invalid\"],\"ips\":[\"https://127.0.0.1\"]}";
            }
        } else if (path.equals("/app/api/keepSession")) {
            boolean isKnown = cookie.startsWith("SESSION=") && sessions.contains(cookie.substring(8));
            reply = isKnown ? "{\"status\":\"200\"}" : "{\"status\":\"401\"}";
        } else if (host.equals("api.myip.com")) {
            reply = "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
