/*
 * Builds and parses the JSON messages exchanged with devices. parseServicesReply turns a
 * SERVICES_REPLY into DeviceService objects. It attaches the sender's NsdServiceInfo when the
 * device is in the caller's list, and any NH_TOPIC value as the second contact route.
 * formGetRequest and formSetRequest build request strings with the same layout: a header plus a
 * one-entry SERVICES array. For a set request the caller supplies the state through
 * DeviceMessageInterface, and the string constants define the keys and message type values both
 * directions rely on.
 */
package com.valralin.abhi.wifiiotdevices;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.valralin.abhi.wifiiotdevices.DeviceServices.DeviceSettingService;
import com.valralin.abhi.wifiiotdevices.DeviceServices.SwitchService;
import com.valralin.abhi.wifiiotdevices.DeviceServices.TimerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceMessage {

    /**
     * Returns null when the message is not a SERVICES_REPLY or fails before the list is created,
     * and an empty list when the array has no recognised entries. Any exception is printed and
     * swallowed, so a failure partway through the array returns the services added so far.
     */
    public static ArrayList<DeviceService>parseServicesReply(String receivedMessage,ArrayList<Device> devices)
    {
        String fromTopic = null;
        ArrayList<DeviceService> servicesList = null;
        Log.d(TAG,"parsing Service Reply message");
        try {
            JSONObject rootObject = new JSONObject(receivedMessage);
            if(!rootObject.getString(MSG_TYPE_TAG).equals(MESSAGE_TYPE_SERVICE_REPLY)){
                Log.d(TAG,"Not Services reply");
            }
            else
            {
                String deviceId = rootObject.getString(DEVICE_ID_TAG);
                if(deviceId!=null) {
                    Log.d(TAG,"Found Device ID: "+ deviceId);
                    // A missing device is not an error: services are still built, just with a null
                    // NsdServiceInfo, so they carry only the topic as contact info.
                    Device device = Device.findDeviceById(deviceId,devices);
                    if(device ==null){
                        Log.d(TAG,"Device not found for services reply: "+ deviceId);
                        Log.d(TAG,"This may happen for remote mqtt device. Continuing");
                    }
                    NsdServiceInfo nsdServiceInfo = device != null ? device.getServiceInfo() : null;
                    // NH_TOPIC is optional; without it fromTopic stays null and each service gets
                    // a null topic.
                    if(rootObject.has(NH_TOPIC)){
                        fromTopic = rootObject.getString(NH_TOPIC);
                        Log.d(TAG,"GOT NH_TOPIC: "+fromTopic);
                    }
                    servicesList = new ArrayList<>();
                    if(rootObject.getString(MSG_TYPE_TAG).equals(MESSAGE_TYPE_SERVICE_REPLY)) {
                        Log.d(TAG,"SERVICES_REPLY");
                        DeviceService deviceService;
                        JSONArray servicesArray = rootObject.getJSONArray(DeviceService.SERVICE_ARRAY_TAG);
                        Log.d(TAG,"services found : "+servicesArray.length());
                        for (int i = 0; i < servicesArray.length(); i++) {

                            JSONObject service = servicesArray.getJSONObject(i);


                            // Only SWITCH, TIMER and DEVICE_SETTING entries become objects; any
                            // other type, including DIMMER, is skipped by the continue below. A
                            // missing SERVICE_TYPE or SERVICE_NAME throws and ends parsing for the
                            // rest of the array.
                            if(service.getString(DeviceService.SERVICE_TYPE_TAG).equals(DeviceService.SERVICE_TYPE_SWITCH)){
                                deviceService = new SwitchService(deviceId,service.getString(DeviceService.SERVICE_NAME_TAG),
                                        service.getString(DeviceService.SERVICE_TYPE_TAG));
                            }
                            else if(service.getString(DeviceService.SERVICE_TYPE_TAG).equals(DeviceService.SERVICE_TYPE_TIMER)){
                                deviceService = new TimerService(deviceId,service.getString(DeviceService.SERVICE_NAME_TAG),
                                        service.getString(DeviceService.SERVICE_TYPE_TAG));
                            }
                            else if (service.getString(DeviceService.SERVICE_TYPE_TAG).equals(DeviceService.SERVICE_TYPE_DEVICE_SETTING)){
                                deviceService=new DeviceSettingService(deviceId,service.getString(DeviceService.SERVICE_NAME_TAG),
                                        service.getString(DeviceService.SERVICE_TYPE_TAG));
                            }
                            else
                                continue;

                            // Both contact routes are set on every service, and either may be
                            // null.
                            deviceService.setContactInfo(nsdServiceInfo);
                            deviceService.setContactInfo(fromTopic);
                            servicesList.add(deviceService);
                        }
                    }

                }
                else{
                    Log.d(TAG,"Device id not present in service message. Skipping..");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            //Anyways let it
            // continue
        }
        return servicesList;
    }

    /**
     * Example: ("lamp1", "relay", "SWITCH", "MOBILE") yields an object with MSG_TYPE GET_REQUEST,
     * DEVICE_ID lamp1 and FROM_DEVICE MOBILE, plus a SERVICES array holding one entry with
     * SERVICE_NAME relay and SERVICE_TYPE SWITCH. On failure the partly built object is still
     * serialized.
     */
    public static  String formGetRequest(String deviceID,String serviceName,
                                              String serviceType,String fromDeviceID){
        JSONObject requestObject = new  JSONObject();
        try {
            requestObject.put(MSG_TYPE_TAG,MESSAGE_TYPE_GET_REQUEST);
            requestObject.put(DEVICE_ID_TAG,deviceID);
            requestObject.put(FROM_DEVICE_TAG,fromDeviceID);

            JSONObject serviceObject;
            JSONArray serviceArray = new JSONArray();
            serviceObject = new JSONObject();
            serviceObject.put(DeviceService.SERVICE_NAME_TAG,serviceName);
            serviceObject.put(DeviceService.SERVICE_TYPE_TAG,serviceType);
            serviceArray.put(serviceObject);
            requestObject.put(DeviceService.SERVICE_ARRAY_TAG,serviceArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestObject.toString();
    }

    /**
     * Same layout as formGetRequest, but MSG_TYPE is SET_REQUEST and stateAppender is called on
     * the service entry before it is added, so whatever it puts there, such as SERVICE_STATE, goes
     * out with the request. If stateAppender is null the NullPointerException is caught and the
     * request is returned without its SERVICES array.
     */
    public static String formSetRequest(String deviceID, String serviceName,
                                        String serviceType, String fromDeviceID,
                                        DeviceMessageInterface stateAppender) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(MSG_TYPE_TAG, MESSAGE_TYPE_SET_REQUEST);
            requestObject.put(DEVICE_ID_TAG, deviceID);
            requestObject.put(FROM_DEVICE_TAG, fromDeviceID);

            JSONObject serviceObject;
            JSONArray serviceArray = new JSONArray();
            serviceObject = new JSONObject();
            serviceObject.put(DeviceService.SERVICE_NAME_TAG, serviceName);
            serviceObject.put(DeviceService.SERVICE_TYPE_TAG, serviceType);
            stateAppender.appendServiceState(serviceObject);

            serviceArray.put(serviceObject);

            requestObject.put(DeviceService.SERVICE_ARRAY_TAG, serviceArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestObject.toString();
    }

    /**
     * Callback through which formSetRequest lets the caller add state fields to the single service
     * object.
     */
    public interface DeviceMessageInterface{
        void appendServiceState(JSONObject stateObject);
    }


    //Strings
    public static final String DEVICE_ID_TAG = "DEVICE_ID";
    /**
     * FROM_DEVICE names the sender of a request; the settings fragment passes MOBILE.
     */
    public static final String FROM_DEVICE_TAG = "FROM_DEVICE";
    public static final String MSG_TYPE_TAG = "MSG_TYPE";
    public static final String NH_TOPIC = "NH_TOPIC";
    public static final String MESSAGE_TYPE_GET_REQUEST="GET_REQUEST";
    public static final String MESSAGE_TYPE_SET_REQUEST = "SET_REQUEST";
    public static final String MESSAGE_TYPE_SET_RESPONSE = "SET_RESPONSE";
    public static final  String MESSAGE_TYPE_GET_RESPONSE = "GET_RESPONSE";
    public static final  String MESSAGE_TYPE_SERVICE_REPLY = "SERVICES_REPLY";
    public static final  String MESSAGE_TYPE_SERVICE_REQUEST="SERVICES_REQUEST";
    private static String TAG = "DEVICE_MESSAGE";
}
