// Stand-in (stubs/): the phone's start of the app, played by Robolectric.
package com.dalvovex.android.filllight.standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a phone would (Robolectric stands in for the phone): the
 * manifest's launcher activity, its intro, then the screen that the intro opens, with two
 * stand-in lights; saves a screenshot of the main screen and prints what it shows.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        idle(2500);
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("intro finished: " + intro.isFinishing() + ", opens " + next.getComponent().getShortClassName());
        // A phone would start this activity itself from the intro. Here it is built from the
        // intent that the shadow recorded, because Robolectric does not start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(500);

        StandInLight[] lights = {new StandInLight("D0:01:00:00:00:01", "Lamp A", -50),
                new StandInLight("D0:01:00:00:00:02", "Lamp B", -80)};
        if (shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).getLeScanCallbacks().isEmpty())
            main.mHomeActivity.getView().findViewById(com.dalvovex.android.filllight.R.id.signal_search).performClick();
        for (StandInLight light : lights)
            light.advertise();
        idle(500);
        CubeView first = main.mHomeActivity.list.get(0);
        first.onSingleTapConfirmed(null);
        idle(2000);
        first.onDoubleTap(null);
        idle(3000);

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot of the main screen: " + file.getAbsolutePath());
        for (StandInLight light : lights)
            System.out.println("light " + light.name + ": connected=" + light.isConnected() + " on=" + light.on
                    + " brightness=" + light.bright + " temperature=" + light.temper);
        for (CubeView cube : main.mHomeActivity.list)
            System.out.println("cube on screen: " + cube.getName() + " state=" + cube.getState());
        System.out.println("screen shows: " + texts(root));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String texts(View v) {
        if (!v.isShown())
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().length() > 0 ? "[" + ((TextView) v).getText() + "] " : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
