/*
 * Starts MainActivity under Robolectric on a 360 by 640 dp xxhdpi screen, prints the visible texts
 * through MainActivityTest.texts and writes a PNG of the window to target/desktop.png. Native
 * graphics mode makes draw render real pixels into the bitmap. The target directory must already
 * exist, or the output file cannot be opened.
 */
package com.example.oldmanphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric plays the host, starting MainActivity as the launcher
 * would, then prints what the desktop shows and saves a picture of it to target/desktop.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DesktopStart {
    @Test
    public void start() throws Exception {
        // Reset so the desktop draws its clock for the current minute.
        app.calc.ui.DesktopFragment.lastMinute = -1;
        MainActivity desktop = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted layout and fragment work so the decor view has its size before the bitmap is
        // made.
        ShadowLooper.idleMainLooper();
        View root = desktop.getWindow().getDecorView();
        System.out.println("Desktop shows: " + MainActivityTest.texts(root, new java.util.ArrayList<String>()));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/desktop.png")) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/desktop.png");
    }
}
