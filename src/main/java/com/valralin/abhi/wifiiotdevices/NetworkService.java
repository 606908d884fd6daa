/*
 * A bound Android service that relays UDP traffic for its clients over Wi-Fi. The first bind
 * creates the client registry, asks ConnectivityManager for a Wi-Fi network, opens one
 * DatagramSocket with a one-second timeout and starts a background receive loop on it. Later binds
 * only hand back the same Messenger. Clients send Messages whose what is a ServiceTypes ordinal:
 * send requests go out on a new thread through the shared socket, and register requests add the
 * client's reply Messenger to a list that the receive loop forwards every datagram to. When Wi-Fi
 * becomes available, the callback binds that same socket to the network through reflection, and
 * onDestroy unregisters the callback, cancels the loop and closes the socket.
 */
package com.valralin.abhi.wifiiotdevices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkService extends Service {
    /**
     * Bundle keys shared with clients: a send request is read through the DESTINATION_* and
     * SEND_DATA keys, and each UDP_DATA_NOTIFICATION carries RECEIVED_DATA, SOURCE_ADDRESS and
     * SOURCE_PORT.
     */
    public static final String RECEIVED_DATA_TAG = "RECEIVED_DATA";
    public static final String SOURCE_ADDRESS_TAG = "SOURCE_ADDRESS";
    public static final String SOURCE_PORT_TAG = "SOURCE_PORT";
    public static final String DESTINATION_ADDRESS_TAG = "DESTINATION_ADDRESS";
    public static final String SEND_DATA_TAG = "SEND_DATA";
    public static final String DESTINATION_PORT_TAG = "DESTINATION_PORT";
    public static final String MDNS_SERVICE_INFO_TAG = "MDNS_SERVICE";
    /**
     * Codes that a caller of sendGenericResponse stores under RESPONSE_CODE_TAG.
     */
    public static final int RESPONSE_SUCCESS = 1 ;
    public static final int RESPONSE_ERROR = 2;
    public static final String RESPONSE_CODE_TAG = "RESPONSE_CODE";
    public static final String RESPONSE_DESCRIPTION_STRING_TAG = "RESPONSE_DESC";
    public NetworkService() {
        Log.d(TAG,"Network Service constructor");
    }
    private static final String TAG = "NETWORK_SERVICE";
    /**
     * Set by networkCallback.onAvailable and cleared by onLost.
     */
    Network wifiNetwork = null;

    /**
     * Every onBind returns this Messenger's binder, so all clients share one RequestHandler. A
     * Handler built with no Looper uses the constructing thread's Looper, which for a service is
     * the main thread.
     */
    Messenger serviceMessenger = new Messenger(new RequestHandler());
    /**
     * One socket shared by the sender threads, the receive loop and the network callback.
     */
    DatagramSocket socket = null;
    UDPServerTask serverTask = null;
    List<Messenger> udpRegistryList;

    /**
     * Makes the setup in onBind run only on the first bind, and tells onDestroy whether there is
     * anything to tear down.
     */
    boolean serviceRunning = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG,"Service onStartCommand..");

        // START_NOT_STICKY: if the system kills the process, it does not restart the service just
        // for this start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"Bind request");
        if(!serviceRunning) {
            Log.d(TAG,"Starting service..");
            // Copy-on-write, because the server loop walks it while clients register and unregister.
            udpRegistryList = new CopyOnWriteArrayList<Messenger>();

            /* Create a listener for wifi changes  and register it with the connectivity manager */
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Results arrive on networkCallback, whose onAvailable binds the socket created below
            // to the Wi-Fi network.
            connectivityManager.requestNetwork(networkRequestBuilder.build(), networkCallback);

            try {
                /* Create a socket for sending and receiving data */
                socket = new DatagramSocket();
                // With a one-second timeout, receive returns regularly, so the server loop can
                // re-check isCancelled instead of blocking forever.
                socket.setSoTimeout(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG,"Starting the server task..");
            serverTask = new UDPServerTask(socket);
            // THREAD_POOL_EXECUTOR keeps this never-ending task off the default serial executor,
            // where it would block every other AsyncTask in the app.
            serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            serviceRunning = true;
        }
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service getting destroyed..");
        if(serviceRunning) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);

            // cancel(true) sets the flag that the loop checks after each receive or timeout, and
            // closing the socket makes a receive in progress end with an exception.
            serverTask.cancel(true);
            socket.close();
        }
    }

    /**
     * Message codes are these ordinals, so clients depend on the order. For example,
     * SEND_UDP_REQUEST is 8 and UDP_DATA_NOTIFICATION is 12, and inserting or reordering constants
     * changes these numbers.
     */
    public enum ServiceTypes {
        MDNS_START_REQUEST,
        MDNS_START_RESPONSE,
        MDNS_STOP_REQUEST,
        MDNS_STOP_NOTIFICATION,
        MDNS_SERVICE_FOUND_NOTIFICATION,
        MDNS_SERVICE_LOST_NOTIFICATION,
        SERVICE_RESOLVE_REQUEST,
        SERVICE_RESOLVED_NOTIFICATION,
        SEND_UDP_REQUEST,
        SEND_UDP_RESPONSE,
        REGISTER_UDP_REQUEST,
        REGISTER_UDP_RESPONSE,
        UDP_DATA_NOTIFICATION,
        WIFI_REGISTER_REQUEST,
        WIFI_AVAILABLE_NOTIFICATION,
        WIFI_UNAVAILABLE_NOTIFICATION,
        WIFI_LOST_NOTIFICATION,
        UNREGISTER_UDP_REQUEST
    }

    class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            // msg.what indexes values() directly. A number outside 0..17 throws
            // ArrayIndexOutOfBoundsException before the switch.
            ServiceTypes type = NetworkService.ServiceTypes.values()[msgType];
            switch(type) {
                /* Incoming UDP send request from a client */
                case SEND_UDP_REQUEST:
                    NetworkService.this.process_send_udp_request(msg);
                    break;
                case REGISTER_UDP_REQUEST:
                    NetworkService.this.process_register_udp_request(msg);
                    break;
                case UNREGISTER_UDP_REQUEST:
                    // remove deletes only the first matching entry. Messengers compare equal when
                    // they wrap the same binder, so the client's own replyTo matches the one it
                    // registered.
                    udpRegistryList.remove(msg.replyTo);
                    break;
                /* Call the super class if we didnt understand the message */
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Builds a reply carrying code and description in its Bundle. A failed send, for example to a
     * client that has died, is only logged.
     */
    void sendGenericResponse(Messenger toMessenger, int what, int code, String description) {
        Message replyMsg = Message.obtain(null, what);
        Bundle bundleReply = new Bundle();
        bundleReply.putInt(NetworkService.RESPONSE_CODE_TAG, code);
        bundleReply.putString(NetworkService.RESPONSE_DESCRIPTION_STRING_TAG, description);
        replyMsg.setData(bundleReply);
        try {
            toMessenger.send(replyMsg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error replying to messenger");
        }
    }

    void process_send_udp_request(Message msg) {
        Log.d(TAG,"UDP send request received..");
        Bundle bundle = msg.getData();
        String address = bundle.getString(DESTINATION_ADDRESS_TAG);
        String sendData = bundle.getString(SEND_DATA_TAG);
        // getInt returns 0 when the port key is absent.
        int port = bundle.getInt(DESTINATION_PORT_TAG);
        // A service of a device that was not found here has no address to send to.
        if(address == null)
            return;
        UdpDataSender dataSender = new UdpDataSender(address, port, sendData);
        // The datagram goes out on its own thread, because the handler runs on the main thread,
        // and Android rejects network I/O there with NetworkOnMainThreadException.
        Thread senderThread = new Thread(dataSender);
        senderThread.start();
    }
    /**
     * Every registered messenger receives every datagram. Registering twice means receiving twice,
     * and UNREGISTER_UDP_REQUEST removes one entry.
     */
    void process_register_udp_request(Message msg) {
        Log.d(TAG,"UDP register request received..");
        Messenger replyTo = msg.replyTo;
        udpRegistryList.add(replyTo);
    }

    /**
     * Gets the raw int descriptor by reading private fields through reflection:
     * DatagramSocket.impl, then DatagramSocketImpl.fd, then FileDescriptor.descriptor. If a field
     * is missing or can't be read, an AssertionError is thrown.
     */
    private static int getFileDescriptor(DatagramSocket socket) throws SocketException
    {
        try {
            Field implField = DatagramSocket.class.getDeclaredField("impl");
            implField.setAccessible(true);
            DatagramSocketImpl implValue = (DatagramSocketImpl)implField.get(socket);
            Field fdField = DatagramSocketImpl.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            FileDescriptor fdValue = (FileDescriptor)fdField.get(implValue);
            Field descField = FileDescriptor.class.getDeclaredField("descriptor");
            descField.setAccessible(true);
            return (int)descField.get(fdValue);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    /**
     * Creates a socket and, when a network is given, looks up bindSocketToNetwork in
     * android.net.NetworkUtils by name and calls it with the socket's descriptor and the network's
     * string form parsed as an int. A nonzero result or any reflection failure is caught and
     * logged, and the socket is returned unbound.
     */
    private DatagramSocket createDatagramSocket(Network activeWifiNetwork) throws IOException {
        DatagramSocket socket = null;
        try {
            Class<?> networkUtils = Class.forName("android.net.NetworkUtils");
            socket = new DatagramSocket();
            if(activeWifiNetwork != null) {
                Method[] methods = networkUtils.getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equalsIgnoreCase("bindSocketToNetwork")) {
                        socket.getReuseAddress();
                        int socketFd = getFileDescriptor(socket);
                        int result = (int)m.invoke(null, socketFd, Integer.valueOf(activeWifiNetwork.toString()));
                        Log.d(TAG,"Result bind datagram to network is " + result);
                        if(result != 0) {
                            throw new Exception("Error binding socket to network");
                        } else {
                            break;
                        }
                    }
                }
            } else {
                Log.d(TAG,"No active network to bind to ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socket;
    }

    class UdpDataSender implements Runnable {
        String address, data;
        int port;
        UdpDataSender(String address, int port, String data) {
            this.address = address.split("/")[1];
            this.port = port;
            this.data = data;
        }
        @Override
        public void run() {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] dataToSend = data.getBytes();
            SocketAddress socketAddress = new InetSocketAddress(address, port);
            DatagramPacket packet = new DatagramPacket(dataToSend, dataToSend.length, socketAddress);
            try {
                Log.d(TAG,"Sending udp message..");
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receive loop that runs until cancelled and fans each datagram out to every Messenger in
     * udpRegistryList.
     */
    private class UDPServerTask extends AsyncTask<Void,Void,Void> {

        DatagramSocket serverSocket;
        UDPServerTask(DatagramSocket socket) {
            serverSocket = socket;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while(!isCancelled()) {
                // Datagrams longer than 4096 bytes are truncated to this buffer.
                byte[] buf = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    Log.d(TAG,"Socket loop..");
                    serverSocket.receive(packet);
                    Log.d(TAG,"Received data: ");
                    // Only the first getLength bytes are decoded. The buffer's unused tail is left
                    // out.
                    String data = new String(packet.getData(), 0, packet.getLength());
                    Log.d(TAG,data);
                    /* Send notification to all the clients registered */
                    for(Messenger sendTo : udpRegistryList) {
                        Message message = Message.obtain(null, NetworkService.ServiceTypes.UDP_DATA_NOTIFICATION.ordinal());
                        Bundle bundle = new Bundle();
                        bundle.putString(RECEIVED_DATA_TAG, data);
                        // InetAddress.toString() gives "hostname/ip" or "/ip", the same form
                        // UdpDataSender splits when a client echoes the address back.
                        bundle.putString(SOURCE_ADDRESS_TAG, packet.getAddress().toString());
                        bundle.putInt(SOURCE_PORT_TAG, packet.getPort());
                        message.setData(bundle);
                        try {
                            sendTo.send(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "Socket timeout exception..");
                } catch (Exception e) {
                    /* Rather than exiting abruptly caused by things like bad socket etc, flag it and keep looping. */
                    Log.d(TAG,"Error in socket loop..");
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"Server task cancelled. Exiting..");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Binds an existing socket to the network through the same NetworkUtils reflection as
     * createDatagramSocket, stopping at the first bindSocketToNetwork that returns 0. A failure is
     * only logged, and the socket keeps its previous binding.
     */
    void bindDatagramSocketToNetwork(DatagramSocket sock, Network network) {
        try {
            Class<?> networkUtils = Class.forName("android.net.NetworkUtils");
            Method[] methods = networkUtils.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase("bindSocketToNetwork")) {
                    sock.getReuseAddress();
                    int socketFd = getFileDescriptor(sock);
                    int result = (int)m.invoke(null, socketFd, Integer.valueOf(network.toString()));
                    Log.d(TAG,"Result bind datagram to network is " + result);
                    if(result != 0) {
                        throw new Exception("Error binding socket to network");
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, "Wifi Network became available..");
            Log.d(TAG, "Binding socket to network..");
            wifiNetwork = network;
            // Runs on ConnectivityManager's callback thread and rebinds the shared socket each
            // time a Wi-Fi network becomes available.
            bindDatagramSocketToNetwork(socket, wifiNetwork);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.d(TAG,"wifi lost");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "Wifi Lost..");
            // Only the field is cleared. The socket's binding is not changed here.
            wifiNetwork = null;
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.d(TAG,"wifi unavailable..");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d(TAG,"Wifi capabilities changed..");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.d(TAG,"link properties changed..");
        }
    };
}
