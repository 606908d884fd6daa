/*
 * Hosts one fragment container and swaps the screen shown in it. On first creation it shows the
 * devices list. After that the options menu picks the devices, Wi-Fi settings or About screen.
 * Each switch builds a new fragment and replaces whatever the container holds, with no back stack
 * entry, so no fragment instance is reused.
 */
package com.valralin.abhi.wifiiotdevices;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.valralin.abhi.wifiiotdevices.DeviceServices.AboutFragment;

/**
 * The start: opens on the devices screen, and the action bar's menu switches among the devices,
 * Wi-Fi settings and About screens in one container.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment that was shown, and calling showFragment here would reset the screen to the
        // devices list.
        if (savedInstanceState == null)
            showFragment(new LocalDevicesFragment());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_devices:
                showFragment(new LocalDevicesFragment());
                return true;
            case R.id.menu_wifi_settings:
                showFragment(new WifiSettingsFragment());
                return true;
            case R.id.menu_about:
                showFragment(new AboutFragment());
                return true;
            default:
                // Ids not handled above go to the framework's default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    void showFragment(Fragment fragment) {
        // replace removes the fragment currently in the container. commit only schedules the
        // transaction, so the new fragment is present after the main looper runs, which is why the
        // tests idle it before looking.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
