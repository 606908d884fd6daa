/*
 * Shows one timer service of a networked device in a dialog and lets the user set or clear it,
 * talking to the device through a bound NetworkService by Messenger messages. onCreateView sets up
 * three number pickers and two buttons, shows a progress panel and binds the service. Once
 * connected, it registers myMessenger for UDP data and sends a GET request. Replies reach
 * ServiceHandler as UDP_DATA_NOTIFICATION, and processUdpMessage splits the timer's state into a
 * value and a status line, then reveals the content. Set and Reset both go through onClick to a
 * SET request, whose SERVICE_STATE appendServiceState builds from the pickers as
 * hours:minutes:seconds.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves both buttons. DeviceMessage.formSetRequest receives this fragment as its
 * DeviceMessageInterface, so appendServiceState supplies the state for SET requests.
 */
public class TimerDialogFragment extends DialogFragment implements View.OnClickListener, DeviceMessage.DeviceMessageInterface {
    /**
     * Keys of the arguments bundle that onCreate reads. The device ID comes from the "DEVICE_ID"
     * key.
     */
    public static final String TIMER_ADDRESS_TAG = "SERVICE_ADDRESS";
    public static final String TIMER_PORT_TAG = "SERVICE_PORT";
    public static final String TIMER_NAME_TAG = "SERVICE_NAME";
    private static final String TAG = "TIMER_DIALOG";

    NumberPicker hours;
    NumberPicker minutes;
    NumberPicker seconds;
    Button setTimerButton;
    Button resetTimerButton;
    TextView valueView;
    TextView statusView;
    LinearLayout progressLayout;
    LinearLayout contentLayout;

    /**
     * Taken from getActivity in onCreate and used only for the Toast in onClick.
     */
    Context context;
    String deviceID;
    String address;
    int port;
    String serviceName;
    String serviceState;

    private ServiceConnection serviceConnection;
    Messenger serviceMessenger;
    /**
     * Sent as replyTo on register and unregister, so notifications come back to ServiceHandler on
     * the thread that built the fragment.
     */
    Messenger myMessenger = new Messenger(new ServiceHandler());

    /**
     * Nothing changes unless the parse yields a state. Tokens are split on single spaces, so a
     * state "A B C" puts "A" in valueView and "B C " (with a trailing space) in statusView. A
     * single token leaves the status empty.
     */
    void processUdpMessage(Message msg) {
        String data = msg.getData().getString("RECEIVED_DATA");
        String newState = (String) parseDeviceStateFromGetOrSetResponse(data, deviceID, serviceName, "TIMER");
        Log.d(TAG, "Received state: " + newState);

        if(null != newState) {
            // First token is the timer value, the rest is the status text
            String values[] = newState.split(" ");
            if(values[0] != null) {
                valueView.setText(values[0]);
            }
            else {
                valueView.setText("??");
            }
            String status = "";
            for(int iter=1; iter<values.length; iter++) {
                status += values[iter] + " ";
            }
            statusView.setText(status);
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
                    // The loop does not break on a match, so the last matching entry's
                    // SERVICE_STATE is returned. A JSONException keeps whatever was found before
                    // it.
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
        // Missing keys give null strings and port 0, by Bundle defaults.
        this.serviceName = getArguments().getString(TIMER_NAME_TAG);
        this.address = getArguments().getString(TIMER_ADDRESS_TAG);
        this.port = getArguments().getInt(TIMER_PORT_TAG);
        this.deviceID = getArguments().getString("DEVICE_ID");
        Log.d(TAG, "Address: " + address);
        Log.d(TAG, "Port: " + port);
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing container supplies layout parameters, while attachToRoot false leaves the
        // attaching to the fragment.
        View rootView = inflater.inflate(R.layout.timer_service_layout, container, false);
        TextView nameView = (TextView) rootView.findViewById(R.id.timer_name);
        valueView = (TextView) rootView.findViewById(R.id.timer_value);
        statusView = (TextView) rootView.findViewById(R.id.timer_status);
        resetTimerButton = (Button) rootView.findViewById(R.id.remove_timer_button);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_Layout);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        nameView.setText(serviceName);
        hours = (NumberPicker) rootView.findViewById(R.id.hour_picker);
        hours.setMinValue(0);
        // Picker ranges are hours 0 to 24, and minutes and seconds 0 to 59.
        hours.setMaxValue(24);
        minutes = (NumberPicker) rootView.findViewById(R.id.minute_picker);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        seconds = (NumberPicker) rootView.findViewById(R.id.second_picker);
        seconds.setMinValue(0);
        seconds.setMaxValue(59);
        setTimerButton = (Button) rootView.findViewById(R.id.set_timer_button);
        setTimerButton.setOnClickListener(this);
        resetTimerButton.setOnClickListener(this);
        // The content stays hidden until processUdpMessage gets a usable reply.
        showProgressBar();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                serviceMessenger = new Messenger(iBinder);
                Log.d(TAG, "Service connection established..");
                // Registering before the GET lets the reply reach myMessenger. The type goes as
                // the enum ordinal, which ServiceHandler maps back.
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
                // Cleared so senders skip sending while unbound. If the service comes back,
                // onServiceConnected runs again, registering anew and sending a fresh GET.
                serviceMessenger = null;
            }
        };

        Intent intent = new Intent(getActivity(), NetworkService.class);
        // Paired with the unbind in onDestroyView. BIND_AUTO_CREATE starts the service if needed.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

    /**
     * Queues a GET via SEND_UDP_REQUEST to address and port and does nothing while unbound. The
     * answer arrives later through ServiceHandler.
     */
    private void sendGetRequest() {
        String message = DeviceMessage.formGetRequest(deviceID, serviceName, "TIMER", "MOBILE");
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
        // Unlike the GET, the SET message's SERVICE_STATE comes from appendServiceState, so the
        // pickers must hold the wanted time before this runs.
        String message = DeviceMessage.formSetRequest(deviceID, serviceName, "TIMER", "MOBILE", this);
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content. The fragment's
        // view is added only after this returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference against the fields set in onCreateView; any other view
        // is ignored.
        if (view == setTimerButton) {
            Log.d(TAG, "Timer set clicked");
            int hour = hours.getValue();
            int minute = minutes.getValue();
            int second = seconds.getValue();

            // An all-zero time from Set is refused with a Toast, and nothing is sent.
            if (hour == 0 && minute == 0 && second == 0) {
                Toast.makeText(context, "Please set timer value.", Toast.LENGTH_SHORT).show();
            }
            else {
                Log.d(TAG, "Timer value: " + hour + ":" + minute + ":" + second);
                sendSetRequest();
            }
        }
        else if (view == resetTimerButton) {
            Log.d(TAG, "Timer reset clicked");
            // Reset zeroes the pickers first because appendServiceState reads them, so the SET
            // carries 0:0:0, the value the Set branch refuses.
            hours.setValue(0);
            minutes.setValue(0);
            seconds.setValue(0);
            sendSetRequest();
        }
    }

    @Override
    public void appendServiceState(JSONObject serviceObject) {
        try {
            // %d adds no padding, so 1 hour, 5 minutes and 0 seconds becomes "1:5:0". Any
            // exception is only logged, leaving the object without a SERVICE_STATE.
            serviceObject.put("SERVICE_STATE", String.format("%d:%d:%d", hours.getValue(), minutes.getValue(), seconds.getValue()));
        }
        catch (Exception e) {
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
            // msg.what must be a valid ServiceTypes ordinal. Only UDP_DATA_NOTIFICATION is acted
            // on; other types go to the base Handler.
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
