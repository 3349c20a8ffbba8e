package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub;
import com.jallevex.kgs_jpn.bmsmonitor.web.WebPageStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static com.jallevex.kgs_jpn.bmsmonitor.device.BrailleDeviceStub.waitUntil;
import static com.jallevex.kgs_jpn.bmsmonitor.TestSupport.number;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web browser as the app opens it (main menu command), with pages from a local HTTP server. The
 * WebView runs no JavaScript here: the tests check the scripts the browser injects and answer their
 * callbacks on the MyWebView interface the way the scripts in assets/scripts do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPageStub.class, BrailleDeviceStub.Adapter.class, BrailleDeviceStub.Device.class})
public class WebBrowserTest {
    // The last field of each SCAN entry counts elements of the same tag name. The text box, the
    // checkbox and the submit button are INPUT 0, 1 and 2, which are the indexes the form test
    // expects in getElementsByTagName('INPUT')[n].
    private static final String PAGE = "<html><head><title>Test Page</title></head><body><h1>Welcome</h1>"
            + "<p>Go to <a href=\"#part\">the part</a> or <a href=\"/other.html\">another page</a>.</p>"
            + "<h2 id=\"part\">Part two</h2><ul><li>one</li><li>two</li></ul>"
            + "<table><tr><td>c1</td><td>c2</td></tr></table>"
            + "<form method=\"post\" action=\"/send\">Name: <input name=\"who\"> <select name=\"colour\"><option>Red</option>"
            + "<option>Green</option></select> <input type=\"checkbox\" name=\"ok\"> <input type=\"submit\" value=\"Send\"></form></body></html>";
    /** The page as onLoadWithId.js renders it. */
    private static final String TEXT = "Welcome\nGo to the part or another page.\nPart two\none\ntwo\nc1 c2\nName: [] {Red} [ ] <Send>\n";
    /** What onLoadWithId.js gives MyWebView.viewResult for the page. */
    private static final String SCAN = "tagList:" + String.join(";", tag(1, "H1", "Welcome", 0), tag(3, "A", "the part", 0),
            tag(4, "A", "another page", 1), tag(5, "H2", "Part two", 0), tag(6, "UL", "one\ntwo\n", 0), tag(7, "LI", "one", 0),
            tag(8, "LI", "two", 1), tag(9, "TABLE", "c1 c2\n", 0), tag(14, "FORM", "Name: [] {Red} [ ] <Send>", 0),
            tag(15, "INPUT/text", "[]", 0), tag(16, "SELECT", "{Red}", 0), tag(17, "INPUT/checkbox", "[ ]", 1),
            tag(18, "INPUT/submit", "<Send>", 2))
            + "\nidList:part," + TEXT.indexOf("Part two") + ",8\nactivePos:-1\n" + TEXT;

    private HttpServer m_server;
    private String m_base;
    private final List<String> m_posted = new ArrayList<>();
    private final TestSupport.Screens m_screens = new TestSupport.Screens();
    private BrailleDeviceStub m_bms;
    private int m_webObj;
    private int m_webId;
    private Context m_app;

    // Reads the static TEXT, so SCAN must stay declared after TEXT; declared above it, TEXT would
    // still be null when SCAN is built. Each entry is "order,name,offset,length,index". The offset
    // is the first match of shown in TEXT, so a change to TEXT that repeats a shown string earlier
    // moves every offset after it. For example, "the part" gives "3,A,<offset>,8,0".
    private static String tag(int order, String name, String shown, int index) {
        return order + "," + name + "," + TEXT.indexOf(shown) + "," + shown.length() + "," + index;
    }

