package backend;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own web backend: the provisioning, OAuth2, friends, contacts, emergency,
 * voicemail, rates, e-market, push and ezLINQ web services whose addresses Settings builds. A plain
 * JDK HTTP server on a loopback port; its state lives in memory, seeded from seed.json beside this
 * file (path setting "velvalin.server.seed"), and every answer is worked out from that state. For
 * each SIP credential it hands out it makes the account "<sip name>@<messagingService>" on the local
 * RabbitMQ broker (rabbitmqctl) and declares the "messages" and "broadcast" exchanges.
 *
 * Requests carry the API key in the "Auth-Api-Key" header, basic authentication (the account's
 * e-mail and password) or "Authorization: Bearer <access_token>" from POST /oauth2/token.
 *
 * start() runs it once per class loader (port from "velvalin.server.port", default any free one),
 * sets the "velvalin.server" property Settings reads and returns that base address. reset() puts the
 * seed back; lastCode(email) is the last code "e-mailed" to an address; expireTokens() ends every
 * access token; state() is the live store.
 */
public final class BackendServer {

    private interface Handler { Reply handle(Req r) throws Exception; }
    private record Route(String method, Pattern path, String auth, Handler handler) {}
    private record Reply(int code, Object body) {}

    private static final class Req {
        final HttpExchange ex;
        final Matcher m;
        final Map<String, String> q;
        final String body;
        JSONObject user;

