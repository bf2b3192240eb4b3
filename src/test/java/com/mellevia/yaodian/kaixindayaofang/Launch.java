/*
 * Gives the Robolectric tests one way to launch the app's launcher activity, advance its main
 * looper, reach the local web server and search view trees. Tests call server before anything that
 * talks HTTP. They poll with until because replies come over a real socket, while the looper runs
 * only when told.
 */
package com.mellevia.yaodian.kaixindayaofang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.PharmacyServer;

/** Test helper: starts the app as the launcher does, and runs its main looper. */
public class Launch {

    private static PharmacyServer server;

    /** Starts the web server stand-in once for the whole run. */
    public static void server() throws IOException {
        // The server is static and kept across tests, so later calls reuse it; stopServer is the
        // only way to drop it.
        if (server == null) {
            server = new PharmacyServer(PharmacyServer.PORT);
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launcher(String id) throws Exception {
        // Uses the launch intent the package manager gives for this app, so the test starts
        // whichever activity the manifest marks as launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (id != null) {
            // The extra is added only for a non-null id; MeterTest passes 5 and expects
            // member_id=5 in the record page address.
            intent.putExtra("id", id);
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before the test looks at them.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** How many Bluetooth LE scans the app has running. */
    public static int scans(Activity activity) {
        // Counts the callbacks still registered on the shadow scanner, so a started scan counts as
        // one until stopScan removes it.
        return shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    public static void idle(long ms) {
        // Advances the looper's clock by ms and runs everything due, including delayed posts such
        // as the five-second scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for the HTTP replies of the web server stand-in. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 20 ms, about four seconds, without failing; the caller's
        // own assertion then reports the timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The views of a type under root, in layout order. */
    public static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Depth-first, root before its children, so the first Button found in a dialog is the
        // first one in layout order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts shown under root, one line each. */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.append(view.getText()).append('\n');
            }
        }
        return texts.toString();
    }
}
