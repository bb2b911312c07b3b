/*
 * Stand-in for the video platform's HTTP hosts, which are not reachable here: a small server on
 * loopback that hands out installation ids, serves the media files of its folder (media/ in the
 * test resources) and keeps the tracking requests that it gets. Inside the test JVM it points every
 * https URL, the platform's hosts among them, at itself, keeping path and query.
 */
package example.videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoPlatform {
    /** The https handler is set once per JVM; each copy of this class that starts puts its port here. */
    private static final String PORT = "videohost.port";
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /** The installation ids handed out, and the path and query of each tracking request, in order. */
    public static final List<String> ids = new CopyOnWriteArrayList<>();
    public static final List<String> tracked = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts the server once and points https at it; gives its own http base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
            server.createContext("/api/session", VideoPlatform::session);
            server.createContext("/track/", VideoPlatform::track);
            server.createContext("/s/track/", VideoPlatform::track);
            server.createContext("/", VideoPlatform::media);
            server.start();
            System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ToLoopback() : null);
            } catch (Error alreadySet) {
                // An earlier copy of this class set it; it reads the port from the same property.
            }
        }
        return "http://" + HOST + ":" + System.getProperty(PORT) + "/";
    }

    private static void session(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        ids.add(id);
        answer(exchange, 200, ("{\"status\":\"ok\",\"data\":{\"MDSTRMUID\":\"" + id + "\"}}").getBytes());
    }

    private static void track(HttpExchange exchange) throws IOException {
        tracked.add(exchange.getRequestURI().toString());
        answer(exchange, 200, new byte[0]);
    }

    private static void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream file = VideoPlatform.class.getResourceAsStream("/media/" + path.substring(path.lastIndexOf('/') + 1))) {
            answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file.readAllBytes());
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static final class ToLoopback extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", HOST, Integer.getInteger(PORT), url.getFile()).openConnection();
        }
    }
}
