package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevex.kgs_jpn.bmsmonitor.contacts.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, address book, phone book and quick dial, phone calls, short messages and the schedule, from the app menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPhoneTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.grantAppPermissions();
        // The stub is registered under the contacts authority, so the app's queries and this
        // class's own inserts and reads all reach the same store.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The phone and message screens need a line number; phoneAndMessageNeedALineNumber
        // replaces it with "110" to see them withheld.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("090-0000-1111");
    }

    @Test
    public void addressBookPicksAMailRecipientAndEditsContacts() {
        addContact("Hanako", "09011112222", "hana@example.com");
        // Taro has no phone number, so only the mail screens list him.
        addContact("Taro", null, "taro@example.com");
        // The mail editor opens the recipient screen with a bare intent; a typed name narrows the address book.
        EditMailAddressActivity recipient = start(EditMailAddressActivity.class, new Intent(app, EditMailAddressActivity.class));
        ((EditText) recipient.findViewById(R.id.edit_text_username)).setText("Han");
        click(recipient, R.id.button_select_from_address_book);
        AddressBookActivity book = open(recipient, AddressBookActivity.class);
        ListView list = book.findViewById(R.id.list_view_settings);
        // A mail row reads name, the label of its mail type (Email.TYPE_HOME from addContact),
        // then the address.
        assertEquals(Collections.singletonList("Hanako Home hana@example.com"), rows(list));
        list.performItemClick(null, 0, 0);
        back(recipient, book);
        // The picked row comes back as the first address of the result bundle.
        MailAddress picked = MailAddress.parseBundle(shadowOf(recipient).getResultIntent().getExtras())[0];
        assertEquals("1 Hanako hana@example.com", picked.recipientType + " " + picked.personal + " " + picked.address);

        recipient = start(EditMailAddressActivity.class, new Intent(app, EditMailAddressActivity.class));
        click(recipient, R.id.button_select_from_address_book);
        book = open(recipient, AddressBookActivity.class);
        list = book.findViewById(R.id.list_view_settings);
        // With no name typed, both contacts are listed, Taro included.
        assertEquals(2, rows(list).size());
        shadowOf(book).clickMenuItem(R.id.menu_context_new_item);
        editSettings(book, "Display name", "Jiro", "Mail address 1", "jiro@example.com");
        contextMenu(list, row(list, "taro@"), R.id.menu_context_edit_item);
        editSettings(book, "Mail address 1", "taro@work.example");
        contextMenu(list, row(list, "hana@"), R.id.menu_context_delete_item);
        confirm();
        // Contacts are read back in the provider's order: Taro first, then the new Jiro, with
        // Hanako gone.
        assertEquals(Arrays.asList("Taro taro@work.example", "Jiro jiro@example.com"), storedContacts());
        assertEquals(-1, row(list, "Hanako"));
        assertNotEquals(-1, row(list, "taro@work.example"));
        assertNotEquals(-1, row(list, "jiro@example.com"));
    }

    @Test
    public void phoneBookKeepsQuickDialsInThePhoneSettings() {
        addContact("Hanako", "09011112222", null);
        ActivityController<MainMenuActivity> menu = menu(null);
        click(menu.get(), R.id.button_phone_call);
        PhoneCallActivity call = open(menu.get(), PhoneCallActivity.class);
        assertEquals("Quick dial 1: not set", text(call, R.id.button_quick_dial_1));
        click(call, R.id.button_refer_number);
        PhoneBookActivity book = open(call, PhoneBookActivity.class);
        ListView list = book.findViewById(R.id.list_view_settings);
        shadowOf(book).clickMenuItem(R.id.menu_context_new_item);
        editSettings(book, "Display name", "Jiro", "Phone number 1", "0312345678");
        // The toast names both the contact and the number the quick dial keeps.
        contextMenu(list, row(list, "Jiro"), R.id.menu_set_shortcut_1);
        assertEquals("Quick dial 1 set to Jiro, 0312345678.", ShadowToast.getTextOfLatestToast());
        contextMenu(list, row(list, "Hanako"), R.id.menu_set_shortcut_2);
        // Hanako is set on quick dial 2 and cleared again, so after the restart slot 2 reads "not
        // set".
        shadowOf(book).clickMenuItem(R.id.menu_clear_shortcut_2);
        contextMenu(list, row(list, "Hanako"), R.id.menu_context_delete_item);
        confirm();
        assertEquals(Collections.singletonList("Jiro 0312345678"), storedContacts());
        assertEquals(-1, row(list, "Hanako"));

        // The menu writes Phone/Data/settings.xml when it stops; a new menu reads it back.
        menu.pause().stop().destroy();
        MainMenuActivity next = menu(null).get();
        click(next, R.id.button_phone_call);
        call = open(next, PhoneCallActivity.class);
        assertEquals("Quick dial 1: Jiro", text(call, R.id.button_quick_dial_1));
        assertEquals("Quick dial 2: not set", text(call, R.id.button_quick_dial_2));
        click(call, R.id.button_quick_dial_1);
        assertCall(call, "0312345678");
        click(call, R.id.button_quick_dial_2);
        // An empty quick dial starts nothing.
        assertNull(shadowOf(call).getNextStartedActivity());
    }

    @Test
    public void contactsScreenListsSearchesEditsAndDeletes() {
        addContact("Hanako", "09011112222", "hana@example.com");
        addContact("Taro", "0312345678", null);
        addContact("Hanayo", null, "yo@example.com");
        // A name after ".contact:" narrows the list, so only Hanako and Hanayo show until the menu
        // asks for all.
        MainMenuActivity menu = menu(".contact:Hana").get();
        ContactNoteActivity note = open(menu, ContactNoteActivity.class);
        ListView list = note.findViewById(R.id.list_view_settings);
        assertEquals("2 contacts", text(note, R.id.mx_purpose_message));
        assertEquals(Arrays.asList("Hanako 09011112222 hana@example.com", "Hanayo yo@example.com"), rows(list));
        shadowOf(note).clickMenuItem(R.id.menu_show_all_contacts);
        assertEquals("3 contacts", text(note, R.id.mx_purpose_message));

        // Clicking a row opens its settings editor; editSettings checks that it starts.
        list.performItemClick(null, row(list, "Taro"), 0);
        editSettings(note, "Phone number 1", "0398765432", "Mail address 1", "taro@example.com");
        assertEquals("Taro 0398765432 taro@example.com", rows(list).get(row(list, "Taro")));
        contextMenu(list, row(list, "Hanako"), R.id.menu_context_delete_item);
        confirm();
        assertEquals(Arrays.asList("Taro 0398765432 taro@example.com", "Hanayo yo@example.com"), storedContacts());
        assertEquals(Arrays.asList("Taro 0398765432 taro@example.com", "Hanayo yo@example.com"), rows(list));
        // A new contact whose editor is left with Back is not saved.
        shadowOf(note).clickMenuItem(R.id.menu_context_new_item);
        SettingsEntryListActivity entries = open(note, SettingsEntryListActivity.class);
        entries.onBackPressed();
        // back() needs the editor to be finishing, which onBackPressed brings about.
        back(note, entries);
        assertEquals(Arrays.asList("Taro 0398765432 taro@example.com", "Hanayo yo@example.com"), storedContacts());
        shadowOf(note).clickMenuItem(R.id.menu_clear_all_contacts);
        confirm();
        assertEquals(Collections.emptyList(), storedContacts());
        assertEquals("0 contacts", text(note, R.id.mx_purpose_message));

        // The menu that ran the command closes when the screen returns.
        click(note, R.id.windows_idcancel);
        back(menu, note);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void savingAContactTypesItsNumbersAndDropsEmptiedSlots() {
        ContactNoteActivity note = open(menu(".contact").get(), ContactNoteActivity.class);
        ListView list = note.findViewById(R.id.list_view_settings);
        // With nothing chosen, the edit button makes a new contact.
        click(note, R.id.button_edit_contact);
        editSettings(note, "Display name", "Jiro", "Phone number 1", "0312345678", "Phone number 2", "08011112222");
        PhoneBookActivity book = start(PhoneBookActivity.class, new Intent(app, PhoneBookActivity.class));
        // Saved numbers are typed by slot: slot 1 as Home and slot 2 as Mobile, as the phone book
        // labels show.
        assertEquals(Arrays.asList("Jiro Home 0312345678", "Jiro Mobile 08011112222"), rows(book.findViewById(R.id.list_view_settings)));

        list.performItemClick(null, 0, 0);
        // Emptying slot 1 removes that number from the provider instead of storing an empty one.
        editSettings(note, "Phone number 1", "");
        assertEquals(Collections.singletonList("Jiro 08011112222"), storedContacts());
        assertEquals(Collections.singletonList("Jiro 08011112222"), rows(list));

        // A number stored twice keeps one copy when one of its slots is emptied.
        list.performItemClick(null, 0, 0);
        editSettings(note, "Phone number 2", "08011112222");
        assertEquals(Collections.singletonList("Jiro 08011112222 08011112222"), storedContacts());
        list.performItemClick(null, 0, 0);
        editSettings(note, "Phone number 2", "");
        assertEquals(Collections.singletonList("Jiro 08011112222"), storedContacts());
    }

    @Test
    public void phoneCallDialsACommandNumberThePhoneBookOrATypedNumber() {
        addContact("Hanako", "09011112222", null);
        // A number after ".tel:" is dialled at once, with no phone book.
        PhoneCallActivity call = open(menu(".tel:090-1234-5678").get(), PhoneCallActivity.class);
        assertCall(call, "090-1234-5678");

        // Text that is not a number opens the phone book narrowed by it.
        call = open(menu(".tel:Hana").get(), PhoneCallActivity.class);
        PhoneBookActivity book = open(call, PhoneBookActivity.class);
        ListView list = book.findViewById(R.id.list_view_settings);
        // "Mobile" comes from Phone.TYPE_MOBILE, which addContact gives every number.
        assertEquals(Collections.singletonList("Hanako Mobile 09011112222"), rows(list));
        list.performItemClick(null, 0, 0);
        back(call, book);
        assertCall(call, "09011112222");
        assertEquals("Calling Hanako.", text(call, R.id.status_text));

        ((EditText) call.findViewById(R.id.edit_phone_number)).setText(" 0312345678 ");
        click(call, R.id.button_dial);
        assertCall(call, "0312345678");
    }

    @Test
    public void phoneAndMessageNeedALineNumber() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("110");
        MainMenuActivity menu = menu(".tel:0312345678").get();
        // Without a usable line number the command starts nothing and the menu stays open.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(View.GONE, menu.findViewById(R.id.button_phone_call).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.button_short_message).getVisibility());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void shortMessageHandsNumberAndTextToTheSmsApp() {
        addContact("Hanako", "09011112222", null);
        MainMenuActivity menu = menu(null).get();
        click(menu, R.id.button_short_message);
        ShortMessageActivity sms = open(menu, ShortMessageActivity.class);
        click(sms, R.id.button_refer_number);
        PhoneBookActivity book = open(sms, PhoneBookActivity.class);
        ((ListView) book.findViewById(R.id.list_view_settings)).performItemClick(null, 0, 0);
        back(sms, book);
        ((EditText) sms.findViewById(R.id.edit_message_body)).setText("See you at 7");
        // "See you at 7" is 12 characters, spaces included.
        assertEquals("12 characters", text(sms, R.id.status_text));
        click(sms, R.id.button_sms_send);
        assertSms(sms, "09011112222", "See you at 7");

        // A mobile number given with the command is the destination at once.
        sms = open(menu(".msg:090-1234-5678").get(), ShortMessageActivity.class);
        assertEquals("090-1234-5678", text(sms, R.id.edit_destination));
        click(sms, R.id.button_sms_send);
        // Nothing typed means no "sms_body" extra at all, so it reads as null.
        assertSms(sms, "090-1234-5678", null);
    }

    @Test
    public void scheduleHandsTheEventToTheCalendar() throws Exception {
        // An activity for the insert intent is registered first, so the schedule's intent has
        // somewhere to resolve.
        calendarApp();
        PutScheduleActivity schedule = open(menu(".cal:Dentist").get(), PutScheduleActivity.class);
        assertEquals("Dentist", text(schedule, R.id.edit_title));
        ((EditText) schedule.findViewById(R.id.edit_time_from)).setText("2025/3/14 9h");
        ((EditText) schedule.findViewById(R.id.edit_time_to)).setText("10h30min");
        click(schedule, R.id.checkbox_all_day_event);
        // Checking all day relabels the start field as a date.
        assertEquals("Start date", text(schedule, R.id.label_time_from));
        ((EditText) schedule.findViewById(R.id.edit_location)).setText("Clinic");
        ((EditText) schedule.findViewById(R.id.edit_description)).setText("Bring the card");
        click(schedule, R.id.button_add_schedule);

        Intent event = shadowOf(schedule).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("vnd.android.cursor.dir/event", event.getType());
        assertEquals("Dentist", event.getStringExtra(Events.TITLE));
        // The times are still sent with an all-day event.
        assertTime(2025, 3, 14, 9, 0, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTime(2025, 3, 14, 10, 30, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals("Clinic", event.getStringExtra(Events.EVENT_LOCATION));
        assertEquals("Bring the card", event.getStringExtra(Events.DESCRIPTION));
    }

    @Test
    public void scheduleTimesInOtherFormsAndTheirDefaults() throws Exception {
        calendarApp();
        PutScheduleActivity schedule = open(menu(".cal").get(), PutScheduleActivity.class);
        click(schedule, R.id.button_add_schedule);
        // No title, no intent.
        assertNull("no title, no event", shadowOf(schedule).getNextStartedActivity());

        ((EditText) schedule.findViewById(R.id.edit_title)).setText("Call");
        ((EditText) schedule.findViewById(R.id.edit_time_from)).setText("24/12/31 pm2h15min");
        click(schedule, R.id.button_add_schedule);
        Intent event = shadowOf(schedule).getNextStartedActivity();
        assertTime(2024, 12, 31, 14, 15, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // With no end given, the end is one hour after the start: 14:15 gives 15:15.
        assertTime(2024, 12, 31, 15, 15, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertFalse(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        assertFalse(event.hasExtra(Events.EVENT_LOCATION));
    }

    @Test
    public void accessibilityCommandsRegisterAndPickFromTheSameContacts() {
        addContact("Hanako", "09011112222", "hana@example.com");
        ((Globals) app).m_bmsVersionKey = 1;
        BmsAccess access = Robolectric.setupService(BmsAccess.class);
        access.confirmConnectionObjectsInitialized();
        final List<String> toApp = new ArrayList<>();
        BmsAccessConnection conn = BmsAccessConnection.getInstance();
        conn.appSetHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 5 carry their text under "toast", all others under
                // MESSAGE_STRING.
                toApp.add(msg.getData().getString(msg.what == 5 ? "toast" : BmsAccessConnection.MESSAGE_STRING));
            }
        });
        try {
            // Each command is sent twice: the second is answered as already registered, and both
            // of Jiro's values end up in one contact.
            for (String cmd : new String[] {"InputPhoneNumberParam:Jiro=0312345678", "InputPhoneNumberParam:Jiro=0312345678",
                    "InputMailAddressParam:Jiro=jiro@example.com", "InputMailAddressParam:Jiro=jiro@example.com"}) {
                conn.appSendCommand("AccBCmd:" + cmd);
                // Idling after each command keeps the replies in the order the commands were sent.
                TestSupport.idle();
            }
            assertEquals(Arrays.asList("Phone number registered.", "This phone number is already registered.", "Mail address registered.",
                    "This mail address is already registered."), toApp);
            assertEquals(Arrays.asList("Hanako 09011112222 hana@example.com", "Jiro 0312345678 jiro@example.com"), storedContacts());

            toApp.clear();
            // A partial keyword matches a name ("Jir") or a mail address ("hana"), and the reply
            // lists only the matching contact's value.
            conn.appSendCommand("AccBCmd:InputPhoneNumberParam:Jir");
            conn.appSendCommand("AccBCmd:InputMailAddressParam:hana");
            TestSupport.idle();
            assertTrue(toApp.get(0), toApp.get(0).contains("0312345678") && !toApp.get(0).contains("09011112222"));
            assertTrue(toApp.get(1), toApp.get(1).contains("hana@example.com") && !toApp.get(1).contains("jiro@"));
        } finally {
            conn.appSetHandler(null);
            conn.srvSetHandler(null);
            conn.setServiceState(false);
        }
    }

    //---------------------------------------------------------------------------------------------
    // The user's moves
    //---------------------------------------------------------------------------------------------
    /** The app menu as the main window (offline) or a dot command from the device opens it. */
    private ActivityController<MainMenuActivity> menu(String command) {
        // "NoBmsLink" runs the menu offline, as the main window.
        Intent intent = new Intent(app, MainMenuActivity.class).putExtra("NoBmsLink", 1);
        if (command != null) {
            intent.putExtra("Command", command);
        }
        ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        // Posted work runs before the caller looks at the screen.
        TestSupport.idle();
        return c;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.idle();
        return a;
    }

    /** The screen that from has just started, with the intent it was given. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** child has finished: its result goes back to parent. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent stands for the request, and its result code and data reach the
        // parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.idle();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a button that is not wired
        // fails here.
        assertTrue(a.findViewById(id).performClick());
        TestSupport.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long press on a row, then the item of the context menu that opens. */
    private static void contextMenu(ListView list, int position, int itemId) {
        // Delayed main-looper work runs before the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts visible children only, hence the shift by the first visible position.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The context menu is shown as a dialog whose list items are the MenuItems.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                TestSupport.idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * In the settings editor that owner has opened, sets each entry (its title on screen, then the value) through the entry
     * editor, then leaves with the finish button.
     */
    private static void editSettings(Activity owner, String... titlesAndValues) {
        SettingsEntryListActivity entries = open(owner, SettingsEntryListActivity.class);
        ListView list = entries.findViewById(R.id.list_view_settings);
        for (int i = 0; i < titlesAndValues.length; i += 2) {
            List<String> rows = rows(list);
            // An entry row is its title alone or its title, a space and the current value, e.g.
            // "Phone number 1 0312345678"; the space keeps "Phone number 1" from matching "Phone
            // number 10".
            int position = rows.indexOf(titlesAndValues[i]);
            for (int r = 0; r < rows.size(); r++) {
                position = rows.get(r).startsWith(titlesAndValues[i] + " ") ? r : position;
            }
            list.performItemClick(null, position, 0);
            EditSettingEntryActivity entry = open(entries, EditSettingEntryActivity.class);
            ((EditText) entry.findViewById(R.id.value_edit_text)).setText(titlesAndValues[i + 1]);
            click(entry, R.id.set_btn);
            back(entries, entry);
        }
        // Leaving with this button stores the edits, as every assertion after editSettings relies
        // on.
        click(entries, R.id.windows_idcancel);
        back(owner, entries);
    }

    //---------------------------------------------------------------------------------------------
    // What the user sees and what leaves the app
    //---------------------------------------------------------------------------------------------
    /** The rows of a list as shown: the non-empty texts of each row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for each row; trim drops the space texts() leaves after the
            // last text.
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts add nothing, so words in a row are joined by single spaces.
            return t.length() > 0 ? t + " " : "";
        }
        StringBuilder sb = new StringBuilder();
        // A view that is neither text nor group gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static int row(ListView list, String part) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    private static void assertCall(Activity a, String number) {
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // For "tel:090-1234-5678" the scheme-specific part is "090-1234-5678", so the dashes are
        // kept.
        assertEquals(number, call.getData().getSchemeSpecificPart());
    }

    private static void assertSms(Activity a, String number, String body) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SMS intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("sms:" + number, send.getData().toString());
        assertEquals(body, send.getStringExtra("sms_body"));
    }

    private static void assertTime(int y, int mo, int d, int h, int mi, long millis) {
        Calendar expected = Calendar.getInstance();
        // Calendar months start at 0, hence mo - 1.
        expected.set(y, mo - 1, d, h, mi, 0);
        // set() keeps the current milliseconds, so only whole seconds are compared.
        assertEquals(expected.getTimeInMillis() / 1000, millis / 1000);
    }

    /** A calendar app that takes new events. */
    private void calendarApp() throws Exception {
        // Any package name serves; the component only has to resolve the insert intent.
        ComponentName calendar = new ComponentName("org.example.calendar", "org.example.calendar.EditEvent");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android.cursor.dir/event");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, filter);
    }

    //---------------------------------------------------------------------------------------------
    // The phone's contacts
    //---------------------------------------------------------------------------------------------
    /** A contact as the phone's own contacts app stores it. */
    private void addContact(String name, String phone, String mail) {
        ContentResolver cr = app.getContentResolver();
        // The empty raw contact gets its id from the returned URI; the data rows hang on it.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        if (phone != null) {
            insertData(raw, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        }
        if (mail != null) {
            insertData(raw, Email.CONTENT_ITEM_TYPE, mail, Email.TYPE_HOME);
        }
    }

    private void insertData(long raw, String mimeType, String data1, int type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        // A type of 0 writes no DATA2, as for the name row.
        if (type != 0) {
            values.put(Data.DATA2, type);
        }
        app.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** The stored contacts as another app reads them: "name number... address..." each. */
    private List<String> storedContacts() {
        ContentResolver cr = app.getContentResolver();
        List<String> contacts = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder(c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
                // The name row is left out, so only numbers and addresses follow the display name,
                // in the provider's order.
                try (Cursor d = cr.query(Data.CONTENT_URI, new String[] {Data.DATA1}, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " != ?",
                        new String[] {c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID)), StructuredName.CONTENT_ITEM_TYPE}, null)) {
                    while (d.moveToNext()) {
                        sb.append(' ').append(d.getString(0));
                    }
                }
                contacts.add(sb.toString());
            }
        }
        return contacts;
    }
}
