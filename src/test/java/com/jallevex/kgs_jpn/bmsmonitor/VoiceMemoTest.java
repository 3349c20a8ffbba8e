package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Voice recorder, audio player and memos, started as the main menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {
    Application app;

    @Before
    public void setUp() {
        app = TestSupport.grantAppPermissions();
    }

    /** The screen the last click started, built with the Intent the app passed. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Consumes the started intent, so a second follow from the same screen needs a second
        // click.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getLocalClassName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built with the app's own Intent, so the extras the app put in reach it.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity done) {
        // The finished screen must have called finish(); otherwise no result has been set.
        assertTrue(done.isFinishing());
        // The request is taken from the caller's queue, so receiveResult can match the intent to
        // the request code the app used.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        TestSupport.idle();
    }

    /** Long-presses a list row and picks an item of the context menu the screen builds. */
    static void contextMenu(ListView list, int position, int itemId) {
        // Idling first lays out the rows. getChildAt counts visible children, which equals the
        // adapter position only while the list is not scrolled.
        TestSupport.idle();
        list.showContextMenuForChild(list.getChildAt(position));
        TestSupport.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu dialog lists MenuItems, so the search matches by id, not by label
            // or order.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                TestSupport.idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static String rowText(ListView list, int position) {
        // String.valueOf turns a null row into "null" instead of throwing.
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void voiceRecorder() throws Exception {
        DataIOUtil io = new DataIOUtil(app, false);
        File old = io.setDataFile("Media", "Data", "Recording_old.3gp");
        // An empty file is enough for the list to count it. Its memo sits beside it, named after
        // the file plus ".memo".
        new FileOutputStream(old).close();
        io.saveString(new File(old.getPath() + ".memo"), "Old");

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.button_voice_recorder).performClick();
        VoiceRecorderActivity recorder = follow(menu, VoiceRecorderActivity.class).get();
        TextView header = recorder.findViewById(R.id.list_header);
        ListView list = recorder.findViewById(R.id.list_view_files);
        assertEquals("1 recordings", header.getText().toString());
        assertTrue(rowText(list, 0), rowText(list, 0).matches("Old\\s+Recording_old\\.3gp"));

        // No recording while the microphone is muted.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(true);
        recorder.findViewById(R.id.button_record_audio_data).performClick();
        // While the microphone is muted, the click must start no recorder screen.
        assertNull(shadowOf(recorder).getNextStartedActivity());
        audio.setMicrophoneMute(false);

        // A recording left with Back is thrown away.
        recorder.findViewById(R.id.button_record_audio_data).performClick();
        ActivityController<AudioRecorderActivity> rc = follow(recorder, AudioRecorderActivity.class);
        rc.get().findViewById(R.id.button_start_recording).performClick();
        File dropped = new File(rc.get().m_audioUtil.getDataPath());
        // The test creates the file itself, since the shadow recorder writes nothing, so the check
        // that Back deletes it has something to delete.
        new FileOutputStream(dropped).close();
        rc.get().onBackPressed();
        // The result is handed back before destroy, while the recorder screen still holds it.
        returnResult(recorder, rc.get());
        rc.destroy();
        assertFalse(dropped.exists());
        assertEquals("1 recordings", header.getText().toString());

        recorder.findViewById(R.id.button_record_audio_data).performClick();
        rc = follow(recorder, AudioRecorderActivity.class);
        AudioRecorderActivity rec = rc.get();
        Button start = rec.findViewById(R.id.button_start_recording);
        start.performClick();
        String path = rec.m_audioUtil.getDataPath();
        String name = new File(path).getName();
        assertEquals(old.getParentFile(), new File(path).getParentFile());
        // The name is an 8-digit date and a 6-digit time, and the file goes in the same folder as
        // the existing recording.
        assertTrue(name, name.matches("Recording_\\d{8}_\\d{6}\\.3gp"));
        ShadowMediaRecorder sr = shadowOf(rec.m_audioUtil.m_mediaRecorder);
        assertEquals(path, sr.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, sr.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, sr.getState());
        // The same button pauses and resumes, and its label flips each time.
        start.performClick();
        assertEquals("Resume recording", start.getText().toString());
        start.performClick();
        assertEquals("Pause recording", start.getText().toString());
        new FileOutputStream(path).close(); // what the recorder writes

        rec.findViewById(R.id.label_memo_field).performClick(); // memo by speech
        speak("Shopping");
        assertEquals("Shopping", ((EditText) rec.findViewById(R.id.edit_text_memo)).getText().toString());
        rec.findViewById(R.id.button_stop_recording).performClick();
        // Stopping releases the recorder and writes the memo typed or spoken so far.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, sr.getState());
        assertEquals("Shopping", read(new File(path + ".memo")));
        returnResult(recorder, rec);
        rc.destroy();
        assertEquals("2 recordings", header.getText().toString());
        // The new recording is listed after the old one, at row 1.
        assertEquals("Shopping " + name, rowText(list, 1));

        // Give it a memo.
        contextMenu(list, 1, R.id.menu_edit_memo);
        ActivityController<EditMemoActivity> ec = follow(recorder, EditMemoActivity.class);
        EditText memo = ec.get().findViewById(R.id.edit_text_memo);
        assertEquals("Shopping", memo.getText().toString());
        ec.get().findViewById(R.id.text_view_memo_label).performClick();
        speak("Milk");
        // The spoken memo replaces the previous text instead of adding to it.
        ec.get().findViewById(R.id.confirm_btn).performClick();
        returnResult(recorder, ec.get());
        ec.destroy();
        assertEquals("Milk " + name, rowText(list, 1));
        assertEquals("Milk", read(new File(path + ".memo")));

        // Play it.
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(recorder).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("MediaPath"));
        assertEquals("Milk", play.getStringExtra("MemoText"));
        // The player comes back cancelled, and the list must stay as it was.
        shadowOf(recorder).receiveResult(play, Activity.RESULT_CANCELED, null);

        // Delete one, then all.
        contextMenu(list, 1, R.id.menu_delete_media);
        confirm();
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".memo").exists());
        assertEquals("1 recordings", header.getText().toString());
        // Delete-all works from any row. Afterwards the folder is empty, including the old
        // recording and its memo.
        contextMenu(list, 0, R.id.menu_delete_all_medias);
        confirm();
        assertEquals("No recordings.", header.getText().toString());
        assertEquals(0, old.getParentFile().list().length);
    }

    /** Waits for the player screen's timer to show the expected text. */
    static void waitText(TextView view, String expected) throws InterruptedException {
        // The timer text can lag real time, so the loop polls for up to 3 s, idling the looper
        // between polls.
        long deadline = System.currentTimeMillis() + 3000;
        while (!expected.equals(view.getText().toString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertEquals(expected, view.getText().toString());
    }

    @Test
    public void audioPlayer() throws Exception {
        AudioPlayerUtil.m_instance = null; // a new process: screens of earlier tests may still hold the shared player
        // From a path, as the recorder opens it (the recorder holds the shared player meanwhile).
        String path = new DataIOUtil(app, false).setDataFile("Media", "Data", "Recording_1.3gp").getPath();
        // The clip is 125000 ms long (2:05) and becomes ready with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The recorder's hold on the shared player is released with destroyMe, after the player
        // screen is gone.
        AudioPlayerUtil held = AudioPlayerUtil.getInstance(app);
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("MediaPath", path).putExtra("MemoText", "Milk");
        ActivityController<AudioPlayerActivity> pc = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity player = pc.get();
        ShadowMediaPlayer mp = shadowOf(player.m_audioUtil.getMediaPlayer());
        TextView state = player.findViewById(R.id.player_state);
        Button button = player.findViewById(R.id.button_start_playback);
        assertEquals("Memo: Milk", ((TextView) player.findViewById(R.id.mx_purpose_message)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        waitText(state, "Playing 0:00");
        assertEquals("Pause", button.getText().toString());

        // 62 s of looper time moves playback to 1:02.
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        waitText(state, "Playing 1:02");
        player.findViewById(R.id.button_restart_playback).performClick();
        waitText(state, "Playing 0:00");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitText(state, "Playing 0:03");
        button.performClick(); // pause
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        waitText(state, "Stopped 0:03");
        assertEquals("Play", button.getText().toString());

        // Turned round, the screen goes on where it was, still paused.
        pc.recreate();
        player = pc.get();
        mp = shadowOf(player.m_audioUtil.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
        // The pending seek is in milliseconds, so 3000 or more means the 0:03 position was kept
        // across recreation.
        assertEquals(3, mp.getPendingSeek() / 1000);
        player.findViewById(R.id.button_start_playback).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

        // At the end of the clip the screen closes.
        ShadowLooper.idleMainLooper(126, TimeUnit.SECONDS);
        assertTrue(player.isFinishing());
        pc.destroy();
        held.destroyMe();

        // From a content URI, as the file viewer opens it.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fsong.mp3");
        // The media info is keyed on the same data source the player builds from this URI.
        // Otherwise the shadow knows no clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        intent = new Intent(app, AudioPlayerActivity.class).putExtra("MediaUri", uri.toString());
        pc = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        mp = shadowOf(pc.get().m_audioUtil.getMediaPlayer());
        assertEquals(uri, mp.getSourceUri());
        assertEquals(AudioManager.STREAM_MUSIC, mp.getTheAudioStreamType());
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
        pc.destroy();
    }

    static void speak(String text) {
        Bundle results = new Bundle();
        // There are two candidates; only the first is used.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text, "other")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        TestSupport.idle();
    }

    /** Opens the memo screen through a main menu command, as the device's ".memo" commands do. */
    static ActivityController<VoiceMemoActivity> memoCommand(String command) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class,
                new Intent().putExtra("Command", command)).setup().get();
        return follow(menu, VoiceMemoActivity.class);
    }

    /** Types into the memo editor the screen opened and confirms. */
    static void editMemo(VoiceMemoActivity memos, String expectedText, String newText) {
        ActivityController<EditMemoActivity> ec = follow(memos, EditMemoActivity.class);
        // A multiline editor keeps the text in a different field, and m_multiline selects which
        // one to fill.
        EditText edit = ec.get().findViewById(ec.get().m_multiline ? R.id.edit_text_body : R.id.edit_text_memo);
        assertEquals(expectedText, edit.getText().toString().trim());
        edit.setText(newText);
        ec.get().findViewById(R.id.confirm_btn).performClick();
        returnResult(memos, ec.get());
        ec.destroy();
    }

    static String memoFile(Application app, int no) throws Exception {
        return read(new DataIOUtil(app, false).setDataFile("VoiceMemo", "Data", "Memo" + no + ".txt"));
    }

    @Test
    public void memos() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.button_voice_memo).performClick();
        ActivityController<VoiceMemoActivity> mc = follow(menu, VoiceMemoActivity.class);
        VoiceMemoActivity memos = mc.get();
        TextView header = memos.findViewById(R.id.list_header);
        ListView list = memos.findViewById(R.id.list_view_memo_data);
        assertEquals("No memos.", header.getText().toString());

        // By speech: the first candidate becomes a memo.
        memos.findViewById(R.id.button_record).performClick();
        speak("Call Bob");
        assertEquals("1 memos", header.getText().toString());
        // Each row is the memo number, a tab, the time as "Today h:mm", a tab, and the text.
        assertTrue(rowText(list, 0), rowText(list, 0).matches("1\tToday \\d+:\\d\\d\tCall Bob"));

        // By text: a new memo in its own file, titled by its first line; a cancelled one is dropped.
        shadowOf(memos).clickMenuItem(R.id.menu_edit_new_memo);
        editMemo(memos, "", "Buy milk\nand eggs");
        shadowOf(memos).clickMenuItem(R.id.menu_edit_new_memo);
        follow(memos, EditMemoActivity.class).get().findViewById(R.id.windows_idcancel).performClick();
        // A cancelled editor returns RESULT_CANCELED. The count stays at 2, so nothing was added.
        shadowOf(memos).receiveResult(shadowOf(memos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("2 memos", header.getText().toString());
        // The newest memo is row 0, titled by its first line only. Its file keeps the whole text.
        assertTrue(rowText(list, 0).endsWith("\tBuy milk"));
        assertEquals("Buy milk\nand eggs", memoFile(app, 1));

        // Edit the memo the user clicks.
        shadowOf(list).performItemClick(0);
        editMemo(memos, "Buy milk\nand eggs", "Buy bread\nand eggs");
        assertTrue(rowText(list, 0).endsWith("\tBuy bread"));
        assertEquals("Buy bread\nand eggs", memoFile(app, 1));
        // Closing the screen writes default.xml, which holds each memo's title.
        mc.pause().stop().destroy();
        String saved = read(new DataIOUtil(app, false).setDataFile("VoiceMemo", "Data", "default.xml"));
        assertTrue(saved, saved.contains("text=\"Buy bread\"") && saved.contains("text=\"Call Bob\""));

        // ".memo:<title>" opens the memo with that title, or makes a new one headed by it.
        mc = memoCommand(".memo:Buy bread");
        // A title that matches an existing memo opens it for editing.
        editMemo(mc.get(), "Buy bread\nand eggs", "Buy bread\nand butter");
        mc.pause().stop().destroy();
        mc = memoCommand(".memo:Dentist");
        // For a title with no match, the editor starts empty and the title becomes the file's
        // first line.
        editMemo(mc.get(), "", "at 3 pm");
        memos = mc.get();
        list = memos.findViewById(R.id.list_view_memo_data);
        assertEquals("3 memos", ((TextView) memos.findViewById(R.id.list_header)).getText().toString());
        assertTrue(rowText(list, 0).endsWith("\tDentist"));
        assertEquals("Dentist\nat 3 pm", memoFile(app, 3));
        // ".memo:" starts dictation.
        mc.pause().stop().destroy();
        mc = memoCommand(".memo:");
        speak("Pick up kids");
        memos = mc.get();
        list = memos.findViewById(R.id.list_view_memo_data);
        assertTrue(rowText(list, 0).endsWith("\tPick up kids"));

        // Delete one.
        contextMenu(list, 1, R.id.menu_delete_memo);
        confirm();
        assertEquals("3 memos", ((TextView) memos.findViewById(R.id.list_header)).getText().toString());
        assertFalse(new DataIOUtil(app, false).setDataFile("VoiceMemo", "Data", "Memo3.txt").exists());
        // Delete this one and all older ones, then all.
        contextMenu(list, 1, R.id.menu_delete_memo_before);
        confirm();
        assertEquals("1 memos", ((TextView) memos.findViewById(R.id.list_header)).getText().toString());
        assertTrue(rowText(list, 0).endsWith("\tPick up kids"));
        assertFalse(new DataIOUtil(app, false).setDataFile("VoiceMemo", "Data", "Memo1.txt").exists());
        contextMenu(list, 0, R.id.menu_delete_all_memo);
        confirm();
        assertEquals("No memos.", ((TextView) memos.findViewById(R.id.list_header)).getText().toString());
        mc.pause().stop().destroy();
    }

    @Test
    public void memoNotification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<VoiceMemoActivity> mc = memoCommand(".memo:Dentist");
        editMemo(mc.get(), "", "Tuesday at 3 pm\nbring the card");
        mc.pause().stop().destroy();

        // A new memo is posted, with Open and Delete actions.
        String tag = "com.jallevex.kgs_jpn.bmsmonitor.TextMemoTag";
        // The notification is posted under this tag with id 1.
        Notification n = shadowOf(nm).getNotification(tag, 1);
        assertNotNull(n);
        assertEquals("com.jallevex.kgs_jpn.bmsmonitor.TextMemo", n.getChannelId());
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("Dentist Today \\d+:\\d\\d"));
        // Line breaks in the body become spaces, including a trailing one, and the title line is
        // left out.
        assertEquals("Tuesday at 3 pm bring the card ", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open", n.actions[0].title.toString());
        assertEquals("Delete", n.actions[1].title.toString());

        // Opened from the notification, the viewer shows the memo.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<MemoNotificationViewer> vc = Robolectric.buildActivity(MemoNotificationViewer.class, open).setup();
        assertEquals(title, vc.get().getTitle().toString());
        assertEquals("Dentist\nTuesday at 3 pm\nbring the card",
                ((TextView) vc.get().findViewById(R.id.text_view)).getText().toString());
        vc.destroy();

        // Deleted from it, the memo and its notification go.
        Intent delete = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        vc = Robolectric.buildActivity(MemoNotificationViewer.class, delete).setup();
        // The delete action finishes the viewer at once; no screen is shown.
        assertTrue(vc.get().isFinishing());
        assertNull(shadowOf(nm).getNotification(tag, 1));
        // ".memo" without a colon just opens the list.
        mc = memoCommand(".memo");
        assertEquals("No memos.", ((TextView) mc.get().findViewById(R.id.list_header)).getText().toString());
        assertFalse(new DataIOUtil(app, false).setDataFile("VoiceMemo", "Data", "Memo1.txt").exists());
        mc.pause().stop().destroy();
    }
}
