package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.*;
import static com.jallevex.kgs_jpn.bmsmonitor.TestSupport.next;
import static com.jallevex.kgs_jpn.bmsmonitor.TestSupport.number;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own screens driven from the braille device: the screens it mirrors over the link, the
 * device's actions on them, its dialogs and menus, the window list, and the main menu's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class DeviceScreensTest {
    private final TestSupport.Screens m_screens = new TestSupport.Screens();
    private BrailleDeviceStub m_bms;
    private MainActivity m_main;

    @Before
    public void setUp() {
        ApplicationSettings.m_instance = null;
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(TestSupport.grantAppPermissions()).setUserAgreementAccepted(true);
        m_main = (MainActivity)m_screens.add(StartApp.launch()).get();
        m_bms = new BrailleDeviceStub("BMS", "00:11:22:33:44:55");
        assertTrue(m_bms.connectToApp());
        m_bms.sendReady("BMS 2.0", 7, 7);
        waitUntil(() -> ((Globals)m_main.getApplication()).m_bmsVersionKey == 7);
        m_bms.takeFrames(50);
    }

    @After
    public void tearDown() {
        m_screens.closeAll();
        m_bms.close();
    }

    @Test
    public void screensListsDialogsAndMenusFollowTheDevice() {
        MainMenuActivity menu = appMenu();
        String menuDlg = openDlg(menu);
        // linked, the SMS and schedule screens are left to the phone
        assertEquals("(H)", ctrl(menuDlg, "Btn", "Short message").group(2));
        assertEquals("(V)", ctrl(menuDlg, "Btn", "Voice memo").group(2));
        device("Click", number(menuDlg, "objId"), id(menuDlg, "Btn", "Voice memo"), 0, 0, null);
        VoiceMemoActivity memos = start(next(menu, VoiceMemoActivity.class));
        String memoDlg = openDlg(memos);
        int memoObj = number(memoDlg, "objId");
        int list = id(memoDlg, "LV", null);
        assertTrue(memoDlg.contains("<bmsKeyReq key=\"46\" mod=\"0\" id=\"" + list + "\"/>"));
        // the list with its column headers, scaled to the screen
        String init = await("<bmsListLink cmd=\"InitList\" objId=\"" + memoObj + "\" id=\"" + list + "\"");
        Matcher hdr = Pattern.compile("<bmsLVHdr idx=\"(\\d)\" width=\"(\\d+)\">\\s*<text>([^<]*)</text>").matcher(init);
        StringBuilder columns = new StringBuilder();
        while (hdr.find())
            columns.append(hdr.group(1)).append(':').append(hdr.group(3)).append(':').append(hdr.group(2)).append(' ');
        assertEquals("0:No.:32 1:Time:80 2:Text:208 ", columns.toString());

        // Insert on the list: a new memo, typed and confirmed from the device
        device("KeyEvent", memoObj, list, 0, 45, null);
        Intent editIntent = next(memos, EditMemoActivity.class);
        EditMemoActivity edit = start(editIntent);
        String editDlg = openDlg(edit);
        int body = id(editDlg, "Edit", null);
        device("SetText", number(editDlg, "objId"), body, 3, 0, "Buy milk\rand bread");
        EditText bodyView = edit.findViewById(R.id.edit_text_body);
        waitUntil(() -> bodyView.getText().toString().equals("Buy milk\nand bread"));
        assertEquals(3, bodyView.getSelectionStart());
        device("Click", number(editDlg, "objId"), id(editDlg, "Btn", "OK"), 0, 0, null);
        waitUntil(edit::isFinishing);
        shadowOf(memos).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(await("<bmsListLink cmd=\"ListChanged\" objId=\"" + memoObj + "\"").contains("Buy milk"));

        // MENU on the list: the options menu with the list operations; Delete all chosen on the device, Esc in its dialog
        String openMenu = listMenu(memos, memoObj, list, 0, R.id.list_view_memo_data);
        assertTrue(openMenu.contains("ownerId=\"" + memoObj + "\""));
        assertTrue(openMenu.contains("text=\"" + memos.getString(R.string.new_memo) + "\"") && openMenu.contains("text=\"Delete\""));
        device("SelectMenuItem", number(openMenu, "objId"), 0, menuItem(openMenu, "Delete all memos"), 0, null);
        String box = await("<bmsLink cmd=\"OpenDlg\" objId=\"");
        assertTrue(box.contains(memos.getString(R.string.delete_all_memo_message)));
        device("KeyEvent", number(box, "objId"), id(box, "Text", memos.getString(R.string.delete_all_memo_message)), 0, 27, null);
        await("<bmsAction idx=\"0\" cmd=\"CloseDlg\" flags=\"0\" objId=\"" + number(box, "objId") + "\"");
        assertEquals(1, ((ListView)memos.findViewById(R.id.list_view_memo_data)).getCount());

        // Select the row, Delete, and answer the dialog on the device
        device("Select", memoObj, list, 0, 0, null);
        device("KeyEvent", memoObj, list, 0, 46, null);
        box = await("<bmsLink cmd=\"OpenDlg\" objId=\"");
        assertTrue(box.contains("ownerId=\"" + memoObj + "\""));
        assertTrue(box.contains("title=\"" + memos.getString(R.string.confirm_delete_memo_title) + "\""));
        assertTrue(box.contains(memos.getString(R.string.delete_selected_memo_message)));
        int boxObj = number(box, "objId");
        device("Click", boxObj, id(box, "Btn", memos.getString(R.string.yes_delete_button_name)), 0, 0, null);
        assertTrue(await("<bmsAction idx=\"0\" cmd=\"TextChanged\"").contains(memos.getString(R.string.view_memo_listheader_nodata)));
        await("<bmsAction idx=\"0\" cmd=\"CloseDlg\" flags=\"0\" objId=\"" + boxObj + "\"");
        assertEquals(0, ((ListView)memos.findViewById(R.id.list_view_memo_data)).getCount());

        // Finish closes the screen
        device("Finish", memoObj, 0, 0, 0, null);
        waitUntil(memos::isFinishing);
    }

    @Test
    public void favouritesMenuFromTheDeviceActsOnTheChosenRow() {
        MainMenuActivity menu = appMenu();
        String menuDlg = openDlg(menu);
        device("Click", number(menuDlg, "objId"), id(menuDlg, "Btn", "Favourite pages"), 0, 0, null);
        FavoritesSelectionActivity favs = start(next(menu, FavoritesSelectionActivity.class));
        String favDlg = openDlg(favs);
        int favObj = number(favDlg, "objId");
        // MENU on the second row: the list operations; Delete asks about that row
        String openMenu = listMenu(favs, favObj, id(favDlg, "LV", null), 1, R.id.list_view_pages);
        assertTrue(openMenu.contains("text=\"Open\"") && openMenu.contains("text=\"Edit\"") && openMenu.contains("text=\"New favorite\""));
        device("SelectMenuItem", number(openMenu, "objId"), 0, menuItem(openMenu, "Delete"), 0, null);
        String title = favs.m_favorites.getList().get(1).title;
        String box = await("<bmsLink cmd=\"OpenDlg\" objId=\"");
        assertTrue(box, box.contains(favs.getString(R.string.favorites_sel_delete_message_param, title).replace("\"", "&quot;")));
    }

    @Test
    public void windowListSwitchesScreensAndTheAppIsBroughtForward() {
        MainMenuActivity menu = appMenu();
        String menuDlg = openDlg(menu);
        device("Click", number(menuDlg, "objId"), id(menuDlg, "Btn", "Voice recorder"), 0, 0, null);
        VoiceRecorderActivity recorder = start(next(menu, VoiceRecorderActivity.class));
        // the purpose line of a screen opens the list of open windows
        device("Click", number(openDlg(recorder), "objId"), 12043, 0, 0, null);
        WindowListActivity windows = start(next(recorder, WindowListActivity.class));
        String init = await("<bmsListLink cmd=\"InitList\" objId=\"" + windows.getHashCode() + "\"");
        List<String> items = items(init);
        assertEquals(3, items.size());
        assertTrue(items.get(0), items.get(0).startsWith("1. " + m_main.getTitle() + ": "));
        assertEquals("2. " + menu.getTitle() + ": ", items.get(1));
        assertTrue(items.get(2), items.get(2).startsWith("3. " + recorder.getTitle() + ": "));
        // choosing the menu closes the windows over it
        device("Click", number(init, "objId"), number(init, "id"), 1, 0, null);
        waitUntil(() -> recorder.isFinishing() && windows.isFinishing());
        assertFalse(menu.isFinishing());
        close(windows);
        close(recorder);

        // The phone shows another app: an action on the menu brings this app forward first
        m_screens.controller(menu).pause();
        device("Click", number(menuDlg, "objId"), id(menuDlg, "Btn", "Mail"), 0, 0, null);
        BmsActivatorActivity activator = start(next(menu, BmsActivatorActivity.class));
        assertFalse(activator.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activator.isFinishing());
        close(activator);
        // AppMode while the main window is behind: the app's screens close, the next one brings it forward
        m_screens.controller(m_main).pause();
        device("AppMode", 0, 0, 0, 0, null);
        waitUntil(menu::isFinishing);
        close(menu);
        device("AppMode", 0, 0, 0, 0, null);
        start(next(m_main, BmsActivatorActivity.class));
        m_screens.controller(m_main).resume();
    }

    @Test
    public void mainMenuButtonsAndCommandsOpenTheirScreens() {
        shadowOf(m_main.getSystemService(TelephonyManager.class)).setLine1Number("09012345678");
        // as a device key's dot command opens the menu: no link of its own, the screen gets the text after the colon
        String[][] commands = {
            {".tel:0312345678", "PhoneCallActivity", "0312345678"}, {".msg:09011112222", "ShortMessageActivity", "09011112222"},
            {".mail:Taro", "MailMainActivity", "Taro"}, {".contact:Hana", "ContactNoteActivity", "Hana"},
            {".web:https://example.com/", "WebBrowserActivity", "https://example.com/"}, {".fav", "FavoritesSelectionActivity", null},
            {".memo:milk", "VoiceMemoActivity", "milk"}, {".cal:Lunch", "PutScheduleActivity", "Lunch"}, {".memo", "VoiceMemoActivity", null}};
        for (String[] c : commands) {
            MainMenuActivity menu = start(new Intent(m_main, MainMenuActivity.class).putExtra("Command", c[0]).putExtra("NoBmsLink", 1));
            Intent intent = next(menu, null);
            assertEquals(c[0], getClass().getPackage().getName() + "." + c[1], intent.getComponent().getClassName());
            assertEquals(c[0], c[2], intent.getStringExtra("Command"));
            // the menu closes when the screen returns
            shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
            assertTrue(menu.isFinishing());
        }

        // each button of the menu
        MainMenuActivity menu = start(new Intent(m_main, MainMenuActivity.class).putExtra("NoBmsLink", 1));
        List<String> opened = new ArrayList<>();
        for (Button b : buttons(menu.findViewById(android.R.id.content), new ArrayList<>())) {
            b.performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            if (intent != null)
                opened.add(intent.getComponent().getShortClassName());
        }
        assertEquals("[.PhoneCallActivity, .ShortMessageActivity, .MailMainActivity, .ContactNoteActivity, .WebBrowserActivity, "
                + ".FavoritesSelectionActivity, .ViewDownloadFolderActivity, .VoiceRecorderActivity, .VoiceMemoActivity, "
                + ".PutScheduleActivity]", opened.toString());
        // the last button ends the link
        waitUntil(() -> !m_bms.isLinked());
        assertTrue(menu.isFinishing());
    }

    // ---- the device and the screens ----

    /** AppMode from the device: the main window opens the app menu, linked to the device. */
    private MainMenuActivity appMenu() {
        device("AppMode", 0, 0, 0, 0, null);
        Intent intent = next(m_main, MainMenuActivity.class);
        assertEquals(0, intent.getIntExtra("NoBmsLink", -1));
        return start(intent);
    }

    private void device(String cmd, int objId, int id, int idx, int key, String text) {
        BmsAction a = new BmsAction();
        a.cmd = cmd;
        a.objId = objId;
        a.id = id;
        a.idx = idx;
        a.key = key;
        if (text != null)
            a.text = text;
        m_bms.sendAction(a);
    }

    /** The screen as the phone shows it: created, resumed, with the window focus. */
    private <T extends Activity> T start(Intent intent) {
        return m_screens.<T>start(intent).windowFocusChanged(true).get();
    }

    private void close(Activity a) {
        m_screens.controller(a).pause().stop().destroy();
    }

    private String await(String start) {
        return m_bms.awaitFrame(f -> f.main == REMOTE_TERMINAL_COMMAND && f.text().startsWith(start)).text();
    }

    /** MENU from the device on a row of a list with a context menu: the options menu the device gets. */
    private String listMenu(BmsActivity screen, int objId, int list, int row, int listViewId) {
        device("MenuButton", objId, list, row, 0, null);
        waitUntil(() -> screen.getLastMenuViewId() == listViewId);
        TestSupport.idle();
        // the MENU key the app injects opens the panel (Robolectric injects no keys)
        screen.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, screen.m_bmsOptionMenu.menu);
        return await("<bmsLink cmd=\"OpenMenu\"");
    }

    private String openDlg(BmsActivity screen) {
        return await("<bmsLink cmd=\"OpenDlg\" objId=\"" + screen.getHashCode() + "\"");
    }

    /** The first control of the type with the text (null: any): group 1 its id, group 2 its state. */
    private static Matcher ctrl(String dlg, String type, String text) {
        Matcher m = Pattern.compile("<bmsCtrl type=\"" + type + "\" id=\"(\\d+)\" state=\"([^\"]*)\"[^>]*>\\s*<text>"
                + (text == null ? "[^<]*" : Pattern.quote(text)) + "</text>").matcher(dlg);
        assertTrue(text + " in " + dlg, m.find());
        return m;
    }

    private static int id(String dlg, String type, String text) {
        return Integer.parseInt(ctrl(dlg, type, text).group(1));
    }

    private static int menuItem(String menu, String text) {
        Matcher m = Pattern.compile("<bmsMenuItem text=\"" + Pattern.quote(text) + "\" id=\"(\\d+)\"").matcher(menu);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static List<String> items(String list) {
        List<String> items = new ArrayList<>();
        Matcher m = Pattern.compile("<text>([^<]*)</text>").matcher(list.substring(list.indexOf("<list")));
        while (m.find())
            items.add(m.group(1));
        return items;
    }

    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button && view.isShown())
            found.add((Button)view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                buttons(((ViewGroup)view).getChildAt(i), found);
        return found;
    }
}