    @Before
    public void setUp() throws Exception {
        // Cleared so no test starts with the instance a previous test left in this static field.
        ApplicationSettings.m_instance = null;
        m_app = TestSupport.grantAppPermissions();
        TestSupport.bluetoothOn();
        // Port 0 lets the system choose a free port. m_base is built from the port actually bound.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String type = "text/html";
            byte[] body;
            if (path.equals("/send")) {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                ex.getRequestBody().transferTo(in);
                // Records method and body, so a test can check what the app actually sent.
                m_posted.add(ex.getRequestMethod() + " " + in);
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"reply.txt\"");
                body = ("got " + in).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            else if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", m_base + "/files/b");
                // A length of -1 sends no body. The exchange is closed and left here, before the
                // Content-Type header and body below.
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            else if (path.startsWith("/files/"))
                body = ("data of " + path).getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/other.html"))
                body = "<html><head><title>Other Page</title></head><body><p>Other</p></body></html>".getBytes(StandardCharsets.UTF_8);
            else
                body = PAGE.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", type);
            // A path starting with /missing still gets a body (PAGE), but with status 404.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
        // the app as started from its launcher screen
        ApplicationSettings.getInstance(m_app).setUserAgreementAccepted(true);
        start(MainActivity.class, null);
    }

    @After
    public void tearDown() {
        if (m_bms != null)
            m_bms.close();
        m_screens.closeAll();
        TestSupport.idle();
        // Stopped last, so the server still answers while the activities are being closed.
        m_server.stop(0);
    }

    @Test
    public void openUrlFromCommandOrTyped() {
        WebBrowserActivity web = open(m_base + "/page.html", false);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(m_base + "/page.html", view.getUrl());
        assertEquals("Test Page", view.getTitle());
        // each loaded page gets the form-submit watcher
        assertTrue(script(web, "evalJS").contains("window.MyWebView.onFormSubmitJS("));

        shadowOf(web).clickMenuItem(R.id.menu_file_open_url);
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        SelectUrlActivity select = start(SelectUrlActivity.class, request.intent);
        EditText url = select.findViewById(R.id.edit_text_url);
        assertEquals(m_base + "/page.html", url.getText().toString());
        url.setText(m_base + "/other.html");
        select.findViewById(R.id.confirm_button).performClick();
        // Robolectric does not deliver results between the activities it starts, so the result is
        // handed back by hand.
        shadowOf(web).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TestSupport.idle();
        assertEquals(m_base + "/other.html", view.getUrl());
        assertEquals("Other Page", view.getTitle());
    }

