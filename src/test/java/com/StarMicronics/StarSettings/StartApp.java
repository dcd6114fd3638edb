/*
 * Launches MainActivity from a launcher intent and polls the main looper until the list has filled
 * or 20 seconds have passed. It then prints each printer entry and draws the window into a PNG.
 * The printers are plugged in before launch and unplugged after the activity is destroyed, and the
 * pass condition is checked last.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import printer.bluetooth.SimulatedPrinter;

/**
 * Starts the app as Android would, with stand-in printers from stubs/ plugged in: Robolectric
 * plays Android. Prints what the main screen lists and saves the screen to target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Four printers: a desktop model, a portable model and an SM-L on Bluetooth, plus a LAN
        // printer.
        SimulatedPrinter[] printers = {
                new SimulatedPrinter("BT:Star Micronics", "00:12:F3:1A:2B:3C", "TSP650II", "1.0"),
                new SimulatedPrinter("BT:SM-S210i", "00:15:0E:4D:5E:6F", "SM-S210i", "3.1"),
                new SimulatedPrinter("BT:SM-L200", "00:11:62:7A:8B:9C", "SM-L200", "1.0"),
                new SimulatedPrinter("TCP:127.0.0.1", "00:11:62:0D:0E:0F", "TSP650II", "1.0")};
        for (SimulatedPrinter printer : printers) {
            printer.plug();
        }
        // The launcher intent names MainActivity explicitly, so the activity starts the way a
        // launcher would start it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.StarMicronics.StarSettings", MainActivity.class.getName());
        // setup runs the activity through its start-up lifecycle, so its views exist and are laid
        // out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ListView list = controller.get().findViewById(R.id.listView_securitySettings);
        long deadline = System.currentTimeMillis() + 20000;
        // The adapter count includes the header and the footer, hence the 2 added to the number of
        // printers; the wait ends early once all four are listed.
        while (list.getAdapter().getCount() < 2 + printers.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            // Work posted to the main looper only runs when the looper is idled, so each poll
            // idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        int listed = 0;
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Positions with a null item are not counted, so only printer entries reach the
            // output.
            if (list.getItemAtPosition(position) != null) {
                System.out.println(list.getItemAtPosition(position));
                listed++;
            }
        }
        View screen = controller.get().getWindow().getDecorView();
        // Native graphics mode lets the decor view draw real pixels into the ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity goes through the rest of its lifecycle before the printers are unplugged.
        controller.pause().stop().destroy();
        for (SimulatedPrinter printer : printers) {
            printer.unplug();
        }
        // The check comes last, so the screenshot and cleanup happen even when nothing was listed.
        assertTrue("no printer listed", listed > 0);
    }
}
