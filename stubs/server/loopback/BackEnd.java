// Stand-in for the app's back end (the REST server at AppConfig.getServerUrl() that
// BaseApplication.getWebClient() and OkHttpRequestService call): accounts, SMS codes and login
// tokens, the user's profile and avatar, bound devices, family members, listener items, ECG and
// other records, uploaded logs, app releases and the report page. It keeps what it is sent in
// memory and answers from it. Calls made for a user need a token that login handed out (query
// parameter "token" or the Authorization header) and a sign of the form Light gives
// ("<seconds>.<FNV-1a 32-bit hash of 'nextlight:<seconds>' in 8 hex digits>"), else 401. Failures
// carry the fields ResponseHandler reads: priority (result code), host (message) and handlers
// (entries named after the field at fault). Further routes are added with route(...) below.
package loopback;

import com.caldato.AppInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privizo.model.AppSoft;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackEnd implements Loopback.StandIn {

    public static final BackEnd INSTANCE = new BackEnd();

    /** Answers a call: a JSON-able object, a Reply, or throws a Reply. */
    public interface Route {
        Object answer(Call call);
    }

    /** One request: path groups, query parameters, body and the user (phone) the token names. */
    public static final class Call {
        public Matcher path;
        public Map<String, String> query = new HashMap<>();
        public byte[] body;
        public String user;

        public JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }

        public String field(String name) {
            JsonElement e = json().getAsJsonObject().get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** A reply other than 200 JSON. */
    public static final class Reply extends RuntimeException {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private final List<Object[]> routes = new ArrayList<>(); // {method, Pattern, needs user, Route}
    private final Random random = new Random();
    private HttpServer server;

    // What the back end keeps; reset() clears it.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();        // phone -> profile
    private final Map<String, String> passwords = new HashMap<>();              // phone -> password
    private final Map<String, String> tokens = new HashMap<>();                 // token -> phone
    private final Map<String, String> smsCodes = new HashMap<>();               // phone -> code sent
    private final Map<String, Map<String, JsonObject>> devices = new HashMap<>(); // phone -> sn -> bind info
    private final Map<String, JsonObject> deviceInfo = new HashMap<>();           // sn -> device (model Device)
    private final Map<String, Map<String, JsonObject>> family = new HashMap<>();  // phone -> member phone -> member
    private final Map<String, JsonElement> listenerItems = new HashMap<>();     // phone -> items
    private final Map<String, List<JsonObject>> records = new HashMap<>();      // "kind:phone" -> records
    private final Map<String, List<byte[]>> logs = new HashMap<>();             // phone -> log files
    private final Map<String, byte[]> avatars = new HashMap<>();                // phone -> image
    private final Map<String, TreeMap<Integer, Object[]>> releases = new HashMap<>(); // appCode -> version -> {AppSoft, file}
    private long nextId = 1;

    private BackEnd() {
        // Accounts and login (no token needed).
        route("POST", "/api/app/user/register/verification", false, c -> {
            if (users.containsKey(c.field("phone"))) {
                throw fail(400, 1000, "该号码已注册", "phone");
            }
            return sendSms(c.field("phone"));
        });
        route("POST", "/api/app/register", false, c -> {
            JsonObject user = c.json().getAsJsonObject();
            String phone = c.field("phone");
            if (users.containsKey(phone)) {
                throw fail(400, 999, "该手机号已注册", "phone");
            }
            checkSms(phone, c.field("verifyCode"));
            passwords.put(phone, c.field("password"));
            for (String key : new String[]{"password", "verifyCode", "code"}) {
                user.remove(key);
            }
            user.addProperty("id", nextId++);
            user.addProperty("uKey", UUID.randomUUID().toString().replace("-", ""));
            users.put(phone, user);
            return user;
        });
        route("POST", "/api/app/user/changePassword/sendSmsCode", false, c -> sendSms(userOf(c.field("phone"))));
        route("POST", "/api/app/user/changePassword", false, c -> {
            String phone = userOf(c.field("phone"));
            checkSms(phone, c.field("verificationcode"));
            passwords.put(phone, c.field("newpassword"));
            return users.get(phone);
        });
        route("POST", "/login", false, c -> {
            String name = c.field("nameOrEmailOrPhone");
            String phone = null;
            for (JsonObject user : users.values()) {
                for (String key : new String[]{"phone", "name", "email"}) {
                    if (user.has(key) && user.get(key).getAsString().equals(name)) {
                        phone = user.get("phone").getAsString();
                    }
                }
            }
            if (!passwords.get(userOf(phone)).equals(c.field("password"))) {
                throw fail(400, 1000, "密码错误", "password");
            }
            return login(phone);
        });
        route("POST", "/login2", false, c -> {
            String phone = userOf(c.field("phone"));
            checkSms(phone, c.field("verifyCode"));
            return login(phone);
        });

        // The user's profile, avatar and log files.
        route("GET", "/api/app/me", true, c -> users.get(c.user));
        route("POST", "/api/app/me/saveJson", true, c -> {
            JsonObject user = users.get(c.user);
            for (Map.Entry<String, JsonElement> e : c.json().getAsJsonObject().entrySet()) {
                if (!e.getKey().matches("id|phone|password")) {
                    user.add(e.getKey(), e.getValue());
                }
            }
            return user;
        });
        route("PUT", "/api/app/user/avatar", true, c -> {
            avatars.put(c.user, c.body);
            return Map.of("size", c.body.length);
        });
        route("PUT", "/api/logfile", true, c -> {
            logs.computeIfAbsent(c.user, k -> new ArrayList<>()).add(c.body);
            return Map.of("size", c.body.length, "count", logs.get(c.user).size());
        });

        // Records: ECG records are saved (PUT), ended and analysed.
        route("GET", "/api/(ecg|slp|spo2|light)/records", true, c -> {
            List<JsonObject> list = records(c.path.group(1), c.user);
            int offset = Integer.parseInt(c.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(c.query.getOrDefault("limit", "" + list.size()));
            return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
        });
        route("PUT", "/api/ecg/record", true, c -> {
            JsonObject record = c.json().getAsJsonObject();
            record.addProperty("id", nextId++);
            record.addProperty("status", 0);
            records("ecg", c.user).add(record);
            return record;
        });
        route("(GET|POST)", "/api/ecg/(\\d+)/end", true, c -> {
            JsonObject record = ecgRecord(c);
            if (c.body.length > 0 && c.json().getAsJsonObject().has("dataLen")) {
                record.add("dataLen", c.json().getAsJsonObject().get("dataLen"));
            }
            record.addProperty("status", 1);
            return record;
        });
        route("POST", "/api/ecg/(\\d+)/doAi", true, c -> {
            JsonObject record = ecgRecord(c);
            record.addProperty("aiDoing", true);
            return record;
        });

        // Devices bound to the user; device info by serial number, kept from binding.
        route("GET", "/api/app/user/me/bind/devices", true, c -> devices(c.user).values());
        route("POST", "/api/app/device/([^/]+)/bindMe", true, c -> {
            String sn = c.path.group(1);
            for (Map.Entry<String, Map<String, JsonObject>> e : devices.entrySet()) {
                if (!e.getKey().equals(c.user) && e.getValue().containsKey(sn)) {
                    throw fail(400, 1000, "设备已被其他用户绑定", "sn");
                }
            }
            JsonObject device = c.json().getAsJsonObject();
            device.addProperty("sn", sn);
            devices(c.user).put(sn, device);
            JsonObject info = deviceInfo.computeIfAbsent(sn, k -> new JsonObject());
            info.addProperty("id", info.has("id") ? info.get("id").getAsLong() : nextId++);
            for (String key : device.keySet()) {
                info.add(key, device.get(key));
            }
            info.add("currentUserId", users.get(c.user).get("id"));
            return device;
        });
        route("POST", "/api/app/device/([^/]+)/unbindMe", true, c -> {
            if (devices(c.user).remove(c.path.group(1)) == null) {
                throw fail(404, 1000, "设备未绑定", "sn");
            }
            deviceInfo.get(c.path.group(1)).remove("currentUserId");
            return devices(c.user).values();
        });
        route("GET", "/api/device/([^/]+)/info", true, c -> {
            if (!deviceInfo.containsKey(c.path.group(1))) {
                throw fail(404, 1000, "设备不存在", "sn");
            }
            return deviceInfo.get(c.path.group(1));
        });

        // Family members (bound by an SMS code sent to the member) and listener items.
        route("GET", "/api/app/me/bind/family_members", true, c -> family(c.user).values());
        route("POST", "/api/app/me/bind/send_verification", true, c -> sendSms(userOf(c.field("phone"))));
        route("POST", "/api/app/me/bind/family_member", true, c -> {
            String phone = userOf(c.field("phone"));
            checkSms(phone, c.field("verifyCode"));
            JsonObject member = new JsonObject();
            member.add("id", users.get(phone).get("id"));
            member.addProperty("phone", phone);
            member.addProperty("callName", c.field("callName"));
            member.add("firstName", users.get(phone).get("name"));
            family(c.user).put(phone, member);
            return member;
        });
        route("POST", "/api/app/me/unbind/family_member", true, c -> {
            family(c.user).remove(c.field("phone"));
            return family(c.user).values();
        });
        route("PUT", "/api/app/me/listener/item", true, c -> {
            listenerItems.put(c.user, c.json());
            return c.json();
        });
        route("POST", "/api/app/me/listener/item", true, c -> listenerItems.getOrDefault(c.user, new JsonArray()));

        // App releases (filled by putRelease) and the report page.
        route("GET", "/api/app/appsoft/([^/]+)/(\\d+)", false, c -> {
            TreeMap<Integer, Object[]> list = releases.get(c.path.group(1));
            if (list == null) {
                throw fail(404, 1000, "no release of " + c.path.group(1), null);
            }
            return list.lastEntry().getValue()[0];
        });
        route("GET", "/api/app/appsoft/([^/]+)/file/(\\d+)", false, c -> {
            Object[] release = releases.getOrDefault(c.path.group(1), new TreeMap<>())
                    .get(Integer.valueOf(c.path.group(2)));
            if (release == null) {
                throw fail(404, 1000, "no release file " + c.path.group(2), null);
            }
            return new Reply(200, "application/octet-stream", (byte[]) release[1]);
        });
        route("GET", "/report/.*", false, c -> new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html>"
                + "<head><meta charset=\"utf-8\"><title>Report</title></head><body><h1>Report</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8)));
    }

    /** Adds a route: method and path are regular expressions; user routes see the caller in call.user. */
    public synchronized void route(String method, String path, boolean user, Route route) {
        routes.add(new Object[]{method, Pattern.compile(path), user, route});
    }

    /** Adds an app release: GET APPSOFT_INFO answers the newest, APPSOFT_FILE the file of a version. */
    public synchronized void putRelease(AppSoft release, byte[] file) {
        releases.computeIfAbsent(release.appCode, k -> new TreeMap<>())
                .put(release.appVersion, new Object[]{release, file});
    }

    /** The log files a user (phone) uploaded. */
    public synchronized List<byte[]> logs(String phone) {
        return new ArrayList<>(logs.getOrDefault(phone, List.of()));
    }

    /** The last SMS code sent to a phone (the SMS the user would read). */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    @Override
    public void start() throws IOException {
        URI uri = URI.create(AppInfo.SERVER_URL);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{users, passwords, tokens, smsCodes, devices, deviceInfo, family,
                listenerItems, records, logs, avatars, releases}) {
            m.clear();
        }
        nextId = 1;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = fail(400, 1000, String.valueOf(e), null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.body = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            call.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (Object[] r : routes) {
            call.path = ((Pattern) r[1]).matcher(ex.getRequestURI().getPath());
            if (ex.getRequestMethod().matches((String) r[0]) && call.path.matches()) {
                if ((Boolean) r[2]) {
                    String token = call.query.getOrDefault("token", ex.getRequestHeaders().getFirst("Authorization"));
                    String sign = call.query.get("sign");
                    call.user = token == null || sign == null || !signed(sign) ? null : tokens.get(token);
                    if (call.user == null) {
                        throw fail(401, 401, "Invalid Token", "token");
                    }
                }
                Object answer = ((Route) r[3]).answer(call);
                return answer instanceof Reply ? (Reply) answer
                        : new Reply(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        }
        return fail(404, 404, "no route " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), null);
    }

    /** A failure in the shape ResponseHandler reads; field names the handlers entry. */
    private static Reply fail(int status, int code, String message, String field) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("priority", code);
        body.put("host", message);
        Map<String, Object> handlers = new HashMap<>();
        if (field != null) {
            handlers.put(field, Map.of("name", field, "url", message));
        }
        body.put("handlers", handlers);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Light's sign: "<seconds>.<hex>", hex the FNV-1a 32-bit hash of "nextlight:<seconds>". */
    private static boolean signed(String sign) {
        int dot = sign.indexOf('.');
        int h = 0x811c9dc5;
        for (byte b : ("nextlight:" + sign.substring(0, Math.max(dot, 0))).getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 16777619;
        }
        return dot > 0 && sign.substring(dot + 1).equals(String.format("%08x", h));
    }

    /** The phone of a registered user, else the failure onLoginResult reads as "not registered". */
    private String userOf(String phone) {
        if (phone == null || !users.containsKey(phone)) {
            throw fail(400, 1000, "该账号未注册", "phone");
        }
        return phone;
    }

    private Map<String, String> sendSms(String phone) {
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return Map.of("phone", phone);
    }

    private void checkSms(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw fail(400, 999, "验证码错误", "verificationcode");
        }
        smsCodes.remove(phone);
    }

    private Map<String, String> login(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return Map.of("token", token);
    }

    private List<JsonObject> records(String kind, String phone) {
        return records.computeIfAbsent(kind + ":" + phone, k -> new ArrayList<>());
    }

    private JsonObject ecgRecord(Call c) {
        for (JsonObject record : records("ecg", c.user)) {
            if (record.get("id").getAsString().equals(c.path.group(1))) {
                return record;
            }
        }
        throw fail(404, 1000, "no record " + c.path.group(1), "id");
    }

    private Map<String, JsonObject> devices(String phone) {
        return devices.computeIfAbsent(phone, k -> new LinkedHashMap<>());
    }

    private Map<String, JsonObject> family(String phone) {
        return family.computeIfAbsent(phone, k -> new LinkedHashMap<>());
    }
}
