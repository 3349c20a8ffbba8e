/*
 * Shows the trash of a MailDir passed in through a shared id in the intent extras, and closes at
 * once when none arrives. The user can read, restore or permanently delete one entry or all
 * entries from the options menu, the context menu, the forward-delete key or the BMS key link.
 * After each change the list and count are redrawn, and the screen finishes once the trash is
 * empty. Every path first sets m_contextMenuPosition, which the single-entry commands read as
 * their target.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.DialogInterface;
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

public class MailTrashcanActivity extends BmsActivity
        implements BMSKeyEventHandlerInterface,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected final int REQUEST_READ_MAIL = 101;
    protected final int REQUEST_EDIT_MAIL = 102;

    /**
     * List row the single-entry commands act on. A negative value means no row, and those commands
     * then return without acting.
     */
    int m_contextMenuPosition;
    protected MailDir m_mailDir;
    protected TextView m_purposeTextView;
    protected ListView m_mailDataListView;
    protected MailTrashcanListUI m_mailTrashcanListUi;

    protected MailData m_selectedMailData;

    protected void setMenuItemState(Menu menu, int index) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_folder);

        // The screen stays on only while Bluetooth is connected; onDestroy clears the flag.
        if (m_gbl.BTConnected())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Missing extras throw inside the try and leave m_mailDir null, which ends the activity
        // just below.
        try {
            Bundle extras = getIntent().getExtras();
            int sharedId = extras.getInt("SharedID", 0);
            if (sharedId > 0) {
                m_mailDir = MailDir.popSharedInstance(sharedId);
            }
        }
        catch (Exception e) {
        }
        if (m_mailDir == null) {
            finish();
            return;
        }

        m_purposeTextView = (TextView) findViewById(R.id.mx_purpose_message);

        m_mailDataListView = (ListView) findViewById(R.id.list_view_mail_data);

        m_mailTrashcanListUi = new MailTrashcanListUI(this,
                m_mailDataListView, m_gbl.m_mailerSettings.general);

        registerForContextMenu(m_mailDataListView);
        m_mailDataListView.setOnItemClickListener(this);
        m_mailDataListView.setOnItemLongClickListener(this);

        Button closeButton = (Button) findViewById(R.id.windows_idcancel);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        viewList();

        // Registers a key request named removeMailCommand for the R key on the list view, then
        // starts the BMS link that onDestroy ends.
        setBmsRequestKeys(new BmsKeyReq[] {
            new BmsKeyReq("removeMailCommand", KeyEvent.KEYCODE_R, 0, m_mailDataListView.getId()),
        });
        startBmsLink();
    }

    /**
     * Rebuilds the rows, fills the trash count into the header message, then reports the changed
     * text over the BMS link.
     */
    protected void viewList() {
        m_mailTrashcanListUi.viewList(m_mailDir);
        String stab = getText(R.string.folder_trashcan_contents_message_param).toString();
        m_purposeTextView.setText(String.format(stab, m_mailDir.getTrashSize()));

        sendBmsTextChangedCommand(m_purposeTextView);
    }

    @Override
    public void onDestroy() {
        endBmsLink();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onBmsCharAtPos(View keyView, int charIndex, int cursorIndex, int x) {
    }

    @Override
    public void onBmsClickAtPos(View keyView, int clickType, int viewIdx) {
    }

    @Override
    public void onBmsKeyAtPos(View keyView, int keyCode, int metaState, int emulated) {
        execCmd(this.getClass(), keyCode, metaState);
    }

    /**
     * Returning false leaves the long press unhandled, so the list shows its registered context
     * menu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int pos, long id) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int pos, long id) {
        // A body that cannot be opened is ignored, so nothing opens for that row.
        if (pos >= 0) {
            m_selectedMailData = m_mailDir.openTrashData(pos);
            if (m_selectedMailData != null) {
                showMail();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int ml = event.getMetaState() & 0x6000;
        int selectedItem = getAccessibilityListSelection(m_mailDataListView);
        // A selection of -1 still reaches the switch; forward-delete then does nothing, because
        // removeMailCommand ignores negative positions. Both the key-down and key-up events are
        // consumed, but only key-down runs the removal.
        if (selectedItem >= -1) {
            m_contextMenuPosition = selectedItem;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        removeMailCommand();
                    return true;
            }

            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Uses the list's current selection as the target, so a command run outside a context menu
     * acts on the highlighted row.
     */
    @Override
    protected void beforeExecCmd() {
        m_contextMenuPosition = getListSelection(m_mailDataListView);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail_folder_trashcan_menu, menu);
        // Hides the list-operation group in the options menu.
        menu.setGroupVisible(R.id.group_list_operation, false);

        setBmsOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu item for the current summary layout. Values 0 to 2 index the array; 3 or
        // more checks nothing.
        if (m_gbl.m_mailerSettings.general.summaryFields < 3) {
            final int[] menuIdList = {
                R.id.menu_mail_list_subject_date_address,
                R.id.menu_mail_list_address_subject_date,
                R.id.menu_mail_list_date_address_subject,
            };
            int sel = m_gbl.m_mailerSettings.general.summaryFields;
            menu.findItem(menuIdList[sel]).setChecked(true);
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Targets the row taken from the context menu view before the shared handler runs.
        m_contextMenuPosition = getContextMenuViewItemPosition(m_mailDataListView);

        if (onItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu,
                                     View view,
                                     ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        // Reset first, so a context menu without adapter info does not act on an earlier row.
        m_contextMenuPosition = -1;
        if (view.getId() == R.id.list_view_mail_data) {
            if (info != null && info instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo minfo =
                        (AdapterView.AdapterContextMenuInfo)info;
                m_contextMenuPosition = (int) minfo.position;
            }

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.mail_folder_trashcan_contextmenu, menu);
            menu.setHeaderTitle(R.string.folder_trashcan_contextmenu);

            // Hook for setting per-row item state; empty in this class.
            setMenuItemState(menu, m_contextMenuPosition);

            if (m_gbl.m_mailerSettings.general.summaryFields < 3) {
                final int[] menuIdList = {
                        R.id.menu_mail_list_subject_date_address,
                        R.id.menu_mail_list_address_subject_date,
                        R.id.menu_mail_list_date_address_subject,
                };
                int sel = m_gbl.m_mailerSettings.general.summaryFields;
                menu.findItem(menuIdList[sel]).setChecked(true);
            }
        }

        startBmsContextMenuLink(menu, view, info);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        if (onItemSelected(item))
            return true;

        return super.onContextItemSelected(item);
    }

    /**
     * Shared by the options and context menus. The three layout items store the new setting, check
     * the item and redraw the list.
     */
    public boolean onItemSelected (MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_undelete_mail:
                undeleteMailCommand();
                return true;
            case R.id.menu_remove_mail:
                removeMailCommand();
                return true;
            case R.id.menu_undelete_all_mails:
                undeleteAllMailsCommand();
                return true;
            case R.id.menu_remove_all_mails:
                removeAllMailsCommand();
                return true;

            case R.id.menu_mail_list_subject_date_address:
                m_gbl.m_mailerSettings.general.summaryFields = 0;
                item.setChecked(true);
                viewList();
                return true;

            case R.id.menu_mail_list_address_subject_date:
                m_gbl.m_mailerSettings.general.summaryFields = 1;
                item.setChecked(true);
                viewList();
                return true;

            case R.id.menu_mail_list_date_address_subject:
                m_gbl.m_mailerSettings.general.summaryFields = 2;
                item.setChecked(true);
                viewList();
                return true;

            default:
                return false;
        }

    }

    protected void removeMailCommand() {
        // Copied to a final local so the dialog callback removes the row chosen now, even if the
        // field changes before the user confirms.
        final int finalPosition = m_contextMenuPosition;
        // リスト選択領域外の場合は何もしない
        if (finalPosition < 0)
            return;

        MailRef mailRef = m_mailDir.getTrashRef(finalPosition);

        String title = getText(R.string.confirm_delete_mail_data_title).toString();
        String stab = getText(R.string.confirm_delete_mail_data_message).toString();
        // The confirmation message shows the entry's mail number, not the row position.
        String message = String.format(stab, mailRef.mailNumber);

        new BmsAlertDialog(this)
                .bmsSetTitle(title)
                .bmsSetMessage(message)
                .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeMailData(finalPosition);
                    }
                })
                .bmsSetNoCancelDeleteButton(null).bmsShow();
    }

    protected void removeAllMailsCommand() {
        String message = getText(R.string.confirm_delete_all_mail_data_message).toString();
        new BmsAlertDialog(this)
                .bmsSetTitle(R.string.confirm_delete_mail_data_title)
                .bmsSetMessage(message)
                .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeAllMails();
                    }
                })
                .bmsSetNoCancelDeleteButton(null).bmsShow();
    }

    /**
     * Closes the screen when the last entry is gone; otherwise redraws the list.
     */
    protected void removeMailData(int mailNumber) {
        m_mailDir.removeTrashEntry(mailNumber);
        if (m_mailDir.getTrashSize() == 0) {
            finish();
        }
        else {
            viewList();
        }
    }

    protected void removeAllMails() {
        m_mailDir.clearTrashCanEntries(true);
        finish();
    }

    protected void undeleteMailCommand() {
        int finalPosition = m_contextMenuPosition;
        // リスト選択領域外の場合は何もしない
        if (finalPosition < 0)
            return;

        m_mailDir.undelete(m_contextMenuPosition);
        if (m_mailDir.getTrashSize() == 0)
            finish();
        else
            viewList();
    }

    protected void undeleteAllMailsCommand() {
        m_mailDir.undeleteAll();
        finish();
    }

    protected void showMailCommand() {
        int finalPosition = m_contextMenuPosition;
        // リスト選択領域外の場合は何もしない
        if (finalPosition < 0)
            return;

        m_selectedMailData = m_mailDir.openTrashData(finalPosition);
        if (m_selectedMailData != null) {
            showMail();
        }
    }

    /**
     * Passes the body to the reader through a bundle; onActivityResult does the cleanup when the
     * reader returns.
     */
    protected void showMail() {
        Intent intent = new Intent(this, ReadMailActivity.class);
        Bundle bundle = new Bundle();
        m_selectedMailData.putToBundle(bundle);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_READ_MAIL);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode,
                                  Intent intent) {
        if (requestCode == REQUEST_READ_MAIL ||
            requestCode == REQUEST_EDIT_MAIL) {
            // A mail whose status is "SENT" is saved through the folder settings and removed from
            // the trash entries. A temporary mail is removed with the other flag value. Either way
            // the body is then closed, which drops this screen's open count.
            if (m_selectedMailData != null) {
                 if (m_selectedMailData.header.status.equals("SENT")) {
                    m_gbl.m_mailerSettings.folders.saveSentMail(this, m_selectedMailData);
                    m_mailDir.removeEntry(m_selectedMailData.header, false);
                }
                else if (m_selectedMailData.header.tempData) {
                    m_mailDir.removeEntry(m_selectedMailData.header, true);
                 }
                m_selectedMailData.closeData();
                m_selectedMailData = null;

                viewList();
                // Closes the screen once the trash is empty.
                if ( m_mailDir.getTrashSize() <= 0) {
                    finish();
                }
            }
        }
    }

}
