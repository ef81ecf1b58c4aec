/*
 * Sends https requests for graph.facebook.com to a loopback HTTP server that starts on first use
 * and answers from graph-accounts.json, fails other hosts with an IOException and leaves other
 * protocols to other handlers.
 */
package graphapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * A stand-in for Facebook's Graph API, for tests and local runs only: see the README.
 */
public class GraphApiStandIn extends URLStreamHandlerProvider {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static HttpServer server;
    private static JsonNode accounts;

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol))
            return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"graph.facebook.com".equals(url.getHost()))
                    throw new IOException("no stand-in for " + url);
                InetSocketAddress address = server().getAddress();
                return new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection();
            }
        };
    }

    private static synchronized HttpServer server() throws IOException {
        if (server == null) {
            accounts = mapper.readTree(GraphApiStandIn.class.getResourceAsStream("/graph-accounts.json"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", GraphApiStandIn::answer);
            server.start();
        }
        return server;
    }

    /** /v1.0/me, /v2.0/{id}/picture and /v1.0/{id}/friends */
    private static void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        ObjectNode body = mapper.createObjectNode();
        int status = 200;
        if (path[2].equals("me")) {
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^OAuth ", "");
            if (accounts.has(token)) {
                body.setAll((ObjectNode) accounts.get(token));
                body.remove("friends");
            } else {
                status = 400;
                body.putObject("error").put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190);
            }
        } else if (path[3].equals("picture")) {
            // The real picture edge redirects to the image unless redirect=false is given, but
            // this stub ignores the query and always returns this JSON.
            body.putObject("data").put("url", "https://graph.facebook.com/pictures/" + path[2] + ".jpg");
        } else {
            ArrayNode data = body.putArray("data");
            for (JsonNode account : accounts) {
                if (account.get("id").asText().equals(path[2])) {
                    for (JsonNode friend : account.get("friends")) {
                        data.addObject().put("id", friend.asText());
                    }
                }
            }
        }
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
