// Stand-in for the Modrinth version API on 127.0.0.1: GET /v2/project/<id>/version answers the versions of the
// given versions file (a JSON array of Modrinth versions) whose project_id is <id>, read anew on each request;
// a project without versions there answers 404, as Modrinth does for an unknown project.
// By hand: java -cp stubs/target/easter-server.jar org.bukkit.craftbukkit.ModrinthStandIn versions.json [port]
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ModrinthStandIn {
    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Modrinth stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    /** Starts the API on 127.0.0.1 (port 0: a free one); stop it with stop(0). */
    public static HttpServer start(Path versionsFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/", exchange -> answer(exchange, versionsFile));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path versionsFile) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonArray versions = new JsonArray();
        if (exchange.getRequestMethod().equals("GET") && path.length == 5 && path[4].equals("version")) {
            for (JsonElement version : JsonParser.parseString(Files.readString(versionsFile)).getAsJsonArray()) {
                JsonElement project = version.getAsJsonObject().get("project_id");
                if (project != null && project.getAsString().equals(path[3])) versions.add(version);
            }
        }
        byte[] body = (versions.isEmpty() ? "{\"error\":\"not_found\"}" : versions.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(versions.isEmpty() ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
