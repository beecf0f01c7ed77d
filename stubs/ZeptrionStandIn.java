// Stand-in for a zeptrion device on this machine (loopback), not the device: it answers the app's
// HTTP requests from state kept in memory and registers "zapp-<serial>" with mDNS.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ZeptrionStandIn {

    public static class Channel {
        public String name, group, cat, icon, type;
        public int val;
        public int[] scenes = {-1, -1, -1, -1};
    }

    final Map<String, String> flags = new HashMap<>();
    public final Channel[] channels = new Channel[4];
    public String ssid, bssid, pw, gw, ntp, sysCmd;
    public int enc, rssi, schedulerMode;
    public long dateOffsetSeconds;
    public long notifyWaitMs = 35000;
    public final String[][] jobs = new String[24][];
    public final List<String> schedulerPosts = new ArrayList<>();
    public final List<String> smartButtonProgram = new ArrayList<>();
    public Map<String, String> otau;
    // TFTP read after an otau request and a reboot: the first DATA of dropBlock goes unanswered, blocks after
    // ackUntil are never acknowledged (0: no read at all, the device does not come back)
    public volatile int dropBlock, ackUntil = Integer.MAX_VALUE;
    public volatile byte[] firmware;
    public String sonosIp = "";
    public boolean sonosOn, smartButtonMode, accessPoint;
    /** Requests whose path starts with this are answered with 500. */
    public volatile String failPath;
    final String[] ledBg = new String[8], ledEffect = new String[8];
    long version, prgVersion;
    boolean stopped;
    HttpServer server;
    ExecutorService executor;
    JmDNS jmdns;

    public ZeptrionStandIn(String... args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            flags.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        factoryDefault();
    }

    public String flag(String key, String def) {
        return flags.getOrDefault(key, def);
    }

    synchronized void factoryDefault() {
        for (int c = 0; c < 4; c++) {
            String spec = flags.containsKey("ch1") ? flags.get("ch" + (c + 1)) : new String[]{"Light,Living,1", "Blind,Living,5", null, null}[c];
            channels[c] = null;
            if (spec != null) {
                String[] p = (spec + ",,,,").split(",", -1);
                Channel ch = new Channel();
                ch.name = p[0];
                ch.group = p[1];
                ch.cat = p[2].isEmpty() ? "1" : p[2];
                ch.icon = p[3];
                ch.type = p[4].isEmpty() ? ch.cat : p[4];
                channels[c] = ch;
            }
        }
        for (int j = 0; j < 24; j++) {
            jobs[j] = new String[]{"0000", "00", "0000", "0", "00"};
        }
        for (int i = 0; i < 8; i++) {
            ledBg[i] = "#000000";
            ledEffect[i] = "#00000";
        }
        ntp = flag("ntp", "127.0.0.1");
        rssi = Integer.parseInt(flag("rssi", "-55"));
        dateOffsetSeconds = Long.parseLong(flag("date-offset", "0"));
        networkDefault();
        version++;
        notifyAll();
    }

    synchronized void networkDefault() {
        ssid = flag("ssid", "HomeWlan");
        bssid = flag("bssid", "02:00:00:00:00:01");
        enc = Integer.parseInt(flag("enc", "8"));
        pw = "";
        gw = flag("gw", "0.0.0.0");
        accessPoint = "1".equals(flag("ap", "0"));
    }

    String address() {
        return flag("addr", InetAddress.getLoopbackAddress().getHostAddress());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start(int port) throws IOException {
        InetAddress addr = InetAddress.getByName(address());
        server = HttpServer.create(new InetSocketAddress(addr, port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        if (!"0".equals(flag("mdns", "1"))) {
            jmdns = JmDNS.create(addr, "zapp-" + flag("serial", "12345678"));
            jmdns.registerService(ServiceInfo.create("_http._tcp.local.", "zapp-" + flag("serial", "12345678"), getPort(), ""));
        }
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        if (jmdns != null) {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** A press on the device's own button for channel n (1..4), e.g. "toggle"; wakes chnotify. */
    public synchronized void press(int n, String cmd) {
        command(n, cmd, null);
    }

    public synchronized void setValue(int n, int val) {
        channels[n - 1].val = val;
        version++;
        notifyAll();
    }

    public synchronized void pressSmartButton() {
        prgVersion++;
        notifyAll();
    }

    synchronized void command(int n, String cmd, String val) {
        Channel ch = n >= 1 && n <= 4 ? channels[n - 1] : null;
        if (ch == null) {
            return;
        }
        int v = ch.val;
        if ((ch.cat.equals("5") || ch.cat.equals("6")) && cmd.matches("on|off|stop|dim_(up|down).*")) {
            v = cmd.equals("stop") ? 0 : 100; // a blind reports 100 while it moves, 0 once stopped
        } else if (cmd.equals("on")) {
            v = 100;
        } else if (cmd.equals("off")) {
            v = 0;
        } else if (cmd.equals("toggle")) {
            v = v > 0 ? 0 : 100;
        } else if (cmd.startsWith("dim_up")) {
            v = Math.min(100, v + 10);
        } else if (cmd.startsWith("dim_down")) {
            v = Math.max(0, v - 10);
        } else if (cmd.equals("dim") && val != null) {
            v = Math.max(0, Math.min(100, Integer.parseInt(val)));
        } else if (cmd.matches("(recall|store|delete)_s[1-4]")) {
            int k = cmd.charAt(cmd.length() - 1) - '1';
            if (cmd.startsWith("recall") && ch.scenes[k] >= 0) {
                v = ch.scenes[k];
            } else if (cmd.startsWith("store")) {
                ch.scenes[k] = v;
            } else if (cmd.startsWith("delete")) {
                ch.scenes[k] = -1;
            }
        }
        if (v != ch.val) {
            ch.val = v;
            version++;
            notifyAll();
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String tag, Object value) {
        return "<" + tag + ">" + esc(String.valueOf(value)) + "</" + tag + ">";
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                // not url-encoded (older firmware workaround): kept as sent
            }
            map.put(k, v);
        }
        return map;
    }

    static String json(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    synchronized String chdes(int only) {
        StringBuilder sb = new StringBuilder("<chdes>");
        for (int c = 0; c < 4; c++) {
            Channel ch = channels[c];
            if (ch != null && (only < 0 || only == c + 1)) {
                sb.append("<ch").append(c + 1).append(">").append(el("name", ch.name)).append(el("group", ch.group))
                        .append(el("icon", ch.icon)).append(el("type", ch.type)).append(el("cat", ch.cat))
                        .append("</ch").append(c + 1).append(">");
            }
        }
        return sb.append("</chdes>").toString();
    }

    synchronized String chscan(String root, int only) {
        StringBuilder sb = new StringBuilder("<" + root + ">");
        for (int c = 0; c < 4; c++) {
            if (channels[c] != null && (only < 0 || only == c + 1)) {
                sb.append("<ch").append(c + 1).append(">").append(el("val", channels[c].val)).append("</ch").append(c + 1).append(">");
            }
        }
        return sb.append("</" + root + ">").toString();
    }

    synchronized String chnotify() throws InterruptedException {
        long start = version, end = System.currentTimeMillis() + notifyWaitMs;
        while (version == start && !stopped && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return chscan("chnotify", -1);
    }

    synchronized String prgn() throws InterruptedException {
        long start = prgVersion, end = System.currentTimeMillis() + 55000;
        while (prgVersion == start && !stopped && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return "{\"prg\":" + (prgVersion != start) + "}";
    }

    synchronized String net() {
        int h = flag("serial", "12345678").hashCode();
        String mac = String.format("02:00:%02x:%02x:%02x:%02x", h >>> 24, h >> 16 & 255, h >> 8 & 255, h & 255);
        return "<net>" + el("ssid", ssid) + el("mac", flag("mac", mac))
                + el("mode", accessPoint ? 0 : 1)
                + el("enc", enc) + el("ip", address()) + el("mask", "255.0.0.0")
                + el("gw", accessPoint ? address() : gw) + el("bssid", bssid) + "</net>";
    }

    synchronized String netscan(String only) {
        StringBuilder sb = new StringBuilder("<netscan>");
        for (String spec : flag("nets", ssid + ",WPA2," + rssi + "," + bssid).split(";")) {
            String[] p = spec.split(",", -1);
            if (only == null || only.equals(p[0])) {
                sb.append("<net>").append(el("ssid", p[0])).append(el("enc", p[1])).append(el("rssi", p[2]))
                        .append(el("bssid", p[3])).append("</net>");
            }
        }
        return sb.append("</netscan>").toString();
    }

    synchronized String date() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<date>" + el("rfc1123", f.format(new Date(System.currentTimeMillis() + dateOffsetSeconds * 1000)))
                + el("tz", flag("tz", "UTC")) + el("dst", 0) + "</date>";
    }

    synchronized String schedulerPacked() {
        StringBuilder sb = new StringBuilder("<scheduler>").append(el("on", schedulerMode));
        for (int j = 0; j < 24; j++) {
            sb.append(el("j" + (char) ('A' + j), String.join("", jobs[j])));
        }
        return sb.append("</scheduler>").toString();
    }

    synchronized void scheduler(Map<String, String> p) {
        String[] keys = {"tm", "day", "act", "on", "id"};
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equals("on")) {
                schedulerMode = Integer.parseInt(e.getValue());
            }
            for (int k = 0; k < keys.length; k++) {
                String rest = e.getKey().startsWith(keys[k]) ? e.getKey().substring(keys[k].length()) : "";
                if (rest.matches("\\d+") && Integer.parseInt(rest) >= 1 && Integer.parseInt(rest) <= 24) {
                    jobs[Integer.parseInt(rest) - 1][k] = e.getValue();
                }
            }
        }
    }

    synchronized String leds() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 8; i++) {
            sb.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"bg\":\"").append(ledBg[i])
                    .append("\",\"effect\":\"").append(ledEffect[i]).append("\"}");
        }
        return sb.append("]").toString();
    }

    synchronized void setLeds(String body) {
        Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(body);
        while (m.find()) {
            String id = json(m.group(), "id"), bg = json(m.group(), "bg"), effect = json(m.group(), "effect");
            int i = id == null ? -1 : Integer.parseInt(id.trim()) - 1;
            if (i >= 0 && i < 8) {
                ledBg[i] = bg != null ? bg : ledBg[i];
                ledEffect[i] = effect != null ? effect : ledEffect[i];
            }
        }
    }

    synchronized void zeplight(String led) {
        String bg = "orient".equals(led) ? "#000060" : "#000000", effect = "off".equals(led) ? "#00000" : "#fffff";
        for (int i = 0; i < 8; i++) {
            ledBg[i] = bg;
            ledEffect[i] = effect;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = ex.getRequestMethod().equals("POST") || ex.getRequestMethod().equals("PUT");
        Map<String, String> p = form(post ? body : ex.getRequestURI().getRawQuery());
        Matcher chm = Pattern.compile("/zrap/(chdes|chscan)/ch([1-4])").matcher(path);
        int only = chm.matches() ? Integer.parseInt(chm.group(2)) : -1;
        String out = null;
        try {
            if (failPath != null && path.startsWith(failPath)) {
                throw new IOException("failing " + path);
            } else if (path.equals("/zrap/id")) {
                out = "<id>" + el("hw", flag("hw", "01.00")) + el("sn", flag("serial", "12345678")) + el("sys", flag("sys", "01.00"))
                        + el("type", flag("type", "3340-2")) + el("oen", flag("oen", "")) + el("sw", flag("sw", "01.08.26"))
                        + el("boot", flag("boot", "01.00")) + "</id>";
            } else if (path.equals("/zrap/net")) {
                if (post) {
                    synchronized (this) {
                        ssid = p.getOrDefault("ssid", ssid);
                        bssid = p.getOrDefault("bssid", bssid);
                        pw = p.getOrDefault("pw", pw);
                        enc = Integer.parseInt(p.getOrDefault("enc", "" + enc));
                    }
                }
                out = net();
            } else if (path.startsWith("/zrap/chdes")) {
                if (post && only > 0 && channels[only - 1] != null) {
                    synchronized (this) {
                        Channel ch = channels[only - 1];
                        ch.name = p.getOrDefault("name", ch.name);
                        ch.group = p.getOrDefault("group", ch.group);
                        ch.cat = p.getOrDefault("cat", ch.cat);
                        ch.icon = p.getOrDefault("icon", ch.icon);
                    }
                }
                out = chdes(only);
            } else if (path.startsWith("/zrap/chscan")) {
                out = chscan("chscan", only);
            } else if (path.equals("/zrap/chnotify")) {
                out = chnotify();
            } else if (path.equals("/zrap/chctrl")) {
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getKey().matches("cmd[1-4]")) {
                        int n = e.getKey().charAt(3) - '0';
                        command(n, e.getValue(), p.getOrDefault("val" + n, p.get("val")));
                    }
                }
                out = "";
            } else if (path.equals("/zrap/sys")) {
                sysCmd = p.get("cmd");
                if ("factory-default".equals(p.get("cmd"))) {
                    factoryDefault();
                } else if ("network-default".equals(p.get("cmd"))) {
                    networkDefault();
                } else if ("reboot".equals(p.get("cmd"))) {
                    accessPoint = false; // restarts in the network it was given
                    if (otau != null && ackUntil > 0) {
                        new Thread(this::readFirmware).start();
                    }
                }
                out = "";
            } else if (path.equals("/zrap/netscan")) {
                out = netscan(p.get("ssid"));
            } else if (path.equals("/zrap/rssi")) {
                out = "<rssi>" + el("dbm", rssi) + "</rssi>";
            } else if (path.equals("/zrap/otau")) {
                otau = p;
                out = "";
            } else if (path.equals("/zrap/scheduler")) {
                schedulerPosts.add(body);
                scheduler(p);
                out = "";
            } else if (path.equals("/zrap/scheduler-packed")) {
                out = schedulerPacked();
            } else if (path.equals("/zrap/date")) {
                out = date();
            } else if (path.equals("/zrap/ntp")) {
                if (post && p.containsKey("url")) {
                    ntp = p.get("url");
                }
                out = "<ntp>" + el("url", ntp) + "</ntp>";
            } else if (path.equals("/zapi/smartfront/id")) {
                out = flags.containsKey("front") ? "{\"type\":\"" + flag("front", "") + "\"}" : null;
            } else if (path.equals("/zapi/smartfront/led")) {
                if (post) {
                    setLeds(body);
                }
                out = leds();
            } else if (path.equals("/zapi/smartfront/zeplight")) {
                zeplight(json(body, "led"));
                out = "";
            } else if (path.equals("/zapi/sonos/ctrl")) {
                if (post) {
                    sonosOn = "true".equals(json(body, "on"));
                }
                out = "{\"on\":" + sonosOn + "}";
            } else if (path.equals("/zapi/sonos/net")) {
                if (post) {
                    sonosIp = json(body, "ip");
                }
                out = "{\"ip\":\"" + sonosIp + "\",\"upnp\":false}";
            } else if (path.equals("/zapi/smartbt/prgm")) {
                smartButtonMode = "true".equals(json(body, "on"));
                out = "";
            } else if (path.equals("/zapi/smartbt/prgn")) {
                out = prgn();
            } else if (path.startsWith("/zapi/smartbt/prgs")) {
                smartButtonProgram.add(body);
                out = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/zapi") ? "application/json" : "text/xml");
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    void readFirmware() {
        String fn = otau.get("fn");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        boolean dropped = false, complete = true;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(address()))) {
            byte[] rrq = ("\0\1" + fn + "\0octet\0").getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(rrq, rrq.length, InetAddress.getByName(otau.get("ip")), Integer.parseInt(otau.get("port"))));
            socket.setSoTimeout(3000);
            // The loop ends only after 3 seconds of silence, not on a DATA packet with fewer than
            // 512 data bytes, which is what ends a TFTP transfer.
            for (int expected = 1; ; ) {
                DatagramPacket in = new DatagramPacket(new byte[516], 516);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    break;
                }
                byte[] d = in.getData();
                int block = (d[2] & 0xff) << 8 | d[3] & 0xff;
                // Any packet that is not DATA is skipped and reading goes on, an ERROR packet
                // included. The sender's port is never checked either, whereas TFTP ends a
                // transfer on an ERROR and rejects packets that come from another port.
                if (d[1] != 3) continue;
                if (block == dropBlock && !dropped) {
                    dropped = true;
                    continue;
                }
                if (block > ackUntil) {
                    complete = false;
                    continue;
                }
                if (block == expected) {
                    file.write(d, 4, in.getLength() - 4);
                    expected++;
                }
                byte[] ack = {0, 4, d[2], d[3]};
                socket.send(new DatagramPacket(ack, 4, in.getSocketAddress()));
            }
        } catch (IOException e) {
            complete = false;
        }
        if (complete && file.size() > 0) {
            firmware = file.toByteArray();
            flags.put("sw", fn.substring(fn.indexOf('_') + 1, fn.lastIndexOf('.')).replace('-', '.'));
        }
    }

    public static void main(String[] args) throws IOException {
        ZeptrionStandIn device = new ZeptrionStandIn(args);
        device.start(Integer.parseInt(device.flag("port", "80")));
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        System.out.println("stand-in zapp-" + device.flag("serial", "12345678") + " on http://" + device.address() + ":" + device.getPort());
    }
}
