// Stand-in for a speaker on this machine (loopback), not the speaker: it answers the SSDP search
// with its LOCATION, serves its device description and takes the Play and Stop SOAP actions,
// keeping whether it plays.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SonosStandIn {

    final Map<String, String> flags = new HashMap<>();
    public volatile boolean playing;
    HttpServer server;
    MulticastSocket ssdp;
    DatagramSocket replies;

    public SonosStandIn(String... args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            flags.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
    }

    public String flag(String key, String def) {
        return flags.getOrDefault(key, def);
    }

    String location() {
        return "http://" + flag("addr", "127.0.0.1") + ":" + server.getAddress().getPort() + "/xml/device_description.xml";
    }

    public void start() throws IOException {
        InetAddress addr = InetAddress.getByName(flag("addr", "127.0.0.1"));
        server = HttpServer.create(new InetSocketAddress(addr, Integer.parseInt(flag("port", "1400"))), 10);
        server.createContext("/", this::handle);
        server.start();
        InetSocketAddress group = new InetSocketAddress(flag("group", "239.255.0.13"), 1900);
        ssdp = new MulticastSocket(group);
        ssdp.joinGroup(group, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        replies = new DatagramSocket(new InetSocketAddress(addr, 0));
        Thread t = new Thread(this::answer);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (server == null) {
            return;
        }
        ssdp.close();
        replies.close();
        server.stop(0);
    }

    void answer() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                // Every M-SEARCH gets a reply whatever its ST header, and the reply has no
                // CACHE-CONTROL or EXT header. A UPnP device answers only an ST it matches and
                // sends those headers.
                if (new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    byte[] out = ("HTTP/1.1 200 OK\r\nLOCATION: " + location() + "\r\nSERVER: Linux UPnP/1.0 Sonos/1.0 (stand-in)\r\n"
                            + "ST: urn:schemas-upnp-org:device:ZonePlayer:1\r\nUSN: " + flag("udn", "uuid:RINCON_0000000000001400")
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    replies.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), out = null;
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        if (path.equals("/xml/device_description.xml")) {
            // The description has no serviceList and no embedded devices, which a real player's
            // description has.
            out = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>" + flag("name", "Speaker")
                    + "</friendlyName><UDN>" + flag("udn", "uuid:RINCON_0000000000001400") + "</UDN><roomName>" + flag("room", "Living")
                    + "</roomName></device></root>";
        } else if (path.equals("/MediaRenderer/AVTransport/Control") && (action.endsWith("#Play") || action.endsWith("#Stop"))) {
            playing = action.endsWith("#Play");
            String name = action.substring(action.indexOf('#') + 1);
            out = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + name
                    + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>";
        }
        ex.getRequestBody().readAllBytes();
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        SonosStandIn speaker = new SonosStandIn(args);
        speaker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(speaker::stop));
        System.out.println("stand-in speaker " + speaker.flag("name", "Speaker") + " at " + speaker.location()
                + ", SSDP group " + speaker.flag("group", "239.255.0.13") + ":1900");
    }
}
