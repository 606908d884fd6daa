/*
 * Checks MainActivity's screen switching through the options menu, and the content of the About
 * screen. Fragment transactions are committed asynchronously, so shown idles the main looper
 * before reading which fragment fills the container.
 */
package com.valralin.abhi.wifiiotdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.DeviceServices.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment shown(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void opensOnDevicesAndMenuSwitchesScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A fresh start shows the devices screen with no menu click.
        assertTrue(shown(activity) instanceof LocalDevicesFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_wifi_settings);
        assertTrue(shown(activity) instanceof WifiSettingsFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(shown(activity) instanceof AboutFragment);
        // Going back to devices builds a new LocalDevicesFragment rather than restoring the
        // earlier one.
        shadowOf(activity).clickMenuItem(R.id.menu_devices);
        assertTrue(shown(activity) instanceof LocalDevicesFragment);
    }

    @Test
    public void aboutShowsDescriptionAndContact() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        shown(activity);

        WebView about = activity.findViewById(R.id.about_content);
        // The About text is loaded into a WebView as HTML data, not from a URL, and only one
        // phrase of it is checked.
        assertTrue(shadowOf(about).getLastLoadData().data.contains("control open-source wifi devices"));
        assertEquals("text/html", shadowOf(about).getLastLoadData().mimeType);
        // The contact text views carry their Name: and Email: prefixes in the text itself.
        assertEquals("Name: Jane Doe", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Email: jane.doe@mail.example", ((TextView) activity.findViewById(R.id.contact_email)).getText().toString());
    }
}
