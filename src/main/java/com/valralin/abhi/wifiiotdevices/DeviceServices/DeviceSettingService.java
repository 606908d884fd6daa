/*
 * Represents a device-settings service with two jobs. It fills a grid cell with a settings icon,
 * the service name and the device ID. It also creates a settings dialog whose arguments carry the
 * service name, the device ID and, when known, the device's host and port. getView and getFragment
 * are independent of each other, and each reads the inherited service state at the moment it is
 * called.
 */
package com.valralin.abhi.wifiiotdevices.DeviceServices;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceService;
import com.valralin.abhi.wifiiotdevices.DeviceSettingsFragment;
import com.valralin.abhi.wifiiotdevices.R;

public class DeviceSettingService extends DeviceService {
    private final static String TAG = "DEVICE_SETTING_SERVICE";
    public DeviceSettingService(String deviceName, String serviceName, String serviceType) {
        super(deviceName, serviceName, serviceType);
    }

    @Override
    public void getView(View view) {
        deviceSettingGetView(view);
    }

    @Override
    public DialogFragment getFragment() {
        // The bundle keys SERVICE_NAME, ADDRESS, PORT and DEVICE_ID must match what the settings
        // dialog reads; the switch and timer services use other key names for the same values.
        DialogFragment fragment = new DeviceSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("SERVICE_NAME",getServiceName());
        // A device that was not found here has no contact info, so the dialog gets no address.
        if(getLocalContactInfo() != null) {
            bundle.putString("ADDRESS",getLocalContactInfo().getHost().toString());
            bundle.putInt("PORT", getLocalContactInfo().getPort());
        }
        bundle.putString("DEVICE_ID",getDeviceID());

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Expects the cell to hold grid_image, service_description and device_id; if any is missing,
     * findViewById returns null and the setter call on it throws.
     */
    private void deviceSettingGetView(View view){
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_image);
        TextView textView = (TextView) view.findViewById(R.id.service_description);
        TextView deviceidTextView = (TextView) view.findViewById(R.id.device_id);
        deviceidTextView.setText(getDeviceID());

        imageView.setImageResource(R.mipmap.setting);
        textView.setText(getServiceName());
    }

}
