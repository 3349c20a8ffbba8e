package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard (BmsKeyboard, BmsKeyboardPicker) and the notification support (NotificationService, PackagePropertiesActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class KeyboardNotificationTest {
    private ActivityController<? extends Activity> m_mainController;
    private MainActivity m_main;
    private BrailleDeviceStub m_bms;

    @Before
    public void setUp() {
        // Cleared so that the settings are built again for this test's context.
        ApplicationSettings.m_instance = null;
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(TestSupport.grantAppPermissions()).setUserAgreementAccepted(true);
        m_bms = new BrailleDeviceStub("BMS-Test", "00:11:22:33:44:55");
        m_mainController = StartApp.launch();
        m_main = (MainActivity)m_mainController.get();
        assertTrue(m_bms.connectToApp());
        // The device answers ready only after the app's Init message with state 0.
        m_bms.awaitMessage(m -> m.contains("\"Init\" state=\"0\""));
        m_bms.sendReady("BMS 2.0", 7, 0);
        BrailleDeviceStub.waitUntil(() -> ((Globals)m_main.getApplication()).m_bmsVersionKey == 7);
    }

    @After
    public void tearDown() {
        // Skips the teardown of a main screen that is already destroyed.
        if (!m_main.isDestroyed())
            m_mainController.pause().stop().destroy();
        m_bms.close();
        // The keyboard connection is shared by all tests. It is left with no input and the service
        // off.
        BmsKeyboardConnection.getInstance().onFinishInput();
        BmsKeyboardConnection.getInstance().setServiceState(false);
    }

    @Test
    public void deviceTextAndKeysReachTheEditor() {
        // A field of some app has the input focus; the keys it gets through its input connection are kept
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(app);
        app.setContentView(field);
        field.setText("Dear Hanako");
        EditorInfo info = new EditorInfo();
        List<String> keys = new ArrayList<>();
        InputConnection ic = new InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Records "+" for a key down and "-" for a key up, then the key code, then
                // "(Ctrl)" while Ctrl is held.
                keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "+" : "-") + event.getKeyCode() + (event.hasModifiers(KeyEvent.META_CTRL_ON) ? "(Ctrl)" : ""));
                return super.sendKeyEvent(event);
            }
        };

        // The system creates the keyboard, starts input on the field and shows the keys: the device gets the field's text
        ServiceController<BmsKeyboard> keyboard = Robolectric.buildService(BmsKeyboard.class).create();
        BmsKeyboard ime = keyboard.get();
        // Creating the keyboard service alone tells the device Keyboard state 1.
        m_bms.awaitMessage(m -> m.startsWith("<bmsMode cmd=\"Keyboard\" state=\"1\""));
        // doStartInput is not public, so it is called by reflection to give the keyboard the
        // field's connection as the system would.
        ReflectionHelpers.callInstanceMethod(ime, "doStartInput", ClassParameter.from(InputConnection.class, ic),
            ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        View keyView = ime.onCreateInputView();
        ime.onStartInputView(info, false);
        // The field's text reaches the device in a KeyboardTextInput message.
        assertEquals("Dear Hanako", keyboardText());

        // Text from the device, in keyboard and in access mode
        action("KeyboardTextInput", "Dear Jiro");
        BrailleDeviceStub.waitUntil(() -> field.getText().toString().equals("Dear Jiro"));
        action("TextInput", "Line one\nLine two");
        BrailleDeviceStub.waitUntil(() -> field.getText().toString().equals("Line one\nLine two"));
        // The line of the cursor is read and selected
        field.setSelection(12);
        action("KeyCmd:GetLineInput", null);
        assertEquals("Line two", keyboardText());
        assertEquals(9, field.getSelectionStart());
        assertEquals(17, field.getSelectionEnd());
        // Cut and paste through the clipboard
        action("KeyCmd:CutInput", null);
        assertEquals("", keyboardText());
        assertEquals("", field.getText().toString());
        assertEquals("Line one\nLine two", new ClipOperation(ime).getText().toString());
        assertEquals(ime.getString(R.string.keyboard_text_cut), ShadowToast.getTextOfLatestToast());
        action("KeyCmd:PasteInput", null);
        assertEquals("Line one\nLine two", keyboardText());
        assertEquals("Line one\nLine two", field.getText().toString());

        // Keys from the device (Ctrl+Left) and the keys on the screen
        BmsAction key = new BmsAction();
        key.cmd = "KeyInput";
        key.key = 0x25;
        key.mod = 2;
        m_bms.sendAction(key);
        BrailleDeviceStub.waitUntil(() -> keys.size() == 4);
        keyView.findViewById(R.id.button_enter_key).performClick();
        // A long press on the left key gives Home, not Left.
        keyView.findViewById(R.id.button_left_key).performLongClick();
        assertEquals(asList("+" + KEYCODE_CTRL_LEFT, "+" + KEYCODE_DPAD_LEFT + "(Ctrl)", "-" + KEYCODE_DPAD_LEFT + "(Ctrl)", "-" + KEYCODE_CTRL_LEFT + "(Ctrl)",
            "+" + KEYCODE_ENTER, "-" + KEYCODE_ENTER, "+" + KEYCODE_MOVE_HOME, "-" + KEYCODE_MOVE_HOME), keys);
        keyView.findViewById(R.id.button_clear_input).performClick();
        assertEquals("", keyboardText());
        assertEquals("", field.getText().toString());
        keyboard.destroy();
    }

    @Test
    public void keyboardPickerClosesWhenTheFocusComesBack() throws InterruptedException {
        ActivityController<BmsKeyboardPicker> c = Robolectric.buildActivity(BmsKeyboardPicker.class).setup();
        // The system's picker takes the focus, then gives it back
        c.windowFocusChanged(false);
        // Losing the focus alone does not close the picker, even after 700 ms.
        Thread.sleep(700);
        assertFalse(c.get().isFinishing());
        c.windowFocusChanged(true);
        BrailleDeviceStub.waitUntil(c.get()::isFinishing);
        c.pause().stop().destroy();
    }

    @Test
    public void notificationsOfSupportedAppsCountedShownAndFelt() throws InterruptedException {
        CheckBox mainSwitch = m_main.findViewById(R.id.notification_switch_checkbox);
        mainSwitch.performClick();
        // The settings button shows only while notifications are on.
        assertEquals(View.VISIBLE, m_main.findViewById(R.id.notification_setting_button).getVisibility());

        // The mail app's settings, as Ctrl+Alt+P opens them for the app in front
        ActivityController<PackagePropertiesActivity> props = Robolectric.buildActivity(PackagePropertiesActivity.class,
            new Intent(m_main, PackagePropertiesActivity.class).putExtra("PackageName", "com.example.mail").putExtra("AppName", "mail")).setup();
        PackagePropertiesActivity p = props.get();
        assertEquals(p.getString(R.string.application_param_label, "mail"), ((TextView)p.findViewById(R.id.application_label)).getText().toString());
        assertTrue(((CheckBox)p.findViewById(R.id.notification_switch_checkbox)).isChecked());
        ((CheckBox)p.findViewById(R.id.app_support_checkbox)).setChecked(true);
        ((NumberPicker)p.findViewById(R.id.vibration_count_picker)).setValue(2);
        ((CheckBox)p.findViewById(R.id.show_msgbox_checkbox)).setChecked(true);
        p.findViewById(R.id.set_properties_button).performClick();
        assertTrue(p.isFinishing());
        props.pause().stop().destroy();
        BmsPackageProperties saved = BmsPackageProperties.load(m_main, "com.example.mail");
        // Checked boxes are saved as 1; the pulse count is saved as set.
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(saved.appSupportSwitch, saved.notificationVibrationCount, saved.showNotificationMsgBox));

        // The notification settings as the main window's button opens them stay open
        m_main.findViewById(R.id.notification_setting_button).performClick();
        ActivityController<PackagePropertiesActivity> settings = Robolectric.buildActivity(PackagePropertiesActivity.class,
            shadowOf(m_main).getNextStartedActivity()).setup();
        CheckBox settingsSwitch = settings.get().findViewById(R.id.notification_switch_checkbox);
        // Opened from the main window, the per-app settings are hidden.
        assertEquals(View.GONE, settings.get().findViewById(R.id.application_params_group).getVisibility());

        // The screen comes on with nothing waiting: two short pulses, and the scan for new notifications starts
        Vibrator vibrator = m_main.getSystemService(Vibrator.class);
        m_main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle();
        // The pattern starts with an off time: 170 off, 30 on, 170 off, 30 on, so two 30 ms
        // pulses.
        assertArrayEquals(new long[] {170, 30, 170, 30}, shadowOf(vibrator).getPattern());

        // The listener hears of a mail and of another app's notification
        ServiceController<NotificationService> listener = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = listener.get();
        Notification mail = new Notification.Builder(m_main, "mail").setTicker("Hanako: Lunch?").build();
        String key = shadowOf(service).addActiveNotification("com.example.mail", 1, mail);
        shadowOf(service).addActiveNotification("com.example.other", 2, new Notification.Builder(m_main, "other").setTicker("Sale").build());
        StatusBarNotification[] active = service.getActiveNotifications();
        // The other app's notification comes first. Only the mail app is supported, so only its
        // notification gives a MessageBox.
        service.onNotificationPosted(active[1]);
        service.onNotificationPosted(active[0]);
        BmsMode box = BmsMode.parseString(m_bms.awaitMessage(m -> m.startsWith("<bmsMode cmd=\"MessageBox\"")));
        assertEquals(m_main.getString(R.string.notification_message_application, "mail") + " Hanako: Lunch?", box.message);
        // only the supported app is counted, and the main window shows the count
        BrailleDeviceStub.waitUntil(() -> mainSwitch.getText().toString().equals(m_main.getString(R.string.notification_switch_checkbox_param, 1)));
        assertEquals(mainSwitch.getText().toString(), settingsSwitch.getText().toString());
        settings.pause().stop().destroy();

        // Five seconds later the new mail is felt: the app's count of pulses at the default weight
        BrailleDeviceStub.waitUntil(() -> shadowOf(vibrator).getPattern().length == 4 && shadowOf(vibrator).getPattern()[1] == 300);
        // 300 off, 300 on, 300 off, 300 on: the two pulses set for the mail app.
        assertArrayEquals(new long[] {300, 300, 300, 300}, shadowOf(vibrator).getPattern());

        // The mail is read elsewhere: the count goes back to none
        service.cancelNotification(key);
        // The removal is reported for the same mail that was counted.
        service.onNotificationRemoved(active[0]);
        BrailleDeviceStub.waitUntil(() -> mainSwitch.getText().toString().equals(m_main.getString(R.string.notification_switch_checkbox)));
        listener.destroy();
    }

    private void action(String cmd, String text) {
        BmsAction action = new BmsAction();
        action.cmd = cmd;
        action.text = text;
        m_bms.sendAction(action);
    }

    private String keyboardText() {
        // Waits for the next KeyboardTextInput message from the app and returns its text. Each
        // call uses up one message.
        return BmsAction.parseString(m_bms.awaitMessage(m -> m.contains("cmd=\"KeyboardTextInput\""))).text;
    }
}
