/*
 * Discovers devices that advertise the DNS-SD type "_iot._udp." on the local Wi-Fi network, asks
 * each one for its services over UDP, and shows the reported services in a grid whose items open a
 * dialog for that service. onResume binds to NetworkService, registers a Wi-Fi state receiver,
 * starts NSD discovery, takes a multicast lock and starts a JmDNS listener thread; onPause undoes
 * these steps. Each found service is resolved by a ServiceResolverTask, which posts the result to
 * myMessenger. ServiceHandler records the Device and sends a SERVICES_REQUEST through
 * serviceMessenger. UDP replies come back to the same handler, where processUdpMessage merges them
 * into deviceServices and marks the device resolved.
 */
package com.valralin.abhi.wifiiotdevices;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.json.JSONObject;

public class LocalDevicesFragment extends Fragment {

    ProgressBar progressBar;
    TextView statusTextView;
    NsdManager mNsdManager;
    NsdManager.DiscoveryListener discoveryListener;
    /**
     * myMessenger wraps ServiceHandler and receives both resolver notifications and NetworkService
     * replies; serviceMessenger is set only while bound to NetworkService, and every send through
     * it is skipped while it is null.
     */
    Messenger myMessenger,serviceMessenger;
    TextView wifiStatusView;

    /**
     * Backing list for the grid; processUdpMessage replaces entries in it in place and hands it
     * back to the adapter.
     */
    private ArrayList<DeviceService> deviceServices;
    private ServiceGridAdapter serviceGridAdapter;
    /**
     * Every device resolved so far, keyed by its NSD service name; it is kept across pause and
     * resume so that devices that have not answered can be asked again.
     */
    private ArrayList<Device> deviceList;
    private static final String TAG = "FRAG_LOCAL_DEVICE";
    private ServiceConnection serviceConnection;

    /**
     * Last Wi-Fi state reported by the broadcast receiver; it is not set from the initial check in
     * onCreateView.
     */
    boolean wifiConnected = false;

    JmDNS jmDNS;

    /**
     * A new thread is started on each resume and told to stop on each pause.
     */
    MDnsResolver mDnsResolverThread;

    private static final String WIFI_LOCK_STRING = "DNSSDMULTICASTLOCK";

