package com.studio.chesss;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the game as its user would, with MainActivity under Robolectric: waits for the main
 * menu, prints its buttons and saves the screen to target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameTest.await("main menu", () -> UI.menu_form.runing && UI.menu_form.shown);
        Bitmap screen = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
        a.view.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Главное меню: [" + String.join(" ", UI.menu_form.btns[0].text) + "], экран в target/screen.png");
    }
}
