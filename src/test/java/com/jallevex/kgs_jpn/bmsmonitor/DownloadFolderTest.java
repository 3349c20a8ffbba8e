/*
 * Drives ViewDownloadFolderActivity under Robolectric on real files in the app's external
 * Downloads directory. It covers listing and entering folders, opening text and audio files,
 * making folders, copy, move and paste, unzipping, deleting, sending a file to a stubbed braille
 * device, and picking and saving mail attachments. setUp resets the settings singleton, accepts
 * the user agreement, starts the main screen and registers the MIME types the files need. It then
 * writes a fixed tree: a Docs folder holding inner.txt, the 19-byte notes.txt and a 300-byte
 * song.mp3. Row positions in the tests follow the list order, which the folder's contents at that
 * moment decide.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;
import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.waitUntil;
import static com.jallevex.kgs_jpn.bmsmonitor.TestSupport.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download folder screen on the app's download folder (a folder of files, as on the phone),
 * opened as the main menu, the browser and the mail screens open it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class DownloadFolderTest {
    // Holds every screen a test starts, so tearDown can close them all.
    private final TestSupport.Screens m_screens = new TestSupport.Screens();
    private Context m_app;
    private File m_root;
    // Made only by the test that sends to the device, hence the null check in tearDown.
    private BrailleDeviceStub m_bms;

    @Before
    public void setUp() throws IOException {
        // Clears the settings singleton so a test does not see settings left by an earlier one.
        ApplicationSettings.m_instance = null;
        m_app = TestSupport.grantAppPermissions();
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(m_app).setUserAgreementAccepted(true);
        start(MainActivity.class, null);
        // the phone's table of file types
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        // Every file the tests use is written under this directory, which the screen opens as the
        // app's download folder.
        m_root = m_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // notes.txt is 19 bytes in UTF-8 (13 for the first line, 4 for milk, 2 line breaks), a
        // size the device test checks.
        write(new File(m_root, "notes.txt"), "Shopping list\nmilk\n".getBytes(StandardCharsets.UTF_8));
        write(new File(m_root, "song.mp3"), new byte[300]);
        write(new File(m_root, "Docs/inner.txt"), "inside".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // The device stub is closed before the screens, and only when a test made one.
        if (m_bms != null)
            m_bms.close();
        m_screens.closeAll();
        TestSupport.idle();
    }

    @Test
    public void listsFolderAndMovesBetweenFolders() {
        ViewDownloadFolderActivity folder = openFromMenu();
        // The list holds bare names; here the Docs folder comes first.
        assertEquals("[Docs, notes.txt, song.mp3]", names(folder).toString());
        assertEquals(m_app.getString(R.string.view_download_folder_purpose_param, m_app.getString(R.string.app_download_name), "Download"),
                ((TextView)folder.findViewById(R.id.mx_purpose_message)).getText().toString());
        // A folder's row shows the folder_name text in its size column instead of a size.
        assertEquals(m_app.getString(R.string.folder_name), row(folder, 0, R.id.size));
        assertEquals("notes.txt", row(folder, 1, R.id.filename));

        // Clicking a folder row enters it.
        click(folder, 0);
        assertEquals("[inner.txt]", names(folder).toString());
        // the folder is kept: the screen opens there again
        folder = openFromMenu();
        assertEquals("[inner.txt]", names(folder).toString());
        // The parent button goes back up to the root listing.
        folder.findViewById(R.id.button_parent_folder).performClick();
        assertEquals("[Docs, notes.txt, song.mp3]", names(folder).toString());
    }

    @Test
    public void opensTextFile() throws IOException {
        // a text file in Shift_JIS is read as such
        write(new File(m_root, "memo.txt"), "\u65e5\u672c\u8a9e\u306e\u30e1\u30e2".getBytes(Charset.forName("Shift_JIS")));
        ViewDownloadFolderActivity folder = openFromMenu();
        // memo.txt sorts before notes.txt, so notes.txt is now at position 2 and memo.txt at 1.
        click(folder, 2);
        Intent intent = shadowOf(folder).getNextStartedActivity();
        // The viewer takes the file name as its title and shows the content with its line breaks.
        TextViewActivity text = start(TextViewActivity.class, intent);
        assertEquals("notes.txt", text.getTitle().toString());
        assertEquals("Shopping list\nmilk\n", ((TextView)text.findViewById(R.id.text_view)).getText().toString());

        click(folder, 1);
        text = start(TextViewActivity.class, shadowOf(folder).getNextStartedActivity());
        // The Shift_JIS bytes must decode to the same text they were written from.
        assertEquals("\u65e5\u672c\u8a9e\u306e\u30e1\u30e2", ((TextView)text.findViewById(R.id.text_view)).getText().toString());

        // a text of a megabyte is shown whole, and its Intent stays within a binder transaction
        char[] big = new char[1 << 20];
        Arrays.fill(big, 'a');
        write(new File(m_root, "big.txt"), new String(big).getBytes(StandardCharsets.UTF_8));
        // The folder is opened again so the list includes big.txt, which sorts to position 1.
        folder = openFromMenu();
        click(folder, 1);
        intent = shadowOf(folder).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // 1 << 20 is 1,048,576 characters, more than the 1,000,000-byte bound the parcelled Intent
        // stays under, so the text cannot travel whole inside the Intent yet must reach the viewer
        // in full.
        assertTrue(parcel.dataSize() < 1_000_000);
        parcel.recycle();
        text = start(TextViewActivity.class, intent);
        assertEquals("big.txt", text.getTitle().toString());
        assertEquals(big.length, ((TextView)text.findViewById(R.id.text_view)).getText().length());
    }

    @Test
    public void opensAudioFile() {
        ViewDownloadFolderActivity folder = openFromMenu();
        // Position 2 is song.mp3; with the audio/mpeg mapping from setUp it goes to
        // AudioPlayerActivity, its file: URI passed as a string extra.
        click(folder, 2);
        Intent intent = shadowOf(folder).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(m_root, "song.mp3")).toString(), intent.getStringExtra("MediaUri"));
    }

    @Test
    public void makesNewFolder() {
        ViewDownloadFolderActivity folder = openFromMenu();
        // newFolder types the name into the name editor and hands its result back to the folder
        // screen.
        newFolder(folder, "Music");
        assertTrue(new File(m_root, "Music").isDirectory());
        assertEquals("[Docs, Music, notes.txt, song.mp3]", names(folder).toString());
        // The new row is selected only after a delay, so the looper runs 600 ms ahead before
        // checking that Music, at position 1, is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ((ListView)folder.findViewById(R.id.list_view_files)).getSelectedItemPosition());

        // a name in use is refused
        newFolder(folder, "notes.txt");
        // A name already taken by a file is refused with a message, and that file stays a file.
        assertEquals(m_app.getString(R.string.same_name_file_exists), message());
        assertTrue(new File(m_root, "notes.txt").isFile());
    }

    @Test
    public void copiesMovesAndPastes() {
        ViewDownloadFolderActivity folder = openFromMenu();
        // Copy on row 1 marks notes.txt as the source and says so; nothing is copied until paste.
        contextItem(folder, 1, R.id.menu_copyfile);
        assertEquals(m_app.getString(R.string.set_as_copy_target_param, "notes.txt"), message());
        click(folder, 0);
        // Pasting in Docs copies the marked file there and keeps the source.
        menu(folder, R.id.menu_pastefile);
        assertEquals("[inner.txt, notes.txt]", names(folder).toString());
        assertEquals("Shopping list\nmilk\n", read(new File(m_root, "Docs/notes.txt")));
        assertTrue(new File(m_root, "notes.txt").exists());

        folder.findViewById(R.id.button_parent_folder).performClick();
        // Back at the root the list is Docs, notes.txt, song.mp3, so row 2 marks song.mp3 to move.
        contextItem(folder, 2, R.id.menu_movefile);
        click(folder, 0);
        menu(folder, R.id.menu_pastefile);
        assertEquals("[inner.txt, notes.txt, song.mp3]", names(folder).toString());
        // Moving removes the file from the root once it is pasted.
        assertFalse(new File(m_root, "song.mp3").exists());

        // the same name again, and a folder into its own sub folder, are refused
        menu(folder, R.id.menu_pastefile);
        // song.mp3 is already in Docs, so pasting again shows the same-name message.
        assertEquals(m_app.getString(R.string.same_name_file_exists), message());
        folder.findViewById(R.id.button_parent_folder).performClick();
        // Docs itself is marked for copy, then a Sub folder is made inside it and entered.
        contextItem(folder, 0, R.id.menu_copyfile);
        click(folder, 0);
        newFolder(folder, "Sub");
        click(folder, 0);
        menu(folder, R.id.menu_pastefile);
        // Pasting into Sub, which lies inside the source folder, is refused and Sub stays empty.
        assertEquals(m_app.getString(R.string.copy_target_includes_this_folder), message());
        assertEquals("[]", names(folder).toString());
        // into itself it is copied once
        folder.findViewById(R.id.button_parent_folder).performClick();
        menu(folder, R.id.menu_pastefile);
        assertEquals("[Docs, Sub, inner.txt, notes.txt, song.mp3]", names(folder).toString());
        // Docs/Docs/Sub shows the copy took Sub along, and the missing Docs/Docs/Docs shows it did
        // not copy its own new copy.
        assertTrue(new File(m_root, "Docs/Docs/Sub").isDirectory());
        assertFalse(new File(m_root, "Docs/Docs/Docs").exists());
    }

    @Test
    public void unzipsIntoFolder() throws IOException {
        // The archive holds one normal entry under docs and one whose name climbs out with ../.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(m_root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("docs/readme.txt"));
            zip.write("read me".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../top.txt"));
            zip.write("top".getBytes(StandardCharsets.UTF_8));
        }
        ViewDownloadFolderActivity folder = openFromMenu();
        // Row 2 is pack.zip; the test waits because the new docs folder shows in the list only
        // later.
        contextItem(folder, 2, R.id.menu_unzip);
        ViewDownloadFolderActivity shown = folder;
        waitUntil(() -> names(shown).contains("docs"));
        assertEquals("read me", read(new File(m_root, "docs/readme.txt")));
        // nothing outside the folder
        assertFalse(new File(m_root.getParentFile(), "top.txt").exists());
        // top.txt is not in the root either, and pack.zip itself stays.
        assertEquals("[Docs, docs, notes.txt, pack.zip, song.mp3]", names(folder).toString());
    }

    @Test
    public void deletesFile() {
        ViewDownloadFolderActivity folder = openFromMenu();
        // Row 0 is the Docs folder, still holding inner.txt; the confirmation names it.
        contextItem(folder, 0, R.id.menu_delete_file);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_app.getString(R.string.delete_selected_data_message_param, "Docs"), shadowOf(confirm).getMessage().toString());
        // Only the positive button deletes, and the folder goes with its content.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(new File(m_root, "Docs").exists());
        assertEquals("[notes.txt, song.mp3]", names(folder).toString());
    }

    @Test
    public void sendsFileToDevice() {
        m_bms = new BrailleDeviceStub("BMS", "00:11:22:33:44:55");
        assertTrue(m_bms.connectToApp());
        waitUntil(() -> ((Globals)m_app).BTConnected());
        // The waits on BTConnected and then on m_bmsVersionKey reaching 3 make sure the app has
        // the device's ready message before the send.
        m_bms.sendReady("BMS test", 3, 1);
        waitUntil(() -> ((Globals)m_app).m_bmsVersionKey == 3);

        ViewDownloadFolderActivity folder = openFromMenu();
        contextItem(folder, 1, R.id.menu_sendfile);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_app.getString(R.string.download_sending_prompt), shadowOf(confirm).getMessage().toString());
        // Frames already waiting are taken before the confirm, so the frames read after it belong
        // to the transfer.
        m_bms.takeFrames(50);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // file data frames: start, 1024-byte pieces, end
        List<Frame> sent = new ArrayList<>();
        // Frames are gathered up to the one with main code 0x4e and sub code 2, and only those
        // with main code 0x4e are kept.
        for (Frame f : m_bms.framesUntil(f -> f.main == 0x4e && f.sub == 2))
            if (f.main == 0x4e)
                sent.add(f);
        // 19 bytes fit in one 1024-byte piece, so there is one start, one data and one end frame.
        assertEquals(3, sent.size());
        // start: file number, size, file count, total bytes (little endian), then the name
        byte[] start = sent.get(0).params;
        assertEquals(0, sent.get(0).sub);
        // For a single 19-byte file both counts read 1, 0, 0, 0 and both byte totals read 19, 0,
        // 0, 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 19, 0, 0, 0, 1, 0, 0, 0, 19, 0, 0, 0}, Arrays.copyOf(start, 16));
        // The name fills the rest of the start frame after the 16 header bytes, in UTF-8.
        assertEquals("notes.txt", new String(start, 16, start.length - 16, StandardCharsets.UTF_8));
        assertEquals(1, sent.get(1).sub);
        // The single data frame carries the whole file.
        assertEquals("Shopping list\nmilk\n", new String(sent.get(1).params, StandardCharsets.UTF_8));
    }

    @Test
    public void picksAndSavesMailAttachments() {
        // a new mail, over the mail screen
        start(MailMainActivity.class, null);
        SendMailActivity mail = start(SendMailActivity.class, new Intent());
        // Adding an attachment opens the download folder screen as a picker with the open-file
        // title.
        shadowOf(mail).clickMenuItem(R.id.menu_add_attachment);
        Intent intent = next(mail, ViewDownloadFolderActivity.class);
        ViewDownloadFolderActivity picker = start(ViewDownloadFolderActivity.class, intent);
        assertEquals(m_app.getString(R.string.filer_openfile_title), picker.getTitle().toString());
        // Clicking notes.txt picks it: the picker finishes, and the mail lists one attachment by
        // that name.
        click(picker, 1);
        assertTrue(picker.isFinishing());
        TestSupport.idle();
        ListView attachments = mail.findViewById(R.id.list_view_attachments);
        assertEquals(1, attachments.getCount());
        assertEquals("notes.txt", mail.m_mailData.header.getAttachment(0).filename);

        // saved again under another name
        contextItem(mail, attachments, 0, R.id.menu_save_attachment);
        // Saving opens the picker again, now with the save-file title and the attachment's name
        // filled in.
        picker = start(ViewDownloadFolderActivity.class, next(mail, ViewDownloadFolderActivity.class));
        assertEquals(m_app.getString(R.string.filer_savefile_title), picker.getTitle().toString());
        EditText name = picker.findViewById(R.id.edit_filename);
        assertEquals("notes.txt", name.getText().toString());
        name.setText("copy.txt");
        // The create button writes the attachment's bytes under the typed name, and the picker's
        // list then shows the new file.
        picker.findViewById(R.id.button_create_file).performClick();
        TestSupport.idle();
        assertEquals("Shopping list\nmilk\n", read(new File(m_root, "copy.txt")));
        assertEquals("[Docs, copy.txt, notes.txt, song.mp3]", names(picker).toString());
    }

    // A main menu screen is started each time and its download folder button pressed, so the
    // folder screen opens as the menu opens it.
    private ViewDownloadFolderActivity openFromMenu() {
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        menu.findViewById(R.id.button_download_folder).performClick();
        return start(ViewDownloadFolderActivity.class, next(menu, ViewDownloadFolderActivity.class));
    }

    // TestSupport.idle runs after each start, before the test reads the screen.
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = m_screens.start(cls, intent);
        TestSupport.idle();
        return activity;
    }

    // The adapter's items are the entries' names as Strings, read here in list order.
    private static List<String> names(ViewDownloadFolderActivity folder) {
        ListView list = folder.findViewById(R.id.list_view_files);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add((String)list.getItemAtPosition(i));
        return names;
    }

    // Builds the row view straight from the adapter, with no view to reuse, and reads one of its
    // text fields.
    private static String row(ViewDownloadFolderActivity folder, int position, int id) {
        ListView list = folder.findViewById(R.id.list_view_files);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    private static void click(ViewDownloadFolderActivity folder, int position) {
        // Clicks the row and then calls TestSupport.idle, as a tap on it would be followed by the
        // screen's work.
        shadowOf((ListView)folder.findViewById(R.id.list_view_files)).performItemClick(position);
        TestSupport.idle();
    }

    // An item of the context menu of a row, as after a long press on it.
    private static void contextItem(ViewDownloadFolderActivity folder, int position, int itemId) {
        contextItem(folder, folder.findViewById(R.id.list_view_files), position, itemId);
    }

    private static void contextItem(Activity activity, ListView list, int position, int itemId) {
        // The activity's own onCreateContextMenu fills the menu, with the row position as both
        // position and id and no target view, then the item goes to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
        activity.onContextItemSelected(menu.findItem(itemId));
        TestSupport.idle();
    }

    private void newFolder(ViewDownloadFolderActivity folder, String name) {
        folder.findViewById(R.id.button_new_folder).performClick();
        // The new-folder button starts the name editor for a result; the request is kept so its
        // result can be fed back.
        ShadowActivity.IntentForResult request = shadowOf(folder).getNextStartedActivityForResult();
        EditFileNameActivity edit = start(EditFileNameActivity.class, request.intent);
        EditText text = edit.findViewById(R.id.edittext_filename);
        // The editor opens with the new_folder text as the default name.
        assertEquals(m_app.getString(R.string.new_folder), text.getText().toString());
        text.setText(name);
        edit.findViewById(R.id.confirm_button).performClick();
        // Robolectric does not pass results between activities by itself, so the editor's result
        // code and Intent are handed to the folder screen here.
        shadowOf(folder).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestSupport.idle();
    }

    private static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        TestSupport.idle();
    }

    private static String message() {
        // The message of the most recent alert dialog, where the screens show their refusals and
        // notices.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void write(File file, byte[] data) throws IOException {
        // Parent folders are created so paths like Docs/inner.txt can be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            // IOException is rethrown as AssertionError so tests without a throws clause can read
            // files.
            throw new AssertionError(e);
        }
    }
}
