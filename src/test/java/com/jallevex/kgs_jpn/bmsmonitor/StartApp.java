package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, {@code mvn -q -B test -Dtest=StartApp}: runs the app as Android starts it (the
 * Application from the manifest, then the activity the manifest names MAIN/LAUNCHER, found through
 * the launch intent as a launcher finds it) with Bluetooth on and the permissions a user grants, and
 * prints its screen. The tests start the app with {@link #launch()} too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // A new process reads its settings from the files
        ApplicationSettings.m_instance = null;
        // Permissions and Bluetooth are set before launch() because setup() takes the activity
        // through create, start and resume, and anything the app checks in those steps sees them
        // already in place.
        TestSupport.grantAppPermissions();
        TestSupport.bluetoothOn();
        Activity main = launch().get();
        System.out.println(screen(main));
        assertTrue(main.getApplication() instanceof Globals);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
    }

    /** Starts the activity of the launch intent, as a launcher does. */
    public static ActivityController<? extends Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest names no MAIN/LAUNCHER activity, and the next line then
        // fails on getComponent().
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup();
        }
        catch (ClassNotFoundException e) {
            // A manifest activity class that cannot be loaded fails the run instead of being
            // handled.
            throw new AssertionError(e);
        }
    }

    private static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Title: ").append(activity.getTitle());
        sb.append("\nStatus: ").append(((TextView)activity.findViewById(R.id.status_view)).getText());
        sb.append("\nButtons:");
        addButtons(activity.getWindow().getDecorView(), sb);
        // peek leaves the intent in place, so a test that launches and then reads the next started
        // screen still finds it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null)
            sb.append("\nOpens: ").append(next.getComponent().getShortClassName()).append(" ").append(next.getStringExtra("Title"));
        return sb.toString();
    }

    private static void addButtons(View view, StringBuilder sb) {
        // Hidden views are skipped with all their children, so only buttons a user could see are
        // listed.
        if (!view.isShown())
            return;
        if (view instanceof Button)
            sb.append("\n  [").append(((Button)view).getText().toString().replace('\n', ' ')).append("]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                addButtons(group.getChildAt(i), sb);
        }
    }
}
