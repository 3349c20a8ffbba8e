package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.jallevex.kgs_jpn.bmsmonitor.access.ScreenStub;
import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT;
import static java.util.Arrays.asList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BmsAccess, the screen reader: the screen to the braille device and the device's commands to the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class, ScreenStub.Service.class})
public class AccessServiceTest {
    private MainActivity m_main;
    private ActivityController<?> m_mainController;
    private BrailleDeviceStub m_bms;
    private ServiceController<BmsAccess> m_serviceController;
    private BmsAccess m_service;
    private ScreenStub m_screen;
    private AccessibilityNodeInfo m_title;
    private AccessibilityNodeInfo m_compose;
    private AccessibilityNodeInfo m_field;
    private AccessibilityNodeInfo m_send;

    @Before
    public void setUp() {
        // Singletons are static, so they are cleared here; otherwise settings and labels from the
        // previous test would leak in.
        ApplicationSettings.m_instance = null;
        NodeLabel.m_instance = null;
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(TestSupport.grantAppPermissions()).setUserAgreementAccepted(true);
        // The name comes back in the main window's status text in serviceLinksTheDeviceItself.
        m_bms = new BrailleDeviceStub("BMS-Test", "00:11:22:33:44:55");

        // The user has turned the service on: the system creates and connects it, and it listens for the device
        m_serviceController = Robolectric.buildService(BmsAccess.class).create();
        m_service = m_serviceController.get();
        // create() only runs onCreate; the connection the system would make is triggered by hand.
        ReflectionHelpers.callInstanceMethod(m_service, "dispatchServiceConnected");
        Globals gbl = (Globals)m_service.getApplication();
        // The device may only connect once the service listens for it.
        BrailleDeviceStub.waitUntil(() -> gbl.m_btService != null);

        // The mail app is in front
        m_screen = new ScreenStub(m_service, "com.example.mail", "Inbox");
        // Nodes are read in the order added: Inbox, Compose, the field, Send. The move, search and
        // clipboard checks depend on this order.
        m_title = m_screen.add(m_screen.root, "TextView", "Inbox", "title");
        m_compose = m_screen.add(m_screen.root, "Button", "Compose", "compose");
        m_field = m_screen.add(m_screen.root, "EditText", "Dear Hanako", "body");
        m_send = m_screen.add(m_screen.root, "Button", "Send", "send");
    }

    /** The main window is opened and the device connects to it. */
    private void startAppAndLink() {
        m_mainController = StartApp.launch();
        m_main = (MainActivity)m_mainController.get();
        assertTrue(m_bms.connectToApp());
        // The ready reply is only sent once the app has switched the device into access mode.
        m_bms.awaitMessage(m -> m.startsWith("<bmsMode cmd=\"Access\" state=\"1\""));
        m_bms.sendReady("BMS 2.0", 7, 0);
        // Commands are only sent after the app has stored version key 7;
        // accessMenuFromItsDefinition lowers it to 1 to get a refusal.
        BrailleDeviceStub.waitUntil(() -> ((Globals)m_main.getApplication()).m_bmsVersionKey == 7);
        // on each connection the service brings the main window forward
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @After
    public void tearDown() {
        // Some tests destroy the main window themselves, hence the check.
        m_serviceController.unbind().destroy();
        if (m_mainController != null && !m_main.isDestroyed())
            m_mainController.pause().stop().destroy();
        m_bms.close();
        // A singleton that outlives the test; reset so the next one starts offline.
        BmsAccessConnection.getInstance().online = false;
    }

    @Test
    public void focusAndWindowTextGoToTheDevice() {
        startAppAndLink();
        m_screen.focus(m_compose);
        BmsAcc acc = display(a -> a.text != null);
        assertEquals("Compose " + m_service.getText(R.string.class_desc_button), acc.text.trim());
        Rect bounds = new Rect();
        m_compose.getBoundsInScreen(bounds);
        int height = m_service.getResources().getDisplayMetrics().heightPixels;
        // Positions are whole percentages of the screen height: a top of 480 on a 1920 high screen
        // gives 25.
        assertEquals(bounds.top * 100 / height, acc.posY);
        assertEquals(bounds.height() * 100 / height, acc.posH);
        assertEquals(100, acc.posW);

        m_screen.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, null, "Mail sent");
        assertEquals("Mail sent", display(a -> a.speech != null).speech.trim());

        command("AccBCmd:GetWindowTitle");
        assertEquals("Inbox", display(a -> a.title != null).title);
    }

