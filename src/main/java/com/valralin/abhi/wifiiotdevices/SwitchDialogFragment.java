/*
 * Shows one switch service of a networked device in a dialog and lets the user toggle it, talking
 * to the device through a bound NetworkService by Messenger messages. onCreateView builds the view
 * with a progress panel showing and binds the service. Once connected, it registers myMessenger
 * for UDP data and sends a GET request. Replies come back to ServiceHandler as
 * UDP_DATA_NOTIFICATION, and processUdpMessage parses them, stores ON or OFF in state, swaps the
 * icon and reveals the content. Tapping the switch sends a SET request, with this fragment passed
 * as the DeviceMessageInterface whose appendServiceState writes the state to put. onDestroyView
 * unregisters and unbinds.
 */
package com.valralin.abhi.wifiiotdevices;

import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchDialogFragment extends DialogFragment implements DeviceMessage.DeviceMessageInterface {
    private static final String TAG = "SWITCH_DIALOG";
    /**
     * Keys of the arguments bundle that onCreate reads. The caller supplies the name and device ID
     * under them, and the address and port when the device was found here.
     */
    public static final String SWITCH_ADDRESS_TAG = "SWITCH_ADDRESS";
    public static final String SWITCH_PORT_TAG = "SWITCH_PORT";
    public static final String SWITCH_NAME_TAG = "SWITCH_NAME";
    public static final String SWITCH_DEVICE_ID_TAG = "SWITCH_DEVICE_ID";
    public static final String SWITCH_STATE_TAG = "SWITCH_STATE";

    ImageView imageButton;
    ImageView switchStatus;
    LinearLayout progressLayout;
    LinearLayout contentLayout;

    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Each sender checks it,
     * so a request made while unbound is dropped without error.
     */
    Messenger serviceMessenger;

    String deviceID;
    String address;
    int port;
    String serviceName;
    /**
     * Holds "ON" or "OFF" from the last parsed reply and stays null until one arrives.
     * appendServiceState reads it to pick the value to request.
     */
    String state;
    boolean runHandler = true;

    /**
     * Goes out as replyTo on the register and unregister requests, so the service can post
     * notifications back here. Its Handler takes the Looper of the thread that builds the
     * fragment, so handleMessage runs on that thread.
     */
    Messenger myMessenger = new Messenger(new ServiceHandler());
    /**
     * Only a non-null state from parseDeviceStateFromGetOrSetResponse changes the view. A reply
     * for another device or service, or one that fails to parse, leaves the progress panel up. A
     * state other than ON or OFF still hides the panel but keeps the old state and icon.
     */
    void processUdpMessage(Message msg) {
        String data = msg.getData().getString("RECEIVED_DATA");
        String newState = (String) parseDeviceStateFromGetOrSetResponse(data, deviceID, serviceName, "SWITCH");
        Log.d(TAG, "Received state: " + newState);

        if(null != newState) {
            if(newState.equals("OFF")) {
                state = "OFF";
                switchStatus.setImageResource(R.mipmap.off);
            }
            else if(newState.equals("ON")) {
                state = "ON";
                switchStatus.setImageResource(R.mipmap.on);
            }
            hideProgressBar();
        }
    }

    // Returns the SERVICE_STATE of the matching service in a GET/SET response, or null if none matches
    Object parseDeviceStateFromGetOrSetResponse(String message, String deviceID, String serviceName, String serviceType) {
        Object state = null;
        try {
            JSONObject root = new JSONObject(message);
            String message_type = root.getString("MSG_TYPE");
            if(message_type.equals("GET_RESPONSE") || message_type.equals("SET_RESPONSE")) {
                String devId = root.getString("DEVICE_ID");
                if(devId.equals(deviceID)) {
                    JSONArray services = root.getJSONArray("SERVICES");
                    // The loop does not stop at a match, so if several entries share this name and
                    // type, the last one's SERVICE_STATE wins.
                    for(int i=0; i<services.length(); i++) {
                        JSONObject serviceObject = services.getJSONObject(i);
                        String service = serviceObject.getString("SERVICE_NAME");
                        String type = serviceObject.getString("SERVICE_TYPE");
                        if(service.equals(serviceName) && type.equals(serviceType)) {
                            state = serviceObject.get("SERVICE_STATE");
                        }
                        else {
                            Log.d(TAG, "Service name or type does not match..Skipping..");
                            continue;
                        }
                    }
                }
                else {
                    Log.d(TAG, "GET_RESPONSE does not match device id so skipping..");
                }
            }
            else {
                Log.d(TAG, "Not a GET_RESPONSE or SET_RESPONSE so skipping..");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called..");

        // Bundle defaults apply when a key is absent: null for the strings and 0 for the port.
        this.address = getArguments().getString(SWITCH_ADDRESS_TAG);
        this.port = getArguments().getInt(SWITCH_PORT_TAG);
        this.serviceName = getArguments().getString(SWITCH_NAME_TAG);
        this.deviceID = getArguments().getString(SWITCH_DEVICE_ID_TAG);

        Log.d(TAG, "Switch name: " + getArguments().getString(SWITCH_NAME_TAG));
        Log.d(TAG, "Device name: " + deviceID);
        Log.d(TAG, "State = " + state);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreateView called..");

        View rootView = inflater.inflate(R.layout.switch_dialog_layout, null, false);
        imageButton = (ImageView) rootView.findViewById(R.id.switch_button);
        switchStatus = (ImageView) rootView.findViewById(R.id.switch_status);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_Layout);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);

        // The content stays hidden until processUdpMessage gets a usable reply.
        showProgressBar();

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSetRequest();
            }
        });

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                serviceMessenger = new Messenger(iBinder);
                Log.d(TAG, "Service connection established..");
                // Registering comes before the GET so the reply to it is routed to myMessenger.
                // The message type travels as the enum ordinal, which ServiceHandler turns back
                // into a type with values().
                Message udpRegisterRequest = Message.obtain(null, NetworkService.ServiceTypes.REGISTER_UDP_REQUEST.ordinal());
                udpRegisterRequest.replyTo = myMessenger;

                try {
                    serviceMessenger.send(udpRegisterRequest);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
                sendGetRequest();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceMessenger = null;
            }
        };

        Intent intent = new Intent(getActivity(), NetworkService.class);
        // Bound here and unbound in onDestroyView, so each created view holds one binding.
        // BIND_AUTO_CREATE starts the service if it is not running.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is set. The fragment's
        // view is added to the dialog only after this returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The window exists by onResume, so its size can be set here. Width is three quarters of
        // the screen width, so 1080 px gives 810 px, and the height fits the content.
        params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.75);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onStop() {
        super.onStop();
        runHandler = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "OnDestroyView Called");
        // Releases what onCreateView took: the UDP registration, then the service binding.
        Message udpUnregisterRequest = Message.obtain(null, NetworkService.ServiceTypes.UNREGISTER_UDP_REQUEST.ordinal());
        udpUnregisterRequest.replyTo = myMessenger;
        try {
            if (serviceMessenger != null)
                serviceMessenger.send(udpUnregisterRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "On Attach Called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "OnDttach Called");
    }

    /**
     * Sends a GET for this switch to address and port through the service's SEND_UDP_REQUEST. The
     * answer comes back later through ServiceHandler, not as a return value.
     */
    private void sendGetRequest() {
        String message = DeviceMessage.formGetRequest(deviceID, serviceName, "SWITCH", "MOBILE");
        try {
            Bundle udpRequestBundle = new Bundle();
            udpRequestBundle.putString("SEND_DATA", message);
            udpRequestBundle.putString("DESTINATION_ADDRESS", address);
            udpRequestBundle.putInt("DESTINATION_PORT", port);
            Message udpMessage = Message.obtain(null, NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            udpMessage.setData(udpRequestBundle);
            if (serviceMessenger != null)
                serviceMessenger.send(udpMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendSetRequest() {
        // Follows the same path as sendGetRequest, but the SET message takes its SERVICE_STATE
        // from appendServiceState. The view is not changed here; it updates when a SET_RESPONSE
        // carrying the new state is parsed.
        String message = DeviceMessage.formSetRequest(deviceID, serviceName, "SWITCH", "MOBILE", this);
        try {
            Bundle udpRequestBundle = new Bundle();
            udpRequestBundle.putString("SEND_DATA", message);
            udpRequestBundle.putString("DESTINATION_ADDRESS", address);
            udpRequestBundle.putInt("DESTINATION_PORT", port);
            Message udpMessage = Message.obtain(null, NetworkService.ServiceTypes.SEND_UDP_REQUEST.ordinal());
            udpMessage.setData(udpRequestBundle);
            if (serviceMessenger != null)
                serviceMessenger.send(udpMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void appendServiceState(JSONObject serviceObject) {
        try {
            // Requests the opposite of the last known state: ON gives OFF, OFF gives ON, and any
            // other value falls back to OFF.
            String newState = "OFF";
            if(state.equals("ON"))
                newState = "OFF";
            else if(state.equals("OFF"))
                newState = "ON";
            serviceObject.put("SERVICE_STATE", newState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showProgressBar() {
        contentLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    void hideProgressBar() {
        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
    }

    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Service Message received");
            // msg.what must be a valid NetworkService.ServiceTypes ordinal. Only
            // UDP_DATA_NOTIFICATION is handled, and every other type goes to the base Handler.
            NetworkService.ServiceTypes type = NetworkService.ServiceTypes.values()[msg.what];
            switch (type) {
                case UDP_DATA_NOTIFICATION:
                    processUdpMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
