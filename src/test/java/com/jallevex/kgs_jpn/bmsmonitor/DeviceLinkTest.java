package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;
import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity and the braille device: connecting, listening, reconnecting, the first start and the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class DeviceLinkTest {
    // Address of the main stub device. The device list shows each row as name, a newline, then
    // this address.
    private static final String ADDRESS = "00:11:22:33:44:55";
    // Every controller a test starts goes here so that tearDown can destroy whatever is still
    // alive.
    private final List<ActivityController<?>> m_started = new ArrayList<>();
    // Every stub is closed in tearDown, including those a test has already closed itself.
    private final List<BrailleDeviceStub> m_devices = new ArrayList<>();

    // newProcess runs first, so the settings made below are read from their files. The agreement
    // is marked accepted so that MainActivity opens no agreement page. userAgreementOnFirstUse
    // turns this back off.
    @Before
    public void setUp() {
        newProcess();
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(TestSupport.grantAppPermissions()).setUserAgreementAccepted(true);
    }

    @After
    public void tearDown() {
        // Some tests destroy their own activity (after a restart, for example). Only the ones
        // still alive are taken down here.
        for (ActivityController<?> c : m_started) {
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        // Both flags are reset so that the next test starts with the accessibility service and the
        // keyboard off.
        BmsAccessConnection.getInstance().setServiceState(false);
        BmsKeyboardConnection.getInstance().setServiceState(false);
        for (BrailleDeviceStub d : m_devices)
            d.close();
    }

    @Test
    public void closesWhenBluetoothIsOff() {
        // setUp switched Bluetooth on. It is switched off again before MainActivity starts,
        // because the check happens at start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = startMain();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.bluetooth_is_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAndConnect() {
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        MainActivity main = startMain();
        // The accessibility service and the keyboard of the app are running
        BmsAccessConnection.getInstance().setServiceState(true);
        BmsKeyboardConnection.getInstance().setServiceState(true);

        pickDevice(main, "BMS-Test\n" + ADDRESS);
        // Here the app opens the link and the stub accepts it. In the other tests the stub
        // connects to a listening app.
        assertTrue(bms.acceptAppConnection());
        waitUntil(() -> status(main).equals(main.getString(R.string.bt_connected_to, "BMS-Test")));
        assertTrue(shown(main, R.id.disconnect_group) && !shown(main, R.id.connect_group));

        // Collects the frames up to and including the closing Init state 0. That is why "Init 0"
        // ends the modes string below.
        List<Frame> frames = bms.framesUntil(f -> f.text().startsWith("<bmsMode cmd=\"Init\" state=\"0\""));
        assertEquals(START_REMOTE_TERMINAL, frames.get(0).main);
        assertEquals(QUERY_EXTERNAL_DISPLAY, frames.get(1).main);
        assertEquals("Init 1, TermVer 1, SpeechService 1, TextChat 1, Access 1, Keyboard 1, Init 0", modes(frames));
        assertTrue(modeText(frames, "TermVer").contains("message=\"1.0\""));
        // The key maps of the help/*.def assets
        String access = modeText(frames, "Access");
        // Each mode message carries the command of the first key in every .def file it uses.
        assertTrue(access.contains(firstCommand(main, "help/BmsAccessView.def")));
        assertTrue(access.contains(firstCommand(main, "help/BmsAccKeyboardView.def")));
        assertTrue(modeText(frames, "Keyboard").contains(firstCommand(main, "help/BmsKeyboardView.def")));

        // The 7 sent here is what m_bmsVersionKey must hold once the app has handled the ready
        // message.
        bms.sendReady("BMS 2.0", 7, 2);
        waitUntil(() -> ((Globals)main.getApplication()).m_bmsVersionKey == 7);
        assertEquals(main.getString(R.string.bms_connection_ready), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.button_bms_chat) && shown(main, R.id.button_bms_monitor));

        main.findViewById(R.id.button_disconnect_bms).performClick();
        waitUntil(() -> status(main).equals(main.getString(R.string.bt_not_connected)));
        assertFalse(bms.isLinked());
        assertTrue(shown(main, R.id.connect_group) && shown(main, R.id.button_connect_previous_bms));
    }

    @Test
    public void listenAndRefuseSecondLink() {
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        BrailleDeviceStub other = device("BMS-Other", "00:11:22:33:44:66");
        MainActivity main = startMain();

        assertTrue(bms.connectToApp());
        waitUntil(() -> status(main).equals(main.getString(R.string.bt_connected_to, "BMS-Test")));
        // The first device's setup must be finished before the second device links.
        bms.awaitFrame(f -> f.main == REMOTE_TERMINAL_COMMAND && f.text().contains("\"Init\" state=\"0\""));

        // A second device is told that another one is connected, and dropped 5 seconds later
        assertTrue(other.connectToApp());
        // The refused device still gets START_REMOTE_TERMINAL first. The message box comes after
        // it.
        assertEquals(START_REMOTE_TERMINAL, other.awaitFrame(f -> true).main);
        Frame box = other.awaitFrame(f -> true);
        assertTrue(box.text().contains("cmd=\"MessageBox\""));
        assertTrue(box.text().contains(main.getString(R.string.another_device_already_connected)));
        // It is still linked here, so the drop is delayed and not immediate.
        assertTrue(other.isLinked());
        // The main looper's clock is moved 5 seconds forward. This runs the timed drop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(other.isLinked());
        assertTrue(bms.isLinked());
        assertEquals(main.getString(R.string.bt_connected_to, "BMS-Test"), status(main));
    }

    @Test
    public void reconnectAndRegisteredDevices() {
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        ActivityController<MainActivity> first = launchMain();
        MainActivity main = first.get();
        Button accept = main.findViewById(R.id.button_accept_operation_from_device);
        // Only registered devices may operate the phone
        selectMenuItem(main, R.id.menu_acceptOperationFromRegisteredDevice);
        assertTrue(bms.connectToApp());
        waitUntil(() -> shown(main, R.id.disconnect_group));
        assertTrue(accept.isShown());

        // Not registered: the clipboard text and a file are ignored, and the device is told so when ready
        bms.send(CLIPBOARD_TEXT, 0, "refused".getBytes());
        // A name with no data chunks.
        bms.sendFileChunk(0, 0, "refused.txt");   // the name alone: an empty file
        bms.sendReady("BMS 2.0", 7, 0);
        waitUntil(() -> main.getString(R.string.bms_operation_disabled_ready).equals(ShadowToast.getTextOfLatestToast()));
        // String.valueOf keeps the check from throwing if getText returns null.
        assertNotEquals("refused", String.valueOf(new ClipOperation(main).getText()));
        assertFalse(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "refused.txt").exists());

        // Accepting registers the device. The button then offers the opposite action.
        accept.performClick();
        assertEquals(main.getString(R.string.button_deny_operation_from_device), accept.getText().toString());
        assertClipboardAccepted(main, bms, "accepted");

        // Restart: the app connects to the last device, which is still registered
        first.pause().stop().destroy();
        assertFalse(bms.isLinked());
        // After the restart, the last device and the registered devices come only from the
        // settings files.
        newProcess();
        MainActivity again = startMain();
        assertTrue(shown(again, R.id.button_connect_previous_bms));
        again.findViewById(R.id.button_connect_previous_bms).performClick();
        assertTrue(bms.acceptAppConnection());
        waitUntil(() -> status(again).equals(again.getString(R.string.bt_connected_to, "BMS-Test")));
        // The toast says "enabled" because the registration was kept across the restart.
        bms.sendReady("BMS 2.0", 7, 0);
        waitUntil(() -> again.getString(R.string.bms_operation_enabled_ready).equals(ShadowToast.getTextOfLatestToast()));
        assertClipboardAccepted(again, bms, "again");
    }

    @Test
    public void userAgreementOnFirstUse() {
        // setUp already created the settings instance.
        ApplicationSettings.getInstance(null).setUserAgreementAccepted(false);
        // Decline closes the app
        MainActivity main = startMain();
        WebViewActivity page = agreementPage(main);
        page.findViewById(R.id.button_diny).performClick();
        // Robolectric does not pass results between activities, so the page's result code is
        // delivered to main by hand.
        shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertTrue(main.isFinishing());

        // It is asked again; accept is remembered across a restart
        newProcess();
        main = startMain();
        page = agreementPage(main);
        page.findViewById(R.id.button_accept).performClick();
        shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertFalse(main.isFinishing());
        newProcess();
        main = startMain();
        // No activity is started, so the agreement page is not asked for again.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void helpAndLegalPages() {
        MainActivity main = startMain();
        ReadFromAssets assets = new ReadFromAssets(main);
        String about = assets.readText("help/AboutThisSoftware.txt");
        assertFalse(about.isEmpty());
        main.findViewById(R.id.button_about_this_program).performClick();
        TextViewActivity aboutPage = start(TextViewActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(text(aboutPage).contains(about));

        // Web pages from the assets while no device is connected
        int[] buttons = {R.id.button_users_manual, R.id.button_new_feature, R.id.button_user_agreement, R.id.button_privacy_policy};
        String[] pages = {"help/ApplicationManualV12-contents.html", "help/NewFeature.html", "help/UserAgreement.html", "help/PrivacyPolicy.html"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity page = start(WebViewActivity.class, intent);
            WebView web = page.findViewById(R.id.web_view);
            // Robolectric's WebView shadow records the URL that was loaded.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            assertFalse(assets.readText(pages[i]).isEmpty());
        }

        // Text pages while a device is connected without the access view
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        assertTrue(bms.connectToApp());
        waitUntil(() -> shown(main, R.id.disconnect_group));
        main.findViewById(R.id.button_privacy_policy).performClick();
        TextViewActivity policy = start(TextViewActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(assets.readText("help/PrivacyPolicy.txt"), text(policy));
    }

    @Test
    public void menuSettingsKeptAcrossRestart() {
        ActivityController<MainActivity> first = launchMain();
        // Each selection turns on an option that is off by default. The mute option is left alone
        // as a control.
        selectMenuItem(first.get(), R.id.menu_finish_on_disconnect);
        selectMenuItem(first.get(), R.id.menu_try_connect_on_boot);
        selectMenuItem(first.get(), R.id.accessview_scroll_left_right_arrows);
        first.pause().stop().destroy();

        newProcess();
        MainActivity main = startMain();
        Menu menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.menu_finish_on_disconnect).isChecked());
        assertTrue(menu.findItem(R.id.menu_try_connect_on_boot).isChecked());
        assertTrue(menu.findItem(R.id.accessview_scroll_left_right_arrows).isChecked());
        assertFalse(menu.findItem(R.id.menu_mute_on_connection).isChecked());
        // The setting is in effect: a lost link closes the main window
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        assertTrue(bms.connectToApp());
        waitUntil(() -> shown(main, R.id.disconnect_group));
        // Closing the stub drops the link. Because finish-on-disconnect is on, the main window
        // then closes.
        bms.close();
        waitUntil(main::isFinishing);
    }

    @Test
    public void linkFailsIsLostAndIsClosedByTheDevice() {
        MainActivity main = startMain();
        BMSMON_BluetoothService service = ((Globals)main.getApplication()).m_btService;
        // The service state is 1 after start. The steps below expect it back at 1 after a failed
        // or lost link, and at 0 after CLOSE_PORT.
        assertEquals(1, service.getState());

        // A paired device that is switched off: the connection fails and the app listens again
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No stub is made for this address, so nothing accepts the connection.
        BluetoothDevice off = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(off).setName("BMS-Off");
        shadowOf(adapter).setBondedDevices(Collections.singleton(off));
        pickDevice(main, "BMS-Off\n00:11:22:33:44:77");
        waitUntil(() -> main.getString(R.string.bt_service_connection_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.bt_not_connected), status(main));
        assertEquals(1, service.getState());

        // The device drops the link: the app reports it and listens again
        BrailleDeviceStub bms = device("BMS-Test", ADDRESS);
        assertTrue(bms.connectToApp());
        waitUntil(() -> shown(main, R.id.disconnect_group));
        bms.close();
        waitUntil(() -> main.getString(R.string.bt_service_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.bt_not_connected), status(main));
        assertTrue(shown(main, R.id.connect_group));
        assertEquals(1, service.getState());

        // The device connects again and asks the app to close the port: every link ends
        assertTrue(bms.connectToApp());
        waitUntil(() -> shown(main, R.id.disconnect_group));
        bms.send(CLOSE_PORT, 0, null);
        waitUntil(() -> !bms.isLinked());
        assertEquals(0, service.getState());
        assertEquals(main.getString(R.string.bt_not_connected), status(main));
    }

    // The app answers with a REPLY frame whose sub is 1, and the phone's clipboard then holds the
    // text.
    private void assertClipboardAccepted(MainActivity main, BrailleDeviceStub bms, String text) {
        bms.send(CLIPBOARD_TEXT, 0, text.getBytes());
        Frame reply = bms.awaitFrame(f -> f.main == REPLY);
        assertEquals(1, reply.sub);
        assertEquals(text, new ClipOperation(main).getText().toString());
    }

    /** A new process: the settings are read again from their files. */
    private static void newProcess() {
        // Only the settings singleton is cleared. The service flags are reset in tearDown.
        ApplicationSettings.m_instance = null;
    }

    private BrailleDeviceStub device(String name, String address) {
        BrailleDeviceStub d = new BrailleDeviceStub(name, address);
        m_devices.add(d);
        return d;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<MainActivity> launchMain() {
        // The cast is unchecked because StartApp.launch returns a controller of an unknown
        // activity type.
        ActivityController<MainActivity> c = (ActivityController<MainActivity>)StartApp.launch();
        m_started.add(c);
        return c;
    }

    private MainActivity startMain() {
        return launchMain().get();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        m_started.add(c);
        return c.get();
    }

    /** Select and connect: the device list returns the row the user clicks. */
    private void pickDevice(MainActivity main, String row) {
        main.findViewById(R.id.button_select_and_connect_bms).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(BMSMON_DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        BMSMON_DeviceListActivity list = start(BMSMON_DeviceListActivity.class, pick);
        ListView paired = list.findViewById(R.id.device_list_paired);
        // A single bonded device means that the row at position 0 is the one expected.
        assertEquals(row, paired.getItemAtPosition(0));
        shadowOf(paired).performItemClick(0);
        assertTrue(list.isFinishing());
        // Returns the list's result to main, because Robolectric does not deliver it.
        shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private WebViewActivity agreementPage(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("UserAgreement", intent.getStringExtra("Cmd"));
        assertEquals("help/UserAgreement.html", intent.getStringExtra("AssetsName"));
        return start(WebViewActivity.class, intent);
    }

    private static Menu optionsMenu(MainActivity main) {
        // A fresh MenuBuilder needs no action bar. onPrepareOptionsMenu sets the check marks from
        // the settings.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void selectMenuItem(MainActivity main, int id) {
        // The menu is built anew on each call, so a checked state always reflects the settings and
        // not an earlier menu.
        assertTrue(main.onOptionsItemSelected(optionsMenu(main).findItem(id)));
    }

    /** The modes the app announced, in order: "cmd state, ...". */
    private static String modes(List<Frame> frames) {
        StringBuilder sb = new StringBuilder();
        // lookingAt anchors only at the start, so the attributes that follow are ignored. Only
        // remote-terminal frames count. Example result: "Init 1, TermVer 1".
        Pattern p = Pattern.compile("<bmsMode cmd=\"(\\w+)\" state=\"(\\d+)\"");
        for (Frame f : frames) {
            Matcher m = p.matcher(f.text());
            if (f.main == REMOTE_TERMINAL_COMMAND && m.lookingAt())
                sb.append(sb.length() > 0 ? ", " : "").append(m.group(1)).append(' ').append(m.group(2));
        }
        return sb.toString();
    }

    private static String modeText(List<Frame> frames, String cmd) {
        for (Frame f : frames) {
            if (f.main == REMOTE_TERMINAL_COMMAND && f.text().startsWith("<bmsMode cmd=\"" + cmd + "\""))
                return f.text();
        }
        throw new AssertionError("no mode " + cmd);
    }

    private static String firstCommand(MainActivity main, String defName) {
        for (String line : new ReadFromAssets(main).readTextList(defName)) {
            // Lines starting with ";" are comments. The command is the fourth comma field. A line
            // with fewer than four fields throws ArrayIndexOutOfBoundsException.
            if (!line.startsWith(";"))
                return "cmd=\"" + line.split(",")[3] + "\"";
        }
        throw new AssertionError("no key in " + defName);
    }

    private static String status(MainActivity main) {
        return ((TextView)main.findViewById(R.id.status_view)).getText().toString();
    }

    private static String text(TextViewActivity page) {
        return ((TextView)page.findViewById(R.id.text_view)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false if the view or any of its ancestors is not visible. An unknown id
        // throws NullPointerException.
        return a.findViewById(id).isShown();
    }
}
