/*
 * Shows a dialog for reading and changing a device's Wi-Fi and hostname settings, exchanged as
 * DEVICE_SETTING service state over UDP through the bound NetworkService. onCreate takes the
 * target device ID, service name, address and port from the arguments. onCreateView inflates the
 * form, shows a progress layout and binds the service; once connected, the fragment registers its
 * own Messenger for UDP notifications and sends a GET_REQUEST, and a matching reply fills the
 * fields and reveals the form. Save sends a SET_REQUEST built from the fields, and onDestroyView
 * unregisters and unbinds.
 */
package com.valralin.abhi.wifiiotdevices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFragment extends DialogFragment implements View.OnClickListener, DeviceMessage.DeviceMessageInterface {

    EditText wifiSSIDEditText;
    EditText wifiPasswdEditText;
    EditText softApPasswdEditText;
    EditText deviceIDEditText;
    Button saveButton;
    LinearLayout progressLayout;
    LinearLayout contentLayout;

    /**
     * Target of every request, copied from the arguments in onCreate.
     */
    int port;
    String address;
    String deviceID;
    String serviceName;


    /**
     * Last settings received from the device; overwritten by each matching GET or SET response.
     */
    String wifiModeSetting;
    String softApPasswdSetting;
    String apPasswdSetting;
    String apSSIDSetting;
    String deviceIdSetting;



    /**
     * Keys inside the SERVICE_STATE object of a DEVICE_SETTING service, used both when reading
     * replies and when building a set request.
     */
    static final String SOFT_AP_SSID_TAG = "softApSSID";
    static final String SOFT_AP_PASSWD_TAG = "softApPasswd";
    static final String AP_SSID_TAG  = "apSSID";
    static final String AP_PASSWD_TAG = "apPasswd";
    static final String HOSTNAME_TAG = "hostname";
    static final String WIFI_MODE_TAG = "mode";

    private ServiceConnection serviceConnection;
    /**
     * serviceMessenger is null until onServiceConnected and again after a disconnect. myMessenger
     * is handed out as replyTo so the service can deliver UDP data back to ServiceHandler.
     */
    Messenger serviceMessenger,myMessenger;

    /**
     * Argument keys a caller must put in the bundle passed via setArguments before the fragment is
     * created.
     */
    public static final String DEVICE_ID_TAG = "DEVICE_ID";
    public static final String SERVICE_ADDRESS_TAG = "ADDRESS";
    public static final String SERVICE_PORT_TAG = "PORT";
    public static final String SERVICE_NAME_TAG = "SERVICE_NAME";



    /**
     * Runs on ServiceHandler for each UDP notification. The fields and UI change only when all
     * five keys are present; if any is missing the JSONException is printed and the progress
     * layout stays up. Replies for other devices or services parse to null and are ignored.
     */
    void processUdpMessage(Message msg){
        String receivedMessage = msg.getData().getString("RECEIVED_DATA");
        JSONObject deviceState = (JSONObject) parseDeviceStateFromGetOrSetResponse(receivedMessage,
                deviceID, serviceName, DeviceService.SERVICE_TYPE_DEVICE_SETTING);
        if(deviceState!=null){
            try {
                apSSIDSetting = deviceState.getString(AP_SSID_TAG);
                apPasswdSetting = deviceState.getString(AP_PASSWD_TAG);
                softApPasswdSetting = deviceState.getString(SOFT_AP_PASSWD_TAG);
                deviceIdSetting = deviceState.getString(HOSTNAME_TAG);
                wifiModeSetting = deviceState.getString(WIFI_MODE_TAG);
                //Populate UI Elements
                updateGuiElements();
                hideProgressBar();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void updateGuiElements(){
        wifiSSIDEditText.setText(apSSIDSetting);
        wifiPasswdEditText.setText(apPasswdSetting);
        softApPasswdEditText.setText(softApPasswdSetting);
        deviceIDEditText.setText(deviceIdSetting);
    }

    /**
     * Returns the raw SERVICE_STATE of the last entry matching both serviceName and serviceType,
     * or null for other message types, a different DEVICE_ID, no matching entry or unparsable
     * JSON. Example: with serviceName config, a GET_RESPONSE for the same device with entries
     * (config, DEVICE_SETTING) and (relay, SWITCH) yields the first entry's state.
     */
    Object parseDeviceStateFromGetOrSetResponse(String response,String deviceID,String serviceName,
                                                String serviceType) {
        Object serviceState = null;
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(response);
            String message_type = responseObject.getString(DeviceMessage.MSG_TYPE_TAG);
            if((!message_type.equals(DeviceMessage.MESSAGE_TYPE_GET_RESPONSE)) &&
                    (!message_type.equals(DeviceMessage.MESSAGE_TYPE_SET_RESPONSE))) {
                Log.d(TAG,"Not a GET_RESPONSE or SET_RESPONSE so skipping..");
            }
            else{
                String deviceIdInMessage = responseObject.getString(DEVICE_ID_TAG);
                if(deviceIdInMessage.equals(deviceID)){
                    JSONArray serviceArray = responseObject.getJSONArray(DeviceService.SERVICE_ARRAY_TAG);
                    for(int i=0;i<serviceArray.length();i++){
                        JSONObject serviceObject = serviceArray.getJSONObject(i);
                        String service_name = serviceObject.getString(DeviceService.SERVICE_NAME_TAG);
                        String service_type = serviceObject.getString(DeviceService.SERVICE_TYPE_TAG);
                        if(service_name.equals(serviceName) && service_type.equals(serviceType)) {
                            serviceState = serviceObject.get(DeviceService.SERVICE_STATE_TAG);
                        }
                        else{
                            Log.d(TAG,"Service name or type does not match..Skipping..");
                            continue;
                        }
                    }
                }else
                {
                    Log.d(TAG,"GET_RESPONSE does not match device id so skipping..");
                    return serviceState;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serviceState;
    }



    /**
     * The Messenger is created here so it exists before binding; its Handler uses the looper of
     * the thread constructing the fragment.
     */
    public DeviceSettingsFragment(){
        myMessenger = new Messenger(new ServiceHandler());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null, or this throws; a missing PORT reads as 0.
        deviceID = getArguments().getString(DEVICE_ID_TAG);
        address = getArguments().getString(SERVICE_ADDRESS_TAG);
        port = getArguments().getInt(SERVICE_PORT_TAG);
        serviceName = getArguments().getString(SERVICE_NAME_TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.device_setting_layout,container,false);
        wifiSSIDEditText = (EditText)view.findViewById(R.id.ssid_edit_text_view);
        wifiPasswdEditText = (EditText)view.findViewById(R.id.password_edit_text_view);
        softApPasswdEditText = (EditText)view.findViewById(R.id.ap_passwd_edit_text_view);
        deviceIDEditText = (EditText)view.findViewById(R.id.device_id_edit_text_view);
        saveButton = (Button)view.findViewById(R.id.save_button);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_Layout);
        contentLayout = (LinearLayout)view.findViewById(R.id.content_layout);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                serviceMessenger = new Messenger(iBinder);
                Log.d(TAG,"Service connection established..");
                // Registration is sent before the GET request, and both go through the same
                // Messenger, so the service receives them in that order.
                Message udpRegisterRequest = Message.obtain(null,
                        NetworkService.ServiceTypes.REGISTER_UDP_REQUEST.ordinal());
                udpRegisterRequest.replyTo = myMessenger;
                try {
                    serviceMessenger.send(udpRegisterRequest);
                } catch (Exception e) {
                    Log.d(TAG,e.getMessage());
                }
                sendGetRequest();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceMessenger = null;
            }
        };

        // Binding is asynchronous; the form stays hidden behind the progress layout until a
        // matching reply arrives.
        Intent i = new Intent(getActivity(), NetworkService.class);
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        saveButton.setOnClickListener(this);
        showProgressBar();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases what onCreateView took: the UDP registration, then the service binding.
        Message udpUnregisterRequest = Message.obtain(null,
                NetworkService.ServiceTypes.UNREGISTER_UDP_REQUEST.ordinal());
        udpUnregisterRequest.replyTo = myMessenger;
        try {
            // Skipped if the service never connected or has since disconnected; unbindService
            // still runs.
            if (serviceMessenger != null)
                serviceMessenger.send(udpUnregisterRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().unbindService(serviceConnection);
    }

    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG,"Service Message received");
            // msg.what carries a ServiceTypes ordinal, and a value outside the enum's range throws
            // here. Types other than UDP_DATA_NOTIFICATION go to the default Handler.
            NetworkService.ServiceTypes type = NetworkService.ServiceTypes.values()[msg.what];
            switch (type) {
                case UDP_DATA_NOTIFICATION:
                    processUdpMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private void sendGetRequest(){
        // MOBILE is sent as the FROM_DEVICE ID identifying the sender.
        String getRequest = DeviceMessage.formGetRequest(deviceID,serviceName,DeviceService.SERVICE_TYPE_DEVICE_SETTING,"MOBILE");
        try {
            Bundle bundle = new Bundle();
            // NetworkService is given the payload and the destination in the message data; no
            // replyTo is set on this message.
            bundle.putString("SEND_DATA",getRequest);
            bundle.putString("DESTINATION_ADDRESS",address);
            bundle.putInt("DESTINATION_PORT",port);

            Message msg = Message.obtain(null,
                    NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            msg.setData(bundle);
            // Before the connection is up the request is dropped without notice and is not
            // retried.
            if (serviceMessenger != null)
                serviceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendSetRequest(){
        // Passing this makes formSetRequest call appendServiceState, which reads the current field
        // values at send time.
        String setRequest = DeviceMessage.formSetRequest(deviceID,serviceName,DeviceService.SERVICE_TYPE_DEVICE_SETTING,"MOBILE",this);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("SEND_DATA",setRequest);
            bundle.putString("DESTINATION_ADDRESS",address);
            bundle.putInt("DESTINATION_PORT",port);
            Message msg = Message.obtain(null,
                    NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            msg.setData(bundle);
            if (serviceMessenger != null)
                serviceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void appendServiceState(JSONObject serviceAsJSON) {
        try{
            JSONObject stateObject = new JSONObject();
            stateObject.put(SOFT_AP_SSID_TAG,deviceIDEditText.getText().toString());
            stateObject.put(SOFT_AP_PASSWD_TAG,softApPasswdEditText.getText().toString());
            stateObject.put(AP_SSID_TAG,wifiSSIDEditText.getText().toString());
            stateObject.put(AP_PASSWD_TAG,wifiPasswdEditText.getText().toString());
            stateObject.put(HOSTNAME_TAG,deviceIDEditText.getText().toString());
            stateObject.put(WIFI_MODE_TAG,"STA");
            serviceAsJSON.put(DeviceService.SERVICE_STATE_TAG,stateObject);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v==saveButton){
            sendSetRequest();
        }

    }

    /**
     * Hides the form while waiting for the first reply; hideProgressBar reverses it.
     */
    void showProgressBar(){
        contentLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    void hideProgressBar(){
        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
    }

    static final String TAG = "DEVICE_SETTINGS_FRA";
}
