/*
 * Runs the app once as a Robolectric JUnit test to produce a picture of its first screen: the
 * server fields are set, MainActivity is built and brought to resumed, pending main-thread work is
 * drained, and the decor view is drawn into a bitmap that is saved as PNG.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.tool.RestrictionImage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ChatbotServer;
import stubs.VisionServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start on a machine without Android: MainActivity in Robolectric, with the stand-in Vision
 * and chatbot servers on loopback; saves a screenshot of what it shows and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        VisionServer vision = new VisionServer();
        ChatbotServer chatbot = new ChatbotServer();
        // These static addresses are set before the activity is built, so whatever it starts
        // during setup already uses the local VisionServer and ChatbotServer.
        RestrictionImage.rootUrl = vision.rootUrl();
        TaiwaSocket.host = chatbot.host();
        TaiwaSocket.port = chatbot.port();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w411dp-h731dp qualifiers fix.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory; if there is no target folder
        // there, the stream cannot be opened and the test fails.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        vision.stop();
        chatbot.stop();
    }
}
