package com.jallevex.kgs_jpn.bmsmonitor;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        Application app = TestSupport.grantAppPermissions();
        TestSupport.bluetoothOn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        System.out.println("TITLE " + a.getTitle() + " finishing=" + a.isFinishing());
        System.out.println("STATUS " + ((TextView) a.findViewById(R.id.status_view)).getText());
        ActivityController<MainMenuActivity> m = Robolectric.buildActivity(MainMenuActivity.class).setup();
        System.out.println("MENU " + m.get().getTitle());
    }
}
