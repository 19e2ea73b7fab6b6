/*
 * Native graphics mode makes the drawn decor view a real bitmap, and the fixed qualifiers give
 * every run the same screen size and density. The output goes to standard out and to a file for a
 * person to inspect, and nothing is asserted.
 */
package app.forum.topic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs MainActivity against the forum stand-in, prints the texts of
 * its first screen and saves a screenshot of it (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ForumTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for any browse row makes the capture show the loaded forums rather than an empty
        // list.
        waitFor(() -> !ForumBrowseTest.shownRows(activity).isEmpty());
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen: " + texts(screen));
        // Sized to the decor view after layout; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compressing fails; the target directory has
        // to exist already.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
