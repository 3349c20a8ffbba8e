/*
 * Lists the audio files in the app's "Media"/"Data" folder, with memo text kept in sibling ".memo"
 * files, and lets the user record, play, annotate and delete them. viewFolderFiles fills
 * m_fileNameList with the real file names, m_dispNameList with the labels the list adapter shows,
 * and m_fileMemoMap with the memos; the two lists must stay index-aligned. Each command from
 * buttons, keys and menus reads its target row from m_contextMenuPosition, so that field has to be
 * set just before the command runs. Recording, playback and memo editing happen in child
 * activities, and onActivityResult merges their results back and releases the recorder and player
 * helpers. With a "DataSelectionMode" above 0, picking a row or finishing a recording returns the
 * file info to the caller and finishes.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceRecorderActivity extends BmsActivity implements BMSKeyEventHandlerInterface,
                                                         AdapterView.OnItemClickListener,
                                                         AdapterView.OnItemLongClickListener {
    /**
     * Real file names in the folder in directory listing order, ".memo" files excluded; index i
     * matches row i of the list view and of m_dispNameList.
     */
    protected List<String> m_fileNameList = new ArrayList<String>();

    /**
     * Backing list of m_fileArrayAdapter, so it is cleared and refilled in place, never replaced;
     * a file with a memo shows as "memo name", e.g. "meeting rec1.3gp".
     */
    protected List<String> m_dispNameList = new ArrayList<String>();

    /**
     * Set by editMemoCommand and read back in onActivityResult, because the memo editor's result
     * carries only the text and not the file it belongs to.
     */
    protected String m_currentFileName;
    /**
     * Memo text keyed by media file name, which is the ".memo" file name minus its suffix.
     */
    Map<String, String> m_fileMemoMap = new HashMap<String, String>();

    public final int REQUEST_EDIT_MEMO = 100;

    protected TextView m_listHeaderTextView;
    protected ListView m_fileListView;
    protected ArrayAdapter<String> m_fileArrayAdapter;

    /**
     * Taken from the "DataSelectionMode" extra, 0 when absent; above 0 the activity picks a file
     * for its caller instead of playing it.
     */
    protected int m_dataSelectionMode;

    /**
     * Created just before playback starts and destroyed when the playback result comes back.
     */
    protected AudioPlayerUtil m_audioPlayerUtil;

    public static final int REQUEST_RECORD_AUDIO = 104;
    public static final int REQUEST_PLAYBACK_AUDIO = 105;

    /**
     * Created before a recording starts; on a cancelled or empty recording its deleteData is
     * called, then it is destroyed.
     */
    protected AudioRecorderUtil m_audioRecorderUtil;

    /**
     * Row targeted by the next command; any negative value means no row, and the commands then
     * return without acting.
     */
    int m_contextMenuPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.voice_recorder_activity);

        setTitle(R.string.voice_recorder_title);

        // Looked up before viewFolderFiles, because showDataCount writes the file count into this
        // header.
        m_listHeaderTextView = (TextView) findViewById(R.id.list_header);

        // The adapter does not exist yet, so this fills the lists and skips the notify; the
        // adapter created below wraps the already filled m_dispNameList.
        viewFolderFiles();

        // Keeps the display on while recording or browsing; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Button btn0 = (Button) findViewById(R.id.button_record_audio_data);
        if (btn0 != null) {
            btn0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordNewCommand();
                }
            });
        }

        Button btn1 = (Button) findViewById(R.id.windows_idcancel);
        if (btn1 != null) {
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        m_fileListView = (ListView) findViewById(R.id.list_view_files);
        m_fileArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, m_dispNameList);
        m_fileListView.setAdapter(m_fileArrayAdapter);
        // Long-press menus on the list go through onCreateContextMenu.
        registerForContextMenu( m_fileListView );

        // Later notifyDataSetChanged calls also reach this DataSetObserverForWL, which is given
        // the list view.
        DataSetObserver dataSetObserver = new DataSetObserverForWL(this, m_fileListView);
        m_fileArrayAdapter.registerDataSetObserver(dataSetObserver);

        m_fileListView.setOnItemClickListener(this);
        m_fileListView.setOnItemLongClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            m_dataSelectionMode = intent.getIntExtra("DataSelectionMode", 0);
            String purposeText = intent.getStringExtra("PurposeText");
            // The purpose message is shown only when the caller supplies one.
            if (purposeText != null) {
                TextView textView = (TextView) findViewById(R.id.mx_purpose_message);
                textView.setText(purposeText);
            }
        }

        // The command strings match method names in this class; the edit and delete requests carry
        // the list view's id, the record request carries 0.
        BmsKeyReq[] bmsKeyReqs = { new BmsKeyReq("recordNewCommand",KeyEvent.KEYCODE_Q,
                0, 0),
                new BmsKeyReq("editMemoCommand", KeyEvent.KEYCODE_MINUS,
                        KeyEvent.META_ALT_ON, m_fileListView.getId()),
                new BmsKeyReq("deleteAudioDataCommand", KeyEvent.KEYCODE_R,
                        0, m_fileListView.getId()) };

        // Keys are registered before the link starts; matching keys come back through
        // onBmsKeyAtPos.
        setBmsRequestKeys(bmsKeyReqs);
        startBmsLink();

    }

    protected void viewFolderFiles() {

        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        final File filesDir = dataIOUtil.setDataFile("Media", "Data", null);
        // When the folder does not exist, the lists and the header keep their previous contents.
        boolean isExist = filesDir.exists();
        if (isExist) {
            m_fileNameList.clear();
            m_dispNameList.clear();
            m_fileMemoMap.clear();
            String[] fileNames = filesDir.list();
            for (String fileName: fileNames) {
                // A ".memo" file is read as memo text; any other file, with or without a memo,
                // becomes a list entry.
                if (fileName.endsWith(".memo") == true) {
                    File file = dataIOUtil.setDataFile("Media", "Data", fileName);
                    String memoText = dataIOUtil.loadString(file);
                    if (memoText != null) {
                        // Strips the five-character ".memo" suffix, e.g. "rec1.3gp.memo" becomes
                        // the key "rec1.3gp".
                        String mediaFileName = fileName.substring(0,fileName.length()-5);
                        m_fileMemoMap.put(mediaFileName, memoText);
                    }
                } else {
                    m_fileNameList.add(fileName);
                }
            }
            // Labels are built in a second pass, once every memo is loaded, because a memo may be
            // listed after its media file.
            for (String baseName: m_fileNameList) {
                if (m_fileMemoMap.containsKey(baseName)) {
                    baseName = String.format("%s %s",m_fileMemoMap.get(baseName),baseName);
                }
                m_dispNameList.add(baseName);
            }
            if (m_fileArrayAdapter != null) {
                m_fileArrayAdapter.notifyDataSetChanged();
            }
            showDataCount();
        }
    }

    /**
     * Rebuilds every label from m_fileNameList and m_fileMemoMap, refreshes the header, then tells
     * the window link which row to focus: 0 after a delete, the edited row after a memo change,
     * the new last row after a recording.
     */
    protected void updateView(int position) {
        m_dispNameList.clear();
        for (String baseName: m_fileNameList) {
            if (m_fileMemoMap.containsKey(baseName)) {
                baseName = String.format("%s %s",m_fileMemoMap.get(baseName),baseName);
            }
            m_dispNameList.add(baseName);
        }
        if (m_fileArrayAdapter != null) {
            m_fileArrayAdapter.notifyDataSetChanged();
        }
        showDataCount();

        BmsWindowLink bmsWindowLink = BmsWindowLink.getInstance();
        if (bmsWindowLink != null) {
            bmsWindowLink.UpdateListLink(this, m_fileListView, position);
        }
    }

    protected void showDataCount() {
        int size = m_fileNameList.size();
        String showText;
        if (size > 0) {
            // The count goes into the parameter string, e.g. size 3 fills its placeholder with 3;
            // an empty list gets the no-data text instead.
            showText = String.format(getText(R.string.voice_recorder_listheader_param).toString(),size);
        }
        else {
            showText = getText(R.string.voice_recorder_listheader_nodata).toString();
        }
        m_listHeaderTextView.setText(showText);
        // Pushes the new header text to the link as well as to the screen.
        sendBmsTextChangedCommand(m_listHeaderTextView);
    }

    @Override
    public void onDestroy() {
        // The link is ended before the window flag is cleared and the activity is torn down.
        endBmsLink();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onBmsCharAtPos(View view, int keyCode, int meta, int unicodeChar) {
        // nothing to do
    }

    @Override
    public void onBmsKeyAtPos(
            View view, int keyCode,
            int meta, int unicodeChar) {
        // Key requests registered in onCreate come back here and are run as commands for this
        // class.
        execCmd(this.getClass(), keyCode, meta);
    }

    @Override
    public void onBmsClickAtPos(View view, int keyCode, int meta) {
        // nothing to do
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative position means no row was hit.
        if (position < 0) return;
        if (m_dataSelectionMode > 0) {
            returnImageFileInfo(position);
            finish();
        } else {
            viewImage(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // nothing to do
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Either Ctrl key counts.
        boolean ctrlOn = ((event.getMetaState()
                & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0);
        boolean handled = false;

        // Insert starts a recording whatever has focus; both key down and key up are consumed, but
        // only key down acts, so one press records once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_INSERT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                recordNewCommand();
            }
            handled = true;
        } else {
            int position = getAccessibilityListSelection(m_fileListView);
            // Values below -1 go straight to normal handling; -1 and above become the target row,
            // so with -1 the delete and edit keys are consumed but their commands return at once.
            if (position < -1) {
                handled = super.dispatchKeyEvent(event);
            } else {
                m_contextMenuPosition = position;

                // Forward-delete removes the selected recording and Ctrl+E edits its memo; other
                // keys go to normal handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        deleteAudioDataCommand();
                    }
                    handled = true;
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_E && ctrlOn) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        editMemoCommand();
                    }
                    handled = true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            }
        }
            return handled;
    }

    @Override
    protected void beforeExecCmd() {
        // Refreshes the target row from the list's current selection, so that a command run
        // afterwards acts on the selected row.
        m_contextMenuPosition = getListSelection(m_fileListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Reset first, so a menu opened without adapter info targets no row.
        m_contextMenuPosition = -1;
        if (view.getId() == R.id.list_view_files) {
            if (menuInfo != null
                    && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo
                        = (AdapterView.AdapterContextMenuInfo) menuInfo;
                m_contextMenuPosition = adapterContextMenuInfo.position;
            }
            getMenuInflater().inflate( R.menu.voice_recorder_contextmenu, menu );
            menu.setHeaderTitle(R.string.voice_recorder_contextmenu);
        }
        // Every context menu is passed to the link, whichever view opened it.
        startBmsContextMenuLink(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu and options menu share one dispatcher; unknown items fall back to the
        // superclass.
        if (onItemSelected(item)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.voice_recorder_menu, menu );

        // The list-operation group starts hidden.
        menu.setGroupVisible(R.id.group_list_operation,false);
        setBmsOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu has no long-pressed row, so the target row is read from the list view
        // before dispatching.
        m_contextMenuPosition = getContextMenuViewItemPosition(m_fileListView);
        if (onItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true only for the four ids it handles, letting callers fall back to the superclass
     * for anything else.
     */
    public boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_view_media:
                viewImageCommand();
                return true;
            case R.id.menu_delete_media:
                deleteAudioDataCommand();
                return true;
            case R.id.menu_delete_all_medias:
                deleteAllAudioDataCommand();
                return true;
            case R.id.menu_edit_memo:
                editMemoCommand();
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the result extras "path", "filename" and, when a memo exists, "MemoText"; the caller
     * finishes the activity afterwards.
     */
    protected void returnImageFileInfo(int position) {
        String baseName = m_fileNameList.get(position);

        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        File file = dataIOUtil.setDataFile("Media", "Data", baseName);

        Intent intent = new Intent();
        Bundle extras = new Bundle();

        extras.putString("path", file.getAbsolutePath());
        extras.putString("filename", baseName);
        if (m_fileMemoMap.containsKey(baseName)) {
            extras.putString("MemoText", m_fileMemoMap.get(baseName));
        }
        intent.putExtras(extras);

        setResult(RESULT_OK,intent);
    }

    protected void viewImageCommand() {
        int position = m_contextMenuPosition;
        if (position < 0) return; // no any item
        viewImage(position);
    }

    protected void viewImage(int position) {
        String baseName = m_fileNameList.get(position);
        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        File file = dataIOUtil.setDataFile("Media", "Data", baseName);

        // Only ".3gp" files are played; selecting any other file does nothing.
        boolean imageFileType = baseName.endsWith(".3gp");
        if (imageFileType) {
            // Any earlier player helper is destroyed before a new one is obtained.
            if (m_audioPlayerUtil != null) {
                m_audioPlayerUtil.destroyMe();
            }

            m_audioPlayerUtil = AudioPlayerUtil.getInstance(this);

            Intent intent = new Intent(this, AudioPlayerActivity.class);
            Bundle extras = new Bundle();

            extras.putString("MediaPath", file.getAbsolutePath());
            if (m_fileMemoMap.containsKey(baseName)) {
                extras.putString("MemoText", m_fileMemoMap.get(baseName));
            }

            intent.putExtras(extras);
            this.startActivityForResult(intent, REQUEST_PLAYBACK_AUDIO);
        }
    }

    public void recordNewCommand() {
        AudioManager audioManager = (AudioManager)this.getSystemService(Service.AUDIO_SERVICE);
        // Recording does not start when there is no audio manager or the microphone is muted, and
        // the user is not told.
        if (audioManager == null) return;
        if (audioManager.isMicrophoneMute() == true) return;

        // Any earlier recorder helper is destroyed before a new one is obtained.
        if (m_audioRecorderUtil != null ){
            m_audioRecorderUtil.destroyMe();
        }

        m_audioRecorderUtil = AudioRecorderUtil.getInstance(this);

        Intent intent = new Intent(this, AudioRecorderActivity.class);
        this.startActivityForResult(intent, REQUEST_RECORD_AUDIO);
    }

    protected void editMemoCommand() {
        int position = m_contextMenuPosition;
        if (position < 0) return;
        // The name is stored rather than the row, and onActivityResult finds the row again with
        // indexOf.
        m_currentFileName = m_fileNameList.get(position);

        Intent intent = new Intent(this, EditMemoActivity.class);
        Bundle bundle = new Bundle();
        // The current memo is passed for editing; without one the editor gets no "MemoText".
        if (m_fileMemoMap.containsKey(m_currentFileName)) {
            bundle.putString("MemoText", m_fileMemoMap.get(m_currentFileName));
        }
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_EDIT_MEMO);
    }

    protected void deleteAudioDataCommand() {
        // Final so the dialog callback can use it; the row is fixed when the dialog opens, not
        // when the user confirms.
        final int position = m_contextMenuPosition;
        if (position < 0) return; // no any item

        // The confirmation names the row by its display label, memo included.
        String confirmString = String.format(getText(R.string.delete_selected_data_message_param).toString(),
                m_dispNameList.get(position));

        BmsAlertDialog alert = new BmsAlertDialog(this);
        alert.bmsSetTitle(R.string.confirm_delete_data_title)
                .bmsSetMessage(confirmString)

                .bmsSetYesDeleteButton(new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAudioData(position);
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
    }

    /**
     * Removes the entry from the lists first, then deletes the media file and its memo file, then
     * rebuilds the labels and focuses row 0.
     */
    protected void deleteAudioData(int position) {
        String baseName = m_fileNameList.get(position);
        m_fileNameList.remove(position);
        if (m_fileMemoMap.containsKey(baseName)) {
            m_fileMemoMap.remove(baseName);
        }

        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        File mediaFile = dataIOUtil.setDataFile("Media", "Data", baseName);

        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        removeMemoText(baseName);

        updateView(0);
    }

    protected void deleteAllAudioDataCommand() {
        BmsAlertDialog alert = new BmsAlertDialog(this);
        alert.bmsSetTitle(R.string.confirm_delete_data_title)
                .bmsSetMessage(R.string.delete_all_data_message)

                .bmsSetYesDeleteButton(new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAllAudioData();
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
    }

    /**
     * Deletes every file in the folder, memo files included; when the folder does not exist
     * nothing changes.
     */
    protected void deleteAllAudioData() {
        DataIOUtil dataIOUtil = new DataIOUtil(this,false);

        final File filesDir = dataIOUtil.setDataFile("Media", "Data", null);
        boolean isExist = filesDir.exists();
        if (isExist) {
            m_fileNameList.clear();
            m_dispNameList.clear();
            m_fileMemoMap.clear();

            String[] fileNames = filesDir.list();
            for (String fileName: fileNames) {
                File file = dataIOUtil.setDataFile("Media", "Data", fileName);
                file.delete();
            }
            updateView(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Memo edit: a null text leaves everything unchanged, a non-empty text is stored and
            // saved, and an empty text removes the memo and its file.
            case REQUEST_EDIT_MEMO: {
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String memoText = extras.getString("MemoText");
                        if (memoText == null) break;
                        // Looked up before the change; -1 when the file is no longer listed.
                        int position = m_fileNameList.indexOf(m_currentFileName);

                        if (memoText.length() > 0) {
                            m_fileMemoMap.put(m_currentFileName, memoText);
                            saveMemoText(m_currentFileName, memoText);
                        } else {
                            m_fileMemoMap.remove(m_currentFileName);
                            removeMemoText(m_currentFileName);
                        }

                        updateView(position);
                    }
                }
                break;
            }
            case REQUEST_RECORD_AUDIO: {
                boolean okData = (resultCode == Activity.RESULT_OK);

                if (okData) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // In selection mode the recorder's extras go to this activity's caller
                        // unchanged, and the activity finishes instead of adding the file to its
                        // own list.
                        if (m_dataSelectionMode > 0) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(extras);
                            setResult(RESULT_OK,returnIntent);
                            finish();
                            return;
                        }

                        addDataInfo(extras);
                    }
                    else {
                        // An OK result without extras is treated like a cancel and the recorded
                        // data is discarded.
                        if (m_audioRecorderUtil != null) {
                            m_audioRecorderUtil.deleteData();
                        }
                    }
                } else {
                    if (m_audioRecorderUtil != null) {
                        m_audioRecorderUtil.deleteData();
                    }
                }

                // Outside selection mode the recorder helper is released on every result.
                if (m_audioRecorderUtil != null) {
                    m_audioRecorderUtil.destroyMe();
                    m_audioRecorderUtil = null;
                }
                break;
            }
            // Playback: the player helper is released whatever the result.
            case REQUEST_PLAYBACK_AUDIO: {
                if (m_audioPlayerUtil != null) {
                    m_audioPlayerUtil.destroyMe();
                    m_audioPlayerUtil = null;
                }
            }
            break;
        }
    }

    /**
     * Adds a finished recording from its "filename" and optional "MemoText" extras; a result
     * without a file name is ignored.
     */
    protected void addDataInfo(Bundle extras) {
        String baseName = extras.getString("filename");
        if (baseName == null) return;
        // Appended at the end, not placed in listing order; updateView then focuses this new last
        // row.
        m_fileNameList.add(baseName);

        String memoText = extras.getString("MemoText");
        if (memoText != null) {
            m_fileMemoMap.put(baseName, memoText);
        }

        updateView(m_fileNameList.size()-1);
    }

    public void saveMemoText(String baseName, String memoText) {

        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        // Memo file name is the media name plus ".memo", the same suffix viewFolderFiles strips
        // when reading.
        File file = dataIOUtil.setDataFile("Media", "Data", baseName + ".memo");
        dataIOUtil.saveString(file, memoText);
    }

    public void removeMemoText(String baseName) {
        DataIOUtil dataIOUtil = new DataIOUtil(this,false);
        File file = dataIOUtil.setDataFile("Media", "Data", baseName + ".memo");
        if (file.exists()) {
            file.delete();
        }
    }
}
