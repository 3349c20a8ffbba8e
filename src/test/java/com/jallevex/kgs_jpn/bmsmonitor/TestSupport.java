package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What a user and the phone give the app before it runs: the permissions it asks for, and Bluetooth on. */
public class TestSupport {
    public static Application grantAppPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Grants every permission the manifest requests, as if the user had accepted each
            // prompt.
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return app;
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void idle() {
        // Runs what the app has posted to the main looper and is due, so its handlers take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app starts from an activity, once the device's action has reached it (cls null: any). */
    public static Intent next(Activity from, Class<?> cls) {
        // A one-element array, because the lambda can only capture an effectively final local and
        // has to hand the intent out.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it; calling it
        // again would give the following screen instead.
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (cls != null)
            assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** A number attribute of a message the app sent to the device. */
    public static int number(String message, String attribute) {
        // The leading space keeps a name from matching the end of a longer one. For example,
        // number("<cursor pos=\"-3\"/>", "pos") gives -3. Only integers match, and a missing
        // attribute fails with the whole message.
        Matcher m = Pattern.compile(" " + attribute + "=\"(-?\\d+)\"").matcher(message);
        assertTrue(message, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The screens a test starts; at its end those still open close, the last opened first. */
    public static class Screens {
        private final List<ActivityController<?>> m_started = new ArrayList<>();

        public <T extends Activity> ActivityController<T> add(ActivityController<T> c) {
            m_started.add(c);
            return c;
        }

        /** The screen of the intent, created, started and resumed. */
        public <T extends Activity> ActivityController<T> start(Intent intent) {
            try {
                @SuppressWarnings("unchecked")
                Class<T> cls = (Class<T>)Class.forName(intent.getComponent().getClassName());
                return add(Robolectric.buildActivity(cls, intent).setup());
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        public <T extends Activity> T start(Class<T> cls, Intent intent) {
            return add(Robolectric.buildActivity(cls, intent).setup()).get();
        }

        public ActivityController<?> controller(Activity a) {
            for (ActivityController<?> c : m_started)
                if (c.get() == a)
                    return c;
            // Only screens added to this list can be found; any other activity fails the test.
            throw new AssertionError(a);
        }

        public void closeAll() {
            // Closes in reverse order, so a screen closes before the one that opened it. Screens a
            // test has already destroyed itself are skipped.
            for (int i = m_started.size() - 1; i >= 0; i--)
                if (!m_started.get(i).get().isDestroyed())
                    m_started.get(i).pause().stop().destroy();
        }
    }
}
