/*
 * Order matters here. The server and the meter's Bluetooth shadows are ready before the launch.
 * The meter comes into range only after a first idle, since comeIntoRange reports only to scan
 * callbacks the app has already registered, and the second idle lets the link and its first
 * exchanges run. Native graphics mode makes draw produce real pixels, and target/ must already
 * exist or FileOutputStream throws.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mellevia.yaodian.kaixindayaofang.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.MeterStandIn;

/**
 * Starts the app under Robolectric, its host here, from the manifest's launcher intent, with the
 * web server stand-in running and the meter stand-in in range; prints the texts on screen and
 * writes target/start.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Launch.server();
        MeterStandIn meter = new MeterStandIn(85);
        Activity activity = Launch.launcher(null).get();
        Launch.idle(1000);
        meter.comeIntoRange();
        Launch.idle(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== on screen\n" + Launch.texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
        Launch.stopServer();
    }
}
