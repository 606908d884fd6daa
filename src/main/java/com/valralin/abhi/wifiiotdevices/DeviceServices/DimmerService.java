/*
 * Represents a dimmer service whose grid cell shows a dimmer icon and the service name, while its
 * dialog is a plain DialogFragment created with no arguments, so it carries no service name,
 * address or device ID.
 */
package com.valralin.abhi.wifiiotdevices.DeviceServices;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceService;
import com.valralin.abhi.wifiiotdevices.R;

public class DimmerService extends DeviceService  {

    public DimmerService(String deviceName, String serviceName, String serviceType) {
        super(deviceName, serviceName, serviceType);
    }

    @Override
    public void getView(View view) {
        dimmer_getView(view);
    }

    @Override
    public DialogFragment getFragment() {
        DialogFragment dimmerDialogFragment = new DialogFragment();
        return dimmerDialogFragment;
    }

    /**
     * Unlike the settings, switch and timer cell fillers, this one leaves the cell's device_id
     * view untouched.
     */
    private void dimmer_getView(View view){
        ImageView dimmerimage = (ImageView) view.findViewById(R.id.grid_image);
        TextView dimmerText = (TextView) view.findViewById(R.id.service_description);
        dimmerimage.setImageResource(R.drawable.dimmer);
        dimmerText.setText(getServiceName());
    }
}
