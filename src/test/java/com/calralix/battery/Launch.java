/*
 * Runs the app once end to end: it prepares the Bluetooth device and the two servers, opens the
 * first screen, and leaves its texts and a screenshot for a person to inspect. Native graphics
 * mode and the 360x640 dp xhdpi qualifiers make the drawn bitmap a real rendering at a fixed size.
 * Only the FTP server is stopped at the end.
 */
package com.calralix.battery;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calralix.battery.screen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.Battery;
import standin.Servers;

/**
 * The start (README): does the host's part - BLE on, the battery stand-in in reach, the FTP and
 * NTP servers up - then launches MainActivity, runs the main looper a few seconds, prints the
 * visible texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        // The battery has to be bonded and advertising before setupActivity, which runs create,
        // start and resume in one call.
        new Battery("GB2000-A1B2", "C0:11:22:33:44:55").bondAndAdvertise(RuntimeEnvironment.getApplication());
        Servers.startFtp();
        Servers.startNtp();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Three seconds of looper time let the first screen finish its startup work before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. At xhdpi's factor of 2, a 360x640 dp
        // screen is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        Servers.stopFtp();
    }

    private static void printTexts(View view) {
        // isShown requires the view and all its ancestors to be visible, so text inside hidden
        // groups is skipped.
        if (view instanceof TextView && view.isShown())
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
