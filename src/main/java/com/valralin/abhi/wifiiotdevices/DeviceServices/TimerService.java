/*
 * Represents a timer service whose grid cell shows a watch icon, the service name and the device
 * ID. Its dialog is a TimerDialogFragment given the service name, the device ID and, when the
 * device has local contact info, its host and port.
 */
package com.valralin.abhi.wifiiotdevices.DeviceServices;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceService;
import com.valralin.abhi.wifiiotdevices.R;
import com.valralin.abhi.wifiiotdevices.TimerDialogFragment;

public class TimerService extends DeviceService {
    public TimerService(String deviceName, String serviceName, String serviceType) {
        super(deviceName, serviceName,serviceType);
    }

    @Override
    public void getView(View view) {
        timer_getView(view);
    }

    @Override
    public DialogFragment getFragment() {
        DialogFragment timerDialogFragment = new TimerDialogFragment();
        Bundle bundle = new Bundle();
        // The key prefixes are mixed: SERVICE_NAME and DEVICE_ID match the settings service, but
        // the address and port use SERVICE_ADDRESS and SERVICE_PORT, so the timer dialog must read
        // exactly these names.
        bundle.putString("SERVICE_NAME",getServiceName());
        // A device that was not found here has no contact info, so the dialog gets no address.
        if(getLocalContactInfo() != null) {
            bundle.putString("SERVICE_ADDRESS",getLocalContactInfo().getHost().toString());
            bundle.putInt("SERVICE_PORT",getLocalContactInfo().getPort());
        }
        bundle.putString("DEVICE_ID",getDeviceID());
        timerDialogFragment.setArguments(bundle);
        return timerDialogFragment;
    }

    /**
     * Uses the same cell layout as the other services, and the watch icon is what marks the cell
     * as a timer.
     */
    private void timer_getView(View view){
        ImageView timerimage = (ImageView) view.findViewById(R.id.grid_image);

        TextView deviceidTextView = (TextView) view.findViewById(R.id.device_id);
        deviceidTextView.setText(getDeviceID());

        TextView timerText = (TextView) view.findViewById(R.id.service_description);
        timerimage.setImageResource(R.mipmap.watch);
        timerText.setText(getServiceName());
    }
}
