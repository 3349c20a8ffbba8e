package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.*;
import static com.jallevex.kgs_jpn.bmsmonitor.TestSupport.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does for the braille device over the link: the clipboard, speaking, speech
 * input, files both ways, the chat with the device user and the monitor of the device display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class DeviceUtilitiesTest {
    // These are frame codes on the link, compared with Frame.main. The sub field carries a second
    // code or an index.
    private static final int CLIPBOARD_REQUEST = 0x4c;
    private static final int SPEECH_REQUEST = 0x3a;
    private static final int RECEIVER_TEXT = 0x3c;
    private static final int SPEAK = 0x64;
    private static final int CHAT_START = 0x6c;
    private static final int CHAT_TEXT = 0x6d;
    private static final int CHAT_END = 0x69;
    private static final int MONITOR_REQUEST = 0x66;
    private static final int MONITOR_TEXT = 0x67;
    // This value is above 0x7f, so the key loop compares it with main & 0xff.
    private static final int KEY = 0xf0;
    private final TestSupport.Screens m_screens = new TestSupport.Screens();
    private BrailleDeviceStub m_bms;
    private MainActivity m_main;
    private Globals m_gbl;

    @Before
    public void setUp() {
        // The settings singleton outlives a test in the same JVM, so it is cleared and each test
        // builds it anew.
        ApplicationSettings.m_instance = null;
        TestSupport.bluetoothOn();
        ApplicationSettings.getInstance(TestSupport.grantAppPermissions()).setUserAgreementAccepted(true);
        // the phone has a Japanese voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        m_main = (MainActivity)m_screens.add(StartApp.launch()).get();
        m_gbl = (Globals)m_main.getApplication();
        m_bms = new BrailleDeviceStub("BMS", "00:11:22:33:44:55");
        // There is no ready report here because each test sends its own version key and support
        // flags.
        assertTrue(m_bms.connectToApp());
    }

    @After
    public void tearDown() {
        m_screens.closeAll();
        m_bms.close();
    }

    @Test
    public void clipboardSentToTheDeviceAndSetFromIt() {
        ready(7, 0);
        new ClipOperation(m_main).setText("phone text");
        m_bms.send(CLIPBOARD_REQUEST, 0, null);
        // The answer is 1 when there is clip text to send and 0 when the clipboard is empty.
        assertReply(1);
        Frame clip = m_bms.awaitFrame(f -> true);
        assertEquals(REMOTE_TERMINAL_COMMAND, clip.main);
        // Version key 7 gets the clip text inside a remote terminal SetClipText command.
        assertTrue(clip.text(), clip.text().contains("cmd=\"SetClipText\"") && clip.text().contains("<text>phone text</text>"));
        assertEquals(m_main.getString(R.string.cliptext_sent), ShadowToast.getTextOfLatestToast());
        // an older device takes the clip-text command
        ready(5, 0);
        m_bms.send(CLIPBOARD_REQUEST, 0, null);
        assertReply(1);
        clip = m_bms.awaitFrame(f -> true);
        // Version key 5 gets it as a CLIPBOARD_TEXT frame with sub 0x12 instead.
        assertEquals(CLIPBOARD_TEXT, clip.main);
        assertEquals(0x12, clip.sub);
        assertEquals("phone text", clip.text());
        // an empty clipboard: only the answer
        m_main.getSystemService(ClipboardManager.class).clearPrimaryClip();
        m_bms.send(CLIPBOARD_REQUEST, 0, null);
        assertReply(0);
        // Nothing follows the 0 answer.
        assertNull(m_bms.nextFrame(100));

        // the device sets the phone's clipboard with an action
        device("SetClipText", "device text", null);
        // String.valueOf turns a null clip into "null", so the wait keeps polling instead of
        // failing on an empty clipboard.
        waitUntil(() -> "device text".equals(String.valueOf(new ClipOperation(m_main).getText())));
        assertEquals(m_main.getString(R.string.cliptext_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceTextSpokenInNormalModeOrWithAHeadset() {
        ready(5, 0);
        TextToSpeech tts = ttsReady();
        // each line is answered (a device up to version key 5)
        speak("Hello", true);
        // With the ringer silent, "Quiet" is answered but not spoken.
        m_main.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        speak("Quiet", true);
        // Plugging in a headset brings speaking back even though the ringer is still silent.
        m_main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        speak("Headset", true);
        ready(7, 0);
        // Version key 7 gets no answer, so the test waits for the speech itself.
        speak("Later", false);
        waitUntil(() -> shadowOf(tts).getSpokenTextList().contains("Later"));
        assertEquals(Arrays.asList("Hello", "Headset", "Later"), shadowOf(tts).getSpokenTextList());
        // No frame is left over, because key 7 was not answered.
        assertNull(m_bms.nextFrame(100));
    }

    private void speak(String text, boolean answered) {
        // This lets the ringer and headset broadcasts be handled before the text arrives.
        TestSupport.idle();
        m_bms.send(SPEAK, 0, text.getBytes(StandardCharsets.UTF_8));
        if (answered)
            assertReply(1);
    }

    @Test
    public void speechInputResultSentBack() {
        ready(7, 0);
        m_bms.send(SPEECH_REQUEST, 0, null);
        assertReply(1);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("good morning", "good mourning")));
        recognizer.triggerOnResults(results);
        Frame text = m_bms.awaitFrame(f -> true);
        // Every recognition result is sent, each followed by "\n". Two results give "good
        // morning\ngood mourning\n".
        assertEquals(RECEIVER_TEXT, text.main);
        assertEquals("good morning\ngood mourning\n", text.text());
    }

    @Test
    public void filesBothWays() throws Exception {
        // With flags 1, files from the device are saved here. With flags 0, the download folder
        // refuses further down.
        ready(7, 1);
        File downloads = m_main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // in chunks: the name (its folder part dropped), then the data
        m_bms.sendFileChunk(0, 2, "../notes.txt");
        m_bms.sendFileChunk(1, 2, "Shopping ");
        m_bms.sendFileChunk(2, 2, "list");
        File notes = new File(downloads, "notes.txt");
        waitUntil(notes::exists);
        assertEquals("Shopping list", read(notes));
        assertEquals(m_main.getString(R.string.file_received), ShadowToast.getTextOfLatestToast());
        // a chunk out of order drops the file
        m_bms.sendFileChunk(0, 2, "lost.txt");
        // Chunk 2 right after chunk 0 skips chunk 1, so the file is dropped.
        m_bms.sendFileChunk(2, 2, "end");
        waitUntil(() -> m_main.getString(R.string.receiving_file_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The toast is cleared so the next wait sees a new failure toast, not this one.
        ShadowToast.reset();
        // Sending the missing chunk late does not bring the file back.
        m_bms.sendFileChunk(1, 2, "more");
        // and so does a name without a file part
        m_bms.sendFileChunk(0, 0, "folder/");
        waitUntil(() -> m_main.getString(R.string.receiving_file_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(downloads, "lost.txt").exists());
        // the whole file in one action
        device("SendTheFile", "Memo body", "memo.txt");
        File memo = new File(downloads, "memo.txt");
        waitUntil(memo::exists);
        assertEquals("Memo body", read(memo));

        // The download folder sends a file only to a device that takes files
        ready(7, 0);
        ViewDownloadFolderActivity folder = start(new Intent(m_main, ViewDownloadFolderActivity.class));
        sendFileMenu(folder);
        assertEquals(m_main.getString(R.string.access_connected_bms_not_allow_this_feature), ShadowToast.getTextOfLatestToast());
        ready(2, 1);
        // Version key 2 is too old, even with flags 1.
        sendFileMenu(folder);
        assertEquals(m_main.getString(R.string.access_connected_bms_not_support_this_feature), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a transfer.
        assertFalse(m_gbl.m_fileSender.isDownloading());
    }

    @Test
    public void chatWithTheDeviceUser() {
        ready(3, 0);
        // Version key 3 does not support chat, so no screen opens.
        device("AppMode_Chat", null, null);
        waitUntil(() -> m_main.getString(R.string.access_connected_bms_not_support_this_feature).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(m_main).getNextStartedActivity());

        ready(4, 0);
        // the device user starts: the chat screen shows the line
        m_bms.send(CHAT_START, 0, "Hi there".getBytes(StandardCharsets.UTF_8));
        assertReply(1);
        ChatMainActivity chat = start(next(m_main, ChatMainActivity.class));
        // The engine is taken once the chat screen is up, so it is the latest instance, the one
        // whose spoken list is checked below.
        TextToSpeech tts = ttsReady();
        // "> " marks the device user's lines, "< " the phone user's, and "= " the app's notices.
        assertEquals("[> Hi there]", lines(chat).toString());
        // the phone user answers with Enter
        EditText edit = chat.findViewById(R.id.edittext_sendtext);
        edit.setText("Hello");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Frame sent = m_bms.awaitFrame(f -> true);
        assertEquals(CHAT_TEXT, sent.main);
        assertEquals("Hello", sent.text());
        // the device's lines, and its end of the chat
        m_bms.send(CHAT_TEXT, 0, "How are you?".getBytes(StandardCharsets.UTF_8));
        assertReply(1);
        m_bms.send(CHAT_END, 0, null);
        String ended = "= " + chat.getString(R.string.chat_ended_message);
        waitUntil(() -> lines(chat).contains(ended));
        assertEquals(Arrays.asList("> Hi there", "< Hello", "> How are you?", ended), lines(chat));
        // the lines from the device are spoken, the phone user's not
        assertEquals(Arrays.asList("How are you?", chat.getString(R.string.chat_ended_message)), shadowOf(tts).getSpokenTextList());
        m_screens.controller(chat).pause().stop().destroy();
        // Closing the chat screen tells the device that the chat has ended.
        assertEquals(CHAT_END, m_bms.awaitFrame(f -> true).main);

        // the device asks for a chat: the phone starts it with its first line
        device("AppMode_Chat", null, null);
        ChatMainActivity asked = start(next(m_main, ChatMainActivity.class));
        Frame start = m_bms.awaitFrame(f -> true);
        assertEquals(CHAT_START, start.main);
        assertEquals(asked.getString(R.string.chat_start_initial_message), start.text());
        // spoken input is sent at once
        asked.findViewById(R.id.button_voice_input).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("see you")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        sent = m_bms.awaitFrame(f -> true);
        assertEquals(CHAT_TEXT, sent.main);
        assertEquals("see you", sent.text());
    }

    @Test
    public void monitorOfTheDeviceDisplayWithItsKeys() {
        ready(5, 0);
        m_main.findViewById(R.id.button_bms_monitor).performClick();
        // Flags 0 refuse the monitor, while flags 2 open it.
        waitUntil(() -> m_main.getString(R.string.access_connected_bms_not_allow_this_feature).equals(ShadowToast.getTextOfLatestToast()));
        ready(5, 2);
        m_main.findViewById(R.id.button_bms_monitor).performClick();
        BmsMonitorActivity monitor = start(next(m_main, BmsMonitorActivity.class));
        Frame on = m_bms.awaitFrame(f -> true);
        assertEquals(MONITOR_REQUEST, on.main);
        // Sub 1 turns the monitor on, and destroying the screen sends sub 0 below.
        assertEquals(1, on.sub);

        // the device shows its window title, purpose, text and speech
        String[] shown = {"Editor", "Edit a file", "Line one", "Saved"};
        for (int i = 0; i < shown.length; i++)
            m_bms.send(MONITOR_TEXT, i, shown[i].getBytes(StandardCharsets.UTF_8));
        TextView speech = monitor.findViewById(R.id.speech_view);
        // Speech is sent last, so once it shows, the other fields are already set.
        waitUntil(() -> speech.getText().toString().equals("Saved"));
        assertEquals("Editor", ((TextView)monitor.findViewById(R.id.window_title)).getText().toString());
        assertEquals("Edit a file", ((TextView)monitor.findViewById(R.id.window_purpose)).getText().toString());
        assertEquals("Line one", ((TextView)monitor.findViewById(R.id.text_view)).getText().toString());
        // Speech with no body hides the speech view.
        m_bms.send(MONITOR_TEXT, 3, null);
        waitUntil(() -> !speech.isShown());

        // the virtual keys: kind, key, shift
        int[] keys = {R.id.key_help, R.id.key_escape, R.id.key_alt, R.id.key_win, R.id.key_backspace, R.id.key_delete, R.id.key_space, R.id.key_enter};
        StringBuilder sent = new StringBuilder();
        for (int key : keys) {
            monitor.findViewById(key).performClick();
            Frame f = m_bms.awaitFrame(x -> true);
            assertEquals(KEY, f.main & 0xff);
            sent.append(f.params[0]).append(',').append(f.params[1]).append(',').append(f.params[2]).append(' ');
        }
        // There is one frame per key, in the order of the keys array.
        assertEquals("2,32,0 2,1,0 0,0,8 0,0,32 2,4,0 2,8,0 1,1,0 1,16,0 ", sent.toString());
        m_screens.controller(monitor).pause().stop().destroy();
        Frame off = m_bms.awaitFrame(f -> true);
        assertEquals(MONITOR_REQUEST, off.main);
        assertEquals(0, off.sub);
    }

    // ---- the device and the phone ----

    /** The device reports itself ready, with its version key and support flags. */
    private void ready(int key, int flags) {
        m_bms.sendReady("BMS test", key, flags);
        // The app handles the ready report asynchronously. Both values are waited for because a
        // test may change only the flags, as in 5,0 then 5,2.
        waitUntil(() -> m_gbl.m_bmsVersionKey == key && m_gbl.m_bmsSupportFlags == flags);
        // This takes the frames the app sent in answer, so each test awaits only what its own
        // steps cause.
        m_bms.takeFrames(50);
    }

    /** The phone's speech engine, once it has bound to the app's latest TextToSpeech. */
    private static TextToSpeech ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports its init by itself, so SUCCESS is delivered by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private void device(String cmd, String text, String state) {
        BmsAction a = new BmsAction();
        a.cmd = cmd;
        // Only the given fields are set, and the others keep the action's defaults.
        if (text != null)
            a.text = text;
        if (state != null)
            a.state = state;
        m_bms.sendAction(a);
    }

    private void assertReply(int code) {
        Frame reply = m_bms.awaitFrame(f -> true);
        assertEquals(REPLY, reply.main);
        assertEquals(code, reply.sub);
    }

    /** Send to BMS in the context menu of the first file. */
    private static void sendFileMenu(ViewDownloadFolderActivity folder) {
        // The context menu is built and its item chosen directly. Position 0 is the first file.
        ContextMenuBuilder menu = new ContextMenuBuilder(folder);
        folder.onCreateContextMenu(menu, folder.findViewById(R.id.list_view_files), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        folder.onContextItemSelected(menu.findItem(R.id.menu_sendfile));
    }

    private <T extends Activity> T start(Intent intent) {
        return m_screens.<T>start(intent).get();
    }

    private static List<String> lines(ChatMainActivity chat) {
        ListView list = chat.findViewById(R.id.list_view_chatlist);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            lines.add((String)list.getItemAtPosition(i));
        return lines;
    }

    private static String read(File f) throws Exception {
        // Files are written and compared as UTF-8.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
