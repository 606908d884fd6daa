package iot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valralin.abhi.wifiiotdevices.MainActivity;
import com.valralin.abhi.wifiiotdevices.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: runs MainActivity under Robolectric, the app's host here, with two
 * stand-in devices, prints the tiles that the devices screen shows and writes a screenshot to
 * target/devices-screen.png. README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try (StandInDevice first = new StandInDevice("iot-device-1", 0);
             StandInDevice second = new StandInDevice("iot-device-2", 0)) {
            first.announce();
            second.announce();
            MainActivity activity = AndroidHost.start(first, second);
            GridView grid = activity.findViewById(R.id.service_grid);
            AndroidHost.await(() -> AndroidHost.mdnsListenerHeard(first) && AndroidHost.mdnsListenerHeard(second));

            System.out.println("Devices screen:");
            for (int i = 0; i < grid.getCount(); i++) {
                View tile = grid.getAdapter().getView(i, null, grid);
                System.out.println("  " + ((TextView) tile.findViewById(R.id.service_description)).getText()
                        + " on " + ((TextView) tile.findViewById(R.id.device_id)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/devices-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/devices-screen.png");
        }
    }
}
