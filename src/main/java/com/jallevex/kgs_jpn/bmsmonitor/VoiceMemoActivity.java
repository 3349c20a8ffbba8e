/*
 * Shows the voice memo list and lets the user record a memo by speech, create or edit one in
 * EditMemoActivity, or delete one memo, the memos before a position, or all of them. Commands come
 * from buttons, hardware keys, the context and options menus and BMS link key requests. Each
 * list-based command acts on m_contextMenuPosition, which the entry paths set before calling it.
 * onCreate opens MemoData through MemoUtil, onStop flushes it and onDestroy closes it. Edits
 * return through onActivityResult, which saves the text or drops a new memo whose edit was
 * cancelled.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class VoiceMemoActivity extends BmsActivity implements SpeechInputHandler, BMSKeyEventHandlerInterface, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Memo list opened in onCreate and shared with VoiceMemoListUI, so the rows and the header
     * count read the same data.
     */
    protected MemoData        m_memoData;
    protected MemoUtil        m_memoUtil;
    protected VoiceMemoListUI m_voiceMemoListUI;
    protected ListView        m_memoItemListView;
    protected TextView        m_listHeaderTextView;
    /**
     * Value of the "Command" extra, or null when none was given; onResume consumes it once and
     * then clears it.
     */
    protected String          m_strCommand;
    /**
     * Memo currently in the editor. It is held as an object rather than an index, so
     * onActivityResult finds its current position with indexOf.
     */
    protected MemoItem        m_curMemoItem;
    /**
     * True while a memo just inserted by editNewMemo waits for its first edit; a cancelled edit
     * then removes it.
     */
    protected boolean         m_newTempMemo;

    /**
     * Request code passed to both SpeechInputUtil and the edit activity, and checked in
     * onActivityResult.
     */
    public final int REQUEST_EDIT_MEMO = 100;
    /**
     * List position used by the edit and delete commands; any negative value turns those commands
     * into no-ops.
     */
    int m_contextMenuPosition;

    protected SpeechInputUtil m_speechInputUtil;      // 音声認識

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 音声認識インターフェース初期化
        m_speechInputUtil = new SpeechInputUtil(this, this, false, REQUEST_EDIT_MEMO);
        // If recognition cannot be set up, the util is released and nulled. Every Recognize call
        // checks for null, so recording then does nothing.
        if( !m_speechInputUtil.setupRecognition() ){
            m_speechInputUtil.destroyMe();
            m_speechInputUtil = null;
        }

        // Any exception while reading the extras leaves m_strCommand null, so no command runs.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                m_strCommand = extras.getString("Command");
            }
        }
        catch(Exception ex){
        }

        setContentView(R.layout.memo_activity);
        // The screen is kept on only if Bluetooth was connected when the screen was created;
        // onDestroy clears the flag.
        if( m_gbl.BTConnected() ){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        m_memoUtil = new MemoUtil(this);
        m_memoData = m_memoUtil.open();

        m_listHeaderTextView = (TextView)findViewById(R.id.list_header);

        m_memoItemListView = (ListView) findViewById(R.id.list_view_memo_data);
        m_voiceMemoListUI = new VoiceMemoListUI(this, m_memoItemListView, m_memoData);
        // -1 fills the list and header but skips the window link update, because no row is chosen
        // yet.
        updateView(-1);

        registerForContextMenu(m_memoItemListView);
        m_memoItemListView.setOnItemClickListener(this);
        m_memoItemListView.setOnItemLongClickListener(this);

        Button btn = (Button)findViewById(R.id.button_record);
        if( btn != null ){
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordNewMemoCommand();
                }
            });
        }

        btn = (Button)findViewById(R.id.windows_idcancel);
        if( btn != null ){
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        // Key codes and modifier flags here are in the BMS link's own scheme, not Android KeyEvent codes
        BmsKeyReq[] bmsKeyReq = {
                new BmsKeyReq("recordNewMemoCommand", 82, 2, 0),
                new BmsKeyReq("editNewMemoCommand", 45, 0, 0),
                new BmsKeyReq("editMemoCommand", 69, 2, m_memoItemListView.getId()),
                new BmsKeyReq("deleteMemoCommand", 46, 0, m_memoItemListView.getId())
        };
        setBmsRequestKeys(bmsKeyReq);

        startBmsLink();
    }

    /**
     * Rebuilds the rows and header. A non-negative index is then passed to the BmsWindowLink
     * singleton, if one exists, as the row to link.
     */
    protected void updateView(int index) {
        m_voiceMemoListUI.viewList();
        showDataCount();
        if( index >= 0 ) {
            BmsWindowLink wl = BmsWindowLink.getInstance();
            if( wl != null ){
                wl.UpdateListLink(this, m_memoItemListView, index);
            }
        }
    }

    protected void showDataCount(){
        int count = m_memoData.size();
        String headerText;
        if( count > 0 ){
            // With three memos the format resource is filled with 3; an empty list uses the
            // no-data text instead.
            headerText = String.format(getText(R.string.view_memo_listheader_param).toString(), count);
        }
        else{
            headerText = getText(R.string.view_memo_listheader_nodata).toString();
        }
        m_listHeaderTextView.setText(headerText);
        // Header changes are also sent over the BMS link, so remote views see the new count.
        sendBmsTextChangedCommand(m_listHeaderTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty command starts speech recognition. Other text opens the memo whose title
        // matches, or creates a new memo carrying it as tempTitle.
        if( m_strCommand != null ){
            if( m_strCommand.length() == 0 ){
                if( m_speechInputUtil != null ){
                    m_speechInputUtil.Recognize( );
                }
            }
            else{
                if( !searchMemo(m_strCommand) ){
                    editNewMemo(m_strCommand);
                }
            }
            // Cleared so that later resumes, such as the return from EditMemoActivity, do not run
            // the command again.
            m_strCommand = null;
        }
    }

    @Override
    protected void onStop(){
        // Flushes memo data each time the activity stops, before onDestroy closes it.
        m_memoUtil.flush();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        endBmsLink();
        m_memoUtil.close();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        if( m_speechInputUtil != null ){
            m_speechInputUtil.destroyMe();
            m_speechInputUtil = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBmsKeyAtPos( View view, int key, int metaState, int pos ){
        // Remote keys are dispatched by the base class command executor for this class.
        execCmd(this.getClass(), key, metaState);
    }

    @Override
    public void onBmsCharAtPos( View view, int ch, int metaState, int pos ){
    }

    @Override
    public void onBmsClickAtPos( View view, int x, int y ){
    }

    @Override
    public void debugOut(String dbgOut) {
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        editMemo(position);
    }
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so the context menu registered in
        // onCreate still opens.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // True when either Ctrl key is held.
        boolean fCtrlOn = ( (event.getMetaState() & (KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) != 0 );
        switch(event.getKeyCode()){
            // Ctrl+R records on key down, but both down and up are consumed. R without Ctrl falls
            // through to the list key handling below.
            case KeyEvent.KEYCODE_R:
                if( fCtrlOn ) {
                    if( event.getAction() == KeyEvent.ACTION_DOWN) {
                        recordNewMemoCommand();
                    }
                    return true;
                }
                break;

            // Insert always starts a new memo and is never passed on.
            case KeyEvent.KEYCODE_INSERT:
                if( event.getAction() == KeyEvent.ACTION_DOWN) {
                    editNewMemoCommand();
                }
                return true;
        }

        // Selection -1 still enters this branch and sets the position to -1, so Ctrl+E and Delete
        // are consumed but do nothing. Lower values skip the list keys.
        int idx = getAccessibilityListSelection(m_memoItemListView);
        if( idx >= -1 ) {
            m_contextMenuPosition = idx;
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_E:
                    if( fCtrlOn ) {
                        if( event.getAction() == KeyEvent.ACTION_DOWN) {
                            editMemoCommand();
                        }
                        return true;
                    }
                    break;

                // Forward delete asks to delete the selected memo on key down and consumes both
                // actions.
                case KeyEvent.KEYCODE_FORWARD_DEL: //デルキー
                    if( event.getAction() == KeyEvent.ACTION_DOWN) {
                        deleteMemoCommand();
                    }
                    return true;
            }
            return super.dispatchKeyEvent(event);
        }
        else {
            return super.dispatchKeyEvent(event);
        }

    }

    @Override
    protected void beforeExecCmd(){
        // Before a dispatched command runs, its target is taken from the list's current selection.
        m_contextMenuPosition = getListSelection(m_memoItemListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Reset first, so a menu opened for any view other than the memo list leaves no target
        // row.
        m_contextMenuPosition = -1;
        if (v.getId() == R.id.list_view_memo_data) {
            if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                m_contextMenuPosition = info.position;
            }
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.memo_activity_contextmenu, menu);
            menu.setHeaderTitle(R.string.voice_memo_contextmenu);
        }
        // The menu is also mirrored to the BMS link, whichever view opened it.
        startBmsContextMenuLink(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bRet = false;
        if (onItemSelected(item)) {
            bRet = true;
        } else {
            bRet = super.onContextItemSelected(item);
        }
        return bRet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.memo_activity_menu, menu);
        // Row operations are hidden in the options menu; they are offered through the context
        // menu.
        menu.setGroupVisible(R.id.group_list_operation, false);
        // スクリーンリーダーOPTION
        setBmsOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu takes its target row from getContextMenuViewItemPosition before
        // dispatching.
        m_contextMenuPosition = getContextMenuViewItemPosition(m_memoItemListView);
        if (onItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shared handler for both menus; it returns true only for the five memo items, and other items
     * go to the superclass.
     */
    public boolean onItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.menu_edit_new_memo:
                editNewMemoCommand();
                return true;
            case R.id.menu_edit_memo:
                editMemoCommand();
                return true;
            case R.id.menu_delete_memo:
                deleteMemoCommand();
                return true;
            case R.id.menu_delete_memo_before:
                deleteMemoBeforeCommand();
                return true;
            case R.id.menu_delete_all_memo:
                deleteAllMemoCommand();
                return true;
        }
        return false;
    }

    public void recordNewMemoCommand() {
        if( m_speechInputUtil != null ){
            m_speechInputUtil.Recognize( );
        }
    }

    public void editNewMemoCommand() {
        editNewMemo(null);
    }

    /**
     * mandatoryTitle is null from the menu, or the command text from onResume. The memo is
     * inserted before the editor opens, and m_newTempMemo marks it so a cancel removes it again.
     */
    public void editNewMemo(String mandatoryTitle) {
        String title = getText(R.string.new_memo).toString();
        // The returned index locates the new item and is also the row linked by updateView.
        int index = m_memoData.insertMemoFile(this, title, false);
        m_curMemoItem = m_memoData.memoList.get(index);
        m_curMemoItem.tempTitle = mandatoryTitle;
        updateView(index);
        if( m_curMemoItem != null ){
            m_newTempMemo = true;
            Intent intent = new Intent(this, EditMemoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("MemoText", "");
            // Unlike editMemo, new memos ask for the multiline editor and start from empty text.
            bundle.putBoolean("UseMultilineEditor", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_EDIT_MEMO);
        }
    }

    public void editMemoCommand() {
        if(m_contextMenuPosition < 0 ){
            return;
        }
        editMemo(m_contextMenuPosition);
    }


    public void editMemo(int index) {
        m_curMemoItem = m_memoData.memoList.get(index);
        if( m_curMemoItem != null ){
            // Existing memo: its saved text is preloaded, and a cancel leaves it untouched.
            m_newTempMemo = false;
            Intent intent = new Intent(this, EditMemoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("MemoText", m_curMemoItem.loadText(this));
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_EDIT_MEMO);
        }
    }

    public boolean searchMemo(String mandatoryTitle){
        // A negative index means no title matched; false then makes onResume create a new memo.
        int index = m_memoData.searchByTitle(mandatoryTitle);
        if( index >= 0 ){
            editMemo(index);
            return true;
        }
        return false;
    }

    protected void deleteMemoCommand() {
        if(m_contextMenuPosition < 0 ){
            return;
        }
        // Copied to a final local so the dialog callback deletes the row chosen now, even if the
        // selection changes while the dialog is open.
        final int finalPosition = m_contextMenuPosition;
        BmsAlertDialog lDialog = new BmsAlertDialog(this);
        lDialog.bmsSetTitle(R.string.confirm_delete_memo_title)
                .bmsSetMessage(R.string.delete_selected_memo_message)
                .bmsSetYesDeleteButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        m_memoData.removeMemo(VoiceMemoActivity.this, finalPosition);
                        // Relinks at the deleted position so the BMS view stays near where the
                        // memo was.
                        updateView(finalPosition);
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
    }

    protected void deleteMemoBeforeCommand() {
        if(m_contextMenuPosition < 0 ){
            return;
        }
        final int finalPosition = m_contextMenuPosition;
        BmsAlertDialog lDialog = new BmsAlertDialog(this);
        lDialog.bmsSetTitle(R.string.confirm_delete_memo_title)
                .bmsSetMessage(R.string.delete_memo_before_message)
                .bmsSetYesDeleteButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal is delegated to removeMemoBefore with the chosen position.
                        m_memoData.removeMemoBefore(VoiceMemoActivity.this, finalPosition);
                        updateView(finalPosition);
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
    }

    protected void deleteAllMemoCommand() {
        BmsAlertDialog lDialog = new BmsAlertDialog(this);
        lDialog.bmsSetTitle(R.string.confirm_delete_memo_title)
                .bmsSetMessage(R.string.delete_all_memo_message)
                .bmsSetYesDeleteButton(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        m_memoData.removeAllMemo(VoiceMemoActivity.this);
                        // The list is empty afterwards, so the link is reset to row 0.
                        updateView(0);
                    }
                })
                .bmsSetNoCancelDeleteButton(null)
                .bmsShow();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_EDIT_MEMO ) {
            // Index is taken before any change, so it is still the memo's position when removeMemo
            // or updateView uses it.
            int index = m_memoData.memoList.indexOf(m_curMemoItem);
            // On OK with text, the memo is saved and marked modified. A new memo is passed to
            // notify; an existing memo with notificationNo above 0 has its notification set again.
            if( resultCode == Activity.RESULT_OK ) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String memoText = bundle.getString("MemoText");
                    if( memoText != null ) {
                        m_curMemoItem.saveText(this, memoText);
                        m_memoData.memoModified = true;
                        if( m_newTempMemo ) {
                            m_memoData.notify(this, m_curMemoItem);
                        }
                        else if( m_curMemoItem.notificationNo > 0 ){
                            m_memoData.setNotification(this, m_curMemoItem);
                        }
                    }
                }
                // Cleared even when no text came back, so the new memo is kept as inserted.
                m_newTempMemo = false;
            }
            else if( m_newTempMemo ) {
                m_newTempMemo = false;
                m_memoData.removeMemo(this, index);
            }
            updateView(index);
        }
    }
    //音声入力受信//////////////////////////////////////////////////////////
    @Override
    public void onPartialResult(List<String> retList) {
        // Partial recognition results are ignored.
        return;
    }
    @Override
    public void onInputSuccess(List<String> text) {
        // Only the first recognition candidate is used. It is shown as a long toast and inserted
        // directly, without opening the editor.
        if( text != null && text.size() > 0 ){
            String memoText = text.get(0);
            if( memoText != null ) {
                BmsToast.makeText(this, memoText, Toast.LENGTH_LONG).show();
                int index = m_memoData.insertMemo(memoText);
                updateView(index);
            }
        }
    }
    @Override
    public void onInputFailed(int reason) {
        // Recognition failures are ignored; the list stays as it was.
        return;
    }
}
