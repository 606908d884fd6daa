/*
 * Exercises NetworkService through its Messenger interface. Clients register with
 * REGISTER_UDP_REQUEST and a replyTo messenger. SEND_UDP_REQUEST sends a datagram from the
 * service's socket. Every datagram that socket receives goes to each registered client as a
 * UDP_DATA_NOTIFICATION. A loopback DatagramSocket is the peer, so the test sees the outgoing
 * bytes and answers to the address they came from.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import iot.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /**
     * Each client records data, source address and port as one string, and fails on any other
     * message type.
     */
    private static Messenger client(List<String> received) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message types travel in what as ServiceTypes ordinals.
                assertEquals(NetworkService.ServiceTypes.UDP_DATA_NOTIFICATION.ordinal(), msg.what);
                Bundle data = msg.getData();
                received.add(data.getString("RECEIVED_DATA") + " from " + data.getString("SOURCE_ADDRESS") + ":" + data.getInt("SOURCE_PORT"));
            }
        });
    }

    @Test
    public void sendsFromItsSocketAndForwardsEveryDatagramToEveryClient() throws Exception {
        Messenger service = new Messenger(AndroidHost.bindNetworkService());
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        // Two clients register, so the test shows that a datagram reaches both and not only the
        // latest.
        for (Messenger client : new Messenger[] {client(first), client(second)}) {
            Message register = Message.obtain(null, NetworkService.ServiceTypes.REGISTER_UDP_REQUEST.ordinal());
            register.replyTo = client;
            service.send(register);
        }

        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a 5-second timeout, receive fails instead of blocking forever if nothing is
            // sent.
            peer.setSoTimeout(5000);
            Message send = Message.obtain(null, NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            Bundle bundle = new Bundle();
            bundle.putString("SEND_DATA", "hello");
            // The address carries a leading slash, the same form NetworkService reports as
            // SOURCE_ADDRESS below.
            bundle.putString("DESTINATION_ADDRESS", "/127.0.0.1");
            bundle.putInt("DESTINATION_PORT", peer.getLocalPort());
            send.setData(bundle);
            service.send(send);
            // The send request is handled on the main looper, so it is idled before the peer
            // reads.
            shadowOf(Looper.getMainLooper()).idle();

            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            peer.receive(packet);
            assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            byte[] reply = "world".getBytes(StandardCharsets.UTF_8);
            // Replying to packet.getSocketAddress() targets the service's socket, the one it sent
            // from.
            peer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            String expected = "world from /127.0.0.1:" + peer.getLocalPort();
            // Delivery to clients isn't immediate, so arrival is awaited rather than asserted at
            // once.
            AndroidHost.await(() -> first.size() == 1 && second.size() == 1);
            assertEquals(expected, first.get(0));
            assertEquals(expected, second.get(0));
        }
    }
}