    @Test
    public void pageStructureListedAndFollowed() {
        link();
        WebBrowserActivity web = open(m_base + "/page.html", false);
        scan(web);

        shadowOf(web).clickMenuItem(R.id.menu_navi_section_list);
        String list = await("InitList");
        assertTrue(list, list.contains("<text>1 Welcome</text>") && list.contains("<text>2 Part two</text>"));
        reply(list, "Click", 259, 1, null);
        assertTrue(await("PosChanged").contains("idx=\"" + TEXT.indexOf("Part two") + "\""));

        shadowOf(web).clickMenuItem(R.id.menu_navi_form_list);
        list = await("InitList");
        assertTrue(list, list.contains("<text>1 Name: [] {Red} [ ] &lt;Send&gt;</text>"));
        reply(list, "Click", 257, 0, null);
        shadowOf(web).clickMenuItem(R.id.menu_navi_list_table_list);
        list = await("InitList");
        assertTrue(list, list.contains("<text>1 one") && list.contains("<text>2 c1 c2"));
        reply(list, "Click", 257, 0, null);

        shadowOf(web).clickMenuItem(R.id.menu_navi_link_list);
        list = await("InitList");
        assertTrue(list, list.contains("<text>1 the part</text>") && list.contains("<text>2 another page</text>"));
        reply(list, "Click", 259, 0, null);
        assertTrue(await("PosChanged").contains("idx=\"" + TEXT.indexOf("the part") + "\""));
        // key H on the device: the next heading
        device("KeyEvent", 'H', 0, 0);
        assertTrue(await("PosChanged").contains("idx=\"" + TEXT.indexOf("Part two") + "\""));

        // touch exploration on the page: the text position under the finger, as BmsWindowLink asks for it
        // (Robolectric lays the WebView out at 0 x 0, so the touch itself cannot be placed on it)
        web.syncCurPos(0.5f, 0.25f);
        // The coordinates reach the script with six decimals.
        assertTrue(script(web, "setCurPosJS").endsWith("})(0.500000, 0.250000)\r\n );"));
        js(web).setCurPosJS(String.valueOf(TEXT.indexOf("c1")));
        assertTrue(await("PosChanged").contains("idx=\"" + TEXT.indexOf("c1") + "\""));

        // a click on the link in the page: clicked by script, which gives back its address
        device("BrlClkEvent", 0, 0, TEXT.indexOf("the part") + 2);
        waitUntil(() -> script(web, "jumpToJS") != null);
        assertTrue(script(web, "jumpToJS").endsWith("})(document.getElementsByTagName('A')[0])\r\n );"));
        js(web).jumpToJS(m_base + "/page.html#part");
        // Advances past the delayed rescan that follows an in-page jump; the rescan is asked for
        // with the id it jumped to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(script(web, "viewResult").endsWith("})('part', 0)\r\n );"));
        // a link to another page leaves the scan to the new page
        int scans = page(web).scripts().size();
        device("BrlClkEvent", 0, 0, TEXT.indexOf("another page"));
        waitUntil(() -> page(web).scripts().size() > scans);
        assertTrue(script(web, "jumpToJS").endsWith("('A')[1])\r\n );"));
        js(web).jumpToJS(m_base + "/other.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The count was taken before the click, so +1 is the jumpToJS script alone: no rescan of
        // the old page follows a link to another page.
        assertEquals(scans + 1, page(web).scripts().size());
    }

    @Test
    public void formFilledAndSentThroughDeviceDialogs() throws Exception {
        link();
        WebBrowserActivity web = open(m_base + "/page.html", false);
        scan(web);

        device("BrlClkEvent", 0, 0, TEXT.indexOf("[]"));
        waitUntil(() -> script(web, "editElemAttribValueJS") != null);
        assertTrue(script(web, "editElemAttribValueJS").endsWith("})('INPUT', 0, 'value')\r\n );"));
        // The first three fields match the script's arguments ('INPUT', 0, 'value'). They are
        // followed by the current value, empty here, and the label "Name:", which the dialog
        // shows.
        js(web).editElemAttribValueJS("INPUT,0,value,,Name:");
        String box = await("title=\"" + m_app.getString(R.string.form_textedit_title) + "\"");
        assertTrue(box, box.contains("<text>Name:</text>"));
        reply(box, "SetText", 259, 0, "Taro, Jr.");
        reply(box, "Click", 256, 0, null);
        // The comma in the value has to come through unchanged as one script argument.
        waitUntil(() -> script(web, "evalJS").endsWith("})(document.getElementsByTagName('INPUT')[0], 'Taro, Jr.')\r\n );"));
        // the keyboard asks whether the focused element takes text
        web.isEditableCheck();
        assertTrue(script(web, "isEditableStateJS").endsWith("})(document.activeElement)\r\n );"));
        js(web).isEditableStateJS("INPUT/text");
        assertTrue(web.isEditableState());

        device("BrlClkEvent", 0, 0, TEXT.indexOf("{Red}"));
        waitUntil(() -> script(web, "chooseOptionJS") != null);
        assertTrue(script(web, "chooseOptionJS").endsWith("})(0)\r\n );"));
        js(web).chooseOptionJS("0,0,Colour,Red,Green");
        String options = await("InitList");
        assertTrue(options, options.contains("<text>Green</text>"));
        reply(options, "Click", 259, 1, null);
        // Green was item 1 of the option list, and 1 is the index the select gets.
        waitUntil(() -> script(web, "evalJS").endsWith("})(document.getElementsByTagName('SELECT')[0], 1)\r\n );"));
        device("BrlClkEvent", 0, 0, TEXT.indexOf("[ ]"));
        waitUntil(() -> script(web, "evalJS").endsWith("})(document.getElementsByTagName('INPUT')[1])\r\n );"));

        device("BrlClkEvent", 0, 0, TEXT.indexOf("<Send>"));
        waitUntil(() -> script(web, "evalJS").endsWith("})(document.getElementsByTagName('INPUT')[2])\r\n );"));
        // the page's submit watcher reports the form; its answer comes as a download
        js(web).onFormSubmitJS("post\t" + m_base + "/send\twho=Taro%2C%20Jr.&colour=Green&ok=on");
        String answer = "got who=Taro%2C%20Jr.&colour=Green&ok=on";
        page(web).getDownloadListener().onDownloadStart(m_base + "/send", "Chrome",
                "attachment; filename=\"reply.txt\"", "text/plain", -1);
        File saved = new File(m_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "reply.txt");
        // 40 bytes: "got " is 4, "who=Taro%2C%20Jr." is 17, "&colour=Green" is 13 and "&ok=on" is
        // 6. The text is ASCII, so characters and bytes agree.
        waitUntil(() -> m_app.getString(R.string.downloaded_bytes, answer.length(), "reply.txt").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[POST who=Taro%2C%20Jr.&colour=Green&ok=on]", m_posted.toString());
        assertEquals(answer, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copyTitleAndUrlAndText() {
        WebBrowserActivity web = open(m_base + "/page.html", true);
        ClipboardManager clipboard = m_app.getSystemService(ClipboardManager.class);
        shadowOf(web).clickMenuItem(R.id.menu_edit_copy_title_and_url);
        assertEquals("Test Page: " + m_base + "/page.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(web).clickMenuItem(R.id.menu_edit_copy_whole_text);
        assertTrue(script(web, "onCopyTextJS").endsWith("})(0)\r\n );"));
        js(web).onCopyTextJS(TEXT);
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pageHistoryShowsAddedLines() {
        WebBrowserActivity web = open(m_base + "/page.html", false);
        scan(web);
        shadowOf(web).clickMenuItem(R.id.menu_navi_page_history);
        TestSupport.idle();
        assertEquals(m_app.getString(R.string.pagetext_no_previous_data), ShadowToast.getTextOfLatestToast());
        // With no earlier scan, only a toast is shown and no activity is started.
        assertNull(shadowOf(web).getNextStartedActivity());

        // the page changed since
        js(web).viewResult(SCAN + "News today\n");
        TestSupport.idle();
        shadowOf(web).clickMenuItem(R.id.menu_navi_page_history);
        TestSupport.idle();
        TextViewActivity shown = start(TextViewActivity.class, shadowOf(web).getNextStartedActivity());
        assertEquals(m_app.getString(R.string.pagetext_added_lines_title), shown.getTitle().toString());
        assertTrue(textOf(shown).contains(m_app.getString(R.string.pagetext_following_lines_added) + "News today\n"));

        // With no change since, a toast says so and the last changes are still shown.
        shadowOf(web).clickMenuItem(R.id.menu_navi_page_history);
        TestSupport.idle();
        assertEquals(m_app.getString(R.string.pagetext_no_changes), ShadowToast.getTextOfLatestToast());
        assertEquals(m_app.getString(R.string.pagetext_last_changes_are) + "News today\n",
                shadowOf(web).getNextStartedActivity().getStringExtra("TextMessage"));
    }

    @Test
    public void homePageSetAndOpened() {
        WebBrowserActivity web = open(m_base + "/other.html", false);
        shadowOf(web).clickMenuItem(R.id.menu_settings_set_as_homepage);
        // Closed so the next open() builds a new browser, which must find the home page saved.
        close(web);

        // without a command the browser opens the home page saved before
        web = open(null, false);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(m_base + "/other.html", view.getUrl());
        close(web);
        web = open(m_base + "/page.html", false);
        view = web.findViewById(R.id.webview);
        shadowOf(web).clickMenuItem(R.id.menu_file_go_homepage);
        TestSupport.idle();
        assertEquals("Other Page", view.getTitle());
    }

    @Test
    public void favouritesListedAddedAndOpened() {
        FavoritesSelectionActivity favs = start(FavoritesSelectionActivity.class,
                shadowOf(start(MainMenuActivity.class, new Intent().putExtra("Command", ".fav"))).getNextStartedActivity());
        ListView list = favs.findViewById(R.id.list_view_pages);
        // the defaults from data/DefaultFavoritesPages.xml
        assertEquals(3, list.getCount());
        assertEquals("Example Domain\thttps://example.com/", list.getItemAtPosition(0));

        favs.onContextItemSelected(new RoboMenuItem(R.id.menu_context_new_item));
        ShadowActivity.IntentForResult edit = shadowOf(favs).getNextStartedActivityForResult();
        SettingsEntryListActivity entries = start(SettingsEntryListActivity.class, edit.intent);
        setEntry(entries, 0, "Other");
        setEntry(entries, 1, m_base + "/other.html");
        setEntry(entries, 2, "other");
        entries.findViewById(R.id.windows_idcancel).performClick();
        shadowOf(favs).receiveResult(edit.intent, shadowOf(entries).getResultCode(), shadowOf(entries).getResultIntent());
        // The three default entries plus the new one.
        assertEquals(4, list.getCount());
        assertEquals("Other\t" + m_base + "/other.html", list.getItemAtPosition(3));

        // chosen in the browser
        WebBrowserActivity web = open(m_base + "/page.html", false);
        shadowOf(web).clickMenuItem(R.id.menu_file_open_favorites);
        ShadowActivity.IntentForResult choose = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(m_base + "/page.html", choose.intent.getStringExtra("current_url"));
        FavoritesSelectionActivity picker = start(FavoritesSelectionActivity.class, choose.intent);
        shadowOf((ListView)picker.findViewById(R.id.list_view_pages)).performItemClick(3);
        shadowOf(web).receiveResult(choose.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle();
        assertEquals("Other Page", ((WebView)web.findViewById(R.id.webview)).getTitle());

        // opened by its short name
        web = open("other", false);
        assertEquals(m_base + "/other.html", ((WebView)web.findViewById(R.id.webview)).getUrl());
    }

    @Test
    public void downloadSavedToChosenFolder() throws Exception {
        File downloads = m_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Must be a new folder. It is then the only entry, at position 0, of the list the user
        // picks from.
        assertTrue(new File(downloads, "Saved").mkdirs());
        // the user makes Saved the download folder
        ViewDownloadFolderActivity folder = start(ViewDownloadFolderActivity.class, new Intent());
        ListView files = folder.findViewById(R.id.list_view_files);
        shadowOf(files).performItemClick(0);
        shadowOf(folder).clickMenuItem(R.id.menu_set_as_download_destination);
        close(folder);

        WebBrowserActivity web = open(m_base + "/page.html", false);
        // 23 is the length of "data of /files/data.bin": 8 for "data of " and 15 for the path. The
        // wait below uses it to tell when the file is complete.
        page(web).getDownloadListener().onDownloadStart(m_base + "/files/data.bin", "Chrome", "", "application/octet-stream", 23);
        File saved = new File(downloads, "Saved/data.bin");
        waitUntil(() -> saved.length() == 23);
        assertEquals("data of /files/data.bin", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        shadowOf(web).clickMenuItem(R.id.menu_file_open_download_folder);
        folder = start(ViewDownloadFolderActivity.class, shadowOf(web).getNextStartedActivity());
        files = folder.findViewById(R.id.list_view_files);
        // The folder view opens the chosen folder, where only this file was saved.
        assertEquals(1, files.getCount());
        assertEquals("data.bin", files.getItemAtPosition(0));
    }

    @Test
    public void listsWithoutLinkComeFromScripts() {
        link();
        WebBrowserActivity web = open(m_base + "/page.html", true);
        int part = TEXT.indexOf("Part two");
        shadowOf(web).clickMenuItem(R.id.menu_navi_section_list);
        assertTrue(script(web, "onGetTagTextJS").endsWith("})('H1;H2;H3;H4;H5;H6;', 0, -1.000000, -1.000000)\r\n );"));
        // These entries have four fields: order, name, offset and length. Welcome is at 0 with
        // length 7.
        js(web).onGetTagTextJS("tagCount:2\ncurTagIndex:-1\ntagList:0,H1,0,7;1,H2," + part + ",8\n" + TEXT);
        String list = await("InitList");
        assertTrue(list, list.contains("<text>1 Welcome</text>") && list.contains("<text>2 Part two</text>"));
        reply(list, "Click", 259, 1, null);
        waitUntil(() -> script(web, "onSetActiveElementJS") != null);
        // Item 1 of the list is chosen by its index in window.bmsTagTextList.
        assertTrue(script(web, "onSetActiveElementJS").endsWith("})((window.bmsTagTextList || [])[1])\r\n );"));

        // an id of the page chosen from its list becomes a favourite
        shadowOf(web).clickMenuItem(R.id.menu_navi_tagid_list);
        assertTrue(script(web, "onGetTagIdTextJS").endsWith("})(0, -1.000000, -1.000000)\r\n );"));
        js(web).onGetTagIdTextJS("tagIdCount:1\ncurIdIndex:-1\ntagIdList:part," + part + ",8\n" + TEXT);
        list = await("InitList");
        assertTrue(list, list.contains("<text>1 part: Part two</text>"));
        reply(list, "Click", 259, 0, null);
        WebData_Favorites favourites = ((Globals)m_app).m_webData.favorites;
        // The three default favourites plus the id chosen.
        waitUntil(() -> favourites.size() == 4);
        assertEquals("Test Page (part)", favourites.hasUrl(m_base + "/page.html#part"));
    }

    @Test
    public void pageDialogsAnsweredOnDevice() {
        link();
        WebBrowserActivity web = open(m_base + "/page.html", false);
        WebView view = web.findViewById(R.id.webview);
        String[] answer = new String[1];
        // The answer is kept in an array because the lambda cannot assign a local variable.
        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = ((JsPromptResult)r).getStringResult());
        assertTrue(page(web).getWebChromeClient().onJsPrompt(view, m_base, "Your name?", "Taro", prompt));
        String dialog = await("<text>Your name?</text>");
        assertTrue(dialog, dialog.contains("<text>Taro</text>"));
        reply(dialog, "Click", 256, 0, null);
        waitUntil(() -> answer[0] != null);
        assertEquals("Taro", answer[0]);

        JsResult confirm = new JsResult(r -> { });
        assertTrue(page(web).getWebChromeClient().onJsConfirm(view, m_base, "Leave?", confirm));
        reply(await("<text>Leave?</text>"), "Click", 257, 0, null);
        waitUntil(() -> shadowOf(confirm).wasCancelled());
    }

    @Test
    public void downloadNamesRedirectsAndFailures() {
        WebBrowserActivity web = open(m_base + "/page.html", false);
        File downloads = m_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        DownloadListener listener = page(web).getDownloadListener();
        listener.onDownloadStart(m_base + "/missing.bin", "Chrome", "", "text/plain", 0);
        // only the name part of the given file name, and a name that starts with a dot gets one before it
        listener.onDownloadStart(m_base + "/files/a", "Chrome", "attachment; filename=\"../up/.secret\"", "text/plain", 16);
        // Saved as "moved", after the requested path and not after the redirect target b. Both
        // this body and the one for /files/a are 16 bytes ("data of " plus an 8-character path).
        listener.onDownloadStart(m_base + "/moved", "Chrome", "", "text/plain", 16);
        File moved = new File(downloads, "moved");
        waitUntil(() -> moved.length() == 16);
        // Sorted because File.list gives no order. The 404 for /missing.bin leaves no file, so
        // only two names remain.
        assertEquals("[download.secret, moved]", new TreeSet<>(Arrays.asList(downloads.list())).toString());
        // the two downloads run side by side, so either toast may come last
        waitUntil(() -> ShadowToast.showedToast(m_app.getString(R.string.downloaded_bytes, 16, "moved")));
    }

    // The app linked to the braille device, as after connecting from the main screen.
    private void link() {
        m_bms = new BrailleDeviceStub("BMS", "00:11:22:33:44:55");
        assertTrue(m_bms.connectToApp());
        waitUntil(() -> ((Globals)m_app).BTConnected());
        m_bms.takeFrames(100);
    }

    // The browser as the main menu opens it for the command ".web[:command]", once its page is loaded.
    private WebBrowserActivity open(String command, boolean noLink) {
        // The page or command follows the ":". Without one the browser opens the home page.
        Intent menuIntent = new Intent().putExtra("Command", ".web" + (command == null ? "" : ":" + command));
        if (noLink)
            menuIntent.putExtra("NoBmsLink", 1);
        MainMenuActivity menu = start(MainMenuActivity.class, menuIntent);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        WebBrowserActivity web = start(WebBrowserActivity.class, intent);
        TestSupport.idle();
        return web;
    }

    // The scan of the page 500 ms after it loaded, answered as onLoadWithId.js does for PAGE.
    private void scan(WebBrowserActivity web) {
        // 600 ms to get past the 500 ms delay. The first scan is asked for with an empty id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(script(web, "viewResult").endsWith("})('', 0)\r\n );"));
        js(web).viewResult(SCAN);
        TestSupport.idle();
        // Without a linked device the ids stay 0. device() and await() need m_bms, so they may
        // only be used after link().
        if (m_bms != null) {
            String shown = await("TextAndPosChanged");
            m_webObj = number(shown, "objId");
            m_webId = number(shown, "id");
        }
    }

    // An action of the device on the page (key, click at a text position).
    private void device(String cmd, int key, int mod, int idx) {
        BmsAction a = new BmsAction();
        a.cmd = cmd;
        a.objId = m_webObj;
        a.id = m_webId;
        a.key = key;
        a.mod = mod;
        a.idx = idx;
        m_bms.sendAction(a);
    }

    // The device user's answer in the dialog that a received command opened.
    private void reply(String dialog, String cmd, int id, int idx, String text) {
        BmsAction a = new BmsAction();
        a.cmd = cmd;
        // Taken from the dialog's frame, so the answer goes to the dialog that sent the command.
        a.objId = number(dialog, "objId");
        a.id = id;
        a.idx = idx;
        if (text != null)
            a.text = text;
        m_bms.sendAction(a);
    }

    private void close(Activity activity) {
        m_screens.controller(activity).pause().stop().destroy();
    }

    // An entry of the settings editor set as the user types it in EditSettingEntryActivity.
    private void setEntry(SettingsEntryListActivity entries, int position, String value) {
        shadowOf((ListView)entries.findViewById(R.id.list_view_settings)).performItemClick(position);
        ShadowActivity.IntentForResult edit = shadowOf(entries).getNextStartedActivityForResult();
        EditSettingEntryActivity editor = start(EditSettingEntryActivity.class, edit.intent);
        ((EditText)editor.findViewById(R.id.value_edit_text)).setText(value);
        editor.onClickSetBtn();
        shadowOf(entries).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static String textOf(TextViewActivity activity) {
        return ((TextView)activity.findViewById(R.id.text_view)).getText().toString();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        return m_screens.start(cls, intent);
    }

    private static WebPageStub page(WebBrowserActivity web) {
        return Shadow.extract(web.findViewById(R.id.webview));
    }

    // The object the page's scripts call as window.MyWebView.
    private static BmsWebView js(WebBrowserActivity web) {
        return (BmsWebView)page(web).getJavascriptInterface("MyWebView");
    }

    // The last script loaded for a MyWebView method, as "javascript:window.MyWebView.method( ... );".
    private static String script(WebBrowserActivity web, String method) {
        List<String> scripts = page(web).scripts();
        // Searched from the end so the latest call of a method wins. The "( " after the name keeps
        // a method whose name merely starts with another's from matching.
        for (int i = scripts.size() - 1; i >= 0; i--)
            if (scripts.get(i).startsWith("javascript:window.MyWebView." + method + "( "))
                return scripts.get(i);
        return null;
    }

    // The next remote-terminal command the device receives that contains part.
    private String await(String part) {
        return m_bms.awaitFrame(f -> f.main == BrailleDeviceStub.REMOTE_TERMINAL_COMMAND && f.text().contains(part)).text();
    }
}
