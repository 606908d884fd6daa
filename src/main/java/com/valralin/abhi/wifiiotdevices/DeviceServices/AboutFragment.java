/*
 * Builds the about screen by inflating its layout, rendering a short justified HTML paragraph
 * about the app into a WebView, and filling two text views with a contact name line and a contact
 * email line.
 */
package com.valralin.abhi.wifiiotdevices.DeviceServices;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.R;

public class AboutFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.about_fragment_layout, container,false);
        WebView about = (WebView) view.findViewById(R.id.about_content);
        String aboutcontent = "<html><body><p align=\"justify\">";
        aboutcontent += "This application enables users to control open-source wifi devices, connected to local wifi network.";
        aboutcontent += " The open-source hardware is based on esp8266. Contact at following address for hardware and firmware: ";
        aboutcontent += "</p></body></html>";
        // The string is built piece by piece so the closing tags come last, and loadData then
        // renders it as the whole page with the given MIME type and encoding.
        about.loadData(aboutcontent,"text/html","utf-8");

        TextView contactname = (TextView) view.findViewById(R.id.contact_name);
        contactname.setText("Name: Jane Doe");

        TextView contactemail = (TextView) view.findViewById(R.id.contact_email);
        contactemail.setText("Email: jane.doe@mail.example");
        return view;
    }
}
