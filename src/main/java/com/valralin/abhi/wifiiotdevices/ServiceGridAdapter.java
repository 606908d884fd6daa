/*
 * Feeds a grid with DeviceService items. getCount reports the size of the list, and getView
 * inflates device_layout only when it isn't given a recycled view, then lets the item fill that
 * view itself. updateDataSet swaps in a new list by reference.
 */
package com.valralin.abhi.wifiiotdevices;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ServiceGridAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to the list show up on the next getCount or
     * getView.
     */
    private ArrayList<DeviceService> services;
    private Context context;
    public static final String TAG = "SERVICE_ADAPTER";
    public ServiceGridAdapter(Context context, ArrayList<DeviceService> items) {
        this.context = context;
        this.services = items;
    }

    @Override
    public int getCount() {
        Log.d(TAG,"getCount called. Returning : " + services.size());
        return services.size();
    }

    @Override
    public Object getItem(int i) {
        Log.d(TAG,"getItem called.. ");
        services.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        Log.d(TAG,"getItem called.. ");
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Log.d(TAG,"get View called.. ");
        DeviceService service = services.get(i);
        // A recycled view is reused as-is, so DeviceService.getView must overwrite every field it
        // shows.
        if(view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.device_layout, null );
        }
        service.getView(view);
        return view;
    }

    public void updateDataSet(ArrayList<DeviceService> dataSet) {
        Log.d(TAG,"UpdateData called");
        // Only the reference changes; the grid shows the new items after the view asks the adapter
        // again.
        this.services = dataSet;
        Log.d(TAG,"Count = " + services.size());
    }
}