    @Test
    public void deviceCommandsMoveTheFocusReadAndClick() {
        startAppAndLink();
        AccessibilityNodeInfo row = m_screen.add(m_screen.root, "LinearLayout", null, "row");
        row.setClickable(true);
        m_screen.add(row, "TextView", "Hanako: Lunch?", null);

        command("AccMCmd:MoveToTop");
        assertEquals("Inbox", focusText());
        command("AccMCmd:MoveToNext");
        assertEquals("Compose button", focusText());
        command("AccBCmd:GetFocusPosition");
        assertEquals(String.format(m_service.getText(R.string.access_node_nest_position).toString(), 1, 2, 5),
            display(a -> a.focusPosition != null).focusPosition);
        // The mark is set on Compose, which GotoMark returns to below.
        command("AccMCmd:SetMark");
        command("AccMCmd:MoveToLast");
        assertEquals("Hanako: Lunch?", focusText());
        // Nothing after the last item: a beep
        command("AccMCmd:MoveToNext");
        assertEquals("-G8", display(a -> a.beep != null).beep);

        // The text cannot be clicked: the click goes up to its row
        command("AccRCmd:Click");
        command("AccMCmd:GotoMark");
        assertEquals("Compose button", focusText());
        // The text is clicked first and, when that fails, its row, which has no text and so is
        // recorded as "null".
        assertEquals(asList(ACTION_CLICK + " Hanako: Lunch?", ACTION_CLICK + " null"), actions(ACTION_CLICK));
        assertEquals(m_service.getText(R.string.access_current_position_marked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineInputEditsTheFieldAndKeepsItsHistory() {
        startAppAndLink();
        m_screen.focus(m_field);
        assertEquals("Dear Hanako " + m_service.getText(R.string.class_desc_editable), focusText());
        // The field is clicked, then its text goes to the device for editing
        command("AccBCmd:ClickAndLineEdit");
        // The edit request follows the click on the main looper, so its clock is advanced a second
        // before waiting for the request.
        BrailleDeviceStub.waitUntil(() -> !actions(ACTION_CLICK).isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BmsEditReq edit = editRequest();
        assertEquals("AccBCmd:LineInput:", edit.cmd);
        assertEquals("Dear Hanako", edit.value);
        assertTrue(edit.history.isEmpty());
        assertSame(m_screen.inputFocus(), m_field);
        // Inserted text goes in at the start of a field that reports no selection (a password, kept out of the history)
        command("AccBCmd:PasswordInsert:Hi ");
        BrailleDeviceStub.waitUntil(() -> m_field.getText().toString().equals("Hi Dear Hanako"));

        // The history keeps each line once with the newest first: the repeated line is at the top,
        // and the password is left out.
        command("AccBCmd:LineInput:Dear Jiro");
        command("AccBCmd:LineAppendComma:Taro");
        command("AccBCmd:PasswordInput:secret");
        command("AccBCmd:LineInput:Dear Jiro");
        command("AccBCmd:ClickAndLineEdit");
        edit = editRequest();
        assertEquals("Dear Jiro", edit.value);
        assertEquals(asList("Dear Jiro", "Taro"), history(edit));
        // The same history is saved under Access, LineInput, Default.
        assertEquals(asList("Dear Jiro", "Taro"), savedList("LineInput", "Default"));

        // Text typed on the device, read back and cleared
        BmsAction typed = new BmsAction();
        typed.cmd = "TextInput";
        typed.text = "Hi";
        m_bms.sendAction(typed);
        command("AccECmd:GetTextInput");
        assertEquals("Hi", textInput().text);
        // Waiting for the reply to ClearInput makes sure the field is cleared before it is
        // checked.
        command("AccECmd:ClearInput");
        textInput();
        assertEquals("", m_field.getText().toString());
    }

    @Test
    public void searchJumpAndLabels() {
        startAppAndLink();
        m_screen.focus(m_title);
        focusText();
        command("AccBCmd:SearchNew");
        // SearchNew only asks the device for a keyword; the edit request names the command that
        // carries it back.
        assertEquals("AccBCmd:SearchNewParam:", editRequest().cmd);
        // The device answers with the keyword: the matches come as a list to pick from
        command("AccBCmd:SearchNewParam:Se");
        BmsSelReq found = selectRequest();
        assertEquals(1, found.size());
        assertEquals("Send", found.list.get(0).name);
        // An item is picked by appending its value to the list's command.
        command(found.cmd + found.list.get(0).value);
        assertEquals("Send button", focusText());
        command("AccBCmd:SearchNextParam:Zzz");
        BrailleDeviceStub.waitUntil(() -> m_service.getText(R.string.access_searchnext_nomatch).equals(ShadowToast.getTextOfLatestToast()));
        // Failed keywords are kept too, newest first.
        assertEquals(asList("Zzz", "Se"), savedList("Search", "Default"));

        // A label for the focused view, kept per app; the view is read with it
        command("AccBCmd:EditLabel");
        BmsEditReq edit = editRequest();
        assertEquals("AccBCmd:EditLabelParam:", edit.cmd);
        // The label edit starts from the view id, not from its text.
        assertEquals("send", edit.value);
        command(edit.cmd + "Go");
        assertEquals("Go Send button", focusText());
        // Saved per package as the view id, a tab and the label.
        assertEquals(asList("id/send\tGo"), savedList("NodeLabels", "com.example.mail"));
        command("AccMCmd:MoveToTop");
        assertEquals("Inbox", focusText());
        // From the top, the jump lands on the labelled view.
        command("AccBCmd:GotoNextLabel");
        assertEquals("Go Send button", focusText());
        command("AccBCmd:JumpLabel");
        BmsSelReq labelled = selectRequest();
        assertEquals(1, labelled.size());
        assertEquals("Go Send " + m_service.getText(R.string.class_desc_button), labelled.list.get(0).name);
    }

    @Test
    public void gesturesAndGlobalActions() {
        startAppAndLink();
        command("AccSCmd:Left");
        command("AccSCmd:DoubleTap");
        // Only sets the area for the next tap; no gesture is dispatched for it.
        command("AccBCmd:GestureAreaUpperHalf");
        command("AccSCmd:TapLeftUpper");
        command("AccGCmd:GoBack");
        command("AccGCmd:GotoNotifications");
        command("AccGCmd:GotoHome");
        // Going home reads the top of the window in front
        assertEquals("Inbox", focusText());
        assertEquals(asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
            AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(m_service).getGlobalActionsPerformed());

        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(m_service).getGesturesDispatched();
        // Left, DoubleTap and TapLeftUpper; the area command and the global actions add no
        // gesture.
        assertEquals(3, gestures.size());
        DisplayMetrics screen = m_service.getResources().getDisplayMetrics();
        // A swipe to the left across the middle of the screen
        GestureDescription.StrokeDescription swipe = gestures.get(0).description().getStroke(0);
        RectF line = bounds(swipe);
        assertTrue(line.left < screen.widthPixels * 0.3f && line.right > screen.widthPixels * 0.7f);
        // The swipe stays at half the height, within a pixel.
        assertEquals(screen.heightPixels / 2f, line.top, 1f);
        assertEquals(2, gestures.get(1).description().getStrokeCount());
        // A double tap is two strokes, the second starting later than the first.
        assertTrue(gestures.get(1).description().getStroke(1).getStartTime() > 0);
        // A tap at the upper left of the upper half
        RectF tap = bounds(gestures.get(2).description().getStroke(0));
        // On a 1080 by 1920 screen the tap lands at 270, 160.
        assertEquals(screen.widthPixels / 4f, tap.left, 1f);
        assertEquals(screen.heightPixels / 12f, tap.top, 1f);

        // Touch operation turned off in the main window: no gesture, a warning
        selectMenuItem(R.id.menu_disable_touch_operation);
        command("AccSCmd:Right");
        BrailleDeviceStub.waitUntil(() -> m_service.getText(R.string.touch_operation_is_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, gestures.size());
    }

    @Test
    public void browserMovesAndVolumeFromTheDevice() {
        startAppAndLink();
        m_screen.focus(m_title);
        focusText();
        // The next heading is asked of the page in front; the mail app has no web content: a beep
        command("AccWCmd:NextSect2");
        assertEquals("-G8", display(a -> a.beep != null).beep);
        // The move is tried on the focused node, then on a node with no text, before the beep.
        assertEquals(asList(ACTION_NEXT_HTML_ELEMENT + " Inbox", ACTION_NEXT_HTML_ELEMENT + " null"), actions(ACTION_NEXT_HTML_ELEMENT));

        AudioManager audio = m_service.getSystemService(AudioManager.class);
        command("Audio:AccVolumeMute");
        BrailleDeviceStub.waitUntil(() -> audio.isStreamMute(AudioManager.STREAM_ACCESSIBILITY));
    }

    @Test
    public void accessMenuFromItsDefinition() {
        startAppAndLink();
        command("AccBCmd:AccessMenu");
        BmsAccMenu menu = accessMenu();
        assertEquals(m_service.getText(R.string.accessmenu_title), menu.title);
        List<String> defs = new ArrayList<>();
        // Lines starting with ";" are comments; every other line of the definition becomes one
        // menu entry, with its fifth comma field as the command.
        for (String line : new ReadFromAssets(m_service).readTextList("help/BmsAccessMenu.def")) {
            if (!line.startsWith(";"))
                defs.add(line);
        }
        assertEquals(defs.size(), menu.size);
        assertEquals("Moving between items", menu.list.get(0).name);
        assertEquals(defs.get(1).split(",")[4], menu.list.get(1).cmd);
        // The low two bits of stat go from 1 to 3 once ShowAllNodes has been toggled.
        assertEquals(1, menu.getCmd("AccBCmd:ShowAllNodes").stat & 3);
        command("AccBCmd:ShowAllNodes");
        command("AccBCmd:AccessMenu");
        assertEquals(3, accessMenu().getCmd("AccBCmd:ShowAllNodes").stat & 3);

        // A device of an older version gets no menu
        m_bms.sendReady("BMS 1.0", 1, 0);
        command("AccBCmd:AccessMenu");
        BrailleDeviceStub.waitUntil(() -> m_service.getText(R.string.access_connected_bms_not_support_this_feature).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keysAndCommandsOpenTheAppWindows() {
        startAppAndLink();
        // Ctrl+Alt+P: the notification settings of the app in front
        assertTrue(key(KeyEvent.KEYCODE_P));
        Intent intent = awaitStarted();
        assertEquals(PackagePropertiesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.mail", intent.getStringExtra("PackageName"));
        assertEquals("mail", intent.getStringExtra("AppName"));
        // Ctrl+Alt+K: the keyboard picker
        assertTrue(key(KeyEvent.KEYCODE_K));
        intent = awaitStarted();
        assertEquals(BmsKeyboardPicker.class.getName(), intent.getComponent().getClassName());
        // The picker is kept out of the recent apps list.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        // Ctrl+Alt+W: the window text to the clipboard
        assertTrue(key(KeyEvent.KEYCODE_W));
        // One line per node, in node order, each ending with a newline.
        assertEquals("Inbox\nCompose\nDear Hanako\nSend\n", new ClipOperation(m_service).getText().toString());
        // The device opens the app menu (without window link) and the launcher
        command("AccBCmd:OpenMainMenuWindow");
        intent = awaitStarted();
        assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
        // The menu window is asked not to link to the device.
        assertEquals(1, intent.getIntExtra("NoBmsLink", 0));
        command("AccBCmd:OpenLauncher");
        assertEquals(MyAppLauncher.class.getName(), awaitStarted().getComponent().getClassName());
        // Ctrl+Alt+B brings the main window back to the front
        m_mainController.pause();
        assertTrue(key(KeyEvent.KEYCODE_B));
        assertEquals(BmsActivatorActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void serviceLinksTheDeviceItself() {
        // The device connects to the service while the main window is closed: the service opens it
        assertTrue(m_bms.connectToApp());
        Intent intent = awaitStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric only records started activities, so the main window is built from the
        // recorded intent.
        startMain(intent);
        m_bms.awaitMessage(m -> m.startsWith("<bmsMode cmd=\"Access\" state=\"1\""));
        assertEquals(m_main.getString(R.string.bt_connected_to, "BMS-Test"), ((TextView)m_main.findViewById(R.id.status_view)).getText().toString());

        // With the copy switch on, the accessibility button keeps the window text as a memo
        selectMenuItem(R.id.menu_copy_window_switch);
        shadowOf(m_service.accBtnController).performAccessibilityButtonClick();
        BrailleDeviceStub.waitUntil(() -> m_service.getText(R.string.window_text_saved).equals(ShadowToast.getTextOfLatestToast()));
        Notification memo = shadowOf((NotificationManager)m_service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The memo title starts with the window title; the text joins the node texts with spaces.
        assertTrue(memo.extras.getString(Notification.EXTRA_TITLE).startsWith("Inbox "));
        assertTrue(memo.extras.getString(Notification.EXTRA_TEXT).startsWith("Compose Dear Hanako Send"));
        // Selected again, the switch is turned back off.
        selectMenuItem(R.id.menu_copy_window_switch);

        // The main window is closed, which ends the link; Ctrl+Alt+D and the button connect again
        m_mainController.pause().stop().destroy();
        // The key is not consumed, yet it still starts the main window with the reconnect command.
        assertFalse(key(KeyEvent.KEYCODE_D));
        intent = awaitStarted();
        assertEquals("ConnectToPreviousDevice", intent.getStringExtra("InitialCommand"));
        shadowOf(m_service.accBtnController).performAccessibilityButtonClick();
        assertEquals("ConnectToPreviousDevice", awaitStarted().getStringExtra("InitialCommand"));
    }

    private void command(String cmd) {
        BmsAction action = new BmsAction();
        action.cmd = cmd;
        m_bms.sendAction(action);
    }

    private BmsAcc display(Predicate<BmsAcc> match) {
        // The prefix check runs first, so only access messages are parsed.
        return BmsAcc.parseString(m_bms.awaitMessage(m -> m.startsWith("<bmsAcc") && match.test(BmsAcc.parseString(m))));
    }
    private String focusText() {
        return display(a -> a.text != null).text.trim();
    }

    private BmsEditReq editRequest() {
        return BmsEditReq.parseString(m_bms.awaitMessage(m -> m.startsWith("<bmsEditReq")));
    }

    private BmsAction textInput() {
        return BmsAction.parseString(m_bms.awaitMessage(m -> m.contains("cmd=\"AccessTextInput\"")));
    }

    private static List<String> history(BmsEditReq edit) {
        List<String> list = new ArrayList<>();
        for (BmsStrItem item : edit.history)
            list.add(item.value);
        return list;
    }

    private List<String> savedList(String folder, String name) {
        DataIOUtil io = new DataIOUtil(m_service, false);
        return io.loadStringList(io.setDataFile("Access", folder, name));
    }

    private List<String> actions(int action) {
        List<String> list = new ArrayList<>();
        for (String a : m_screen.actions()) {
            // Actions are recorded as the action id, a space and the node text.
            if (a.startsWith(action + " "))
                list.add(a);
        }
        return list;
    }
    private BmsSelReq selectRequest() {
        return BmsSelReq.parseString(m_bms.awaitMessage(m -> m.startsWith("<bmsSelReq")));
    }

    private BmsAccMenu accessMenu() {
        return BmsAccMenu.parseString(m_bms.awaitMessage(m -> m.startsWith("<bmsAccMenu")));
    }

    private static RectF bounds(GestureDescription.StrokeDescription stroke) {
        RectF r = new RectF();
        stroke.getPath().computeBounds(r, true);
        return r;
    }

    private void selectMenuItem(int id) {
        // A menu is built by hand; onPrepareOptionsMenu runs first so the item states are current
        // when it is selected.
        Menu menu = new MenuBuilder(m_main);
        m_main.onCreateOptionsMenu(menu);
        m_main.onPrepareOptionsMenu(menu);
        assertTrue(m_main.onOptionsItemSelected(menu.findItem(id)));
    }
    private static Intent awaitStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Activities may be started from other threads, so this polls until one is recorded.
        BrailleDeviceStub.waitUntil(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }
    private void startMain(Intent intent) {
        m_mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        m_main = (MainActivity)m_mainController.get();
    }

    /** Ctrl+Alt+key on a hardware keyboard; true if the service takes it. */
    private boolean key(int keyCode) {
        // Down time and event time are 0; only the key down is sent.
        return m_service.onKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON));
    }
}
