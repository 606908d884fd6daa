/*
 * Represents a switch service. Its grid cell shows the app logo, the switch name and the device
 * ID. Its dialog is a SwitchDialogFragment whose arguments carry the switch name, the device ID
 * and, when the device has local contact info, its host and port. The constructor passes the
 * switch name through as the inherited service name, which is why getServiceName returns it.
 */
package com.valralin.abhi.wifiiotdevices.DeviceServices;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceService;
import com.valralin.abhi.wifiiotdevices.R;
import com.valralin.abhi.wifiiotdevices.SwitchDialogFragment;

public class SwitchService extends DeviceService {
    private final static String TAG = "SWITCH_SERVICE";
    public SwitchService(String deviceName, String switchName, String serviceType) {
        super(deviceName,switchName,serviceType);
    }

    @Override
    public void getView(View view) {
        switch_getView(view);
    }

    @Override
    public DialogFragment getFragment() {
        SwitchDialogFragment switchDialogFragment = new SwitchDialogFragment();

        Bundle bundle = new Bundle();
        // Every key here carries a SWITCH_ prefix, and SwitchDialogFragment must read these exact
        // names or it receives nothing for them.
        bundle.putString("SWITCH_NAME",getServiceName());
        // A device that was not found here has no contact info, so the dialog gets no address.
        if(getLocalContactInfo() != null) {
            bundle.putString("SWITCH_ADDRESS",getLocalContactInfo().getHost().toString());
            bundle.putInt("SWITCH_PORT", getLocalContactInfo().getPort());
        }
        bundle.putString("SWITCH_DEVICE_ID",getDeviceID());

        switchDialogFragment.setArguments(bundle);
        return switchDialogFragment;
    }

    /**
     * Needs grid_image, service_description and device_id in the cell; a missing view comes back
     * null and the setter on it throws.
     */
    private void switch_getView(View view){
        ImageView switchimage = (ImageView) view.findViewById(R.id.grid_image);
        TextView switchText = (TextView) view.findViewById(R.id.service_description);
        TextView switchidTextView = (TextView) view.findViewById(R.id.device_id);
        switchidTextView.setText(getDeviceID());

        switchimage.setImageResource(R.mipmap.logo);
        switchText.setText(getServiceName());
    }
}
