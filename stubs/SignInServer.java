/*
 * Stand-in for the sign-in server, which cannot be had here. A small JDK-only HTTP server on this
 * machine's loopback that answers the five calls of UserApi, each computed from the request, in the
 * server's envelope {"code", "msg", "data"}. It is not the real server.
 *
 * Run on its own: java stubs/SignInServer.java PORT name:password[:expired] ...
 * From tests: new SignInServer(0, "name:password").url()
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SignInServer {

    static final int SUCCESS = 200, EXPIRED = 401, FAILED = 400;

    /** name -> {name, password} or {name, password, "expired"} */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** The refresh tokens issued and not yet spent, each with its uid. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Every IM login and exit report received. */
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final HttpServer server;

    public SignInServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] fields = account.split(":");
            this.accounts.put(fields[0], fields);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Stand-in sign-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests are handled one at a time, on the server's own thread. */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
        }
        byte[] answer = answer(exchange.getRequestURI().getPath(), form).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/user/login":
                String[] account = accounts.get(form.get("loginAccount"));
                if (account == null) {
                    return envelope(FAILED, "unknown account", null);
                }
                if (!account[1].equals(form.get("pwd"))) {
                    return envelope(FAILED, "wrong password", null);
                }
                if (account.length > 2 && account[2].equals("expired")) {
                    return envelope(EXPIRED, "user expired", null);
                }
                return user(account[0]);
            case "/user/socialLogin":
                if (form.getOrDefault("accessToken", "").isEmpty()) {
                    return envelope(FAILED, "accessToken is empty", null);
                }
                return user(form.get("subType") + "_" + form.get("openId"));
            case "/user/refreshLoginInfo":
                String uid = refreshTokens.remove(form.get("refreshToken"));
                return uid == null ? envelope(EXPIRED, "refreshToken expired", null) : user(uid);
            case "/im/loginLog":
            case "/im/exitLog":
                reports.add(form);
                return envelope(SUCCESS, "ok", json(form));
            default:
                return envelope(FAILED, "no such call: " + path, null);
        }
    }

    /** A signed-in user with a fresh token and refreshToken, valid for two hours. */
    private String user(String uid) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("uid", uid);
        user.put("token", UUID.randomUUID().toString());
        user.put("expire", String.valueOf(System.currentTimeMillis() / 1000 + 7200));
        user.put("refreshToken", UUID.randomUUID().toString());
        refreshTokens.put(user.get("refreshToken"), uid);
        return envelope(SUCCESS, "ok", json(user));
    }

    private static String envelope(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String json(Map<String, String> fields) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        fields.forEach((name, value) -> object.add(quote(name) + ":" + quote(value)));
        return object.toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }
}
