package iot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for a Wi-Fi IoT device (an ESP8266 board), which this machine doesn't have. It answers
 * the app's UDP JSON messages on 127.0.0.1 and can announce "_iot._udp.local." with JmDNS, as a
 * device's mDNS responder does. It holds one SWITCH, one TIMER and one DEVICE_SETTING service.
 */
public class StandInDevice implements AutoCloseable {
    public static final String SWITCH = "Light";
    public static final String TIMER = "Timer";
    public static final String SETTINGS = "Settings";

    public final String deviceId;
    private final DatagramSocket socket;
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, Object> states = new LinkedHashMap<>();
    /** Every request received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private JmDNS jmdns;

    /** port 0 takes any free port. */
    public StandInDevice(String deviceId, int port) throws Exception {
        this.deviceId = deviceId;
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        types.put(SWITCH, "SWITCH");
        types.put(TIMER, "TIMER");
        types.put(SETTINGS, "DEVICE_SETTING");
        states.put(SWITCH, "OFF");
        states.put(TIMER, "0:0:0 Timer not set");
        states.put(SETTINGS, new JSONObject().put("apSSID", "HomeNet").put("apPasswd", "home-pass")
                .put("softApPasswd", "ap-pass").put("hostname", deviceId).put("mode", "STA"));
        Thread thread = new Thread(this::serve, "device-" + deviceId);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public synchronized Object state(String serviceName) {
        return states.get(serviceName);
    }

    /** Registers the device's service with an mDNS responder on 127.0.0.1. */
    public void announce() throws IOException {
        jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), deviceId);
        jmdns.registerService(ServiceInfo.create("_iot._udp.local.", deviceId, port(), "IoT device"));
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                requests.add(request);
                JSONObject reply = answer(request);
                if (reply != null) {
                    byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized JSONObject answer(JSONObject request) throws Exception {
        if (!deviceId.equals(request.optString("DEVICE_ID", deviceId)))
            return null;
        JSONObject reply = new JSONObject().put("DEVICE_ID", deviceId);
        JSONArray services = new JSONArray();
        switch (request.getString("MSG_TYPE")) {
            case "SERVICES_REQUEST":
                for (Map.Entry<String, String> service : types.entrySet())
                    services.put(new JSONObject().put("SERVICE_NAME", service.getKey()).put("SERVICE_TYPE", service.getValue()));
                return reply.put("MSG_TYPE", "SERVICES_REPLY").put("SERVICES", services);
            case "GET_REQUEST":
            case "SET_REQUEST":
                JSONObject asked = request.getJSONArray("SERVICES").getJSONObject(0);
                String name = asked.getString("SERVICE_NAME");
                if (!types.containsKey(name))
                    return null;
                boolean set = request.getString("MSG_TYPE").equals("SET_REQUEST");
                if (set)
                    states.put(name, asked.get("SERVICE_STATE"));
                services.put(new JSONObject().put("SERVICE_NAME", name).put("SERVICE_TYPE", types.get(name))
                        .put("SERVICE_STATE", states.get(name)));
                return reply.put("MSG_TYPE", set ? "SET_RESPONSE" : "GET_RESPONSE").put("SERVICES", services);
            default:
                return null;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
        if (jmdns != null)
            jmdns.close();
    }
}
