/*
 * Represents one discovered device identified by its name, carrying an NsdServiceInfo and two
 * flags that callers set as discovery and service lookup progress. The static findDeviceById lets
 * message parsing map a device ID from a reply back to the matching entry in a caller's list.
 */
package com.valralin.abhi.wifiiotdevices;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayList;

public class Device {
    private String deviceName;

    NsdServiceInfo serviceInfo;
    boolean resolved = false;

    public String getDeviceName() {
        return deviceName;
    }

    public NsdServiceInfo getServiceInfo() {
        return serviceInfo;
    }


    boolean servicesResolved = false;

    public boolean isResolved() {
        return resolved;
    }


    public boolean isServicesResolved() {
        return servicesResolved;
    }

    public Device(String name) {
        deviceName = name;
    }

    public void setServiceInfo(NsdServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setServicesResolved(boolean flag) {
        this.servicesResolved = flag;
    }

    /**
     * Scans the list in order and returns the first device whose name exactly equals deviceId, or
     * null when the list is empty or no name matches, so callers must check for null.
     */
    public static Device findDeviceById(String deviceId, ArrayList<Device> deviceArrayList) {
        Log.d(TAG,"Searching for device: "+deviceId);
        Device returnDevice = null;
        for (Device dev : deviceArrayList) {
            if (dev.getDeviceName().equals(deviceId)) {
                returnDevice = dev;
                break;
            }
        }
        return returnDevice;
    }

    private static final String TAG="DEVICE";
}