    /**
     * Android drops incoming multicast packets on Wi-Fi unless a multicast lock is held, and mDNS
     * depends on them; the lock is held from onResume to onPause.
     */
    WifiManager.MulticastLock multicastLock;
    /**
     * The Wi-Fi IPv4 address that the JmDNS instance binds to; it is set before the thread that
     * reads it starts.
     */
    InetAddress ip;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the known devices outlive view
        // recreation.
        deviceList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_local_devices,container,false);

        progressBar = (ProgressBar)rootView.findViewById(R.id.local_device_progress_bar);
        statusTextView = (TextView)rootView.findViewById(R.id.statusTextView);
        wifiStatusView = (TextView)rootView.findViewById(R.id.wifiStatusText);

        GridView serviceGridView = (GridView)rootView.findViewById(R.id.service_grid);

        // The adapter starts on this same list; clearGridView and processUdpMessage later swap its
        // data set.
        deviceServices = new ArrayList<>();
        serviceGridAdapter = new ServiceGridAdapter(getActivity(),deviceServices);
        serviceGridView.setAdapter(serviceGridAdapter);

        serviceGridView.setClickable(true);
        serviceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each tap opens the DialogFragment that the tapped service supplies, tagged with
                // the dialog's class name.
                DeviceService deviceService = deviceServices.get(position);

                Log.d(TAG,"Clicked "+deviceServices.get(position).getServiceName());
                Toast.makeText(getActivity(),"Clicked "+deviceServices.get(position).getServiceName(),Toast.LENGTH_SHORT).show();

                DialogFragment dialogFragment = deviceService.getFragment();
                dialogFragment.show(getFragmentManager(),dialogFragment.getClass().toString());
            }
        });

        // messenger receiving the replies and notifications sent to this fragment
        myMessenger = new Messenger(new ServiceHandler());

        // initialise the service connection..
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The registration message carries myMessenger as replyTo, so the service has a
                // messenger it can reply on with UDP data for ServiceHandler.
                serviceMessenger = new Messenger(service);
                Log.d(TAG,"Service connection established..");

                Message regMsg = Message.obtain(null, NetworkService.ServiceTypes.REGISTER_UDP_REQUEST.ordinal());
                regMsg.replyTo = myMessenger;

                // sending the message
                try{
                    serviceMessenger.send(regMsg);
                }catch (Exception e) {
                    Log.d(TAG,e.getMessage());
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {

                // Nulling the messenger makes later service requests get dropped instead of sent
                // to a dead binder.
                serviceMessenger = null;
            }
        };

        // Sets the initial Wi-Fi label from the current connection; while the fragment is resumed,
        // the broadcast receiver keeps the label up to date.
        WifiManager wiFiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wiFiManager.getConnectionInfo();

        // Only a supplicant that has completed association and authentication counts as
        // connected.
        if(connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED){

            wifiStatusView.setText("Wifi Connected.");

            wifiStatusView.setTextColor(Color.GREEN);

        }else{//wifi is not connected
            wifiStatusView.setText("Wifi not Connected. Please configure wifi..");

            wifiStatusView.setTextColor(Color.RED);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG,"onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume..");

        // The grid starts empty on every resume, and services reappear as devices reply.
        clearGridView();

        // start and bind to the background network service
        Intent networkServiceIntent = new Intent(getActivity(),NetworkService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
        // onServiceConnected, so serviceMessenger can still be null for requests made right after
        // this call.
        getActivity().bindService(networkServiceIntent,serviceConnection,Context.BIND_AUTO_CREATE);

        registerBroadcastReceiver();

        mNsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);

        // A fresh listener is made for each resume and paired with stopServiceDiscovery in
        // onPause.
        discoveryListener = initialiseDiscoveryListener();
        mNsdManager.discoverServices("_iot._udp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

        // request the services of devices whose services are not resolved yet
        deviceQuerier.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(Device device : deviceList){
                    if(!device.isServicesResolved()){
                        String hostname = device.getServiceInfo().getHost().toString();
                        int port = device.getServiceInfo().getPort();
                        sendDeviceServiceRequest(hostname,port);
                    }
                }
            }
        },1000);

        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The lock is reference counted, so it is acquired only when not already held, which keeps
        // acquire and release balanced at one each.
        multicastLock = wifi.createMulticastLock(WIFI_LOCK_STRING);
        multicastLock.setReferenceCounted(true);

        if(multicastLock != null && !multicastLock.isHeld()){
            Log.d(TAG,"Multicast lock not held acquiring it");
            multicastLock.acquire();
        }

        // The address is computed before the thread starts, because MDnsResolver reads the ip
        // field in run().
        ip = getDeviceIpAddress(wifi);
        mDnsResolverThread = new MDnsResolver();
        mDnsResolverThread.start();
    }

    /**
     * Hands the adapter a new empty list; deviceServices itself keeps its entries.
     */
    void clearGridView(){
        serviceGridAdapter.updateDataSet(new ArrayList<DeviceService>());
        serviceGridAdapter.notifyDataSetChanged();
    }

    void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registered in onResume and unregistered in onPause, so Wi-Fi changes are seen only while
        // the fragment is resumed.
        getActivity().registerReceiver(broadcastReceiver,filter);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"Broadcast received");

            final String action = intent.getAction();

            if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){

                Log.d(TAG,"Wifi broadcast");

                NetworkInfo info = null;

                if(intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)){
                    info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                }

                // Only Wi-Fi network changes matter here. CONNECTED turns the label green, and any
                // other detailed state, such as CONNECTING or DISCONNECTED, turns it red and
                // empties the grid.
                if (info.getType() == ConnectivityManager.TYPE_WIFI){//checking for wifi changes only
                    if(info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        Log.d(TAG,"WIFI CONNECTED..");
                        wifiStatusView.setText("Wifi Connected");
                        wifiStatusView.setTextColor(Color.parseColor("#76FF03"));
                        wifiConnected = true;
                    }else{
                        Log.d(TAG,"WIFI NOT CONNECTED.."+info.getDetailedState().toString());
                        wifiStatusView.setText("Wifi Not Connected. Please check wifi Settings..");
                        wifiStatusView.setTextColor(Color.RED);
                        wifiConnected = false;
                        // clear the gridview
                        serviceGridAdapter.updateDataSet(new ArrayList<DeviceService>());
                        serviceGridAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause called..");
        //unbind from the NetworkService service class
        getActivity().unbindService(serviceConnection);

        //unregister the broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);

        mNsdManager.stopServiceDiscovery(discoveryListener);

        // Resolver tasks that are already queued keep their own NsdManager reference, so nulling
        // this field does not affect them.
        mNsdManager = null;

        if(multicastLock != null && multicastLock.isHeld()){
            multicastLock.release();
        }

        // The JmDNS thread notices the flag within about one second, leaves its sleep loop and
        // closes JmDNS.
        mDnsResolverThread.setCancel();
    }

    /**
     * This Handler is bound to the looper of the thread that builds the fragment, and the delayed
     * device query in onResume runs there.
     */
    Handler deviceQuerier = new Handler();

    /**
     * Builds the JSON {"MSG_TYPE":"SERVICES_REQUEST"} and wraps it with the destination address
     * and port in a SEND_UDP_REQUEST message for NetworkService. It uses the same bundle keys as
     * the request in ServiceHandler, and it sends nothing while the service is not bound.
     */
    void sendDeviceServiceRequest(String address,int port){

        JSONObject servicesRequest = new JSONObject();
        try{
            servicesRequest.put("MSG_TYPE","SERVICES_REQUEST");

            Bundle udpRequestBundle = new Bundle();

            udpRequestBundle.putString("SEND_DATA",servicesRequest.toString());
            udpRequestBundle.putString("DESTINATION_ADDRESS",address);
            udpRequestBundle.putInt("DESTINATION_PORT",port);

            Message msg = Message.obtain(null, NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            msg.setData(udpRequestBundle);

            if(serviceMessenger != null)
                serviceMessenger.send(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a UDP_DATA_NOTIFICATION on ServiceHandler's thread. The reply text is parsed against
     * deviceList, and a null result leaves the grid and the devices unchanged.
     */
    void processUdpMessage(Message msg){
        Bundle bundle = msg.getData();
        // retrieve the source address and port from message
        String receivedData = bundle.getString("RECEIVED_DATA");
        String sourceAddr = bundle.getString("SOURCE_ADDRESS");
        int sourcePort = bundle.getInt("SOURCE_PORT");

        Log.d(TAG,"Received data from : "+sourceAddr+":"+sourcePort);
        Log.d(TAG,receivedData);

        ArrayList<DeviceService> deviceServicesList = DeviceMessage.parseServicesReply(receivedData,deviceList);

        if(deviceServicesList != null){

            String deviceId = null;

            Log.d(TAG,"Received "+deviceServicesList.size()+" services");

            // replace the services which are already present
            for(DeviceService newDeviceService:deviceServicesList){

                // Only the device id of the first service in the reply decides which device is
                // marked resolved.
                if(deviceId == null)
                    deviceId = newDeviceService.getDeviceID();

                Iterator<DeviceService> oldDeviceServiceIter = deviceServices.iterator();

                while(oldDeviceServiceIter.hasNext()){
                    DeviceService oldDeviceService = oldDeviceServiceIter.next();
                    Log.d(TAG,"MATCHING "+oldDeviceService.getServiceName()+":"+oldDeviceService.getServiceType()+" with "+newDeviceService.getServiceName()+":"+newDeviceService.getServiceType());
                    if(newDeviceService.getServiceName().equals(oldDeviceService.getServiceName()) && newDeviceService.getServiceType().equals(oldDeviceService.getServiceType()) && newDeviceService.getDeviceID().equals(oldDeviceService.getDeviceID())){
                        Log.d(TAG,"Matched removing");
                        oldDeviceServiceIter.remove();
                        break;
                    }
                }

                deviceServices.add(newDeviceService);
            }

            // find the corresponding device from the services list
            Device device = Device.findDeviceById(deviceId,deviceList);
            // mark the device services as resolved; a device that was not found here has no entry
            if(device != null)
                device.setServicesResolved(true);

            // Points the adapter back at deviceServices, which also undoes an earlier
            // clearGridView or Wi-Fi-loss clearing.
            serviceGridAdapter.updateDataSet(deviceServices);
            serviceGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A found service is handed to its own resolver task. A lost service is posted to myMessenger
     * as MDNS_SERVICE_LOST_NOTIFICATION, which ServiceHandler only logs.
     */
    private NsdManager.DiscoveryListener initialiseDiscoveryListener(){

        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG,"Discovery Failed");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {

            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG,"Discovery Started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG,"Discovery Stopped");

            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG,"Service Found: "+serviceInfo.getServiceName());

                // AsyncTask.execute runs tasks one after another on a serial executor, and each
                // task holds that executor until its resolve callback cancels it, so only one
                // resolution runs at a time.
                ServiceResolverTask serviceResolver = new ServiceResolverTask(serviceInfo,myMessenger);
                serviceResolver.execute();
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d(TAG,"Service Lost");

                Message msg = Message.obtain(null,NetworkService.ServiceTypes.MDNS_SERVICE_LOST_NOTIFICATION.ordinal());
                Bundle bundle = new Bundle();

                bundle.putParcelable("MDNS_SERVICE",serviceInfo);
                msg.setData(bundle);
                try{
                    myMessenger.send(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        return discoveryListener;
    }

    /**
     * Resolves a discovered NSD service and reports the resolved service to the given messenger.
     */
    private class ServiceResolverTask extends AsyncTask<Void,Void,Void> implements NsdManager.ResolveListener{

        private final static String TAG = "SERVICE_RESOLVER_TASK";
        NsdServiceInfo serviceInfo;
        Messenger listener;
        // Taken when the service is found, because onPause nulls mNsdManager before a queued task
        // may start.
        NsdManager nsdManager;

        /**
         * Runs on the discovery callback's thread when the service is found, and takes the
         * fragment's current NsdManager.
         */
        ServiceResolverTask(NsdServiceInfo info,Messenger messenger){
            Log.d(TAG,"Service resolver constructor..");
            listener = messenger;
            serviceInfo = info;
            nsdManager = mNsdManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG,"Starting service resolving: "+serviceInfo.getServiceName());
            // resolveService returns at once; the result arrives on a callback thread, which calls
            // cancel(true). That sets isCancelled and interrupts the sleep below, and the loop
            // then ends.
            nsdManager.resolveService(serviceInfo,this);

            // This keeps the task alive until onServiceResolved or onResolveFailed cancels it.
            while(!isCancelled()){
                try {
                    Thread.sleep(1000);

                    Log.d(TAG,"Service resolver loop..");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A cancelled AsyncTask skips onPostExecute, so the resolved info reaches the fragment
            // only through the message sent in onServiceResolved.
            Log.d(TAG,"Service resolver thread cancelled: "+serviceInfo.getServiceName());
            // should return when the task is cancelled or the resolution completes
            return null;
        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {

            Log.d(TAG,"Service Resolution Failed: "+nsdServiceInfo);

            // cancel the thread, so the serial executor runs the next resolver
            this.cancel(true);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {

            // The resolved info is posted to the messenger, so ServiceHandler handles it on its
            // own thread and not on the NSD callback thread.
            Log.d(TAG,"Service Resolution Suceeded: "+nsdServiceInfo.getServiceName());
            Message msg = Message.obtain(null, NetworkService.ServiceTypes.SERVICE_RESOLVED_NOTIFICATION.ordinal());
            Bundle bundle = new Bundle();

            bundle.putParcelable("MDNS_SERVICE",nsdServiceInfo);
            msg.setData(bundle);

            try{
                listener.send(msg);
            }catch(Exception e){
                e.printStackTrace();
            }

            // cancel the thread
            this.cancel(true);
        }
    }

    private class ServiceHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG,"Service Message received");
            // get the message type
            NetworkService.ServiceTypes messageType = NetworkService.ServiceTypes.values()[msg.what];

            switch (messageType){
                // Lost services are only logged; the device and its services stay in the lists.
                case MDNS_SERVICE_LOST_NOTIFICATION:{

                    Log.d(TAG,"MDNS service lost notification received");
                    break;
                }

                case SERVICE_RESOLVED_NOTIFICATION:{

                    Log.d(TAG,"Service resolved..");
                    Bundle bundle = msg.getData();

                    NsdServiceInfo nsdServiceInfo = bundle.getParcelable("MDNS_SERVICE");
                    Log.d(TAG,"Hostname: "+nsdServiceInfo.getHost());
                    Log.d(TAG,"Port: "+nsdServiceInfo.getPort());

                    // A device found again after a resume keeps its entry and takes the new info.
                    Device device = Device.findDeviceById(nsdServiceInfo.getServiceName(),deviceList);
                    if(device == null){
                        device = new Device(nsdServiceInfo.getServiceName());
                        deviceList.add(device);
                    }
                    device.setServiceInfo(nsdServiceInfo);

                    // send a services request
                    JSONObject servicesRequest = new JSONObject();
                    try{
                        servicesRequest.put("MSG_TYPE","SERVICES_REQUEST");

                        Bundle udpRequestBundle = new Bundle();

                        udpRequestBundle.putString("SEND_DATA",servicesRequest.toString());
                        udpRequestBundle.putString("DESTINATION_ADDRESS",nsdServiceInfo.getHost().toString());
                        udpRequestBundle.putInt("DESTINATION_PORT",nsdServiceInfo.getPort());

                        Message udpRequestMsg = Message.obtain(null, NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
                        udpRequestMsg.setData(udpRequestBundle);

                        if(serviceMessenger != null)
                            serviceMessenger.send(udpRequestMsg);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    break;
                }
                case UDP_DATA_NOTIFICATION:{
                    processUdpMessage(msg);
                    break;
                }
                default:{
                   // Any other message type falls through to Handler's default handling.
                   super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Returns the phone's Wi-Fi IPv4 address. result starts as a fixed fallback address and is
     * replaced by the Wi-Fi address, and it is null only if the first lookup throws.
     */
    private InetAddress getDeviceIpAddress(WifiManager wifi) {
        InetAddress result = null;
        try {
            // default address
            result = InetAddress.getByName("10.0.0.2");

            // figure out our wifi address
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            // WifiInfo packs the IPv4 address into an int with the first octet in the lowest byte.
            // For example, 0x0501A8C0 yields the bytes C0, A8, 01, 05, which is 192.168.1.5. With
            // no Wi-Fi address the int is 0, giving 0.0.0.0.
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
            result = InetAddress.getByAddress(byteaddr);
        } catch (UnknownHostException ex) {
            Log.w(TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }

        return result;
    }

    /**
     * Runs a JmDNS instance bound to ip that listens for "_iot._udp.local." events and only logs
     * them; the instance lives until setCancel is called.
     */
    private class MDnsResolver extends Thread {

        JmDNS jmDNS;
        /**
         * volatile makes the flag set by setCancel on the main thread visible to this thread's
         * loop.
         */
        private volatile boolean cancel = false;

        @Override
        public void run() {
            try {
                // JmDNS.create does network I/O, which is why it runs on this thread and not on
                // the main thread. If it throws, run() ends without entering the wait loop.
                jmDNS = JmDNS.create(ip,"local");

                jmDNS.addServiceListener("_iot._udp.local.", new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent serviceEvent) {
                        Log.d(TAG,"Service added: "+serviceEvent.getInfo());
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent serviceEvent) {
                        Log.d(TAG, "Service removed: " + serviceEvent.getInfo());
                    }

                    @Override
                    public void serviceResolved(ServiceEvent serviceEvent) {
                        Log.d(TAG, "Service resolved: " + serviceEvent.getInfo());
                    }
                });

                Log.d(TAG,"Started jmdns listener in separate thread..");

                // The thread stays alive only until setCancel() is called, then closes JmDNS.
                while(!cancel){
                    try{
                        Thread.sleep(1000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Closing here, after the loop, makes JmDNS leave the network before the thread
                // ends.
                jmDNS.close();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from onPause; the thread stops within about one second.
         */
        public void setCancel(){
            cancel = true;
        }
    }
}
