// Start command under Robolectric, Android's host here: plays the host's part (Bluetooth on with
// the dosimeter stand-in in range, location granted with a position, a network up with the cloud
// stand-in on this machine), starts the app from its manifest's launcher entry, lets it run for the
// given seconds and writes a PNG of its screen. Arguments: seconds (default 20), PNG path.
package com.pririvex.radex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        // The run happens in Robolectric's sandbox, which has classes of its own: it reads its
        // arguments from system properties.
        System.setProperty("launcher.seconds", args.length > 0 ? args[0] : "20");
        System.setProperty("launcher.screen", new File(args.length > 1 ? args[1] : "screen.png").getAbsolutePath());
        CloudService cloud = CloudService.start(0);
        System.setProperty("radex.cloud.host", cloud.url());
        Result result = JUnitCore.runClasses(Run.class);
        cloud.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            Host.grantLocation(50.4501, 30.5234);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            try (Dosimeter dosimeter = new Dosimeter("00:11:22:33:44:55", "RD1212", "RD1212",
                    new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, 0}, 15)) {
                dosimeter.inRange(true);
                Application application = RuntimeEnvironment.getApplication();
                Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
                Class<? extends Activity> launcher =
                        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
                long seconds = Long.getLong("launcher.seconds");
                for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                System.out.println("Screen: " + Host.screenshot(activity, new File(System.getProperty("launcher.screen"))));
            }
        }
    }
}
