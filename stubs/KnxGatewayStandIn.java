// A stand-in for a KNX gateway on this machine, not the gateway: it answers the KNXnet/IP search and
// the app's /baos/ and /rest/ requests from datapoint values kept in memory. JDK only + gson.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class KnxGatewayStandIn {

    /** One function ("consumer") of the gateway: room, name, app switch type and its first datapoint. */
    public static class Function {
        public String room, name;
        public int type, address;
    }

    final Map<String, String> flags = new HashMap<>();
    public final List<Function> functions = new ArrayList<>();
    public final Map<Integer, JsonElement> values = new TreeMap<>();
    public final List<String> setRequests = new ArrayList<>();
    final Map<Integer, String> formats = new HashMap<>();
    public boolean loginRequired;
    final Map<Integer, Set<Integer>> sessions = new HashMap<>();
    int nextSession = 1;
    String token;
    HttpServer server, rest;
    DatagramSocket udp;
    /** The app's /rest/feller/ requests ("METHOD path body"), its scenes and timers by id, ghost recording. */
    public final List<String> fellerRequests = new ArrayList<>();
    public final Map<String, JsonObject> scenes = new LinkedHashMap<>(), timers = new LinkedHashMap<>();
    public boolean recording;
    /** Smart button: programming mode (smartbt/prgm), a press the app is told of (smartbt/prgn), the stored program (prgs). */
    public boolean smartButtonMode, smartButtonPressed;
    public JsonElement smartButtonProgram;
    public byte[] uploaded;
    public int restarts;
    public String restartBody;
    String uploadedVersion;
    public int nextId = 1;

    public KnxGatewayStandIn(String... args) {
        List<String> fns = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--fn")) fns.add(args[i + 1]);
            else flags.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (fns.isEmpty()) fns = List.of("Living,Light,1", "Living,Dimmer,3", "Living,Blind,5", "Bedroom,Color,4", "Bedroom,Heating,10");
        loginRequired = flag("login", "off").equals("on");
        List<String> rooms = new ArrayList<>();
        int[] perRoom = new int[12];
        for (String spec : fns) {
            String[] p = spec.split(",");
            Function f = new Function();
            f.room = p[0];
            f.name = p[1];
            f.type = Integer.parseInt(p[2]);
            if (!rooms.contains(f.room)) rooms.add(f.room);
            int r = rooms.indexOf(f.room), j = perRoom[r]++;
            f.address = (j + r * 12) * 6 + (v2() ? 14 + r : 1);
            functions.add(f);
            for (int k = 0; k < 6; k++) values.put(f.address + k, new JsonPrimitive(0));
            values.put(f.address + 1, new JsonPrimitive(false));
            if (f.type == 10) values.put(f.address + 1, new JsonPrimitive(21.5));
        }
    }

    public String flag(String key, String def) {
        return flags.getOrDefault(key, def);
    }

    boolean v2() {
        return !flag("hw", "v2").equals("v1");
    }

    public Function function(String name) {
        for (Function f : functions) if (f.name.equals(name)) return f;
        return null;
    }

    public void start() throws IOException {
        InetAddress addr = InetAddress.getByName(flag("addr", "127.0.0.9"));
        server = HttpServer.create(new InetSocketAddress(addr, Integer.parseInt(flag("port", "80"))), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        rest = HttpServer.create(new InetSocketAddress(addr, 7005), 50);
        rest.createContext("/", this::handle);
        rest.setExecutor(server.getExecutor());
        rest.start();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        // The UDP socket binds to the unicast address on port 3671 and never joins the KNXnet/IP
        // multicast group 224.0.23.12. It therefore hears only searches sent straight to this
        // address, whereas a real KNXnet/IP server also answers searches multicast to that group.
        udp.bind(new InetSocketAddress(addr, 3671));
        Thread t = new Thread(this::answerSearches, "knx-search");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (rest != null) rest.stop(0);
        if (udp != null) udp.close();
        synchronized (this) {
            sessions.clear();
            smartButtonMode = false;
            notifyAll();
        }
    }

    /** Sets a datapoint as the bus would (a sensor, a push button) and sends it as an indication. */
    public synchronized void set(int datapoint, JsonElement value) {
        values.put(datapoint, value);
        for (Set<Integer> pending : sessions.values()) pending.add(datapoint);
        notifyAll();
    }

    public synchronized JsonElement get(int datapoint) {
        return values.get(datapoint);
    }

    void answerSearches() {
        while (!udp.isClosed()) {
            try {
                byte[] buf = new byte[64];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                // Only search requests get a reply here, and every other KNXnet/IP service, the
                // description request included, is dropped without an answer. A real KNXnet/IP
                // server answers description requests as well.
                if (buf[2] != 0x02 || buf[3] != 0x01) continue;
                Thread.sleep(300); // lets the app open its reply port first, as a network would
                byte[] r = new byte[84];
                byte[] head = {0x06, 0x10, 0x02, 0x02, 0x00, 0x54, 0x08, 0x01};
                System.arraycopy(head, 0, r, 0, head.length);
                System.arraycopy(udp.getLocalAddress().getAddress(), 0, r, 8, 4);
                r[12] = 0x0E;
                r[13] = 0x57;
                r[14] = 0x36;
                r[15] = 0x01;
                r[16] = 0x02;
                System.arraycopy(serial(), 0, r, 22, 6);
                System.arraycopy(new byte[]{(byte) 224, 0, 23, 12}, 0, r, 28, 4);
                System.arraycopy(serial(), 0, r, 32, 6);
                byte[] name = flag("name", "KNX Gateway").getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(name, 0, r, 38, Math.min(30, name.length));
                r[68] = 0x08;
                r[69] = 0x02;
                r[76] = 0x08;
                r[77] = (byte) 0xFE;
                r[79] = (byte) 197;
                r[82] = (byte) 240;
                r[83] = 32;
                InetAddress to = InetAddress.getByAddress(new byte[]{buf[8], buf[9], buf[10], buf[11]});
                udp.send(new DatagramPacket(r, r.length, to, ((buf[12] & 0xFF) << 8) | (buf[13] & 0xFF)));
            } catch (IOException | InterruptedException e) {
                // closed by stop()
            }
        }
    }

    byte[] serial() {
        byte[] s = new byte[6];
        String[] hex = flag("serial", "00 C5 10 20 30 40").split(" ");
        for (int i = 0; i < 6; i++) s[i] = (byte) Integer.parseInt(hex[i], 16);
        return s;
    }

    public byte[] parameters(int count) {
        boolean v2 = v2();
        byte[] d = new byte[count];
        int users = v2 ? 11422 : 5328, access = v2 ? 11532 : 5120, rooms = v2 ? 118 : 0;
        d[users] = 1;
        put(d, users + 1, flag("user", "user"), 10);
        put(d, users + 11, flag("password", "1234"), 10);
        d[users + 21] = 1;
        List<String> names = new ArrayList<>();
        int[] perRoom = new int[12];
        int scene = 3; // each KNX scene function its own scene number (definition - 1)
        for (Function f : functions) {
            if (!names.contains(f.room)) names.add(f.room);
            int r = names.indexOf(f.room), j = perRoom[r]++;
            d[rooms + r * (v2 ? 26 : 25)] = 1;
            put(d, rooms + r * (v2 ? 26 : 25) + 1, f.room, 24);
            d[v2 ? access + r : access + r * 16] = 1;
            int s = r * (v2 ? 445 : 384) + (v2 ? 431 : 512) + j * (v2 ? 37 : 32);
            d[s] = (byte) (v2 && f.type >= 3 ? f.type + 1 : f.type);
            put(d, s + 1, f.name, 20);
            if (v2 && f.type == 10) {
                d[s + 33] = 1;
                d[s + 34] = 1;
            }
            if (!v2 && f.type == 10) d[s + 30] = d[s + 31] = 1;
            if (!v2 && f.type == 7) {
                d[s + 30] = 1;
                d[s + 31] = (byte) scene++;
            }
        }
        return d;
    }

    static void put(byte[] d, int at, String text, int max) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, d, at, Math.min(max, b.length));
    }

    JsonObject item(int dp, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("Datapoint", dp);
        o.addProperty("Format", formats.getOrDefault(dp, value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? "DPT1" : "DPT5"));
        o.addProperty("Length", 1);
        o.addProperty("State", 0);
        o.add("Value", value);
        return o;
    }

    JsonObject result(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", true);
        if (data != null) o.add("Data", data);
        return o;
    }

    /** Stores a SetDatapointValue and mirrors it into the state datapoint the app reads back. */
    synchronized void setDatapoint(Map<String, String> q) {
        int dp = Integer.parseInt(q.get("Datapoint"));
        formats.put(dp, q.get("Format"));
        JsonElement v;
        String raw = q.get("Value");
        if (q.containsKey("Control")) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (!e.getKey().matches("Datapoint|Format|Length")) o.add(e.getKey(), JsonParser.parseString(e.getValue()));
            }
            v = o;
        } else if (raw.startsWith("0x")) {
            JsonArray a = new JsonArray();
            for (int i = 2; i + 1 < raw.length(); i += 2) a.add(Integer.parseInt(raw.substring(i, i + 2), 16));
            v = a;
        } else {
            v = JsonParser.parseString(raw);
        }
        set(dp, v);
        for (Function f : functions) {
            int k = dp - f.address;
            if (k < 0 || k > 5) continue;
            JsonElement level = v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? new JsonPrimitive(v.getAsBoolean() ? 255 : 0) : v;
            switch (f.type) {
                case 1:
                case 2:
                    if (k == 0) set(dp + 1, v);
                    break;
                case 3:
                case 6:
                    if (k == 0 || k == 2) set(f.address + 3, level);
                    break;
                case 4:
                    if (k <= 2) set(dp + 3, v);
                    break;
                case 5:
                    if (k == 0 || k == 2) set(f.address + 4, level);
                    if (k == 3) set(dp + 2, v);
                    break;
                case 10:
                    if (k == 0) set(dp + 2, v);
                    if (k == 3) set(dp + 1, new JsonPrimitive(0x20 | (1 << (v.getAsInt() - 1))));
                    break;
            }
        }
    }

    synchronized JsonObject indication(int session, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (sessions.containsKey(session) && sessions.get(session).isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        JsonObject o = new JsonObject();
        Set<Integer> pending = sessions.get(session);
        if (pending == null || pending.isEmpty()) {
            o.addProperty("Result", false);
            o.addProperty("Error", pending == null ? "IndStopped" : "IndTimeout");
            return o;
        }
        JsonArray a = new JsonArray();
        for (int dp : pending) a.add(item(dp, values.get(dp)));
        pending.clear();
        return result(a);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        int code = 200;
        String body;
        try {
            if (path.equals("/")) {
                body = "<html><head><title>" + flag("name", "KNX Gateway") + "</title></head></html>";
            } else if (path.equals("/baos/GetServerItem")) {
                JsonObject d = new JsonObject();
                d.add("HardwareType", new Gson().toJsonTree(v2() ? new int[]{0, 0, 197, 7, 0, 8} : new int[]{0, 0, 30, 5, 20, 24}));
                d.addProperty("FirmwareVersion", Integer.parseInt(flag("fw", "16")));
                JsonArray s = new JsonArray();
                for (byte b : serial()) s.add(b & 0xFF);
                d.add("SerialNumber", s);
                body = result(d).toString();
            } else if (path.equals("/baos/GetParameterByte")) {
                JsonArray a = new JsonArray();
                for (byte b : parameters(Integer.parseInt(q.get("ByteCount")))) a.add(b & 0xFF);
                body = result(a).toString();
            } else if (path.equals("/baos/GetDatapointValue")) {
                JsonArray a = new JsonArray();
                int start = Integer.parseInt(q.get("DatapointStart")), count = Integer.parseInt(q.get("DatapointCount"));
                synchronized (this) {
                    for (Map.Entry<Integer, JsonElement> e : values.entrySet()) {
                        if (e.getKey() >= start && e.getKey() < start + count) a.add(item(e.getKey(), e.getValue()));
                    }
                }
                body = result(a).toString();
            } else if (path.equals("/baos/SetDatapointValue")) {
                synchronized (this) {
                    setRequests.add(query);
                }
                setDatapoint(q);
                body = result(null).toString();
            } else if (path.equals("/baos/StartIndicationSession")) {
                JsonObject d = new JsonObject();
                synchronized (this) {
                    sessions.put(nextSession, new LinkedHashSet<>());
                    d.addProperty("SessionId", nextSession++);
                }
                body = result(d).toString();
            } else if (path.equals("/baos/GetIndication")) {
                body = indication(Integer.parseInt(q.get("SessionId")), Long.parseLong(q.getOrDefault("Timeout", "28")) * 1000).toString();
            } else if (path.equals("/baos/StopIndicationSession")) {
                synchronized (this) {
                    sessions.remove(Integer.parseInt(q.get("SessionId")));
                    notifyAll();
                }
                body = result(null).toString();
            } else if (path.equals("/rest/login")) {
                JsonObject login = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                boolean valid = login.get("username").getAsString().equals(flag("user", "user")) && login.get("password").getAsString().equals(flag("password", "1234"));
                if (valid) token = "t" + System.nanoTime();
                code = valid ? 200 : 401;
                body = valid ? token : "";
            } else if (loginRequired && (token == null || !("Token token=" + token).equals(ex.getRequestHeaders().getFirst("Authorization")))) {
                code = 403;
                body = "";
            } else if (path.startsWith("/rest/feller/")) {
                body = feller(ex.getRequestMethod(), path.substring(13), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body == null) { // an id it does not hold
                    code = 404;
                    body = "";
                }
            } else if (path.equals("/upload")) {
                uploaded = ex.getRequestBody().readAllBytes();
                // the package's version is in its file name (name_VERSION.ext); it runs after the restart
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"[^\"]*_([^\"_]+)\\.[^\".]+\"").matcher(new String(uploaded, StandardCharsets.UTF_8));
                uploadedVersion = m.find() ? m.group(1) : null;
                body = "";
            } else if (path.equals("/rest/system/restart")) {
                restartBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                restarts++;
                if (uploadedVersion != null) flags.put("api", uploadedVersion);
                body = "{}";
            } else if (path.equals("/rest/device")) {
                body = "{\"device\":{\"name\":\"" + flag("name", "KNX Gateway") + "\",\"build_version\":\"1\"}}";
            } else {
                code = 404;
                body = "";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A smart button is pressed while the gateway waits for it. */
    public synchronized void pressSmartButton() {
        smartButtonPressed = true;
        notifyAll();
    }

    /** Keeps scenes and timers as sent; running a scene sets its datapoints as the bus would. */
    synchronized String feller(String method, String path, String body) throws InterruptedException {
        fellerRequests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
        String[] p = path.split("/");
        Map<String, JsonObject> store = p[0].equals("scenes") ? scenes : timers;
        JsonObject status = new JsonObject();
        status.addProperty("status", "success");
        if (p[0].matches("scenes|timers") && p.length > 1 && !p[1].equals("values") && !store.containsKey(p[1])) {
            return null;
        } else if (p[0].equals("version")) {
            return "{\"api\":\"" + flag("api", "1.5.4") + "\"}";
        } else if (p[0].equals("smartbt")) {
            if (p[1].equals("prgm")) smartButtonMode = JsonParser.parseString(body).getAsJsonObject().get("on").getAsBoolean();
            if (p[1].equals("prgs")) smartButtonProgram = JsonParser.parseString(body);
            while (p[1].equals("prgn") && smartButtonMode && !smartButtonPressed) wait(); // until a press or programming ends
            if (p[1].equals("prgn") && smartButtonPressed) {
                smartButtonPressed = false;
                return "{\"prg\":\"1\"}";
            }
            return status.toString();
        } else if (p[0].equals("ghost")) {
            if (method.equals("PUT")) recording = JsonParser.parseString(body).getAsJsonObject().get("recording").getAsBoolean();
            return "{\"recording\":" + recording + "}";
        } else if (p.length > 1 && p[1].equals("values")) {
            JsonArray a = new JsonArray();
            for (JsonObject o : store.values()) a.add(o);
            JsonObject o = new JsonObject();
            o.add(p[0] + "_values", a);
            return o.toString();
        } else if (method.equals("POST") || method.equals("PUT")) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            String id = method.equals("POST") ? "" + nextId++ : p[1];
            JsonObject old = store.get(id);
            if (o.size() == 1 && o.has("value") && old != null) {
                old.add("value", o.get("value"));
                o = old;
            }
            o.addProperty("id", id);
            if (store == timers && !o.has("value")) o.addProperty("value", true);
            store.put(id, o);
            status.add("data", o);
        } else if (method.equals("DELETE")) {
            store.remove(p[1]);
        } else if (p.length > 2 && p[2].equals("run")) {
            for (JsonElement r : store.get(p[1]).getAsJsonArray("scene")) {
                for (JsonElement d : r.getAsJsonObject().getAsJsonObject("bdy").getAsJsonArray("datapoints_values")) {
                    set(d.getAsJsonObject().get("id").getAsInt(), d.getAsJsonObject().get("value"));
                }
            }
        }
        return status.toString();
    }

    public static void main(String[] args) throws IOException {
        KnxGatewayStandIn g = new KnxGatewayStandIn(args);
        g.start();
        System.out.println("KNX gateway stand-in on " + g.flag("addr", "127.0.0.9") + ": " + g.functions.size() + " functions");
    }
}
