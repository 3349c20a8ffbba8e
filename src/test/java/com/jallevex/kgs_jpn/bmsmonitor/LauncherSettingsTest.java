package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app launcher and the settings record editor. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    /**
     * The Application that TestSupport.grantAppPermissions returns; the package manager and the
     * data files below are reached through it.
     */
    Application app;

    @Before
    public void setUp() {
        app = TestSupport.grantAppPermissions();
    }

    /**
     * Registers a launchable activity named pkg + ".Main". A second call for the same package
     * reuses the existing entry. The label is the name the grid sorts and shows.
     */
    void install(String pkg, String label, boolean system) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo ai = pm.addActivityIfNotPresent(cn);
        ai.exported = true;
        ai.nonLocalizedLabel = label;
        // System apps rank after recently used ones and before the rest, as the order asserted
        // below shows.
        if (system) ai.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without a MAIN filter in the LAUNCHER category the activity is not a launcher entry and
        // would not appear in the grid.
        pm.addIntentFilterForActivity(cn, filter);
    }

    /**
     * getChildAt counts visible children, so position matches the adapter position only while the
     * grid's first item is at the top.
     */
    static String shortcutText(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.shortcutName)).getText().toString();
    }

    /**
     * Joins every adapter item and ends each with ';'. For example, two apps give "Mail;Clock;"
     * and an empty grid gives "".
     */
    static String names(GridView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) sb.append(grid.getAdapter().getItem(i)).append(';');
        return sb.toString();
    }

    @Test
    public void appLauncher() throws Exception {
        install("com.example.calc", "Calculator", false);
        install("com.example.mail", "Mail", false);
        install("com.example.clock", "Clock", true);
        AppHistoryList history = new AppHistoryList();
        // 86400000 ms is one day earlier. This is the only launch history, so Mail ranks first.
        history.setLastLaunched("com.example.mail", "com.example.mail.Main", System.currentTimeMillis() - 86400000L);
        history.save(app);

        ActivityController<MyAppLauncher> lc = Robolectric.buildActivity(MyAppLauncher.class).setup();
        GridView grid = lc.get().findViewById(R.id.app_grid_view);
        // Last used first, then system apps, then by name; the app's own launcher entry is listed too.
        assertEquals("Mail;Clock;BMS Monitor;Calculator;", names(grid));

        // The device sets key '1' and an alias on the focused app, as BmsAccess does while the launcher is in front.
        MyAppLauncher launcher = MyAppLauncher.m_curInstance;
        assertTrue(launcher.m_isActive);
        // Position 3 is Calculator in the order asserted above. The shortcut calls act on the
        // selected entry.
        grid.setSelection(3);
        TestSupport.idle();
        // The key is saved as its char code ('1' is 49), and modifier 1 shows as "Alt+1".
        launcher.onSetShortcut('1', 1, null);
        launcher.onSetShortcut("calc", null);
        // Idle so the posted save and row refresh run before the file and the grid are read.
        TestSupport.idle();
        String xml = VoiceMemoTest.read(new DataIOUtil(app, false).setDataFile("AppLauncher", "Data", "Shortcut.xml"));
        assertTrue(xml, xml.contains("packageName=\"com.example.calc\" className=\"com.example.calc.Main\" key=\"49\" mods=\"1\" alias=\"calc\""));
        assertEquals("(calc, Alt+1)", shortcutText(grid, 3));

        // Key '1' from the device moves to the app; a key with no app says so.
        grid.setSelection(0);
        // Starting from position 0 shows that the shortcut made the move, not the earlier
        // selection.
        launcher.onExecShortcut('1', 1);
        assertEquals(3, grid.getSelectedItemPosition());
        launcher.onBmsKeyAtPos(grid, '2', 1, 0);
        assertEquals(app.getString(R.string.access_shortcut_undefined_param, "2"), ShadowToast.getTextOfLatestToast());
        // Setting the same key again takes it off; the alias stays.
        launcher.onSetShortcut('1', 1, null);
        TestSupport.idle();
        assertFalse(shortcutText(grid, 3).contains("Alt+1"));
        AppShortcutList kept = AppShortcutList.load(app);
        assertNull(kept.getAssignedShortcutInfo('1', 1));
        assertEquals("calc", kept.getAlias("com.example.calc", "com.example.calc.Main"));

        // A click starts the app and puts it first next time.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.calc", "com.example.calc.Main"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(launcher.isFinishing());
        lc.pause().stop().destroy();
        // Destroy clears the static instance that the shortcut calls above went through.
        assertNull(MyAppLauncher.m_curInstance);

        lc = Robolectric.buildActivity(MyAppLauncher.class).setup();
        grid = lc.get().findViewById(R.id.app_grid_view);
        // Calculator now has the newest launch time, ahead of Mail's entry from one day earlier.
        assertEquals("Calculator;Mail;Clock;BMS Monitor;", names(grid));
        // A long press opens the app's details.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        Intent details = shadowOf(lc.get()).getNextStartedActivity();
        // The app details settings action, with a "package:" URI that names the app.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.mail", details.getDataString());
        lc.pause().stop().destroy();
    }

    /** Opens the editor for one row of the entry list, as a click does. */
    static EditSettingEntryActivity editRow(SettingsEntryListActivity entries, int row) {
        ListView list = entries.findViewById(R.id.list_view_settings);
        // Idle first so the list has laid out its rows; getChildAt(row) is null before that.
        TestSupport.idle();
        list.performItemClick(list.getChildAt(row), row, row);
        return VoiceMemoTest.follow(entries, EditSettingEntryActivity.class).get();
    }

    static String row(SettingsEntryListActivity entries, int row) {
        // A row reads "title\tvalue", e.g. "POP3 port\t110".
        return String.valueOf(((ListView) entries.findViewById(R.id.list_view_settings)).getAdapter().getItem(row));
    }

    /**
     * Checks the editor's title and keyboard type before typing. After Set, the result goes back
     * to the list, which refreshes the row.
     */
    static void setValue(SettingsEntryListActivity entries, int row, String expectedTitle, int inputType, String value) {
        EditSettingEntryActivity edit = editRow(entries, row);
        assertEquals(expectedTitle, ((TextView) edit.findViewById(R.id.text_view_title_label)).getText().toString());
        EditText text = edit.findViewById(R.id.value_edit_text);
        assertEquals(inputType, text.getInputType());
        text.setText(value);
        edit.findViewById(R.id.set_btn).performClick();
        VoiceMemoTest.returnResult(entries, edit);
    }

    static void pickType(SettingsEntryListActivity entries, int row, String name) {
        EditSettingEntryActivity edit = editRow(entries, row);
        // A list-type entry has no Set button: picking an item both chooses and closes.
        assertEquals(View.GONE, edit.findViewById(R.id.set_btn).getVisibility());
        ListView types = edit.findViewById(R.id.value_list_view);
        TestSupport.idle();
        // name must be one of the list's entries; getPosition gives -1 otherwise.
        int i = ((ArrayAdapter<String>) types.getAdapter()).getPosition(name);
        types.performItemClick(types.getChildAt(i), i, i);
        VoiceMemoTest.returnResult(entries, edit);
    }

    @Test
    public void settingsEditor() throws Exception {
        // A new record of the mail server definition, as the server list opens it when empty.
        MailMainActivity mail = Robolectric.buildActivity(MailMainActivity.class).setup().get();
        // With no saved server, the server list opens the editor for a new record at once.
        mail.findViewById(R.id.button_server_settings).performClick();
        ActivityController<ServerSettingsActivity> sc = VoiceMemoTest.follow(mail, ServerSettingsActivity.class);
        ServerSettingsActivity servers = sc.get();
        ActivityController<SettingsEntryListActivity> ec = VoiceMemoTest.follow(servers, SettingsEntryListActivity.class);
        SettingsEntryListActivity entries = ec.get();
        assertEquals("Mail server settings - Settings", entries.getTitle().toString());
        // A new record's entry name is empty, so the row ends at the tab.
        assertEquals("Entry name\t", row(entries, 0));
        assertEquals("POP3 port\t110", row(entries, 6));
        assertEquals("Use SMTP authentication\tOn", row(entries, 12));

        setValue(entries, 0, "Entry name", InputType.TYPE_CLASS_TEXT, "Home");
        setValue(entries, 3, "Account", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC, "bob");
        // Six characters show as six asterisks in the row, while the saved XML keeps the plain
        // value next to that display value.
        setValue(entries, 4, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "secret");
        setValue(entries, 6, "POP3 port", InputType.TYPE_CLASS_NUMBER, "995");
        assertEquals("Entry name\tHome", row(entries, 0));
        assertEquals("Password\t******", row(entries, 4));
        assertEquals("POP3 port\t995", row(entries, 6));

        // A Boolean entry is a check box.
        EditSettingEntryActivity edit = editRow(entries, 9);
        CheckBox box = edit.findViewById(R.id.value_checkbox);
        assertEquals("Delete received mail from the server", box.getText().toString());
        assertFalse(box.isChecked());
        box.setChecked(true);
        edit.findViewById(R.id.set_btn).performClick();
        VoiceMemoTest.returnResult(entries, edit);
        assertEquals("Delete received mail from the server\tOn", row(entries, 9));

        // Done: the record is added to the list and saved.
        entries.findViewById(R.id.windows_idcancel).performClick();
        VoiceMemoTest.returnResult(servers, entries);
        ListView list = servers.findViewById(R.id.list_view_settings);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Home", list.getAdapter().getItem(0));
        File dir = new DataIOUtil(app, false).setDataFile("Mailer", "ServerSettings", null);
        // The only file in the folder; its name is not fixed here.
        File saved = new File(dir, dir.list()[0]);
        String xml = VoiceMemoTest.read(saved);
        assertTrue(xml, xml.contains("name=\"Password\" type=\"Password\" value=\"secret\" displayValue=\"******\""));
        assertTrue(xml, xml.contains("name=\"DeleteReceivedMail\" type=\"Boolean\" value=\"true\""));

        // Deleted from the list, its file goes too.
        VoiceMemoTest.contextMenu(list, 0, R.id.menu_context_delete_item);
        assertEquals("Delete the server settings Home?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        VoiceMemoTest.confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(saved.exists());
        sc.pause().stop().destroy();

        // Phone and mail types of a contact are picked from lists.
        AppSettingItem contact = new ContactItem().toSettings(app);
        // The intent carries only the number that registerInstance returned; the entry list looks
        // the record up by that number.
        Intent intent = new Intent(app, SettingsEntryListActivity.class).putExtra("RegisterNo", AppSettingItem.registerInstance(contact));
        entries = Robolectric.buildActivity(SettingsEntryListActivity.class, intent).setup().get();
        // A phone type that is not set yet shows as "Not specified".
        assertEquals("Phone type 1\tNot specified", row(entries, 6));
        pickType(entries, 6, "Mobile");
        pickType(entries, 12, "Work");
        assertEquals("Phone type 1\tMobile", row(entries, 6));
        assertEquals("Mail type 1\tWork", row(entries, 12));
        // Picking a display name stores the matching ContactsContract type constant.
        assertEquals(Phone.TYPE_MOBILE, contact.getIntegerValue("PhoneType1"));
        assertEquals(Email.TYPE_WORK, contact.getIntegerValue("MailType1"));
    }
}
