/*
 * Checks, under Robolectric, the data classes behind the screens, each on the Application that
 * setUp gets with the app's permissions granted. It covers where FileSaver puts received files and
 * DocIoUtil's create, copy, move and load on file-backed DocumentFiles. It also covers the scaled
 * list headers BmsListLink writes into its XML and the receivers that pass system broadcasts on to
 * a UI interface. The rest covers PhonePickup rows built from ContactInfo, contact and phone
 * settings round trips, and settings definitions loaded by file name. Expected values are worked
 * out from the inputs each test builds, so a change to a format, an order or a scale shows up as a
 * mismatch here.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Rules of the data classes the jobs rest on: received files saved, document I/O on file: URIs,
 * list headers sent to the device, the receivers, phone pickups, the contact and phone settings,
 * and the settings definitions.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * The application the data classes are built with, taken again before each test.
     */
    private Application m_app;

    @Before
    public void setUp() {
        // TestSupport.grantAppPermissions returns the Application every test hands to the classes
        // it checks.
        m_app = TestSupport.grantAppPermissions();
    }

    /**
     * Reads the whole file as UTF-8, the charset write uses, so text with non-ASCII characters
     * comes back unchanged.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Missing parent folders are made first, because tests write nested paths such as
        // sub/b.dat that do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    //-------------------------------------------------------------------------------------------
    // Files, device messages and receivers
    @Test
    public void receivedFileSavedUnderItsName() throws Exception {
        // One saver serves both saves, so the second save shows it picks up a folder stored after
        // the saver was made.
        FileSaver saver = new FileSaver(m_app);
        // no download folder chosen: the app's own Downloads directory
        assertTrue(saver.saveFile("memo.txt", "\u70b9\u5b57 memo"));
        // With no folder stored, the text lands in the app's external Downloads directory under
        // the given name.
        File own = new File(m_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "memo.txt");
        assertEquals("\u70b9\u5b57 memo", read(own));

        // the user's download folder, as ViewDownloadFolderActivity stores it
        File folder = new File(m_app.getFilesDir(), "UserDl");
        folder.mkdirs();
        // Stores the folder under the key UserDownload; saves after this are expected to go into
        // this folder.
        new VolumeUtil(m_app).saveStorageUri("UserDownload", Uri.fromFile(folder));
        // A zero byte and 0xfe and 0xff check that the byte overload writes raw data without any
        // text conversion.
        byte[] data = {0, 1, (byte) 0xfe, (byte) 0xff, 10};
        assertTrue(saver.saveFile("data.bin", data));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "data.bin").toPath()));
        // The binary file must appear only in the chosen folder, not also in the default
        // directory.
        assertFalse(new File(own.getParentFile(), "data.bin").exists());
    }

    @Test
    public void documentsOnFileUris() throws Exception {
        File root = new File(m_app.getFilesDir(), "docs");
        File src = new File(root, "src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.dat"), "beta");
        File dest = new File(root, "dest");
        dest.mkdirs();
        // DocumentFile.fromFile gives file-backed documents, so the same DocIoUtil calls run on
        // plain folders of the test's files.
        DocumentFile destDir = DocumentFile.fromFile(dest);
        DocIoUtil io = new DocIoUtil(m_app);

        // a file: folder takes the name as it is (no extension added)
        DocumentFile made = DocIoUtil.createFile(destDir, "note.txt", null);
        assertEquals("note.txt", made.getName());
        assertTrue(new File(dest, "note.txt").exists());
        // A null name gives null instead of a file.
        assertNull(DocIoUtil.createFile(destDir, null, null));

        // copy a folder with a sub folder, then move it: the source goes
        assertTrue(io.copyFile(DocumentFile.fromFile(src), destDir, false));
        assertEquals("alpha", read(new File(dest, "src/a.txt")));
        assertEquals("beta", read(new File(dest, "src/sub/b.dat")));
        // With the move flag false the source tree stays in place.
        assertTrue(src.exists());
        File dest2 = new File(root, "dest2");
        dest2.mkdirs();
        // The same call with true copies the tree again, into dest2, and afterwards the source
        // folder is gone, sub folder included.
        assertTrue(io.copyFile(DocumentFile.fromFile(src), DocumentFile.fromFile(dest2), true));
        assertEquals("beta", read(new File(dest2, "src/sub/b.dat")));
        assertFalse(src.exists());

        // loadFile returns the file's bytes for a file: URI, and null rather than an exception
        // when the file does not exist.
        assertArrayEquals("alpha".getBytes(), io.loadFile(Uri.fromFile(new File(dest, "src/a.txt"))));
        assertNull(io.loadFile(Uri.fromFile(new File(root, "missing"))));
    }

    @Test
    public void listHeadersInTheListMessage() {
        // widths are scaled to the list width as the screens set them up
        BmsListProperty prop = new BmsListProperty(m_app, "LV", 200, new BmsLVHdr[] {
                new BmsLVHdr(0, "Name", 40), new BmsLVHdr(1, "Phone", 30), new BmsLVHdr(2, "Address", 30)});
        // The link takes its headers from the property's lvHdrList, so the XML carries the widths
        // already scaled by BmsListProperty.
        BmsListLink link = new BmsListLink("ListChanged", null, null, 1);
        link.lvHdrs = prop.lvHdrList;
        link.addItem(0, "Alice");
        // toString renders the link as the XML sent to the device: headers as bmsLVHdr elements
        // with idx and width and the title in a text child, rows as text elements.
        String xml = link.toString();
        assertNotNull(xml);
        // The header widths 40, 30 and 30 add up to 100; on a list 200 wide each is expected at
        // width times 200 over 100, so 40 gives 80 and 30 gives 60.
        assertTrue(xml, xml.matches("(?s).*<bmsLVHdr idx=\"0\" width=\"80\">\\s*<text>Name</text>.*"));
        assertTrue(xml, xml.matches("(?s).*<bmsLVHdr idx=\"2\" width=\"60\">\\s*<text>Address</text>.*"));
        assertTrue(xml, xml.contains("<text>Alice</text>"));
        // a list width that the column widths don't divide still spreads over the whole list
        prop = new BmsListProperty(m_app, "LV", 250, new BmsLVHdr[] {
                new BmsLVHdr(0, "Name", 40), new BmsLVHdr(1, "Phone", 30), new BmsLVHdr(2, "Address", 30)});
        // For 250 the same rule gives 40 * 250 / 100 = 100 and 30 * 250 / 100 = 75, and 100 + 75 +
        // 75 covers the full 250.
        assertEquals(100, prop.lvHdrList.get(0).width);
        assertEquals(75, prop.lvHdrList.get(2).width);
    }

    @Test
    public void receiversDeliverToTheirUi() {
        // Each UI callback appends a tagged string, so the final list shows both which receiver
        // fired and in what order.
        final List<String> got = new ArrayList<>();
        // One local class implements all three UI interfaces, so a single object can serve every
        // receiver.
        class Ui implements SilentModeUI, AirplaneModeUI, NotificationInfoUI {
            public void onHeadsetStateChanged(int state) { got.add("headset " + state); }
            public void onSilentModeChanged(int mode) { got.add("ringer " + mode); }
            public void onAirplaneModeChanged(boolean on) { got.add("airplane " + on); }
            public void onInterestedNotificationCountChanged(int count) { got.add("count " + count); }
        }
        Ui ui = new Ui();
        // The same silent-mode receiver is registered twice, for ringer changes and for headset
        // plugs, and must tell the two apart by action.
        SilentModeBroadcastReceiver silent = new SilentModeBroadcastReceiver(ui);
        m_app.registerReceiver(silent, new android.content.IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        m_app.registerReceiver(silent, new android.content.IntentFilter(Intent.ACTION_HEADSET_PLUG));
        m_app.registerReceiver(new AirplaneModeBroadcastReceiver(ui),
                new android.content.IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        m_app.registerReceiver(new NotificationInfoBroadcastReceiver(ui),
                new android.content.IntentFilter(NotificationService.ACTION_NOTIFICATION_COUNT_CHANGED));

        m_app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        // The headset receiver passes the int extra state on unchanged.
        m_app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        m_app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // The count broadcasts are limited to the app's own package with setPackage.
        m_app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFICATION_COUNT_CHANGED)
                .setPackage(m_app.getPackageName()).putExtra("count", 4));
        // a setting changed only (PackagePropertiesActivity)
        m_app.sendBroadcast(new Intent(NotificationService.ACTION_NOTIFICATION_COUNT_CHANGED)
                .setPackage(m_app.getPackageName()).putExtra("count", -1));
        TestSupport.idle();
        // Delivery order must match send order, and -1 reaches the UI as a count without being
        // filtered out.
        assertEquals(Arrays.asList("ringer " + AudioManager.RINGER_MODE_SILENT, "headset 1", "airplane true",
                "count 4", "count -1"), got);
    }

    //-------------------------------------------------------------------------------------------
    // Contacts and phone settings
    private static ContactItem contact(String name, String... numbers) {
        ContactItem item = new ContactItem();
        item.displayName = name;
        for (String n : numbers) {
            PhoneInfo p = new PhoneInfo();
            p.number = n;
            // The label comes from the list size before the add, so a contact's third number is
            // labelled L2 even when its second is empty.
            p.label = "L" + item.phoneNumbers.size();
            item.phoneNumbers.add(p);
        }
        return item;
    }

    @Test
    public void phonePickupRowsAndKeyword() {
        ContactInfo info = new ContactInfo(m_app);
        ContactItem alice = contact("Alice", "090-1111", "", "03-2222");
        ContactItem bob = contact("Bob", "090-3333");
        ContactItem carol = contact("Carol");
        info.addAll(Arrays.asList(alice, bob, carol));

        // entries starts with a stale value to show that makeList clears it before adding one
        // tab-separated name, label and number line per row.
        List<String> entries = new ArrayList<>(Arrays.asList("stale"));
        List<PhonePickup> all = PhonePickup.makeList(info, entries, null);
        assertEquals(3, all.size());   // empty numbers and contacts without numbers give no row
        assertEquals(Arrays.asList("Alice\tL0\t090-1111", "Alice\tL2\t03-2222", "Bob\tL0\t090-3333"), entries);
        // Row 1 is the first contact's third number; its empty second number made no row.
        assertSame(alice, all.get(1).item);
        assertEquals("03-2222", all.get(1).phoneNumber);
        // indexOfFirstPickup gives the position of the contact's first row: the second contact
        // starts at 2, and a contact with no rows gives -1.
        assertEquals(2, PhonePickup.indexOfFirstPickup(all, bob));
        assertEquals(-1, PhonePickup.indexOfFirstPickup(all, carol));

        // the keyword matches a name (all its numbers) or a number (that row only), case-sensitive
        List<PhonePickup> byName = PhonePickup.makeList(info, entries, "lic");
        assertEquals(2, byName.size());
        assertEquals(Arrays.asList("Alice\tL0\t090-1111", "Alice\tL2\t03-2222"), entries);
        // With 090 only the rows whose number contains it match, so the second contact's row moves
        // to index 1 in this shorter list.
        List<PhonePickup> byNumber = PhonePickup.makeList(info, entries, "090");
        assertEquals(Arrays.asList("Alice\tL0\t090-1111", "Bob\tL0\t090-3333"), entries);
        assertEquals(1, PhonePickup.indexOfFirstPickup(byNumber, bob));
        // Lower-case alice finds nothing because matching is case-sensitive, and entries is
        // emptied to match the empty result.
        assertTrue(PhonePickup.makeList(info, entries, "alice").isEmpty());
        assertTrue(entries.isEmpty());
    }

    @Test
    public void contactSettingsRoundTrip() {
        ContactItem item = contact("Alice Smith", "090-1111", "03-2222");
        item.familyName = "Smith";
        item.phoneNumbers.get(0).type = Phone.TYPE_MOBILE;
        item.phoneNumbers.get(1).type = Phone.TYPE_HOME;
        EmailInfo mail = new EmailInfo();
        mail.address = "alice@example.com";
        mail.type = Email.TYPE_WORK;
        item.emailAddresses.add(mail);

        // toSettings turns the contact into an AppSettingItem on the ContactSettings.xml
        // definition; type entries display the names that PhoneTypes and EmailTypes give their
        // values.
        AppSettingItem settings = item.toSettings(m_app);
        assertEquals("ContactSettings.xml", settings.def.m_defFileName);
        assertEquals("DisplayName", settings.def.mainColumnName);
        assertEquals("PhoneTypes", settings.getEntryType("PhoneType1"));
        assertEquals(new PhoneTypes(m_app).getValueName(Phone.TYPE_MOBILE), settings.getDisplayValue("PhoneType1"));
        assertEquals(new EmailTypes(m_app).getValueName(Email.TYPE_WORK), settings.getDisplayValue("MailType1"));

        // the entry editor gets the definition name and the data as XML, and returns name and value
        Bundle b = new Bundle();
        b.putString("defFileName", settings.def.m_defFileName);
        b.putString("dataXml", settings.data.toString());
        // parseBundle rebuilds the item from the definition name and the XML alone; a third number
        // the contact never had reads as an empty string.
        AppSettingItem copy = AppSettingItem.parseBundle(m_app, b);
        assertEquals("090-1111", copy.getStringValue("PhoneNumber1"));
        assertEquals(Phone.TYPE_HOME, copy.getIntegerValue("PhoneType2"));
        assertEquals("", copy.getStringValue("PhoneNumber3"));

        settings.setStringValue(m_app, "PhoneNumber1", "");                 // removed: the others move up
        // With the first number cleared two numbers remain: 03-2222 moves to first place with its
        // home type, and the new 06-3333 becomes second with the work type.
        settings.setStringValue(m_app, "PhoneNumber3", "06-3333");
        settings.setStringValue(m_app, "PhoneType3", String.valueOf(Phone.TYPE_WORK));
        settings.setStringValue(m_app, "GivenName", "Alice");
        settings.setStringValue(m_app, "MailAddress1", "a.smith@example.com");
        // copySettings writes the edited values back into the contact; the family name, left alone
        // in the settings, keeps its value.
        item.copySettings(m_app, settings);

        assertEquals("Alice", item.givenName);
        assertEquals("Smith", item.familyName);
        assertEquals(2, item.phoneNumbers.size());
        assertEquals("03-2222", item.phoneNumber1());
        assertEquals(Phone.TYPE_HOME, item.phoneNumbers.get(0).type);
        assertEquals("06-3333", item.phoneNumber2());
        assertEquals(Phone.TYPE_WORK, item.phoneNumbers.get(1).type);
        // A number whose type was set gets the name PhoneTypes gives that type as its label.
        assertEquals(new PhoneTypes(m_app).getValueName(Phone.TYPE_WORK), item.phoneNumbers.get(1).label);
        assertEquals("", item.phoneNumber3());
        assertEquals("a.smith@example.com", item.emailAddress1());
        // Changing only the address keeps the mail entry's work type and adds no second entry.
        assertEquals(Email.TYPE_WORK, item.emailAddresses.get(0).type);
        assertEquals(1, item.emailAddresses.size());
    }

    @Test
    public void phoneSettingsWithQuickDial() {
        // Starts from the defaults and fills two quick dial slots, the second with no number.
        PhoneSettings settings = PhoneSettings.defaultSettings();
        settings.quickDialData.setData("Shortcut1", "Alice", "090-1111");
        settings.quickDialData.setData("Shortcut2", "Bob", null);
        // toString writes XML that parseString reads back; a null dial number comes back as an
        // empty string.
        PhoneSettings back = PhoneSettings.parseString(settings.toString());
        assertEquals(2, back.quickDialData.list.size());
        assertEquals("Alice", back.quickDialData.getData("Shortcut1").title);
        assertEquals("090-1111", back.quickDialData.getData("Shortcut1").dialNumber);
        assertEquals("", back.quickDialData.getData("Shortcut2").dialNumber);

        // parseString gives null for text that is not XML and for null, while an empty
        // phoneSettings element still yields a quick dial object.
        assertNull(PhoneSettings.parseString("not xml"));
        assertNull(PhoneSettings.parseString(null));
        assertNotNull(PhoneSettings.parseString("<phoneSettings/>").quickDialData);
    }

    //-------------------------------------------------------------------------------------------
    // Settings definitions
    @Test
    public void settingsDefinitionsAndDefaults() {
        // A definition loads by file name, keeps that name, and reports the app and main column
        // its file declares; findColumn gives null for an unknown column.
        DefineAppSettings mail = DefineAppSettings.load(m_app, "MailServerSettings.xml");
        assertEquals("MailServerSettings.xml", mail.m_defFileName);
        assertEquals("Mailer", mail.appName);
        assertEquals("EntryName", mail.mainColumnName);
        assertEquals("Number", mail.findColumn("SmtpServerPort").entryType);
        assertNull(mail.findColumn("NoSuchColumn"));

        // a new server entry, read as ServerSettingsActivity reads it
        AppSettingItem server = AppSettingItem.createItem(m_app, mail);
        // A new item gets one data entry for each column of the definition.
        assertEquals(mail.list.size(), server.data.list.size());
        for (String name : new String[] {"EntryName", "UserName", "MailAddress", "Account", "Password",
                "Pop3ServerName", "IMapServerName", "SmtpServerName", "SmtpAccount", "SmtpPassword"})
            assertEquals(name, "", server.getStringValue(name));
        // Port and flag defaults come from the definition: 110, 993 and 587, SMTP authentication
        // on, SSL and deleting received mail off.
        assertEquals(110, server.getIntegerValue("Pop3ServerPort"));
        assertEquals(993, server.getIntegerValue("IMapServerPort"));
        assertEquals(587, server.getIntegerValue("SmtpServerPort"));
        assertTrue(server.getBooleanValue("UseSmtpAuth"));
        assertFalse(server.getBooleanValue("UseSSL"));
        assertFalse(server.getBooleanValue("DeleteReceivedMail"));
        // The mail address column's input type reads as email.
        assertEquals("email", server.getEntryInputType("MailAddress"));

        // defaultEntries builds the data of a new entry under the given key; this definition gives
        // three entries, one of them URL with input type url.
        AppSettingData defaults = DefineAppSettings.load(m_app, "FavoritesPageSettings.xml").defaultEntries(m_app, "key1");
        assertEquals("key1", defaults.itemKey);
        assertEquals("URL", defaults.findSubItem("URL").getName());
        assertEquals("url", defaults.findSubItem("URL").getInputType());
        assertEquals(3, defaults.list.size());

        // An unknown definition file gives null from load, and an AppSettings built on it has a
        // null def instead of failing.
        assertNull(DefineAppSettings.load(m_app, "NoSuchSettings.xml"));
        assertNull(new AppSettings(m_app, "NoSuchSettings.xml").def);
    }
}
