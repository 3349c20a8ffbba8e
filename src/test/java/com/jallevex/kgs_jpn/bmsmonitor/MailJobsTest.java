package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jallevex.kgs_jpn.bmsmonitor.contacts.ContactsProviderStub;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail jobs against a GreenMail server (SMTP with login, POP3, IMAPS) on 127.0.0.1, from MailMainActivity as the
 * main menu opens it. Conscrypt is off: with it, GreenMail cannot set up its IMAPS server socket.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailJobsTest {
    private Application app;
    private GreenMail server;
    private GreenMailUser user;
    /** Open screens, oldest first; only the last one is in front. */
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    @Before
    public void setUp() {
        app = TestSupport.grantAppPermissions();
        // Port 0 with dynamicPort lets each server take a free port. The real ports are read back
        // from the server whenever settings need them.
        server = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort() });
        server.start();
        // Mail address, login name and password. Tests change the password later to force a login
        // failure.
        user = server.setUser("me@localhost", "me", "secret");
    }

    @After
    public void tearDown() {
        List<ActivityController<?>> open = new ArrayList<>(screens.values());
        // Newest first. Only the front screen is still resumed, so only it needs pause and stop;
        // open() has already stopped the others.
        Collections.reverse(open);
        for (ActivityController<?> c : open) {
            (c == open.get(0) ? c.pause().stop() : c).destroy();
        }
        server.stop();
        // Runs after the server stops, so the next test starts without the MailStore instances
        // this one left behind.
        MailStore.releaseInstances();
    }

    // ---- screens as the app joins them ----

    /** The main menu without a device link: its mail button, or a ".mail:keyword" command from a device key. */
    private MailMainActivity openMailer(String command) {
        // "NoBmsLink" starts the main menu without a device link. A non-null command stands in for
        // a device key, so no button is clicked.
        Intent intent = new Intent(app, MainMenuActivity.class).putExtra("NoBmsLink", 1).putExtra("Command", command);
        MainMenuActivity menu = track(Robolectric.buildActivity(MainMenuActivity.class, intent).setup());
        if (command == null) click(menu, R.id.button_mail);
        return open(menu, MailMainActivity.class).get();
    }

    private <T extends Activity> T track(ActivityController<T> c) {
        screens.put(c.get(), c);
        return c.get();
    }

    /** The next screen the activity started, built from the very intent it passed; the starter pauses. */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // The intent is the one the activity really started, so the extras the app set reach the
        // new screen unchanged.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Same order as Android: the starter pauses, the new screen is created and resumed, and
        // only then is the starter stopped.
        screens.get(from).pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.get(from).stop();
        track(c);
        return c;
    }

    /** The finished screen hands its result back to the one that started it, which comes to the front again. */
    private void back(Activity to, ActivityController<? extends Activity> child) {
        Activity a = child.get();
        assertTrue(a.getClass().getSimpleName() + " did not finish", a.isFinishing());
        child.pause();
        ActivityController<?> parent = screens.get(to);
        // The result is delivered after restart and before resume, matching the order Android
        // calls onActivityResult.
        parent.restart();
        shadowOf(to).receiveResult(child.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        parent.resume();
        // The child is destroyed only after the parent is in front again, as Android does.
        child.stop().destroy();
        screens.remove(a);
        // Lets the parent's posted work after the result run before the caller reads its views.
        TestSupport.idle();
    }

    private static void click(Activity a, int id) {
        // performClick returns false when the view has no click listener, so a button with no
        // handler fails here.
        assertTrue(a.findViewById(id).performClick());
        TestSupport.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int rows(Activity a, int listId) {
        return ((ListView) a.findViewById(listId)).getAdapter().getCount();
    }

    private static void itemClick(Activity a, int listId, int position) {
        ListView lv = a.findViewById(listId);
        // No row view is passed, so the listener must work from the position alone; the id equals
        // the position.
        lv.performItemClick(null, position, position);
        TestSupport.idle();
    }

    private static boolean menu(Activity a, int itemId) {
        // A context menu builder serves as the options menu. Prepare runs too, so items are shown
        // or hidden as at runtime.
        ContextMenuBuilder m = new ContextMenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        boolean done = a.onOptionsItemSelected(m.findItem(itemId));
        TestSupport.idle();
        return done;
    }

    /** A long press on a list row, then an item of its context menu. */
    private static boolean contextMenu(Activity a, int listId, int position, int itemId) {
        ContextMenuBuilder m = new ContextMenuBuilder(a);
        // Fake long-press info: no view, and the id equals the position.
        a.onCreateContextMenu(m, a.findViewById(listId), new AdapterView.AdapterContextMenuInfo(null, position, position));
        boolean done = a.onContextItemSelected(m.findItem(itemId));
        TestSupport.idle();
        return done;
    }

    private static String dialogMessage() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // null when no dialog has been shown yet. Any dialog shown here must be an AlertDialog.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static void dialogButton(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        TestSupport.idle();
    }

    private static String rowTitle(ListView lv, int position, int textId) {
        // A fresh row is built each time (no convertView). textId 0 means the row itself is the
        // TextView.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString();
    }

    /**
     * First row whose text contains the given text, so a shorter title can match an earlier,
     * longer one.
     */
    private static int rowOf(ListView lv, int textId, String text) {
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (rowTitle(lv, i, textId).contains(text)) return i;
        }
        fail("no row " + text);
        // Unreachable, because fail throws.
        return -1;
    }

    /** Fills fields (title, value, ...) of a server entry in the settings editor and closes it. */
    private void editEntry(Activity settings, String... fields) {
        // fields alternate row title and value. Titles match by substring, so the first row
        // containing the title is edited.
        ActivityController<SettingsEntryListActivity> list = open(settings, SettingsEntryListActivity.class);
        for (int i = 0; i < fields.length; i += 2) {
            // Looked up on each pass because the list is refreshed after every returned edit.
            ListView lv = list.get().findViewById(R.id.list_view_settings);
            itemClick(list.get(), R.id.list_view_settings, rowOf(lv, R.id.name, fields[i]));
            ActivityController<EditSettingEntryActivity> edit = open(list.get(), EditSettingEntryActivity.class);
            // A visible check box means a Boolean entry. parseBoolean makes any value other than
            // "true" (any case) unchecked.
            if (edit.get().findViewById(R.id.check_items).getVisibility() == View.VISIBLE) {
                ((CheckBox) edit.get().findViewById(R.id.value_checkbox)).setChecked(Boolean.parseBoolean(fields[i + 1]));
            } else {
                type(edit.get(), R.id.value_edit_text, fields[i + 1]);
            }
            click(edit.get(), R.id.set_btn);
            back(list.get(), edit);
        }
        // Closing the entry list returns the record to the settings screen, which saves it.
        click(list.get(), R.id.windows_idcancel);
        back(settings, list);
    }

    /** A complete server account as the settings editor saves it; the user chooses it in the server list. */
    private void useServer(MailMainActivity main, boolean imap, boolean deleteReceived) {
        // Writes the account straight to the settings file with internal entry names, not the
        // titles editEntry uses. Ports and the flag are set as strings.
        AppSettingItem item = new AppSettings(app, "MailServerSettings.xml").createItem();
        String[] fields = { "EntryName", "Local", "UserName", "Me", "MailAddress", "me@localhost",
                "Account", "me", "Password", "secret",
                imap ? "IMapServerName" : "Pop3ServerName", "127.0.0.1",
                imap ? "IMapServerPort" : "Pop3ServerPort", String.valueOf((imap ? server.getImaps() : server.getPop3()).getPort()),
                "DeleteReceivedMail", String.valueOf(deleteReceived),
                "SmtpServerName", "127.0.0.1", "SmtpServerPort", String.valueOf(server.getSmtp().getPort()),
                "SmtpAccount", "me", "SmtpPassword", "secret" };
        // For example, the POP3 port goes in as the server's dynamic port in decimal.
        for (int i = 0; i < fields.length; i += 2) item.setStringValue(app, fields[i], fields[i + 1]);
        // saveData must succeed, or the server list below would have no row to choose.
        assertTrue(item.saveData(app, null));
        click(main, R.id.button_server_settings);
        ActivityController<ServerSettingsActivity> ss = open(main, ServerSettingsActivity.class);
        // Choosing row 0 assumes this saved account is the first row in the list.
        itemClick(ss.get(), R.id.list_view_settings, 0);
        back(main, ss);
    }

    private File dataFile(String dir, String name) {
        return new DataIOUtil(app, false).setDataFile("Mailer", dir, name);
    }

    private static void await(String what, java.util.function.BooleanSupplier done) {
        // 20 s limit, polled every 50 ms. Idling each time lets results posted from worker threads
        // reach the screens.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // An interrupt ends the wait as a failure rather than being ignored.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            TestSupport.idle();
        }
    }

    private void closeMailer(MailMainActivity main) {
        click(main, R.id.windows_idcancel);
        // Removed from screens so tearDown does not destroy it a second time.
        screens.remove(main).pause().stop().destroy();
    }

    private String unreadLabel(MailFolder f, int unread) {
        // The folder button's text: folder title and unread count.
        return String.format(app.getText(R.string.inmailbox_fileexissts_state_param).toString(), f.getTitle(app), unread);
    }

    private Globals gbl() {
        return (Globals) app;
    }

    /** Opens the receive screen and waits for its first result. */
    private ActivityController<ReceiveMailActivity> receive(MailMainActivity main) {
        click(main, R.id.button_receive_mail);
        ActivityController<ReceiveMailActivity> recv = open(main, ReceiveMailActivity.class);
        // Waits until the status text changes from what the screen showed when it opened. A result
        // with identical text would time out.
        String before = text(recv.get(), R.id.mx_purpose_message);
        await("a receive result", () -> !text(recv.get(), R.id.mx_purpose_message).equals(before));
        return recv;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- mail on the server ----

    private MimeMessage message(String from, String subject) throws Exception {
        // The session is only used to build the message; nothing is sent through it.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(MimeMessage.RecipientType.TO, "me@localhost");
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new java.util.Date());
        return m;
    }

    private void deliverText(String from, String subject) throws Exception {
        MimeMessage m = message(from, subject);
        m.setText(subject + " text", "UTF-8");
        // saveChanges fills in the MIME headers before the message is put into the mailbox.
        m.saveChanges();
        user.deliver(m);
    }

    /** What the SMTP server got with this subject. */
    private MimeMessage sent(String subject) throws Exception {
        // First message the server holds with this exact subject, so subjects must differ between
        // mails.
        for (MimeMessage m : server.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) return m;
        }
        throw new AssertionError("not sent: " + subject);
    }

    private int serverInboxCount() throws Exception {
        // Counts the user's inbox that POP3 and IMAP both serve, so deletions over POP3 show here.
        return server.getManagers().getImapHostManager().getInbox(user).getMessageCount();
    }

    // ---- jobs ----

    @Test
    public void serverSettingsAddEditChoose() {
        MailMainActivity main = openMailer(null);
        // Without a server every mail command offers the server settings.
        click(main, R.id.button_receive_mail);
        assertEquals(app.getText(R.string.inform_server_settings_not_ready_message).toString(), dialogMessage());
        // The positive button opens the server list, which is empty and goes straight to the
        // editor.
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // An empty list opens the editor for a new entry at once; this one lacks the SMTP server.
        ActivityController<ServerSettingsActivity> ss = open(main, ServerSettingsActivity.class);
        // Row titles as the editor shows them. The SMTP rows are left empty on purpose.
        editEntry(ss.get(), "Entry name", "Local", "Your name", "Me", "Mail address", "me@localhost",
                "Account", "me", "Password", "secret", "POP3 server", "127.0.0.1",
                "POP3 port", String.valueOf(server.getPop3().getPort()));
        ListView lv = ss.get().findViewById(R.id.list_view_settings);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Local", lv.getAdapter().getItem(0));
        File[] saved = dataFile("ServerSettings", null).listFiles();
        assertEquals(1, saved.length);

        // Choosing it is refused: the entry is incomplete.
        itemClick(ss.get(), R.id.list_view_settings, 0);
        assertEquals(app.getText(R.string.inform_insufficient_server_settings_message).toString(), dialogMessage());
        assertFalse(ss.get().isFinishing());

        // Edit through the context menu, then choose it.
        assertTrue(contextMenu(ss.get(), R.id.list_view_settings, 0, R.id.menu_context_edit_item));
        // Only the SMTP rows change. The same file is rewritten, so there is still one entry and
        // one file.
        editEntry(ss.get(), "SMTP server", "127.0.0.1", "SMTP port", String.valueOf(server.getSmtp().getPort()));
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(new DataIOUtil(app, false).loadString(saved[0]).contains(String.valueOf(server.getSmtp().getPort())));
        itemClick(ss.get(), R.id.list_view_settings, 0);
        back(main, ss);
        assertEquals(app.getText(R.string.inform_server_settings_changed_message).toString(), ShadowToast.getTextOfLatestToast());

        // The chosen account is copied into the global mailer settings.
        assertEquals("127.0.0.1", gbl().m_mailerSettings.server.smtpServerName);
        assertEquals(server.getPop3().getPort(), gbl().m_mailerSettings.server.pop3ServerPort);
        assertTrue(text(main, R.id.button_server_settings).contains("Local"));
    }

    @Test
    public void receiveOverPop3ListsStoresAndReads() throws Exception {
        deliverText("Alice <alice@example.org>", "Plain");
        MimeMessage html = message("bob@example.org", "Html");
        html.setContent("<html><body><p>Hello <b>HTML</b> world</p></body></html>", "text/html; charset=UTF-8");
        html.saveChanges();
        user.deliver(html);
        MimeMessage files = message("carol@example.org", "Files");
        MimeBodyPart body = new MimeBodyPart();
        body.setText("See attached", "UTF-8");
        MimeBodyPart att = new MimeBodyPart();
        att.setText("attached text", "UTF-8");
        att.setFileName("notes.txt");
        att.setDisposition(MimeBodyPart.ATTACHMENT);
        files.setContent(new MimeMultipart(body, att));
        files.saveChanges();
        user.deliver(files);
        MailMainActivity main = openMailer(null);
        // POP3, with received mail deleted on the server.
        useServer(main, false, true);

        ActivityController<ReceiveMailActivity> recv = receive(main);
        ListView list = recv.get().findViewById(R.id.list_view_received_message);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(String.format(app.getText(R.string.receiving_result_message_param).toString(), 3),
                text(recv.get(), R.id.mx_purpose_message));
        // With deletion on, all three mails leave the server after one receive.
        assertEquals("received mail is deleted on the server", 0, serverInboxCount());

        // HTML mail reads as text.
        itemClick(recv.get(), R.id.list_view_received_message, rowOf(list, 0, "Html"));
        ActivityController<ReadMailActivity> read = open(recv.get(), ReadMailActivity.class);
        assertEquals("Html", text(read.get(), R.id.text_view_subject));
        // HTML tags are stripped, and the bold text runs on with the words around it.
        assertEquals("Hello HTML world", text(read.get(), R.id.text_view_messagebody));
        click(read.get(), R.id.windows_idcancel);
        back(recv.get(), read);

        // The attachment is stored beside the mail data and opens as text.
        itemClick(recv.get(), R.id.list_view_received_message, rowOf(list, 0, "Files"));
        read = open(recv.get(), ReadMailActivity.class);
        assertEquals("See attached", text(read.get(), R.id.text_view_messagebody).trim());
        itemClick(read.get(), R.id.list_view_attachments, 0);
        Intent shown = shadowOf(read.get()).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("notes.txt", shown.getStringExtra("Title"));
        assertEquals("attached text", shown.getStringExtra("TextMessage"));
        // One file starting with "Attachment", kept in the InMails folder.
        assertTrue(dataFile("InMails", null).list((dir, n) -> n.startsWith("Attachment")).length == 1);
        click(read.get(), R.id.windows_idcancel);
        back(recv.get(), read);

        // Closing the receive screen files the mails in the in box; closing the mailer stores the headers.
        click(recv.get(), R.id.windows_idcancel);
        back(main, recv);
        assertTrue(dataFile("InBox", "Headers.xml").exists());
        // Three mails arrived and two were opened, so one is still unread.
        assertEquals(unreadLabel(gbl().m_mailerSettings.folders.inBox, 1), text(main, R.id.button_in_box));
        closeMailer(main);
        String headers = new DataIOUtil(app, false).loadString(dataFile("InMails", "Headers.xml"));
        assertTrue(headers.contains("Plain") && headers.contains("Html") && headers.contains("Files"));
        // Mail files are numbered from 0000, so three mails end at 0002.
        assertTrue(dataFile("InMails", "0000.xml").exists() && dataFile("InMails", "0002.xml").exists());
    }

    @Test
    public void receiveOverImapsKeepsMailAndReportsWrongPassword() throws Exception {
        // GreenMail's certificate is self-signed: the phone would trust a real server's.
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[] { new DummyTrustManager() }, null);
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(trusting);
        try {
            deliverText("Alice <alice@example.org>", "Over IMAP");
            MailMainActivity main = openMailer(null);
            useServer(main, true, false);

            ActivityController<ReceiveMailActivity> recv = receive(main);
            ListView list = recv.get().findViewById(R.id.list_view_received_message);
            assertEquals(1, list.getAdapter().getCount());
            assertTrue(rowTitle(list, 0, 0).contains("Over IMAP"));
            // IMAP with deletion off: the mail stays on the server.
            assertEquals(1, serverInboxCount());
            click(recv.get(), R.id.windows_idcancel);
            back(main, recv);

            // The mail stays on the server but is not received twice.
            recv = receive(main);
            // A second receive does not fetch the same mail again.
            assertEquals(app.getText(R.string.receiving_result_no_message).toString(), text(recv.get(), R.id.mx_purpose_message));
            click(recv.get(), R.id.windows_idcancel);
            back(main, recv);

            // The password no longer matches: an error, and the screen closes.
            user.setPassword("changed");
            recv = receive(main);
            assertEquals(app.getText(R.string.failed_in_receiving_mail).toString(), text(recv.get(), R.id.mx_purpose_message));
            assertTrue(dialogMessage().startsWith(app.getText(R.string.failed_in_receiving_mail).toString()));
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            back(main, recv);
        } finally {
            SSLContext.setDefault(previous);
        }
    }

    /** A contact as the phone's contacts app stores it: a raw contact with a name and an e-mail row. */
    private void addContact(String name, String mail) {
        // An empty raw contact; its id ties the data rows below together.
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, name }, { Email.CONTENT_ITEM_TYPE, mail } };
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, row[0]);
            // DATA1 holds the display name for a name row and the address for an e-mail row.
            v.put(Data.DATA1, row[1]);
            app.getContentResolver().insert(Data.CONTENT_URI, v);
        }
    }

    /** Sends from the open editor and waits for the server's answer, shown in a dialog. */
    private String send(SendMailActivity send) {
        // The dialog in front before sending. The wait ends when a different one appears.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        click(send, R.id.button_send);
        await("the send result", () -> ShadowDialog.getLatestDialog() != before);
        return dialogMessage();
    }

    private void addRecipient(Activity from, String name, String address) {
        ActivityController<EditMailAddressActivity> edit = open(from, EditMailAddressActivity.class);
        type(edit.get(), R.id.edit_text_username, name);
        type(edit.get(), R.id.edit_text_address, address);
        click(edit.get(), R.id.button_append_recipient);
        back(from, edit);
    }

    @Test
    public void sendWithSignatureAttachmentAndSmtpLogin() throws Exception {
        // Must come before addContact, so the inserts reach the stub provider.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        addContact("Hanako", "hana@example.com");
        addContact("Taro", "taro@example.com");
        MailMainActivity main = openMailer(null);
        useServer(main, false, true);
        assertTrue(menu(main, R.id.menu_settings_edit_signature));
        ActivityController<EditSignatureActivity> sig = open(main, EditSignatureActivity.class);
        type(sig.get(), R.id.edit_text_body, "-- Me");
        click(sig.get(), R.id.confirm_btn);
        back(main, sig);

        // A new mail opens the address editor first; the body starts with the signature.
        click(main, R.id.button_send_mail);
        ActivityController<SendMailActivity> sc = open(main, SendMailActivity.class);
        SendMailActivity send = sc.get();
        addRecipient(send, "Alice", "alice@example.org");
        // A second one from the address book, through the address editor.
        click(send, R.id.button_append_new_recipient);
        ActivityController<EditMailAddressActivity> edit = open(send, EditMailAddressActivity.class);
        type(edit.get(), R.id.edit_text_username, "Hana");
        click(edit.get(), R.id.button_select_from_address_book);
        ActivityController<AddressBookActivity> book = open(edit.get(), AddressBookActivity.class);
        itemClick(book.get(), R.id.list_view_settings, 0);
        back(edit.get(), book);
        back(send, edit);
        assertEquals(2, rows(send, R.id.list_view_addresses));
        // A new mail's body is CRLF followed by the signature, leaving the first line free for
        // text.
        assertEquals("\r\n-- Me", text(send, R.id.edit_text_messagebody));
        type(send, R.id.edit_text_subject, "Report");
        type(send, R.id.edit_text_messagebody, "Here it is" + text(send, R.id.edit_text_messagebody));

        // The file picker returns a file.
        File file = new File(app.getCacheDir(), "report.txt");
        java.nio.file.Files.write(file.toPath(), "report body".getBytes("UTF-8"));
        assertTrue(menu(send, R.id.menu_add_attachment));
        Intent picker = shadowOf(send).getNextStartedActivity();
        assertEquals(ViewDownloadFolderActivity.class.getName(), picker.getComponent().getClassName());
        // Delivers a file choice back as the picker screen would.
        FilerUtil.getParam(picker).returnFilerResult(app, "report.txt", android.net.Uri.fromFile(file));
        TestSupport.idle();
        assertEquals(1, rows(send, R.id.list_view_attachments));

        // A refused SMTP login is reported and the editor stays open.
        user.setPassword("changed");
        assertTrue(send(send).startsWith(app.getText(R.string.failed_in_sending_mail).toString()));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(send.isFinishing());
        user.setPassword("secret");
        assertEquals(app.getText(R.string.send_mail_result_succeeded).toString(), send(send));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        back(main, sc);

        MimeMessage got = sent("Report");
        assertEquals("Me <me@localhost>", got.getFrom()[0].toString());
        // Recipients in the order they were added. The second is the address book's entry: its
        // name replaces the one typed.
        assertEquals("Alice <alice@example.org>, Hanako <hana@example.com>",
                InternetAddress.toString(got.getRecipients(MimeMessage.RecipientType.TO)));
        MimeMultipart mp = (MimeMultipart) got.getContent();
        // Text part first, then the attachment with its file name.
        assertEquals("Here it is\r\n-- Me", mp.getBodyPart(0).getContent());
        assertEquals("report.txt", mp.getBodyPart(1).getFileName());
        assertEquals("report body", new String(com.icegreen.greenmail.util.GreenMailUtil.getBodyAsBytes(mp.getBodyPart(1)), "UTF-8"));

        // The sent mail lands in the out box.
        assertEquals(String.format(app.getText(R.string.mailbox_fileexissts_state_param).toString(),
                gbl().m_mailerSettings.folders.outBox.getTitle(app), 1), text(main, R.id.button_out_box));

        // ".mail:Hana" opens the address book with the keyword; the choice becomes the recipient.
        closeMailer(main);
        // The keyword after ".mail:" filters the address book, and only one contact matches it.
        main = openMailer(".mail:Hana");
        sc = open(main, SendMailActivity.class);
        book = open(sc.get(), AddressBookActivity.class);
        assertEquals(1, rows(book.get(), R.id.list_view_settings));
        itemClick(book.get(), R.id.list_view_settings, 0);
        back(sc.get(), book);
        assertEquals(1, rows(sc.get(), R.id.list_view_addresses));
        type(sc.get(), R.id.edit_text_subject, "Hi Hana");
        assertEquals(app.getText(R.string.send_mail_result_succeeded).toString(), send(sc.get()));
        assertEquals("Hanako <hana@example.com>", InternetAddress.toString(sent("Hi Hana").getAllRecipients()));
    }

    @Test
    public void replyAndForwardFromReceivedMail() throws Exception {
        deliverText("Bob <bob@example.org>", "Question");
        MailMainActivity main = openMailer(null);
        useServer(main, false, true);
        ActivityController<ReceiveMailActivity> recv = receive(main);

        assertTrue(contextMenu(recv.get(), R.id.list_view_received_message, 0, R.id.menu_send_reply));
        ActivityController<SendMailActivity> sc = open(recv.get(), SendMailActivity.class);
        assertEquals("Re: Question", text(sc.get(), R.id.edit_text_subject));
        // The reply quotes the original body with the sender's display name and '>' at the start
        // of each line.
        assertTrue(text(sc.get(), R.id.edit_text_messagebody).contains("Bob> Question text"));
        assertEquals(app.getText(R.string.send_mail_result_succeeded).toString(), send(sc.get()));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        back(recv.get(), sc);

        // A forward has no recipient yet: the address editor opens first.
        assertTrue(contextMenu(recv.get(), R.id.list_view_received_message, 0, R.id.menu_send_forwarding));
        sc = open(recv.get(), SendMailActivity.class);
        addRecipient(sc.get(), "Carol", "carol@example.org");
        assertEquals("Fw: Question", text(sc.get(), R.id.edit_text_subject));
        assertEquals(app.getText(R.string.send_mail_result_succeeded).toString(), send(sc.get()));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        back(recv.get(), sc);
        click(recv.get(), R.id.windows_idcancel);
        back(main, recv);

        assertEquals("Bob <bob@example.org>", InternetAddress.toString(sent("Re: Question").getAllRecipients()));
        assertTrue(((String) sent("Re: Question").getContent()).contains("Bob> Question text"));
        assertEquals("Carol <carol@example.org>", InternetAddress.toString(sent("Fw: Question").getAllRecipients()));
        assertTrue(((String) sent("Fw: Question").getContent()).contains("Bob> Question text"));
        // A reply and a forward were sent, so the out box holds two.
        assertEquals(String.format(app.getText(R.string.mailbox_fileexissts_state_param).toString(),
                gbl().m_mailerSettings.folders.outBox.getTitle(app), 2), text(main, R.id.button_out_box));
    }

    @Test
    public void foldersCreateMoveLockReadTrashAndEmpty() throws Exception {
        MailMainActivity main = openMailer(null);
        useServer(main, false, true);
        assertTrue(menu(main, R.id.menu_settings_create_receiving_folder));
        ActivityController<SetupMailFolderActivity> setup = open(main, SetupMailFolderActivity.class);
        EditText name = setup.get().findViewById(R.id.edit_text_foldername);
        name.setText("InBox");
        // "InBox" is a reserved folder name: a toast appears and the screen stays open.
        click(setup.get(), R.id.button_update_settings);
        assertEquals(String.format(app.getText(R.string.specified_foldername_reserved_message).toString(), "InBox"),
                ShadowToast.getTextOfLatestToast());
        name.setText("Friends");
        // Filter text in the form header name, colon, text to match.
        type(setup.get(), R.id.edit_text_filter, "From:alice");
        click(setup.get(), R.id.button_update_settings);
        back(main, setup);
        MailFolder friends = gbl().m_mailerSettings.folders.getUserFolder(false, "Friends");
        // The first user folder gets the first folder button on the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mail_recv_folder1).getVisibility());

        // Received mail is filed by the folder's filter.
        deliverText("alice@example.org", "From Alice");
        deliverText("bob@example.org", "From Bob");
        ActivityController<ReceiveMailActivity> recv = receive(main);
        click(recv.get(), R.id.windows_idcancel);
        back(main, recv);
        // The filter moved one mail to the new folder; the other went to the in box.
        assertEquals(unreadLabel(friends, 1), text(main, R.id.mail_recv_folder1));
        assertEquals(unreadLabel(gbl().m_mailerSettings.folders.inBox, 1), text(main, R.id.button_in_box));

        // In the in box: mark read, lock, and move to Friends (the first other receiving folder).
        click(main, R.id.button_in_box);
        ActivityController<MailFolderActivity> box = open(main, MailFolderActivity.class);
        assertTrue(contextMenu(box.get(), R.id.list_view_mail_data, 0, R.id.menu_set_mails_read_state));
        assertTrue(contextMenu(box.get(), R.id.list_view_mail_data, 0, R.id.menu_lock_mail));
        assertTrue(box.get().m_mailDir.isEntryLocked(0));
        // "Folder 1" is the first receiving folder other than the in box, here the new one.
        assertTrue(contextMenu(box.get(), R.id.list_view_mail_data, 0, R.id.menu_mail_moveto_folder1));
        back(main, box);
        assertEquals(String.format(app.getText(R.string.mailbox_nofile_state_param).toString(),
                gbl().m_mailerSettings.folders.inBox.getTitle(app)), text(main, R.id.button_in_box));
        assertEquals(unreadLabel(friends, 1), text(main, R.id.mail_recv_folder1));

        // Both go to the trash; the locked one only after confirming.
        click(main, R.id.mail_recv_folder1);
        box = open(main, MailFolderActivity.class);
        ListView list = box.get().findViewById(R.id.list_view_mail_data);
        assertEquals(2, list.getAdapter().getCount());
        int bob = rowOf(list, 0, "From Bob");
        // The locked mail (the one moved here) needs confirmation, so the count stays 2 until the
        // positive button is pressed.
        assertTrue(contextMenu(box.get(), R.id.list_view_mail_data, bob, R.id.menu_remove_mail));
        assertEquals(2, list.getAdapter().getCount());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(contextMenu(box.get(), R.id.list_view_mail_data, 0, R.id.menu_remove_mail));
        back(main, box);

        // The folder still opens for its trash; one mail comes back.
        click(main, R.id.mail_recv_folder1);
        box = open(main, MailFolderActivity.class);
        // This menu item opens the folder's trash screen.
        assertTrue(menu(box.get(), R.id.menu_undelete_all_mails));
        ActivityController<MailTrashcanActivity> trash = open(box.get(), MailTrashcanActivity.class);
        list = trash.get().findViewById(R.id.list_view_mail_data);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(contextMenu(trash.get(), R.id.list_view_mail_data, rowOf(list, 0, "From Bob"), R.id.menu_undelete_mail));
        assertEquals(1, list.getAdapter().getCount());
        click(trash.get(), R.id.windows_idcancel);
        back(box.get(), trash);
        list = box.get().findViewById(R.id.list_view_mail_data);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowTitle(list, 0, 0).contains("From Bob"));
        // A mail comes back from the trash unlocked, even though it was locked when removed.
        assertFalse("a trashed mail is unlocked", box.get().m_mailDir.isEntryLocked(0));
        click(box.get(), R.id.windows_idcancel);
        back(main, box);

        // Emptying all trash deletes Alice's mail for good.
        File[] before = dataFile("InMails", null).listFiles();
        assertTrue(menu(main, R.id.menu_empty_all_trashcan));
        // The message counts trashed mails in all folders: only one remains after the restore.
        assertEquals(String.format(app.getText(R.string.confirm_empty_trashcan_data_message_param).toString(), 1), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, gbl().m_mailerSettings.folders.countAllTrashCan(app));
        // Emptying deletes the mail's file from InMails, one fewer than before.
        assertEquals(before.length - 1, dataFile("InMails", null).listFiles().length);
    }

    @Test
    public void mailGroupMembersShortcutViewAndReceive() throws Exception {
        MailMainActivity main = openMailer(null);
        useServer(main, false, true);
        // A group's button stays invisible until the group has a member.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_mail_group_1).getVisibility());

        // Shortcut 1: an empty group opens the address editor for its first member.
        assertTrue(menu(main, R.id.menu_set_shortcut_1));
        ActivityController<MailGroupMainActivity> members = open(main, MailGroupMainActivity.class);
        addRecipient(members.get(), "Alice", "alice@example.org");
        assertEquals(1, rows(members.get(), R.id.list_view_addresses));
        // Back closes the member list and returns to the main screen.
        members.get().onBackPressed();
        back(main, members);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_mail_group_1).getVisibility());
        assertEquals(String.format(app.getText(R.string.shortcut_format_param).toString(),
                app.getText(R.string.button_mail_group_1), "Alice"), text(main, R.id.button_mail_group_1));

        // The group view receives: only the member's mail is shown, all are filed.
        deliverText("Alice <alice@example.org>", "For the group");
        deliverText("bob@example.org", "Not for the group");
        click(main, R.id.button_mail_group_1);
        ActivityController<GroupMailActivity> group = open(main, GroupMailActivity.class);
        assertFalse(group.get().isFinishing());
        ListView list = group.get().findViewById(R.id.list_view_received_message);
        // Only mail from members is listed; the other mail is filed but not shown.
        await("the member's mail", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowTitle(list, 0, 0).contains("For the group"));
        itemClick(group.get(), R.id.list_view_received_message, 0);
        ActivityController<ReadMailActivity> read = open(group.get(), ReadMailActivity.class);
        assertEquals("For the group text", text(read.get(), R.id.text_view_messagebody).trim());
        click(read.get(), R.id.windows_idcancel);
        back(group.get(), read);
        click(group.get(), R.id.windows_idcancel);
        back(main, group);
        // Both mails reached the in box and one was read, so one is unread.
        assertEquals(unreadLabel(gbl().m_mailerSettings.folders.inBox, 1), text(main, R.id.button_in_box));

        // Opened again, the group view shows the stored member mail at once.
        click(main, R.id.button_mail_group_1);
        group = open(main, GroupMailActivity.class);
        // Stored member mail appears without waiting for a receive.
        assertEquals(1, rows(group.get(), R.id.list_view_received_message));
    }
}
