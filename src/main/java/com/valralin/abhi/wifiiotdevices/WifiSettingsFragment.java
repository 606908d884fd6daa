/*
 * Shows the current Wi-Fi status and a list of SSIDs found by a scan, and lets the user tap an
 * entry to switch to a saved network with that SSID. onCreateView builds the adapter over
 * listArray and fetches the WifiManager. onResume registers a receiver for network-state and
 * scan-result broadcasts, turns Wi-Fi on if it is off, and starts a scan. onPause unregisters the
 * receiver. listArray, listAdapter and wifiManager are shared by the receiver, the click listener
 * and the lifecycle methods, so onCreateView must run before onResume.
 */
package com.valralin.abhi.wifiiotdevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiSettingsFragment extends Fragment{
    private static final String TAG = "FRAGMENT_WIFI_SETTING";
    /**
     * Assigned at the end of onCreateView, before the receiver is registered or any row can be
     * tapped.
     */
    WifiManager wifiManager;
    ConnectivityManager connectivityManager;
    TextView wifiStatusView;
    ListView listView;
    SimpleAdapter listAdapter;
    /**
     * Backing data for the adapter, holding one map per row with the key ssid and, once the row is
     * tapped, status. It is changed in place, and the adapter is notified after each change.
     */
    ArrayList<HashMap<String,String>> listArray;
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    };

    /**
     * Handles both actions registered in onResume: network-state changes update the status text,
     * and scan results rebuild the list.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"Broadcast received");
            String action = intent.getAction();
            NetworkInfo networkInfo = null;
            WifiInfo wifiInfo = null;
            String bssid = null;
            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                Log.d(TAG,"Wifi broadcast");
                if(intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO))
                    networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(intent.hasExtra(WifiManager.EXTRA_WIFI_INFO))
                    wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if(intent.hasExtra(WifiManager.EXTRA_BSSID))
                    bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

                // Only Wi-Fi network info changes the status. A CONNECTED or CONNECTING state with
                // extra info X shows as, for example, "CONNECTED to X", while other states such as
                // DISCONNECTED show the state name alone.
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    String status = networkInfo.getDetailedState().toString();
                    if(networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
                            || networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
                        status += " to " + networkInfo.getExtraInfo();
                    }
                    wifiStatusView.setText(status);
                }
            }
            else if( action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                Log.d(TAG,"Scan Broadcast Received");
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                int scanResultsSize = scanResultList.size();
                Log.d(TAG,"Wifi Scan Results available. Size: " + scanResultsSize + ". Result: " + intent.getBooleanArrayExtra("connected"));


                // Clearing first makes each broadcast replace the list with the latest scan rather
                // than append to it. One SSID seen from several access points still gets one row
                // per scan result.
                listArray.clear();

                for(int i = 0; i< scanResultsSize; ++i){
                    Log.d(TAG,i+". " + scanResultList.get(i).SSID);
                    HashMap<String,String> listMap = new HashMap<>();
                    listMap.put("ssid",scanResultList.get(i).SSID);
                    listArray.add(listMap);
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    BroadcastReceiver scanBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"Broadcast Received");
            List<ScanResult> scanResultList = wifiManager.getScanResults();
            int scanResultsSize = scanResultList.size();
            Log.d(TAG,"Wifi Scan Results available. Size: " + scanResultsSize + ". Result: " + intent.getBooleanArrayExtra("connected"));


            listArray.clear();
            for(int i = 0; i< scanResultsSize; ++i){
                Log.d(TAG,i+". " + scanResultList.get(i).SSID);

                HashMap<String,String> listMap = new HashMap<>();
                listMap.put("ssid",scanResultList.get(i).SSID);
                listArray.add(listMap);
            }
            listAdapter.notifyDataSetChanged();
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wifi_settings_fragment,container,false);
        //TextView
        wifiStatusView = (TextView) view.findViewById(R.id.wifiStatusValue);


        //ListView
        listArray = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.wifiListView);
        // SimpleAdapter binds the ssid and status keys to R.id.ssid and R.id.status in each row; a
        // row with no status key shows an empty status view.
        listAdapter = new SimpleAdapter(getActivity(),listArray,
                        R.layout.wifi_list_item_layout, new String[] {"ssid","status"}, new int[] {R.id.ssid,R.id.status});
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String ssid = listArray.get(i).get("ssid");
                Toast.makeText(getActivity(),
                        "Connecting to ssid: " + ssid,Toast.LENGTH_SHORT).show();
                listArray.get(i).put("status","Connecting");
                listAdapter.notifyDataSetChanged();
                wifiManager.disconnect();
                boolean available = false;
                List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
                for(WifiConfiguration wc:configurationList){
                    // Saved configurations store the SSID wrapped in double quotes, so a scanned
                    // name MyNet only matches the stored "MyNet" once the quotes are added; the
                    // null check skips entries that have no SSID.
                    if(wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")){
                        available = true;
                        int id = wc.networkId;
                        wifiManager.disconnect();
                        // Passing true to enableNetwork disables the other saved networks so the
                        // device attaches to this one, and reconnect then starts the connection.
                        wifiManager.enableNetwork(id,true);
                        wifiManager.reconnect();
                        break;
                    }
                }
                if(!available){
                    // Nothing to connect to, so go back to the network that was dropped above.
                    wifiManager.reconnect();
                    Toast.makeText(getActivity(),
                            "No saved configuration for ssid: " + ssid,Toast.LENGTH_SHORT).show();
                }
            }
        });
        listAdapter.notifyDataSetChanged();
        // Taken from the application context rather than the activity, so the manager is not tied
        // to the activity instance.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registering here and unregistering in onPause keeps broadcasts limited to the time the
        // fragment is resumed and its views exist.
        getActivity().registerReceiver(broadcastReceiver,intentFilter);
        // Turns Wi-Fi on when it is off so that the scan started below has a radio to use.
        if(!wifiManager.isWifiEnabled()){
            wifiManager.disconnect();
            Log.d(TAG,"Wifi is not enabled.. Enabling..");
            wifiManager.setWifiEnabled(true);
        }

        // Rows from an earlier visit are cleared before scanning, and the new results arrive later
        // through the receiver's scan branch.
        listArray.clear();
        listAdapter.notifyDataSetChanged();
        wifiManager.startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
