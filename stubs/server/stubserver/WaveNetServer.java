/*
 * Stand-in for the WaveNet server, which cannot be had here. The real one commands the displays;
 * this is a plain stand-in, not a rebuild, that lets the player's code run: it answers what the
 * player asks for, computed from the request and from its state, which it loads from
 * wavenet-server.properties beside it and serves its media files from media/ and its APKs from apk/.
 * The start and the tests run it on a free port of 127.0.0.1 and point the player at url().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class WaveNetServer {
    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final Path folder;
    private final Properties state = new Properties();
    private final Map<String, List<byte[]>> screenshots = new HashMap<>();
    private final List<String> issues = new ArrayList<>();
    private final Random random = new Random();
    private final HttpServer http;

    private WaveNetServer(Path folder) throws IOException {
        this.folder = folder;
        try (Reader reader = Files.newBufferedReader(folder.resolve("wavenet-server.properties"))) {
            state.load(reader);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WaveNetServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts a server with the state in stubs/server of the working folder (the project's root). */
    public static WaveNetServer start() throws IOException {
        return new WaveNetServer(Paths.get("stubs", "server"));
    }

    /** The server's root; the player's admin URL is url() + "admin/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String get(String key) {
        return state.getProperty(key);
    }

    /** Changes the state, as the server's admin pages would. */
    public synchronized void set(String key, String value) {
        state.setProperty(key, value);
    }

    public synchronized List<byte[]> screenshots(String displayId) {
        return new ArrayList<>(screenshots.getOrDefault(displayId, new ArrayList<>()));
    }

    public synchronized List<String> issues() {
        return new ArrayList<>(issues);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/admin/")) {
                body = "WaveNet".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/admin/WNEngine.php")) {
                String answer = engine(query.getOrDefault("action", ""), query, form, exchange.getRemoteAddress().getAddress().getHostAddress(), host);
                if (answer == null) {
                    code = 404;
                    answer = "Not found";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/admin/views/WaveNetEditor/presentation.php")) {
                String page = presentation(query, host);
                if (page == null) {
                    code = 404;
                    page = "No presentation";
                } else {
                    type = "text/html; charset=utf-8";
                }
                body = page.getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = file(path);
                if (file == null) {
                    code = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "application/octet-stream";
                    body = Files.readAllBytes(file);
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers WNEngine.php; null for an unknown action or display, which gives HTTP 404. */
    private synchronized String engine(String action, Map<String, String> query, Map<String, String> form, String callerIp, String host) {
        String displayId = query.getOrDefault("displayid", query.get("display_id"));
        switch (action) {
            case "GetDisplayID": {
                String claim = form.getOrDefault("ClaimIDvalue", "").toUpperCase();
                if (!list("claims").contains(claim)) {
                    return "Claim ID is NOT valid.";
                }
                String id;
                do {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < 8; i++) {
                        builder.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
                    }
                    id = builder.toString();
                } while (state.containsKey("display." + id + ".name"));
                List<String> displays = list("claim." + claim + ".displays");
                displays.add(id);
                state.setProperty("claim." + claim + ".displays", String.join(" ", displays));
                state.setProperty("display." + id + ".name", "Display " + displays.size());
                return id;
            }
            case "LoadDisplays":
                return list("claim." + form.getOrDefault("ClaimID", "").toUpperCase() + ".displays").stream()
                        .map(id -> id + ":&:&" + state.getProperty("display." + id + ".name", id))
                        .collect(Collectors.joining("::::"));
            case "get_claim_id":
                return claimOf(form.getOrDefault("displayid", "").toUpperCase());
            case "support_info":
                return state.getProperty("support.website") + "||" + state.getProperty("support.email") + "||"
                        + state.getProperty("support.phone") + "||" + callerIp;
            case "display_info":
                if (claimOf(displayId) == null) {
                    return "Display ID is not registered!";
                }
                return versions(displayId);
            case "Check_For_Schedule":
                if (state.containsKey("display." + displayId + ".presentation")) {
                    return "schedule available";
                }
                String schedule = state.getProperty("display." + displayId + ".schedule", "display not found");
                return schedule.startsWith("/") ? host + schedule : schedule;
            case "generalsettings": {
                if (claimOf(displayId) == null) {
                    return null;
                }
                String answer = String.join("&", setting(displayId, "frequency", "1 MINUTE"), state.getProperty("apk.version"),
                        setting(displayId, "deletecache", "0"), setting(displayId, "screenshots", "0"),
                        setting(displayId, "deletedisplay", "0"), setting(displayId, "restart", "0"), setting(displayId, "payment", "0"));
                String versions = versions(displayId);
                return versions.isEmpty() ? answer : answer + "&" + versions;
            }
            case "playerscreenshot":
                screenshots.computeIfAbsent(displayId, id -> new ArrayList<>())
                        .add(Base64.getMimeDecoder().decode(form.getOrDefault("image_data", "")));
                return "Screenshot " + form.get("image_tag") + " saved";
            case "removerestartflag":
                state.setProperty("display." + displayId + ".restart", "0");
                return "Restart flag removed";
            case "removedeleteflag":
                state.setProperty("display." + displayId + ".deletecache", "0");
                return "Delete flag removed";
            case "renewal_message":
                return setting(displayId, "message", "");
            case "report_issue":
                issues.add(displayId + ": " + query.get("issue"));
                return "Issue reported";
            default:
                return null;
        }
    }

    /** The presentation page of a display, with absolute URLs of its media; null if it has none or it was deleted. */
    private synchronized String presentation(Map<String, String> query, String host) {
        String name = state.getProperty("display." + query.get("DisplayID") + ".presentation");
        String key = "presentation." + name + ".";
        if (name == null || !state.containsKey(key + "version")) {
            return null;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(name).append("</title></head><body style=\"margin:0\">")
                .append("<div class=\"fullpage\" version=\"").append(state.getProperty(key + "version"))
                .append("\" presentation_id=\"").append(state.getProperty(key + "id"))
                .append("\" style=\"width:").append(query.get("width")).append("px;height:").append(query.get("height")).append("px\"");
        if (state.containsKey(key + "placeholder")) {
            page.append(" image-placeholder=\"").append(host).append("/media/").append(state.getProperty(key + "placeholder")).append('"');
        }
        page.append('>');
        for (String image : list(key + "images")) {
            page.append("<img src=\"").append(host).append("/media/").append(image).append("\">");
        }
        for (String video : list(key + "videos")) {
            page.append("<video src=\"").append(host).append("/media/").append(video).append("\" autoplay loop muted></video>");
        }
        return page.append("</div></body></html>").toString();
    }

    /** The "versions&ids" of a display's presentation, as the player joins them; empty if it has none. */
    private String versions(String displayId) {
        String name = state.getProperty("display." + displayId + ".presentation");
        if (name == null) {
            return "";
        }
        return state.getProperty("presentation." + name + ".version") + "#&" + state.getProperty("presentation." + name + ".id") + "#";
    }

    private String claimOf(String displayId) {
        for (String claim : list("claims")) {
            if (list("claim." + claim + ".displays").contains(displayId)) {
                return claim;
            }
        }
        return null;
    }

    private String setting(String displayId, String name, String unset) {
        return state.getProperty("display." + displayId + "." + name, unset);
    }

    private List<String> list(String key) {
        String value = state.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\s+")));
    }

    /** A media file, or an APK under the player's APK URL (admin/Apk/); null if there is none. */
    private Path file(String path) {
        Path dir;
        String name;
        if (path.startsWith("/media/")) {
            dir = folder.resolve("media");
            name = path.substring("/media/".length());
        } else if (path.startsWith("/admin/Apk/")) {
            dir = folder.resolve("apk");
            name = path.substring("/admin/Apk/".length());
        } else {
            return null;
        }
        Path file = dir.resolve(name).normalize();
        return file.startsWith(dir) && Files.isRegularFile(file) ? file : null;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
