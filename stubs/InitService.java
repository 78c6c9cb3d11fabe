/*
 * Stand-in for the SDK's initialize service, for trying and testing the SDK on this machine.
 * An HTTP server on 127.0.0.1 that answers POST /sdk/index/initialize (form fields app_key, app_secret,
 * sdk_version, platform, imei) with the home data of the app whose key and secret it is given, read from
 * apps.tsv beside it: one app a line, key, secret and home data JSON separated by tabs.
 * Start: java stubs/InitService.java PORT [stubs/apps.tsv]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitService {
    public static HttpServer start(int port, Path apps) throws IOException {
        List<String> lines = Files.readAllLines(apps, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/index/initialize", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"code\":405,\"msg\":\"请使用 POST\"}");
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            String answer = "{\"code\":401,\"msg\":\"app_key 不存在\"}";
            for (String line : lines) {
                String[] app = line.split("\t", 3);
                if (app.length == 3 && app[0].equals(form.get("app_key"))) {
                    answer = app[1].equals(form.get("app_secret"))
                            ? "{\"code\":200,\"msg\":\"success\",\"data\":" + app[2] + "}"
                            : "{\"code\":402,\"msg\":\"app_secret 错误\"}";
                }
            }
            reply(exchange, 200, answer);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Path apps = Path.of(args.length > 1 ? args[1] : "stubs/apps.tsv");
        HttpServer server = start(Integer.parseInt(args[0]), apps);
        System.out.println("InitService on http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/index/initialize");
    }
}
