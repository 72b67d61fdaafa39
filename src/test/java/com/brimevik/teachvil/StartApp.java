package com.brimevik.teachvil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start launcher (README): does the host's part under Robolectric, starts the content server
 * stand-in, shows MainActivity, prints what the screen shows and saves it as target/screen.png.
 * Not a test: surefire runs it only when named (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            MainActivity activity = Host.start();
            Thread.sleep(1500);
            Host.idle();

            System.out.println("== " + Host.title(activity));
            for (String row : Host.rows(activity)) {
                System.out.println("  " + row);
            }

            View screen = activity.getWindow().getDecorView();
            // Layout gives the decor view its size; createBitmap throws on a width or height of 0.
            screen.requestLayout();
            Host.idle();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path: run from the project folder, where target already exists.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            // Frees ports 80 and 443 even when starting the activity fails.
            server.stop();
        }
    }
}
