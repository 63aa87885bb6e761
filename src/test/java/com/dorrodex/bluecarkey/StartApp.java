/*
 * Launches the app to its home page with one car-key box named LYKEY-5A01 in range, then draws the
 * root view into a bitmap of the same size. It saves that bitmap as target/screen.png and prints
 * the file's path and every text found under the root.
 */
package com.dorrodex.bluecarkey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches BlueCarKey as a phone's launcher
 * does with one stand-in car-key box in range, goes to home as a user does (accepts the privacy page,
 * lets Bluetooth be turned on, allows the permissions it asks for), writes target/screen.png and
 * prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // This must run before the launch, so the box is already in range when the app starts.
        standin.CarKeyDevice.inRange("LYKEY-5A01");
        BlueCarKey activity = AppRunner.startToHome().get();
        // This gives posted work three rounds to settle, so the screen reflects the finished home
        // page and not a half-built one.
        AppRunner.idle(3);
        View root = AppRunner.root(activity);
        // The bitmap takes the root's laid-out size, so the root must already be measured; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : AppRunner.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
