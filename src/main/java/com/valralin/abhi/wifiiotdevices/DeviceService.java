/*
 * Abstract base for one named service on a device, such as a switch or timer. It holds the
 * service's identity, a last-known state string and two ways to reach it: an NsdServiceInfo for
 * local discovery and an MQTT topic string. Subclasses supply the UI via getFragment and getView,
 * while update refreshes the state from a GET_RESPONSE matched on service name and type.
 */
package com.valralin.abhi.wifiiotdevices;

import android.net.nsd.NsdServiceInfo;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceService {
    private String deviceName;
    private String serviceName;
    private String serviceType;
    private String serviceState;

    /**
     * Contact info is set after construction through the overloaded setContactInfo; either may
     * stay null.
     */
    private NsdServiceInfo localContactInfo;
    private String topic;

    public void setServiceState(String serviceState) {
        this.serviceState = serviceState;
    }

    public void setContactInfo(String mqttTopic){
        this.topic = mqttTopic;
    }

    public void setContactInfo(NsdServiceInfo info){
        this.localContactInfo = info;
    }

    public void setState(String state){
        this.serviceState = state;
    }

    public String getDeviceID(){
        return this.deviceName;
    }

    public String getServiceName(){
        return this.serviceName;
    }

    public String getServiceType(){
        return this.serviceType;
    }

    public String getServiceState(){
        return this.serviceState;
    }

    public NsdServiceInfo getLocalContactInfo(){
        return this.localContactInfo;
    }

    public String getMqttTopic(){
        return this.topic;
    }

    public DeviceService(String deviceName,String serviceName,String serviceType)
    {
        this.deviceName = deviceName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }


    public abstract DialogFragment getFragment();
    public abstract void getView(View parentView);
    /**
     * Only GET_RESPONSE messages are used. Every entry whose name and type both equal this
     * service's sets the state, so with duplicate entries the last one wins. The device ID in the
     * message is not checked, and bad JSON or a missing key is printed and leaves the state as
     * last set.
     */
    public void update(String stringResponse){
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject(stringResponse);
            if(rootObject.getString(DeviceMessage.MSG_TYPE_TAG).equals(DeviceMessage.MESSAGE_TYPE_GET_RESPONSE)){
                JSONArray servicesArray = rootObject.getJSONArray(DeviceService.SERVICE_ARRAY_TAG);
                for (int i=0;i<servicesArray.length();i++) {
                    JSONObject service = servicesArray.getJSONObject(i);
                    if(service.getString(DeviceService.SERVICE_NAME_TAG).equals(this.getServiceName())&&
                            service.getString(DeviceService.SERVICE_TYPE_TAG).equals(this.getServiceType())){
                        Log.d(TAG,"Updating service state to "+service.getString(SERVICE_STATE_TAG));
                        this.setState(service.getString(SERVICE_STATE_TAG));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public DialogFragment getDeviceServiceDialogFragment(){
        return null;
    }

    //Strings
    public static final String SERVICE_ARRAY_TAG = "SERVICES";
    public static final String SERVICE_NAME_TAG = "SERVICE_NAME";
    public static final String SERVICE_TYPE_TAG = "SERVICE_TYPE";
    public static final String SERVICE_STATE_TAG = "SERVICE_STATE";

    //Service types
    public static final String SERVICE_TYPE_SWITCH = "SWITCH";
    public static final String SERVICE_TYPE_TIMER = "TIMER";
    public static final String SERVICE_TYPE_LIGHT_DIMMER = "DIMMER";
    /**
     * Both dimmer constants hold DIMMER, so a type string alone cannot tell light and fan dimmers
     * apart.
     */
    public static final String SERVICE_TYPE_FAN_DIMMER = "DIMMER";
    public static final String SERVICE_TYPE_DEVICE_SETTING = "DEVICE_SETTING";

    private static final String TAG = "DEVICE_SERVICE";
}
