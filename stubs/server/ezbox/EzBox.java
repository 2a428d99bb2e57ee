package ezbox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ezLINQ box, the VoIP/Wi-Fi device the app sets up: a plain line server on a
 * loopback port speaking the telnet commands EZConfigureService lists, with the box's own state,
 * seeded from box.json beside this file (path setting "velvalin.ezbox.seed"): its admin login, the
 * Wi-Fi networks its site survey sees (with their real keys), its uplink (a surveyed network, or
 * the cable in its INTERNET port), its own Wi-Fi (ssid, password, security, wpa), its SIP account,
 * its basic info, the loss of its pings and its reboots.
 *
 * A command is a keyword and arguments, each the hex of its UTF-8 bytes; the answer is lines
 * ending in "OK" or "ERR <message>". The uplink reaches the internet when it is a surveyed network
 * whose key matches (or an open one), or the cable with "cable" true; pings then lose "pingLoss"
 * percent, otherwise all. UPLINK (the box restarts its Wi-Fi) and REBOOT drop the session after
 * answering. With "reachable" false the phone can't reach the box: sessions end at once.
 *
 * start() runs it once per class loader on a free port, sets "velvalin.ezbox.host" and
 * "velvalin.ezbox.port" (what Settings reads) and returns "host:port"; reset() puts the seed back;
 * state() is the live state.
 */
public final class EzBox {

    private static ServerSocket server;
    private static JSONObject state;

    public static synchronized String start() throws Exception {
        if (server == null) {
            reset();
            server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            Thread accept = new Thread(EzBox::accept, "ezbox");
            accept.setDaemon(true);
            accept.start();
        }
        System.setProperty("velvalin.ezbox.host", "localhost");
        System.setProperty("velvalin.ezbox.port", String.valueOf(server.getLocalPort()));
        return "localhost:" + server.getLocalPort();
    }

    public static synchronized void reset() throws Exception {
        state = new JSONObject(Files.readString(Paths.get(
                System.getProperty("velvalin.ezbox.seed", "stubs/server/ezbox/box.json"))));
    }

    public static synchronized JSONObject state() { return state; }

    private static void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                synchronized (EzBox.class) {
                    if (!state.getBoolean("reachable")) {
                        socket.close();
                        continue;
                    }
                }
                Thread session = new Thread(() -> session(socket), "ezbox-session");
                session.setDaemon(true);
                session.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void session(Socket socket) {
        boolean[] loggedIn = {false};
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            for (String line; (line = readLine(in)) != null; ) {
                String[] words = line.split(" ", -1);
                String keyword = words[0];
                String answer;
                synchronized (EzBox.class) {
                    try {
                        String[] args = new String[words.length - 1];
                        for (int i = 0; i < args.length; i++)
                            args[i] = new String(HexFormat.of().parseHex(words[i + 1]), StandardCharsets.UTF_8);
                        answer = answer(keyword, args, loggedIn);
                    } catch (Exception e) {
                        answer = "ERR Bad command: " + e.getMessage();
                    }
                }
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (answer.equals("OK") && (keyword.equals("UPLINK") || keyword.equals("REBOOT"))) return;
            }
        } catch (Exception e) {
            // The phone went away.
        }
    }

    /** A line up to \r, \n or \0, skipping telnet option bytes and empty lines; null at the end. */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); ; c = in.read()) {
            if (c == -1) return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            if (c == 255) {
                in.read();
                in.read();
            } else if (c == '\r' || c == '\n' || c == 0) {
                if (line.size() > 0) return line.toString(StandardCharsets.UTF_8);
            } else {
                line.write(c);
            }
        }
    }

    private static String answer(String keyword, String[] a, boolean[] loggedIn) throws Exception {
        if (keyword.equals("LOGIN")) {
            loggedIn[0] = a[0].equals(state.getString("admin")) && a[1].equals(state.getString("adminpassword"));
            return loggedIn[0] ? "OK" : "ERR Wrong admin user or password";
        }
        if (!loggedIn[0]) return "ERR Login required";

        JSONObject uplink = state.getJSONObject("uplink"), sip = state.getJSONObject("sip");
        switch (keyword) {
            case "SURVEY": {
                StringBuilder lines = new StringBuilder();
                JSONArray survey = state.getJSONArray("survey");
                for (int i = 0; i < survey.length(); i++) {
                    JSONObject n = survey.getJSONObject(i);
                    lines.append(String.join("\t", n.getString("channel"), n.getString("ssid"), n.getString("mac"),
                            n.getString("security"), String.valueOf(n.getInt("signal")))).append("\r\n");
                }
                return lines + "OK";
            }
            case "UPLINK":
                state.put("uplink", new JSONObject().put("mode", "wifi").put("ssid", a[0]).put("password", a[1])
                        .put("auth", a[2]).put("encryption", a[3]));
                return "OK";
            case "ETHERNET":
                state.put("uplink", new JSONObject().put("mode", "ethernet"));
                return "OK";
            case "SETTINGS":
                return values("sip", sip.getString("user"),
                        "uplink", uplink.getString("mode").equals("wifi") ? uplink.getString("ssid") : "",
                        "ssid", state.getString("ssid"), "password", state.getString("password"),
                        "security", state.getString("security"), "wpa", state.getString("wpa"));
            case "SSID":
                state.put("ssid", a[0]).put("password", a[1]).put("security", a[2]).put("wpa", a[3]);
                return "OK";
            case "SIP":
                state.put("sip", new JSONObject().put("user", a[0]).put("password", a[1]).put("domain", a[2]));
                return "OK";
            case "INFO": {
                JSONObject info = state.getJSONObject("info"), wan = state.getJSONObject("wan");
                boolean online = online();
                String line = sip.getString("user").isEmpty() ? "No VoIP account" : online ? "Registered" : "Not registered";
                return values("model", info.getString("model"), "mac", state.getString("mac"), "loader", info.getString("loader"),
                        "software", info.getString("software"), "build", info.getString("build"), "serial", info.getString("serial"),
                        "line", line,
                        "ip", online ? wan.getString("ip") : "", "mask", online ? wan.getString("mask") : "",
                        "dns1", online ? wan.getString("dns1") : "", "dns2", online ? wan.getString("dns2") : "",
                        "gateway", online ? wan.getString("gateway") : "", "dhcp", online ? wan.getString("dhcp") : "");
            }
            case "PING":
                return values("loss", String.valueOf(online() ? state.getInt("pingLoss") : 100));
            case "REBOOT":
                state.put("reboots", state.getInt("reboots") + 1);
                return "OK";
            default:
                return "ERR Unknown command " + keyword;
        }
    }

    /** Whether the uplink reaches the internet. */
    private static boolean online() throws Exception {
        JSONObject uplink = state.getJSONObject("uplink");
        if (uplink.getString("mode").equals("ethernet")) return state.getBoolean("cable");
        if (!uplink.getString("mode").equals("wifi")) return false;
        JSONArray survey = state.getJSONArray("survey");
        for (int i = 0; i < survey.length(); i++) {
            JSONObject n = survey.getJSONObject(i);
            if (n.getString("ssid").equals(uplink.getString("ssid")))
                return n.getString("security").equalsIgnoreCase("NONE") || n.getString("key").equals(uplink.getString("password"));
        }
        return false;
    }

    private static String values(String... keysAndValues) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
            lines.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append("\r\n");
        return lines + "OK";
    }
}