        Req(HttpExchange ex, Matcher m) throws IOException {
            this.ex = ex;
            this.m = m;
            this.q = params(ex.getRequestURI().getRawQuery());
            this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String g(int i) { return m.group(i); }
        String q(String key) { return q.getOrDefault(key, ""); }
        JSONObject json() throws Exception { return body.isBlank() ? new JSONObject() : new JSONObject(body); }
        String uid() throws Exception { return user.getString("id"); }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();      // "type:email" -> code
    private static final Map<String, String> mailbox = new HashMap<>();    // email -> last code sent
    private static final Map<String, Object[]> tokens = new HashMap<>();   // access token -> {userId, expiry}
    private static final Map<String, String> refreshTokens = new HashMap<>();
    private static final Set<String> brokerUsers = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static boolean brokerDown, exchangesDeclared;
    private static HttpServer server;
    private static String baseUrl;
    private static JSONObject state;

    static {
        on("GET", "/provisioning/user/info", "user", BackendServer::userInfo);
        on("GET", "/provisioning/device/info", "user", BackendServer::deviceInfo);
        on("GET", "/provisioning/authcode", "user", BackendServer::authCode);
        on("POST", "/provisioning/user", "user", BackendServer::createUser);
        on("POST", "/provisioning/device", "user", BackendServer::addDevice);
        on("GET", "/provisioning/recover", "user", BackendServer::recover);
        on("POST", "/provisioning/device/enable", "phone", BackendServer::enableDevice);
        on("GET", "/users/{}", "", BackendServer::userHash);
        on("POST", "/oauth2/token", "", BackendServer::token);
        on("GET", "/users/{}/businesses", "bearer", BackendServer::businesses);
        on("GET", "/users/{}/businesses/{}/admin", "bearer", BackendServer::isAdmin);
        on("GET", "/businesses/{}/extensions", "bearer", BackendServer::allExtensions);
        on("GET", "/users/{}/businesses/{}/extensions", "bearer", BackendServer::extensions);
        on("GET", "/users/{}/businesses/{}/extensions/{}/sip", "bearer", BackendServer::extensionSip);
        on("GET", "/users/{}/friends", "bearer", BackendServer::friends);
        on("POST", "/users/{}/friends", "bearer", BackendServer::addFriend);
        on("POST", "/users/{}/contacts", "bearer", BackendServer::contacts);
        on("GET", "/app/version", "bearer", r -> ok(state.getJSONObject("version")));
        on("GET", "/dids/{}", "bearer", BackendServer::validateDid);
        on("GET", "/users/{}/devices/{}/emergency-contacts", "bearer", BackendServer::emergencyList);
        on("POST", "/users/{}/devices/{}/emergency-contacts", "bearer", BackendServer::emergencyAdd);
        on("DELETE", "/users/{}/devices/{}/emergency-contacts/{}", "bearer", BackendServer::emergencyDelete);
        on("GET", "/voicemail/list", "voicemail", BackendServer::voicemailList);
        on("GET", "/voicemail/audio", "voicemail", BackendServer::voicemailAudio);
        on("DELETE", "/voicemail/delete", "voicemail", BackendServer::voicemailDelete);
        on("GET", "/rates", "phone", BackendServer::rates);
        on("GET", "/emarket/items", "emarket", BackendServer::items);
        on("POST", "/emarket/purchase", "emarket",
                r -> error(403, "The store signature of this purchase could not be verified"));
        on("POST", "/push/register", "bearer", BackendServer::pushRegister);
        on("POST", "/push/unregister", "bearer", BackendServer::pushUnregister);
        on("GET", "/users/{}/dids", "bearer", BackendServer::userDids);
        on("GET", "/users/{}/image", "", r -> new Reply(200, Files.readAllBytes(Paths.get("stubs/server/backend/avatar.png"))));
        on("GET", "/users/{}/devices", "bearer", BackendServer::ezDevices);
        on("GET", "/users/{}/devices/{}/sip", "bearer", BackendServer::ezDeviceSip);
        on("GET", "/hardware/{}/access", "bearer", BackendServer::hardwareAccess);
        on("POST", "/hardware/{}/activation", "bearer", BackendServer::hardwareActivation);
    }

    private static void on(String method, String path, String auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replace("{}", "([^/]+)")), auth, handler));
    }

    // ---------------------------------------------------------------------------------------------
    // Control
    // ---------------------------------------------------------------------------------------------

    public static synchronized String start() throws Exception {
        if (server == null) {
            reset();
            InetAddress host = InetAddress.getByName("localhost");
            server = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("velvalin.server.port", 0)), 0);
            server.createContext("/", BackendServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://localhost:" + server.getAddress().getPort();
            // The seed's linked devices are already provisioned: their messaging accounts exist.
            for (JSONObject d : all("devices", "linked", "true")) sipCredentials(d);
        }
        System.setProperty("velvalin.server", baseUrl);
        return baseUrl;
    }

    public static synchronized void reset() throws Exception {
        state = new JSONObject(Files.readString(Paths.get(
                System.getProperty("velvalin.server.seed", "stubs/server/backend/seed.json"))));
        codes.clear();
        mailbox.clear();
        tokens.clear();
        refreshTokens.clear();
    }

    public static synchronized String lastCode(String email) { return mailbox.get(email.toLowerCase()); }

    public static synchronized void expireTokens() { tokens.values().forEach(t -> t[1] = 0L); }

    public static synchronized JSONObject state() { return state; }

    /** Runs the server on its own and prints its base address. */
    public static void main(String[] args) throws Exception { System.out.println(start()); }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (BackendServer.class) { reply = route(ex); }
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] out = reply.body instanceof byte[] ? (byte[]) reply.body : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "image/png" : "application/json");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches() || !route.method.equals(ex.getRequestMethod())) continue;
            Req r = new Req(ex, m);
            if (route.auth.equals("bearer")) {
                String h = ex.getRequestHeaders().getFirst("Authorization");
                Object[] t = h != null && h.startsWith("Bearer ") ? tokens.get(h.substring(7).trim()) : null;
                if (t == null || (long) t[1] < System.currentTimeMillis()) return error(401, "Invalid or expired token");
                r.user = one("users", "id", (String) t[0]);
                if (path.startsWith("/users/") && !r.g(1).equals("all") && !r.g(1).equals(r.uid()))
                    return error(403, "This is another user's account");
            } else if (!route.auth.isEmpty() && !state.getJSONObject("keys").getString(route.auth)
                    .equals(ex.getRequestHeaders().getFirst("Auth-Api-Key"))) {
                return error(401, "Invalid API key");
            }
            return route.handler.handle(r);
        }
        return error(404, "No such resource");
    }

    // ---------------------------------------------------------------------------------------------
    // Provisioning
    // ---------------------------------------------------------------------------------------------

    /**
     * The account with this e-mail if the password (the one given, else the basic authentication's)
     * is its own: the account password for provider 3, the sign-in token for Google (11) and
     * Facebook (12).
     */
    private static JSONObject login(Req r, String email, String password) throws Exception {
        JSONObject u = one("users", "email", email);
        if (u == null) return null;
        if (password.isEmpty()) password = basicPassword(r, email);
        String provider = r.q.getOrDefault("provider", "3");
        String own = provider.equals("3") ? u.optString("password") : u.getJSONObject("social").optString(provider);
        return !own.isEmpty() && own.equals(password) ? u : null;
    }

    private static String basicPassword(Req r, String email) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return "";
        String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 && up[0].equalsIgnoreCase(email) ? up[1] : "";
    }

    private static Reply userInfo(Req r) throws Exception {
        JSONObject u = login(r, r.q("username"), r.q("password"));
        if (u == null) return error(403, "Invalid username or password");
        JSONArray devices = new JSONArray();
        for (JSONObject d : all("devices", "user", u.getString("id")))
            devices.put(obj("id", d.get("id"), "alias", d.get("alias"), "group", d.get("group"), "linked", d.get("linked")));
        return ok(obj("id", u.get("id"), "firstname", u.get("firstname"), "lastname", u.get("lastname"),
                "email", u.get("email"), "image", u.getString("image").isEmpty() ? "" : baseUrl + u.get("image"), "devices", devices));
    }

    private static Reply deviceInfo(Req r) throws Exception {
        JSONObject u = login(r, r.q("username"), r.q("password"));
        if (u == null) return error(403, "Invalid username or password");
        JSONObject d = ownDevice(u.getString("id"), r.q("deviceid"));
        if (d == null) return error(404, "No such device");
        JSONObject info = obj("dids", dids(d),
                "group", obj("id", d.get("group"), "nt_device_type", d.get("type"), "nt_country", d.get("country"),
                        "nt_emergency_level", d.get("emergencylevel")),
                "device", obj("id", d.get("id"), "alias", d.get("alias"), "expirationdate", d.get("expirationdate"),
                        "credit", d.get("credit")));
        if (r.q("type").equals("advanced")) {
            if (!d.optBoolean("linked")) return error(415, "The device is not linked to this phone");
            info.put("sipcred", sipCredentials(d));
        }
        return ok(info);
    }

    private static Reply authCode(Req r) throws Exception {
        String email = r.q("username").toLowerCase(), type = r.q("type");
        boolean exists = one("users", "email", email) != null;
        if (email.isEmpty() || !(type.equals("registration") || type.equals("recovery")))
            return error(400, "An e-mail and a code type are required");
        if (type.equals("registration") && exists) return error(409, "An account with this e-mail already exists");
        if (type.equals("recovery") && !exists) return error(424, "No account uses this e-mail");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + email, code);
        mailbox.put(email, code);
        return ok(obj("owner", r.q("owner"), "delivery", r.q("delivery")));
    }

    private static Reply createUser(Req r) throws Exception {
        JSONObject b = r.json();
        String email = b.optString("username").toLowerCase(), provider = b.optString("provider", "3");
        if (email.isEmpty() || b.optString("password").isEmpty()) return error(400, "An e-mail and a password are required");
        if (one("users", "email", email) != null) return error(409, "An account with this e-mail already exists");
        JSONObject social = new JSONObject();
        if (provider.equals("3")) {
            if (!b.optString("code").equals(codes.get("registration:" + email))) return error(403, "The confirmation code is not valid");
            codes.remove("registration:" + email);
        } else if (b.optString("token").isEmpty()) {
            return error(400, "A sign-in token is required");
        } else {
            social.put(provider, b.optString("token"));
        }
        JSONObject u = obj("id", nextId("users", "id"), "firstname", b.optString("firstname"), "lastname", b.optString("lastname"),
                "email", email, "password", b.optString("password"), "image", "", "social", social);
        state.getJSONArray("users").put(u);
        return ok(obj("id", u.get("id"), "email", email));
    }

    private static Reply addDevice(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject u = one("users", "email", b.optString("username"));
        if (u == null) return error(404, "No such account");
        // The first device comes with the sign-up; a later one needs the account's own credentials.
        if (!all("devices", "user", u.getString("id")).isEmpty() && login(r, b.optString("username"), "") == null)
            return error(403, "Invalid username or password");
        JSONObject d = obj("id", nextId("devices", "id"), "user", u.get("id"), "alias", b.optString("alias", "Mobile"),
                "group", 2, "linked", true, "type", "mobile", "sipname", nextId("devices", "sipname"),
                "secret", randomHex(6), "labelpassword", randomHex(4), "credit", 0,
                "expirationdate", LocalDate.now().plusYears(1).toString(), "country", "USA", "emergencylevel", "1");
        state.getJSONArray("devices").put(d);
        return ok(obj("id", d.get("id"), "alias", d.get("alias")));
    }

    private static Reply recover(Req r) throws Exception {
        String key = "recovery:" + r.q("username").toLowerCase();
        JSONObject u = one("users", "email", r.q("username"));
        if (u == null) return error(424, "No account uses this e-mail");
        if (!r.q("type").equals("password") || !r.q("code").equals(codes.get(key))) return error(403, "The recovery code is not valid");
        if (r.q("newpassword").isEmpty()) return error(400, "A new password is required");
        codes.remove(key);
        u.put("password", r.q("newpassword"));
        String id = u.getString("id");
        tokens.values().removeIf(t -> t[0].equals(id));
        refreshTokens.values().removeIf(id::equals);
        return ok(new JSONObject());
    }

    private static Reply enableDevice(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject u = one("users", "email", b.optString("username")), d = null;
        for (JSONObject x : u == null ? List.<JSONObject>of() : all("devices", "user", u.getString("id")))
            if (x.optString("alias").equals(b.optString("alias")) && x.optString("id").equals(b.optString("deviceid"))) d = x;
        if (d == null) return error(404, "No such device");
        if (d.optBoolean("linked")) return error(415, "The device is already claimed");
        if (!d.optString("labelpassword").equals(b.optString("labelpassword"))) return error(403, "Invalid password for device");
        d.put("linked", true);
        return ok(obj("id", d.get("id"), "alias", d.get("alias"), "linked", true));
    }

    private static Reply userHash(Req r) throws Exception {
        JSONObject u = one("users", "id", r.g(1));
        if (u == null) return error(404, "No such user");
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((u.getString("id") + ":" + u.getString("password")).getBytes(StandardCharsets.UTF_8));
        return ok(obj("id", u.get("id"), "password", HexFormat.of().formatHex(hash)));
    }

    // ---------------------------------------------------------------------------------------------
    // OAuth2
    // ---------------------------------------------------------------------------------------------

    private static Reply token(Req r) throws Exception {
        Map<String, String> p = r.body.trim().startsWith("{") ? new HashMap<>() : params(r.body);
        if (p.isEmpty()) {
            JSONObject b = r.json();
            for (Iterator<String> k = b.keys(); k.hasNext(); ) {
                String key = k.next();
                p.put(key, b.optString(key));
            }
        }
        String userId = null;
        if ("refresh_token".equals(p.get("grant_type"))) {
            userId = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
        } else {
            JSONObject u = one("users", "email", p.getOrDefault("username", p.getOrDefault("email", "")));
            if (u != null && u.getString("password").equals(p.get("password"))) userId = u.getString("id");
        }
        if (userId == null) return new Reply(401, obj("error", "invalid_grant"));
        String access = randomHex(16), refresh = randomHex(16);
        long lifetime = state.optLong("tokenLifetime", 3600);
        tokens.put(access, new Object[] {userId, System.currentTimeMillis() + lifetime * 1000});
        refreshTokens.put(refresh, userId);
        return ok(obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", lifetime));
    }

    private static boolean isAdmin(JSONObject business, String userId) throws Exception {
        JSONArray admins = business.getJSONArray("admins");
        for (int i = 0; i < admins.length(); i++) if (admins.getString(i).equals(userId)) return true;
        return false;
    }

    private static boolean isMember(JSONObject business, String userId) throws Exception {
        for (JSONObject e : all("extensions", "business", business.getString("id")))
            if (e.optString("user").equals(userId)) return true;
        return isAdmin(business, userId);
    }

    private static JSONArray extensionList(List<JSONObject> extensions) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject e : extensions) list.put(obj("extension", e.get("extension"), "name", e.get("name")));
        return list;
    }

    private static Reply businesses(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject b : all("businesses", null, null))
            if (isMember(b, r.uid())) list.put(obj("id", b.get("id"), "alias", b.get("alias")));
        return ok(obj("_embedded", obj("businesses", list)));
    }

    private static Reply isAdmin(Req r) throws Exception {
        JSONObject b = one("businesses", "id", r.g(2));
        if (b == null || !isMember(b, r.uid())) return error(404, "No such business");
        return ok(obj("isAdmin", isAdmin(b, r.uid())));
    }

    private static Reply allExtensions(Req r) throws Exception {
        JSONObject b = one("businesses", "id", r.g(1));
        if (b == null) return error(404, "No such business");
        if (!isAdmin(b, r.uid())) return error(403, "Only the business administrator sees every extension");
        return ok(obj("_embedded", obj("extensions", extensionList(all("extensions", "business", b.getString("id"))))));
    }

    private static Reply extensions(Req r) throws Exception {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject e : all("extensions", "business", r.g(2))) if (e.optString("user").equals(r.uid())) own.add(e);
        return ok(obj("_embedded", obj("extensions", extensionList(own))));
    }

    private static Reply extensionSip(Req r) throws Exception {
        JSONObject b = one("businesses", "id", r.g(2)), ext = null;
        for (JSONObject e : all("extensions", "business", r.g(2))) if (e.optString("extension").equals(r.g(3))) ext = e;
        if (b == null || ext == null) return error(404, "No such extension");
        if (!ext.optString("user").equals(r.uid()) && !isAdmin(b, r.uid())) return error(403, "This is another user's extension");
        makeBrokerUser(ext.getString("extension"), ext.getString("password"));
        return ok(obj("extension", ext.get("extension"), "domain", ext.get("domain"), "password", ext.get("password")));
    }

    // ---------------------------------------------------------------------------------------------
    // Friends, contacts, DIDs, emergency
    // ---------------------------------------------------------------------------------------------

    private static JSONObject voip(JSONObject device) throws Exception {
        return device == null ? obj("username", "", "alias", "") : obj("username", device.get("sipname"), "alias", device.get("alias"));
    }

    private static JSONObject friendItem(JSONObject f) throws Exception {
        return obj("id", f.get("id"), "name", f.get("name"), "_embedded", obj("voip", voip(one("devices", "sipname", f.getString("voip")))));
    }

    private static Reply friends(Req r) throws Exception {
        int size = r.q.containsKey("page_size") ? Integer.parseInt(r.q("page_size")) : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (JSONObject f : all("friends", "user", r.uid())) if (list.length() < size) list.put(friendItem(f));
        return ok(obj("_embedded", obj("friends", list)));
    }

    private static Reply addFriend(Req r) throws Exception {
        JSONObject b = r.json();
        String voip = b.optString("voip");
        if (one("devices", "sipname", voip) == null) return error(404, "No such VoIP account");
        for (JSONObject f : all("friends", "user", r.uid())) if (f.optString("voip").equals(voip)) return new Reply(409, friendItem(f));
        JSONObject f = obj("id", nextId("friends", "id"), "user", r.uid(), "name", b.optString("name"), "voip", voip);
        state.getJSONArray("friends").put(f);
        return new Reply(201, friendItem(f));
    }

    /** Keeps every entry of the body's list; 202 when one was new, 409 when all were known. */
    private static Reply contacts(Req r) throws Exception {
        JSONObject b = r.json();
        JSONArray entries = null;
        for (Iterator<String> k = b.keys(); k.hasNext(); ) {
            Object v = b.opt(k.next());
            if (v instanceof JSONArray) entries = (JSONArray) v;
        }
        if (entries == null) return error(400, "No contacts in the request");
        int added = 0;
        for (int i = 0; i < entries.length(); i++) {
            String entry = entries.get(i).toString();
            boolean known = false;
            for (JSONObject c : all("contacts", "user", r.uid())) known |= c.optString("entry").equals(entry);
            if (!known) {
                state.getJSONArray("contacts").put(obj("user", r.uid(), "entry", entry));
                added++;
            }
        }
        return new Reply(added > 0 ? 202 : 409, obj("added", added));
    }

    private static JSONArray dids(JSONObject device) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject d : all("dids", "device", device.getString("id")))
            list.put(obj("did", d.get("did"), "deviceid", d.get("device"), "expirationdate", d.get("expirationdate"),
                    "billingtype", d.get("billingtype"), "id_cc_country", d.get("id_cc_country"),
                    "nt_primary", d.optBoolean("primary") ? "1" : "0", "texting", d.optBoolean("texting")));
        return list;
    }

    private static Object primaryDid(JSONObject device) throws Exception {
        for (JSONObject d : all("dids", "device", device.getString("id"))) if (d.optBoolean("primary")) return d.get("did");
        return JSONObject.NULL;
    }

    private static Reply validateDid(Req r) throws Exception {
        String digits = r.g(1).replaceAll("\\D", "");
        for (JSONObject d : all("dids", null, null))
            if (d.getString("did").equals(digits) || d.getString("did").equals("1" + digits))
                return ok(obj("did", d.get("did"), "_embedded", obj("voip", voip(one("devices", "id", d.getString("device"))))));
        return error(404, "No account uses this number");
    }

    private static Reply userDids(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject d : all("devices", "user", r.uid())) {
            if (!r.q("deviceid").isEmpty() && !r.q("deviceid").equals(d.getString("id"))) continue;
            JSONArray dids = dids(d);
            for (int i = 0; i < dids.length(); i++) list.put(dids.get(i));
        }
        return ok(obj("dids", list));
    }

    /** A device named by its SIP user name or its id. */
    private static JSONObject anyDevice(String nameOrId) throws Exception {
        JSONObject d = one("devices", "sipname", nameOrId);
        return d != null ? d : one("devices", "id", nameOrId);
    }

    private static JSONObject emergencyItem(JSONObject e, JSONObject shown, String key) throws Exception {
        return obj("id", e.get("id"), "name", e.get("name"), "contactTn", shown == null ? JSONObject.NULL : primaryDid(shown),
                "_embedded", obj(key, voip(shown)));
    }

    private static Reply emergencyList(Req r) throws Exception {
        JSONArray list = new JSONArray();
        if (r.g(1).equals("all")) {
            // The callees: devices that have ?contactVoip= (one of the caller's own) as an emergency contact.
            JSONObject me = anyDevice(r.q("contactVoip"));
            if (me == null || !me.getString("user").equals(r.uid())) return error(404, "No such device");
            for (JSONObject e : all("emergency", "contact", me.getString("sipname"))) {
                JSONObject caller = one("devices", "id", e.getString("device"));
                JSONObject owner = one("users", "id", caller.getString("user"));
                JSONObject item = emergencyItem(e, caller, "voip");
                item.put("name", owner.getString("firstname") + " " + owner.getString("lastname"));
                list.put(item);
            }
        } else {
            JSONObject d = ownDevice(r.uid(), r.g(2));
            if (d == null) return error(404, "No such device");
            for (JSONObject e : all("emergency", "device", d.getString("id")))
                list.put(emergencyItem(e, one("devices", "sipname", e.getString("contact")), "contactVoip"));
        }
        return ok(obj("_embedded", obj("emergencyContact", list)));
    }

    private static Reply emergencyAdd(Req r) throws Exception {
        JSONObject d = ownDevice(r.uid(), r.g(2)), b = r.json();
        JSONObject contact = anyDevice(b.optString("contactVoip"));
        if (d == null || contact == null) return error(404, "No such device");
        for (JSONObject e : all("emergency", "device", d.getString("id")))
            if (e.getString("contact").equals(contact.getString("sipname"))) return new Reply(409, emergencyItem(e, contact, "contactVoip"));
        JSONObject e = obj("id", nextId("emergency", "id"), "device", d.get("id"), "name", b.optString("name"), "contact", contact.get("sipname"));
        state.getJSONArray("emergency").put(e);
        return new Reply(201, emergencyItem(e, contact, "contactVoip"));
    }

    private static Reply emergencyDelete(Req r) throws Exception {
        JSONObject d = ownDevice(r.uid(), r.g(2));
        JSONArray list = state.getJSONArray("emergency");
        for (int i = 0; d != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            if (e.getString("id").equals(r.g(3)) && e.getString("device").equals(d.getString("id"))) {
                list.remove(i);
                return ok(obj("id", e.get("id")));
            }
        }
        return error(404, "No such emergency contact");
    }

    // ---------------------------------------------------------------------------------------------
    // Voicemail, rates, e-market
    // ---------------------------------------------------------------------------------------------

    /** The device of ?deviceid= if it belongs to the account that ?username= and basic authentication name. */
    private static JSONObject voicemailBox(Req r) throws Exception {
        JSONObject u = login(r, r.q("username"), "");
        return u == null ? null : ownDevice(u.getString("id"), r.q("deviceid"));
    }

    private static JSONObject voicemailMetadata(JSONObject v) throws Exception {
        return obj("id", v.get("id"), "callerid", v.get("callerid"), "origtime", v.get("origtime"), "duration", v.get("duration"));
    }

    private static Reply voicemailList(Req r) throws Exception {
        JSONObject d = voicemailBox(r);
        if (d == null) return error(403, "Invalid username or password");
        JSONArray list = new JSONArray();
        for (JSONObject v : all("voicemails", "device", d.getString("id"))) list.put(voicemailMetadata(v));
        return ok(obj("metadata", list));
    }

    private static Reply voicemailAudio(Req r) throws Exception {
        JSONObject d = voicemailBox(r);
        if (d == null) return error(403, "Invalid username or password");
        for (JSONObject v : all("voicemails", "device", d.getString("id")))
            if (v.getString("id").equals(r.q("messageid")))
                return ok(obj("metadata", voicemailMetadata(v), "audio", obj("audio", v.get("audio"), "format", "mp3")));
        return error(404, "No such voicemail");
    }

    private static Reply voicemailDelete(Req r) throws Exception {
        JSONObject d = voicemailBox(r);
        if (d == null) return error(403, "Invalid username or password");
        List<String> ids = Arrays.asList(r.q("batch").split(","));
        JSONArray list = state.getJSONArray("voicemails");
        int deleted = 0;
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject v = list.getJSONObject(i);
            if (v.getString("device").equals(d.getString("id")) && ids.contains(v.getString("id"))) {
                list.remove(i);
                deleted++;
            }
        }
        return deleted == 0 ? error(404, "No such voicemail") : ok(obj("deleted", deleted));
    }

    /** The rate of the longest prefix that starts the number (an 011 international prefix left out). */
    private static Reply rates(Req r) throws Exception {
        if (one("devices", "id", r.q("deviceid")) == null) return error(403, "No such device");
        String number = r.q("phonenumber").replaceAll("\\D", "");
        if (number.startsWith("011")) number = number.substring(3);
        JSONObject best = null;
        for (JSONObject rate : all("rates", null, null)) {
            String prefix = rate.getString("prefix");
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.getString("prefix").length())) best = rate;
        }
        if (best == null) return error(404, "No rate for this number");
        return ok(obj("rates", new JSONArray().put(
                obj("location", best.get("location"), "called", r.q("phonenumber"), "rate", best.get("rate")))));
    }

    private static Reply items(Req r) throws Exception {
        if (!r.q("deviceid").isEmpty() && one("devices", "id", r.q("deviceid")) == null) return error(404, "No such device");
        JSONArray list = new JSONArray();
        for (JSONObject item : all("items", null, null))
            if ((r.q("category").isEmpty() || item.getString("category").equals(r.q("category")))
                    && (r.q("subcategory").isEmpty() || item.getString("subcategory").equals(r.q("subcategory"))))
                list.put(item);
        return ok(obj("items", list));
    }

    // ---------------------------------------------------------------------------------------------
    // Push, ezLINQ
    // ---------------------------------------------------------------------------------------------

    private static Reply pushRegister(Req r) throws Exception {
        JSONObject b = r.json(), d = ownDevice(r.uid(), b.optString("deviceid"));
        if (d == null) return error(404, "No such device");
        if (b.optString("token").isEmpty()) return error(400, "A push token is required");
        d.put("pushtoken", b.optString("token"));
        d.put("pushplatform", b.optString("platform"));
        return ok(obj("id", d.get("id"), "token", d.get("pushtoken")));
    }

    private static Reply pushUnregister(Req r) throws Exception {
        JSONObject d = ownDevice(r.uid(), r.json().optString("deviceid"));
        if (d == null) return error(404, "No such device");
        d.remove("pushtoken");
        return ok(obj("id", d.get("id")));
    }

    private static Reply ezDevices(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject d : all("devices", "user", r.uid()))
            list.put(obj("id", d.get("id"), "alias", d.get("alias"), "name", d.get("sipname"), "type", d.get("type"),
                    "group", d.get("group"), "linked", d.get("linked"), "phone", primaryDid(d), "username", d.get("sipname")));
        return ok(obj("devices", list));
    }

    private static Reply ezDeviceSip(Req r) throws Exception {
        JSONObject d = ownDevice(r.uid(), r.g(2));
        return d == null ? error(404, "No such device") : ok(sipCredentials(d));
    }

    private static JSONObject box(String mac) throws Exception {
        String wanted = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        for (JSONObject b : all("boxes", null, null))
            if (b.getString("mac").replaceAll("[^0-9A-Fa-f]", "").toUpperCase().equals(wanted)) return b;
        return null;
    }

    /** True when the box is activated for a device of another account. */
    private static boolean foreignBox(JSONObject box, Req r) throws Exception {
        JSONObject d = one("devices", "id", box.optString("device"));
        return d != null && !d.getString("user").equals(r.uid());
    }

    private static Reply hardwareAccess(Req r) throws Exception {
        JSONObject b = box(r.g(1));
        if (b == null) return error(404, "No such box");
        if (foreignBox(b, r)) return error(403, "The box belongs to another account");
        return ok(obj("mac", b.get("mac"), "ssid", b.get("ssid"), "ssidpassword", b.get("ssidpassword"),
                "admin", b.get("admin"), "adminpassword", b.get("adminpassword"), "deviceid", b.get("device")));
    }

    private static Reply hardwareActivation(Req r) throws Exception {
        JSONObject b = box(r.g(1)), d = ownDevice(r.uid(), r.json().optString("deviceid"));
        if (b == null || d == null) return error(404, "No such box or device");
        if (foreignBox(b, r)) return error(409, "The box is activated for another account");
        b.put("device", d.get("id"));
        return ok(obj("mac", b.get("mac"), "deviceid", d.get("id"), "activated", true));
    }

    // ---------------------------------------------------------------------------------------------
    // Broker accounts
    // ---------------------------------------------------------------------------------------------

    private static JSONObject sipCredentials(JSONObject d) throws Exception {
        makeBrokerUser(d.getString("sipname"), d.getString("secret"));
        return obj("name", d.get("sipname"), "secret", d.get("secret"), "nt_vp_server", state.get("sipServer"));
    }

    /** Makes sure the broker has "<sip name>@<messagingService>" with this secret, and the app's exchanges. */
    private static void makeBrokerUser(String sipName, String secret) {
        String user = sipName + "@" + state.optString("messagingService");
        if (brokerDown || !brokerUsers.add(user + " " + secret)) return;
        try {
            int rc = rabbitmqctl("authenticate_user", user, secret);
            if (rc == 69) throw new IOException("rabbitmqctl: node unavailable");
            if (rc != 0) {
                if (rabbitmqctl("add_user", user, secret) != 0) rabbitmqctl("change_password", user, secret);
                rabbitmqctl("set_permissions", "-p", "/", user, ".*", ".*", ".*");
            }
            if (!exchangesDeclared) {
                // VelvalinMessaging publishes with the full user name as routing key and binds its
                // queues with the same key: direct, durable exchanges.
                try (Connection c = new ConnectionFactory().newConnection(); Channel ch = c.createChannel()) {
                    ch.exchangeDeclare("messages", "direct", true);
                    ch.exchangeDeclare("broadcast", "direct", true);
                }
                exchangesDeclared = true;
            }
        } catch (Exception e) {
            brokerDown = true;
            System.out.println("BackendServer: no RabbitMQ broker (" + e + "); messaging accounts are not made");
        }
    }

    private static int rabbitmqctl(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("rabbitmqctl", "-q"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("rabbitmqctl did not answer");
        }
        return p.exitValue();
    }

    // ---------------------------------------------------------------------------------------------
    // Store and JSON helpers
    // ---------------------------------------------------------------------------------------------

    /** Rows of a table whose key equals value (ignoring case), or every row when key is null. */
    private static List<JSONObject> all(String table, String key, String value) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = state.getJSONArray(table);
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.getJSONObject(i);
            if (key == null || row.optString(key).equalsIgnoreCase(value)) rows.add(row);
        }
        return rows;
    }

    private static JSONObject one(String table, String key, String value) throws Exception {
        List<JSONObject> rows = value == null || value.isEmpty() ? List.of() : all(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JSONObject ownDevice(String userId, String deviceId) throws Exception {
        JSONObject d = one("devices", "id", deviceId);
        return d != null && d.getString("user").equals(userId) ? d : null;
    }

    private static String nextId(String table, String key) throws Exception {
        long max = 0;
        for (JSONObject row : all(table, null, null)) max = Math.max(max, Long.parseLong(row.getString(key)));
        return String.valueOf(max + 1);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static Reply ok(JSONObject body) { return new Reply(200, body); }

    /** Errors in the shape ResponseData reads: transaction.code and transaction.errors[].usrmsg. */
    private static Reply error(int code, String message) throws Exception {
        return new Reply(code, obj("transaction", obj("code", code, "errors", new JSONArray().put(obj("code", code, "usrmsg", message)))));
    }
}
