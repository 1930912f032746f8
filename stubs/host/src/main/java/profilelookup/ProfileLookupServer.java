package profilelookup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for Mojang's profile lookup web API: an HTTP server on 127.0.0.1 that answers a GET
 * whose last path segment is a listed name with 200 and {@code {"id": ..., "name": ...}}, and
 * any other name with 404. It serves both the current and the legacy lookup paths.
 *
 * <p>Run as {@code ProfileLookupServer PORT NAMES_FILE AUTH_CONFIG}: it serves the names in the
 * file (one a line) and points the mod's {@code mojangProfileUrl} and
 * {@code legacyMojangProfileUrl} in the auth config at itself.</p>
 */
public final class ProfileLookupServer {
    private final HttpServer http;
    private final Map<String, String> names = new TreeMap<>();

    private ProfileLookupServer(int port, Collection<String> listed) throws IOException {
        listed.forEach(name -> names.put(name.toLowerCase(Locale.ROOT), name));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public static ProfileLookupServer start(int port, Collection<String> names) throws IOException {
        return new ProfileLookupServer(port, names);
    }

    public String lookupUrl() {
        return base() + "/minecraft/profile/lookup/name/{username}";
    }

    public String legacyLookupUrl() {
        return base() + "/users/profiles/minecraft/{username}";
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String requested = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        String name = names.get(requested.toLowerCase(Locale.ROOT));
        JsonObject body = new JsonObject();
        if (name != null) {
            body.addProperty("id", UUID.nameUUIDFromBytes(("profile:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            body.addProperty("name", name);
        } else {
            body.addProperty("errorMessage", "Couldn't find any profile with name " + requested);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(name != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ProfileLookupServer server = start(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1])).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).toList());
        Path authConfig = Path.of(args[2]);
        JsonObject config = Files.exists(authConfig) ? JsonParser.parseString(Files.readString(authConfig)).getAsJsonObject() : new JsonObject();
        config.addProperty("mojangProfileUrl", server.lookupUrl());
        config.addProperty("legacyMojangProfileUrl", server.legacyLookupUrl());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.createDirectories(authConfig.toAbsolutePath().getParent());
        Files.writeString(authConfig, gson.toJson(config));
        System.out.println("Profile lookup stand-in on " + server.base() + " listing " + String.join(", ", server.names.values()));
    }
}
