/*
 * Runs a file browser over storage document trees that can also act as an open-file or save-file
 * picker when the launching intent carries filer parameters. The active tree, m_docTree, always
 * points at one of three per-root trees (primary volume, USB drive, app download folder), so
 * switching roots keeps each root's current folder. VolumeUtil stores the root URI, the root name
 * and the current path, so a later launch reopens the same folder in onResume. Taps, menus,
 * context menus, Ctrl shortcuts and BMS key requests all end in the same command methods. Those
 * methods read the target row from m_contextMenuPosition, which each entry path sets first.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewDownloadFolderActivity extends BmsActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BMSKeyEventHandlerInterface {
    /**
     * Tree now shown; null until a root opens, and most commands return early while it is null. It
     * is always the same object as one of the three per-root fields below, or a fresh tree just
     * assigned to it.
     */
    protected DocTree m_docTree;
    /**
     * Per-root cached trees: the open* methods reuse a cached tree whose nest() is positive, so
     * coming back to a root keeps the folder last shown there.
     */
    protected DocTree m_docTree_primaryVolume;
    protected DocTree m_docTree_usbDrive;
    protected DocTree m_docTree_appDownload;
    protected ListView m_fileListView;
    protected TextView m_purposeMessage;
    protected Button m_buttonPrimaryVolume;
    protected Button m_buttonUsbDrive;
    protected Button m_buttonAppDownload;
    protected Button m_buttonParentFolder;
    protected Button m_buttonNewFolder;
    /**
     * Source picked by copy or move, kept until the next copy or move; pasteFile reads it but
     * resets only m_moveFlag.
     */
    protected DocumentFile m_copySrc;
    /**
     * True when the pending paste should move the source rather than copy it.
     */
    protected boolean m_moveFlag;
    /**
     * Backing list of the adapter, refilled by DocTree.listUp; getView ignores these strings and
     * reads each row from m_docTree by position, so only the list's length matters here.
     */
    protected List<String> m_fileViewList = new ArrayList<>();

    /**
     * Value of the "InitialStorage" extra; openPreviousFolder reads it once and then sets it to
     * null.
     */
    protected String m_strInitialStorage;

    /**
     * Key of the current root, one of "PrimaryVolume", "UsbDrive" or "AppDownload"; it is the key
     * for VolumeUtil saves and decides which root button setPurpose hides. It is set before a
     * picker starts so onActivityResult stores the granted URI under the right root.
     */
    protected String m_storageName = "PrimaryVolume";

    protected ArrayAdapter<String> m_fileArrayAdapter;

    /**
     * Makes onResume run openPreviousFolder only once, including the resume after a folder picker
     * returns.
     */
    protected boolean m_folderSelected;

    /**
     * Found only in save-file sessions; stays null otherwise, which returnNewFileUri checks.
     */
    protected EditText m_filenameEdit;

    /**
     * Filer parameters from the launching intent; null when the activity is opened as a plain
     * browser, and then no result is ever returned.
     */
    protected FilerUtilParam m_fup;

    /**
     * Player helper for the last audio or video file opened; openAudioFile destroys it before
     * getting a new one.
     */
    protected AudioPlayerUtil m_audioPlayerUtil;

    /**
     * Created with the activity, so it posts to the main thread; list refreshes from callbacks go
     * through it.
     */
    private final Handler m_handler = new Handler(); // ui update

    /**
     * Order matters: the layout is set before any findViewById, and the adapter is attached before
     * the first listing. m_docTree is still null here, so the viewFolderFiles call below lists
     * nothing; the real first load happens in onResume through openPreviousFolder.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        m_fup = FilerUtil.getParam(getIntent());
        // Hands the handler and a callback to checkViewChange to the filer parameters, so whenever
        // they run it the listing is checked for changes.
        if (m_fup != null)
            m_fup.setUiUpdater(m_handler,
                new Runnable() {
                    @Override
                    public void run() {
                        checkViewChange();
                    }
                });

        // Any exception while reading the extras leaves m_strInitialStorage null, and the saved
        // root is used instead.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                m_strInitialStorage = extras.getString("InitialStorage");
            }
        } catch (Exception e) {
        }

        setContentView(R.layout.web_activity_download_folder); // web_activity_download_folder

        if (m_fup != null) {
            if (m_fup.isSaveFileSession())
                setTitle(R.string.filer_savefile_title);
            else
                setTitle(R.string.filer_openfile_title);
        } else {
            setTitle(R.string.view_download_folder_title);
        }

        // Screen stays on while the activity lives; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_purposeMessage = (TextView)
                findViewById(R.id.mx_purpose_message);

        m_buttonPrimaryVolume = (Button)
                findViewById(R.id.button_primary_volume);
        if (m_buttonPrimaryVolume != null) {
            m_buttonPrimaryVolume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPrimaryVolume();
                }
            });
        }

        m_buttonUsbDrive = (Button)
                findViewById(R.id.button_usb_drive);
        if (m_buttonUsbDrive != null) {
            m_buttonUsbDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUsbDrive();
                }
            });
        }

        m_buttonAppDownload = (Button)
                findViewById(R.id.button_app_download);
        if (m_buttonAppDownload != null) {
            m_buttonAppDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppDownload();
                }
            });
        }

        // Only a save session shows the filename group: the create button returns a new file in
        // the current folder, and the box starts with the suggested name when the parameters give
        // one.
        if (m_fup != null && m_fup.isSaveFileSession()) {
            View item = findViewById(R.id.group_edit_filename);
            if (item != null) {
                item.setVisibility(View.VISIBLE);

                Button button = (Button)
                        findViewById(R.id.button_create_file);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            returnNewFileUri();
                        }
                    });
                }
                m_filenameEdit = (EditText)
                        findViewById(R.id.edit_filename);
                if (m_fup.getFilename() != null) {
                    if (m_filenameEdit != null)
                        m_filenameEdit.setText(m_fup.getFilename());
                }
            }
        }

        m_buttonParentFolder = (Button)
                findViewById(R.id.button_parent_folder);
        if (m_buttonParentFolder != null) {
            m_buttonParentFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDir();
                }
            });
        }

        m_buttonNewFolder = (Button)
                findViewById(R.id.button_new_folder);
        if (m_buttonNewFolder != null) {
            m_buttonNewFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newDirCommand();
                }
            });
        }

        m_fileListView = (ListView)
                findViewById(R.id.list_view_files);

        int idListView = -1;
        BmsListProperty bmsListProperty = new BmsListProperty(this, "LV", idListView, new BmsLVHdr[]{
                new BmsLVHdr(0, getText(R.string.filename_fieldname).toString(), 40),
                new BmsLVHdr(1, getText(R.string.size_fieldname).toString(), 20),
                new BmsLVHdr(2, getText(R.string.datetime_fieldname).toString(), 40),
        });
        // Rows come from m_docTree by position: filename, size and time text. A recycled
        // convertView is reused; a null one is inflated without a parent. When m_docTree is null
        // the row view is returned unchanged.
        m_fileArrayAdapter =
                new ArrayAdapter<String>(this, R.layout.layout_filename_size_datetime, m_fileViewList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null) {
                            LayoutInflater layoutInflater =
                                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = layoutInflater.inflate(R.layout.layout_filename_size_datetime, null);
                        }
                        if (m_docTree != null) {

                            TextView filenameView =
                                    (TextView) view.findViewById(R.id.filename);
                            if (filenameView != null)
                                filenameView.setText(m_docTree.filename(position));

                            TextView sizeView =
                                    (TextView) view.findViewById(R.id.size);
                            if (sizeView != null)
                                sizeView.setText(m_docTree.filesize(position));

                            TextView dateTimeView =
                                    (TextView) view.findViewById(R.id.dateTime);
                            if (dateTimeView != null)
                                dateTimeView.setText(m_docTree.filetime(position));
                        }
                        return view;
                    }
                };
        m_fileListView.setAdapter(m_fileArrayAdapter);
        // Stores the column setup for this list in the map inherited from the base activity, keyed
        // by the list view.
        m_bmsListProperties.put(m_fileListView, bmsListProperty);
        m_fileArrayAdapter
                .registerDataSetObserver(new DataSetObserverForWL(this, m_fileListView));

        // onItemLongClick returns false, so a long press is not consumed and this context menu
        // opens for the pressed row.
        registerForContextMenu(m_fileListView);

        m_fileListView.setOnItemClickListener(this);
        m_fileListView.setOnItemLongClickListener(this);

        Button cancelButton = (Button)
                findViewById(R.id.windows_idcancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        viewFolderFiles();

        // Each request names a command method of this class, gives two numbers and the list's id;
        // the names are the same commands dispatchKeyEvent reaches through Ctrl shortcuts,
        // Backspace and Delete. The keys are set before startBmsLink.
        BmsKeyReq[] bmsKeyReqs = new BmsKeyReq[]{
                new BmsKeyReq("openAppDownload", 68, 2, m_fileListView.getId()),
                new BmsKeyReq("openPrimaryVolume", 83, 2, m_fileListView.getId()),
                new BmsKeyReq("openUsbDrive", 85, 2, m_fileListView.getId()),
                new BmsKeyReq("newDirCommand", 78, 2, m_fileListView.getId()),
                new BmsKeyReq("closeDir", 8, 0, m_fileListView.getId()),
                new BmsKeyReq("deleteFileCommand", 46, 0, m_fileListView.getId()),
                new BmsKeyReq("copyFileCommand", 67, 2, m_fileListView.getId()),
                new BmsKeyReq("pasteFileCommand", 86, 2, m_fileListView.getId()),
                new BmsKeyReq("moveFileCommand", 88, 2, m_fileListView.getId()),
        };
        setBmsRequestKeys(bmsKeyReqs);
        startBmsLink();
    }

    /**
     * The flag is set even when no folder opened; otherwise the return from the folder picker that
     * openPreviousFolder may launch would open the picker again.
     */
    public void onResume() {
        super.onResume();
        if (!m_folderSelected) {
            openPreviousFolder();
            m_folderSelected = true;
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels any open filer session, then ends the link and clears keep-screen-on before the base
     * teardown.
     */
    public void onDestroy() {
        if (m_fup != null)
            m_fup.cancel(this);
        endBmsLink();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Hands the key and row to execCmd together with this class; beforeExecCmd below reloads
     * m_contextMenuPosition from the list selection.
     */
    public void onBmsKeyAtPos(View view, int keycode, int pos, int flags) {
       execCmd(getClass(), keycode, pos);
    }

    /**
     * Clicks and characters from the BMS link are ignored in this screen.
     */
    public void onBmsClickAtPos(View view, int pos, int keyFlags) {
    }

    public void onBmsCharAtPos(View view, int pos, int charcode, int keyFlags) {
    }

    /**
     * Creates an empty file named from the edit box in the current folder and returns its name and
     * URI through the filer parameters. A missing tree, session or box, an empty name or a failed
     * create does nothing. Unlike the open path, the activity stays open; only the filename group
     * is hidden.
     */
    public void returnNewFileUri() {
        if (m_docTree == null)
            return;
        if (m_fup == null)
            return;
        if (m_filenameEdit == null)
            return;

        String fileName = m_filenameEdit.getText().toString();
        if (fileName.length() == 0)
            return;

        DocIoUtil docIoUtil = new DocIoUtil(this);

        DocumentFile fileDoc = DocIoUtil.createFile(m_docTree.getDir(), fileName, null);
        if (fileDoc == null)
            return;

        m_fup.returnFilerResult(this, fileDoc.getName(), fileDoc.getUri());
        hideFilenameEdit();
    }

    /**
     * Returns false for folders and missing rows, so onItemClick goes on to openDir. In a save
     * session it asks before overwriting and returns true whatever the answer, so the tap never
     * falls through to openFile. In an open session it returns the file at once and finishes.
     */
    public boolean returnExistingFileUri(int pos) {
        if (m_docTree == null)
            return false;
        if (m_fup == null)
            return false;

        DocumentFile fileDoc = m_docTree.getSubDoc(pos);
        if (fileDoc == null || !fileDoc.isFile())
            return false;

        if (m_fup.isSaveFileSession()) {
            String message = String.format(getText(R.string.filer_overwrite_prompt_message_param).toString(), fileDoc.getName());
            new BmsAlertDialog(this)
                    .bmsSetTitle(R.string.filer_savefile_title)
                    .bmsSetMessage(message)
                    .bmsSetYesButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_fup.returnFilerResult(ViewDownloadFolderActivity.this, fileDoc.getName(), fileDoc.getUri());
                            hideFilenameEdit();
                        }
                    }).bmsSetNoButton(null).bmsShow();
        } else {
            m_fup.returnFilerResult(this, fileDoc.getName(), fileDoc.getUri());
            finish();
        }
        return true;
    }

    /**
     * Leaves the picker look: the title goes back to the plain folder title and the filename group
     * is hidden.
     */
    protected void hideFilenameEdit() {
        setTitle(R.string.view_download_folder_title);
        View item = findViewById(R.id.group_edit_filename);
        if (item != null) {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Tries in order: return the file to a picker session, enter a folder, open the file. Without
     * filer parameters the first step always returns false.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long row) {
        if (pos >= 0) {
            if (returnExistingFileUri(pos))
                return;
            if (openDir(pos))
                return;
            if (openFile(pos))
                return;
        }
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long row) {
        return false;
    }

    /**
     * Ctrl is either Ctrl key in the meta state. The row from getAccessibilityListSelection is
     * stored before the switch, so each command acts on it; a value below -1 passes the event on
     * untouched. Handled keys return true on both down and up, but the command runs only on down,
     * so one press runs it once. Backspace goes up a folder and forward delete deletes, both
     * without Ctrl.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean ctrl = (event.getMetaState() & (KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0;

        int selected = getAccessibilityListSelection(m_fileListView);
        if (selected < -1)
            return super.dispatchKeyEvent(event);

        m_contextMenuPosition = selected;

        switch (keyCode) {
            default:
                break;
            case KeyEvent.KEYCODE_C:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        copyFileCommand();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_D:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        openAppDownload();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DEL:
                if (action == KeyEvent.ACTION_DOWN)
                    closeDir();
                return true;
            case KeyEvent.KEYCODE_N:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        newDirCommand();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_S:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        openPrimaryVolume();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_U:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        openUsbDrive();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_V:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        pasteFileCommand();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_X:
                if (ctrl) {
                    if (action == KeyEvent.ACTION_DOWN)
                        moveFileCommand();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (action == KeyEvent.ACTION_DOWN)
                    deleteFileCommand();
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Row the commands act on, or a negative value for none. dispatchKeyEvent, beforeExecCmd,
     * onOptionsItemSelected and onCreateContextMenu set it just before a command runs.
     */
    int m_contextMenuPosition;

    /**
     * Called before a BMS command; takes the row from the list selection.
     */
    protected void beforeExecCmd() {
        m_contextMenuPosition = getListSelection(m_fileListView);
    }


    /**
     * The options menu hides the list-operation group; those commands are reached through the
     * context menu or keys.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_folder_menu, menu);
        menu.setGroupVisible(R.id.group_list_operation, false);
        setBmsOptionMenu(menu);
        return true;
    }

    /**
     * Loads the row from getContextMenuViewItemPosition before dispatch, since options-menu
     * commands have no menu info of their own.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        m_contextMenuPosition = getContextMenuViewItemPosition(m_fileListView);

        if (onItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the row to -1 first, so a menu opened without adapter info leaves no row from an
     * earlier command. startBmsContextMenuLink runs for every view, not only the file list.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        m_contextMenuPosition = -1;
        if (v.getId() == R.id.list_view_files) {
            if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                m_contextMenuPosition = adapterMenuInfo.position;
            }
            getMenuInflater().inflate(R.menu.download_folder_contextmenu, menu);
            menu.setHeaderTitle(R.string.download_folder_contextmenu);
        }

        startBmsContextMenuLink(menu,v,menuInfo);
    }

    /**
     * The row was already stored in onCreateContextMenu, so no position is read here.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (onItemSelected(item))
            return true;
        return super.onContextItemSelected(item);
    }

    /**
     * Shared dispatch for options and context menus; an unknown id returns false so the caller
     * falls back to the base handler.
     */
    public boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return false;
            case R.id.menu_sendfile:
                sendFileCommand();
                return true;
            case R.id.menu_unzip:
                unzipCommand();
                return true;
            case R.id.menu_open_file:
                openFileCommand();
                return true;
            case R.id.menu_share_file:
                shareFileCommand();
                return true;
            case R.id.menu_copyfile:
                copyFileCommand();
                return true;
            case R.id.menu_movefile:
                moveFileCommand();
                return true;
            case R.id.menu_pastefile:
                pasteFileCommand();
                return true;
            case R.id.menu_set_as_download_destination:
                setAsUserDownload();
                return true;
            case R.id.menu_delete_file:
                deleteFileCommand();
                return true;
            case R.id.menu_delete_all_files:
                deleteAllFilesCommand();
                return true;
            case R.id.menu_open_storage_settings:
                openStorageSettingsCommand();
                return true;
            case R.id.menu_primary_volume:
                selectPrimaryVolume();
                return true;
            case R.id.menu_usb_drive:
                selectUsbDrive();
                return true;
        }
    }

    /**
     * Request codes told apart in onActivityResult: a folder grant from the system picker, or a
     * name from EditFileNameActivity.
     */
    public static final int REQUESTCODE_VIEWFOLDER = 1;
    public static final int REQUESTCODE_NEWDIR = 2;
    public static final int REQUESTCODE_EDIT_FILENAME = 3;

    /**
     * Does nothing while no tree is open; otherwise listUp refills m_fileViewList and the adapter
     * is told to redraw.
     */
    protected void viewFolderFiles() {
        if (m_docTree != null) {
            m_docTree.listUp(m_fileViewList);
            if (m_fileArrayAdapter != null) {
                m_fileArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clamps the row to the last entry: with 3 entries, pos 5 becomes 2; an empty folder gives -1
     * and no selection. Selection and focus on the purpose text are posted 500 ms later through
     * the handler. m_docTree must be non-null here because size() is called on it.
     */
    protected void updateFolderView(int pos) {
        viewFolderFiles();

        final int finalPos = pos >= m_docTree.size() ? m_docTree.size() - 1 : pos;
        m_handler.postDelayed(new Runnable() {
            public void run() {
                if (finalPos >= 0)
                    m_fileListView.setSelection(finalPos);
                if (m_purposeMessage != null)
                    m_purposeMessage.requestFocus();
            }
        }, 500);
    }

    /**
     * Skips while the tree reports busy. checkChange gives the row to select, or a negative value
     * when there is nothing to show. The update is posted, so this may be called from callbacks
     * and the listing still refreshes on the handler's thread.
     */
    protected void checkViewChange() {
        if (m_docTree == null)
            return;
        if (m_docTree.isBusy())
            return;

        final int pos = m_docTree.checkChange();
        if (pos < 0)
            return;

        m_handler.post(new Runnable() {
            public void run() {
                updateFolderView(pos);
            }
        });
    }

    /**
     * For a known root it shows the root's display name and the current folder name, and hides
     * only that root's button. The open* methods return false while their button is hidden, so
     * pressing a root that is already shown does nothing. An unknown name shows the general text
     * and leaves the buttons as they are; for a known name m_docTree must be open.
     */
    protected void setPurpose() {
        String volumeName = null;

        if (m_storageName.equals("PrimaryVolume")) {
            volumeName = getText(R.string.primary_volume_name).toString();
        } else if (m_storageName.equals("UsbDrive")) {
            volumeName = getText(R.string.usb_drive_name).toString();
        } else if (m_storageName.equals("AppDownload")) {
            volumeName = getText(R.string.app_download_name).toString();
        }

        if (m_purposeMessage != null) {
            if (volumeName != null) {
                String currentPath = m_docTree.getDirName();
                m_purposeMessage.setText(
                        String.format(getText(R.string.view_download_folder_purpose_param).toString(), volumeName, currentPath));

                if (m_storageName.equals("PrimaryVolume")) {
                    m_buttonPrimaryVolume.setVisibility(View.GONE);
                    m_buttonUsbDrive.setVisibility(View.VISIBLE);
                    m_buttonAppDownload.setVisibility(View.VISIBLE);
                } else if (m_storageName.equals("UsbDrive")) {
                    m_buttonPrimaryVolume.setVisibility(View.VISIBLE);
                    m_buttonUsbDrive.setVisibility(View.GONE);
                    m_buttonAppDownload.setVisibility(View.VISIBLE);
                } else if (m_storageName.equals("AppDownload")) {
                    m_buttonPrimaryVolume.setVisibility(View.VISIBLE);
                    m_buttonUsbDrive.setVisibility(View.VISIBLE);
                    m_buttonAppDownload.setVisibility(View.GONE);
                } else {
                    m_buttonPrimaryVolume.setVisibility(View.VISIBLE);
                    m_buttonUsbDrive.setVisibility(View.VISIBLE);
                    m_buttonAppDownload.setVisibility(View.VISIBLE);
                }

            } else {
                m_purposeMessage.setText(R.string.view_download_folder_purpose);
            }
        }
    }

    /**
     * Fallback order: the "UserDownload" initial request (user folder, then app downloads); the
     * root named under "FilerRootFolder"; the stored URI of m_storageName; app downloads; and last
     * the system picker for the primary volume, which returns false and completes later in
     * onActivityResult. Each tree counts as opened only when nest() is positive.
     */
    protected boolean openPreviousFolder() {
        DocTree openedTree = null;
        String currentStorage = null;
        boolean done = false;

        // Cleared before use, so the initial request is tried once per activity.
        if (m_strInitialStorage != null) {
            String strInit = m_strInitialStorage;
            m_strInitialStorage = null;
            if (strInit.equals("UserDownload")) {
                if (openUserDownload())
                    return true;
                if (openAppDownload())
                    return true;
            }
        }

        VolumeUtil volumeUtil = new VolumeUtil(this);

        currentStorage = volumeUtil.loadStorageName("FilerRootFolder");
        if (currentStorage != null) {
            Uri uri = volumeUtil.loadStorageUri(currentStorage);
            if (uri != null) {
                openedTree = new DocTree(this, uri);
                if (openedTree.nest() > 0) {
                    m_storageName = currentStorage;
                    done = true;
                }
            }
        }

        // The saved root failed or was never recorded, so the URI stored for the default or
        // current root is tried instead.
        if (!done) {
            Uri uri = volumeUtil.loadStorageUri(m_storageName);
            if (uri != null) {
                openedTree = new DocTree(this, uri);
            }
        }

        if (openedTree != null && openedTree.nest() > 0) {
            m_docTree = openedTree;

            // The saved path restores the folder last shown in this root, and the tree is cached
            // under its root.
            String currentPath = volumeUtil.loadStoragePath(m_storageName);
            if (currentPath != null)
                m_docTree.setCurrentPath(currentPath);
            if (m_storageName.equals("PrimaryVolume"))
                m_docTree_primaryVolume = m_docTree;
            else if (m_storageName.equals("UsbDrive"))
                m_docTree_usbDrive = m_docTree;
            else if (m_storageName.equals("AppDownload"))
                m_docTree_appDownload = m_docTree;

            setPurpose();
            viewFolderFiles();
            return true;
        }
        if (openAppDownload())
            return true;

        Intent intent = volumeUtil.getPrimaryVolumeIntent();
        if (intent != null)
            startActivityForResult(intent, REQUESTCODE_VIEWFOLDER);
        return false;
    }

    /**
     * Stores the current root name under "UserDownloadFolder" and the folder's URI and path under
     * "UserDownload"; openUserDownload reads the name and the path back. m_docTree must be open
     * here.
     */
    protected void setAsUserDownload() {
        VolumeUtil volumeUtil = new VolumeUtil(this);

            volumeUtil.saveStorageName("UserDownloadFolder", m_storageName);
            volumeUtil.saveStorageUri("UserDownload", m_docTree.getDir().getUri());
            volumeUtil.saveStoragePath("UserDownload", m_docTree.getCurrentPath());
    }

    /**
     * Reopens the root named under "UserDownloadFolder" through that root's stored URI, then moves
     * to the path saved under "UserDownload". Returns false when nothing was saved or the tree
     * does not open.
     */
    protected boolean openUserDownload() {
        DocTree openedTree = null;
        String currentStorage = null;

        VolumeUtil volumeUtil = new VolumeUtil(this);

        currentStorage = volumeUtil.loadStorageName("UserDownloadFolder");
        if (currentStorage == null)
            return false;
        
        Uri uri = volumeUtil.loadStorageUri(currentStorage);
        if (uri != null) {
            openedTree = new DocTree(this, uri);
            if (openedTree.nest() > 0) {
                m_storageName = currentStorage;
                m_docTree = openedTree;

                String currentPath = volumeUtil.loadStoragePath("UserDownload");
                if (currentPath != null)
                    m_docTree.setCurrentPath(currentPath);
                
                if (m_storageName.equals("PrimaryVolume"))
                    m_docTree_primaryVolume = m_docTree;
                else if (m_storageName.equals("UsbDrive"))
                    m_docTree_usbDrive = m_docTree;
                else if (m_storageName.equals("AppDownload"))
                    m_docTree_appDownload = m_docTree;
                
                setPurpose();
                viewFolderFiles();
                return true;
            }
        }
        
        return false;
    }

    /**
     * Menu commands always ask the system picker, even when a cached tree exists; an alert shows
     * when the volume gives no picker intent.
     */
    protected boolean selectPrimaryVolume() {
        boolean result = selectVolume("PrimaryVolume");
        if (!result) {
            showMessage(R.string.view_download_folder_title, R.string.primary_volume_not_found);
        }
        return result;
    }

    protected boolean selectUsbDrive() {
        boolean result = selectVolume("UsbDrive");
        if (!result) {
            showMessage(R.string.view_download_folder_title, R.string.usb_drive_not_found);
        }
        return result;
    }

    /**
     * m_storageName changes before the picker starts and stays changed if the picker is cancelled;
     * on success onActivityResult saves the grant under it.
     */
    protected boolean selectVolume(String volumeName) {
        boolean result = false;
        VolumeUtil volumeUtil = new VolumeUtil(this);
        Intent intent = volumeUtil.getVolumeIntent(volumeName);
        if (intent != null) {
            m_storageName = volumeName;
            startActivityForResult(intent, REQUESTCODE_VIEWFOLDER);
            result = true;
        }
        return result;
    }

    /**
     * Reusing the cached tree keeps its current folder and records the root under
     * "FilerRootFolder" for the next launch; only this branch records it. Without a cached tree,
     * openVolume may still start the picker and report true.
     */
    protected boolean openPrimaryVolume() {
        if (m_buttonPrimaryVolume == null || m_buttonPrimaryVolume.getVisibility() != View.VISIBLE)
            return false;
        if (m_docTree_primaryVolume != null && m_docTree_primaryVolume.nest() > 0) {
            m_storageName = "PrimaryVolume";
            m_docTree = m_docTree_primaryVolume;
            VolumeUtil volumeUtil = new VolumeUtil(this);
            volumeUtil.saveStorageName("FilerRootFolder", m_storageName);

            setPurpose();
            viewFolderFiles();
            return true;
        }
        boolean result = openVolume("PrimaryVolume");
        if (!result) {
            showMessage(R.string.view_download_folder_title, R.string.primary_volume_not_found);
        }
        return result;
    }

    /**
     * Same steps as openPrimaryVolume, for the USB drive.
     */
    private boolean openUsbDrive() {
        if (m_buttonUsbDrive == null || m_buttonUsbDrive.getVisibility() != View.VISIBLE)
            return false;
        if (m_docTree_usbDrive != null && m_docTree_usbDrive.nest() > 0) {
            m_storageName = "UsbDrive";
            m_docTree = m_docTree_usbDrive;
            VolumeUtil volumeUtil = new VolumeUtil(this);
            volumeUtil.saveStorageName("FilerRootFolder", m_storageName);

            setPurpose();
            viewFolderFiles();
            return true;
        }
        boolean result = openVolume("UsbDrive");
        if (!result) {
            showMessage(R.string.view_download_folder_title, R.string.usb_drive_not_found);
        }
        return result;
    }

    /**
     * Same steps for the app download root, but the fallback is openExternalStorage, which never
     * starts a picker.
     */
    protected boolean openAppDownload() {
        if (m_buttonAppDownload == null || m_buttonAppDownload.getVisibility() != View.VISIBLE)
            return false;

        if (m_docTree_appDownload != null && m_docTree_appDownload.nest() > 0) {
            m_storageName = "AppDownload";
            m_docTree = m_docTree_appDownload;
            VolumeUtil volumeUtil = new VolumeUtil(this);
            volumeUtil.saveStorageName("FilerRootFolder", m_storageName);

            setPurpose();
            viewFolderFiles();
            return true;
        }
        boolean result = openExternalStorage("AppDownload");
        if (!result) {
            showMessage(R.string.view_download_folder_title, R.string.primary_volume_not_found);
        }
        return result;
    }

    /**
     * Opens from the stored URI and path when that works. Otherwise it starts the system picker
     * and still returns true, because the folder arrives later in onActivityResult. False only
     * when there is neither a usable URI nor a picker intent. Trees are cached only for the
     * primary volume and the USB drive.
     */
    protected boolean openVolume(String volumeName) {
        DocTree openedTree = null;
        Uri uri = null;

        VolumeUtil volumeUtil = new VolumeUtil(this);
        uri = volumeUtil.loadStorageUri(volumeName);
        if (uri != null) {
            openedTree = new DocTree(this, uri);
            if (openedTree.nest() > 0) {
                m_storageName = volumeName;
                m_docTree = openedTree;

                String currentPath = volumeUtil.loadStoragePath(m_storageName);
                if (currentPath != null)
                    m_docTree.setCurrentPath(currentPath);
                if (m_storageName.equals("PrimaryVolume"))
                    m_docTree_primaryVolume = m_docTree;
                else if (m_storageName.equals("UsbDrive"))
                    m_docTree_usbDrive = m_docTree;

                setPurpose();
                viewFolderFiles();
                return true;
            }
        }

        Intent intent = volumeUtil.getVolumeIntent(volumeName);
        if (intent != null) {
            m_storageName = volumeName;
            startActivityForResult(intent, REQUESTCODE_VIEWFOLDER);
            return true;
        }
        return false;
    }

    /**
     * Tries the stored URI first. For "AppDownload" only, it then builds a tree from the standard
     * downloads directory name and stores its root URI with an empty path, so later calls take the
     * first branch.
     */
    protected boolean openExternalStorage(String volumeName) {
        DocTree openedTree = null;
        Uri uri = null;

        VolumeUtil volumeUtil = new VolumeUtil(this);
        uri = volumeUtil.loadStorageUri(volumeName);
        if (uri != null) {
            openedTree = new DocTree(this, uri);
            if (openedTree.nest() > 0) {
                m_storageName = volumeName;
                m_docTree = openedTree;

                String currentPath = volumeUtil.loadStoragePath(m_storageName);
                if (currentPath != null)
                    m_docTree.setCurrentPath(currentPath);
                if (m_storageName.equals("PrimaryVolume"))
                    m_docTree_primaryVolume = m_docTree;
                else if (m_storageName.equals("UsbDrive"))
                    m_docTree_usbDrive = m_docTree;

                setPurpose();
                viewFolderFiles();
                return true;
            }
        }

        if (volumeName.equals("AppDownload")) {
            openedTree = new DocTree(this, Environment.DIRECTORY_DOWNLOADS);
            if (openedTree.nest() > 0) {
                m_storageName = volumeName;
                m_docTree = openedTree;

                volumeUtil.saveStorageUri(m_storageName, m_docTree.getRoot().getUri());
                volumeUtil.saveStoragePath(m_storageName, "");

                if (m_storageName.equals("AppDownload"))
                    m_docTree_appDownload = m_docTree;

                setPurpose();
                viewFolderFiles();
                return true;
            }
        }

        return false;
    }

    /**
     * Alert with title, message and a confirm button only.
     */
    protected void showMessage(int titleid, int messageid) {
        new BmsAlertDialog(this)
                .bmsSetTitle(titleid)
                .bmsSetMessage(messageid)
                .bmsSetConfirmButton(null).bmsShow();
    }

    /**
     * The message resource is used as a format string only when param is a String; any other param
     * leaves it unformatted.
     */
    protected void showMessage(int titleid, int messageid, Object param) {
        String s =
                getText(messageid).toString();
        if (param instanceof String)
            s = String.format(s, (String) param);
        new BmsAlertDialog(this)
                .bmsSetTitle(titleid)
                .bmsSetMessage(s)
                .bmsSetConfirmButton(null).bmsShow();
    }

    /**
     * pushDir fails for files, so onItemClick goes on to openFile. On success the new path is
     * saved for this root and the first row is selected.
     */
    protected boolean openDir(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile dir = m_docTree.getSubDoc(pos);
        if (dir == null)
            return false;

        if (!m_docTree.pushDir(dir))
            return false;

        VolumeUtil volumeUtil = new VolumeUtil(this);
        volumeUtil.saveStoragePath(m_storageName, m_docTree.getCurrentPath());
        setPurpose();
        updateFolderView(0);
        return true;
    }

    /**
     * popDir returns the row to select in the parent listing, or a negative value when nothing can
     * be popped; then nothing is saved.
     */
    protected boolean closeDir() {
        if (m_docTree == null)
            return false;

        int selectPos = m_docTree.popDir();
        if (selectPos < 0)
            return false;

        VolumeUtil volumeUtil = new VolumeUtil(this);
        volumeUtil.saveStoragePath(m_storageName, m_docTree.getCurrentPath());
        setPurpose();
        updateFolderView(selectPos);
        return true;
    }

    /**
     * No-op without a target row; the same guard is in each *Command wrapper below.
     */
    protected void sendFileCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        sendFile(position);
    }

    /**
     * Refused when the connected side's version key is below 3 or bit 1 of its support flags is
     * clear. While a transfer runs, the user may only cancel it, and this file is not queued.
     * Otherwise the file is queued with an empty first argument: under 3 minutes of estimated
     * sending gives the plain prompt, 3 or more gives the minutes, and sending starts on Yes. The
     * return value is false on every path.
     */
    protected boolean sendFile(int pos) {
        if (m_gbl.m_bmsVersionKey < 3) {
            BmsToast.makeText(this,
                    R.string.access_connected_bms_not_support_this_feature, Toast.LENGTH_SHORT).show();
            return false;
        }

        if ((m_gbl.m_bmsSupportFlags & 1) == 0) {
            BmsToast.makeText(this,
                    R.string.access_connected_bms_not_allow_this_feature, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (m_docTree == null)
            return false;
        if (m_gbl.m_fileSender == null)
            return false;

        if (m_gbl.m_fileSender.isDownloading()) {
            new BmsAlertDialog(this)
                    .bmsSetTitle(R.string.download_sending_title)
                    .bmsSetMessage(R.string.cancel_previous_download_prompt)
                    .bmsSetYesButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_gbl.m_fileSender.cancel();
                        }
                    }).bmsSetNoButton(null).bmsShow();
            return false;
        }

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (!targetFile.exists())
            return false;

        if (m_gbl.m_fileSender.addFile(
                "", targetFile)) {
            long estimatedSendingMins =
                m_gbl.m_fileSender.getEstimatedSendingMins();
            String message;
            if (estimatedSendingMins < 3) {
                message = getText(R.string.download_sending_prompt).toString();
            } else {
                message = String.format(getText(R.string.download_sending_time_message).toString(),
                        estimatedSendingMins);
            }
            new BmsAlertDialog(this)
                    .bmsSetTitle(R.string.download_sending_title)
                    .bmsSetMessage(message)
                    .bmsSetYesButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_gbl.m_fileSender.send();
                        }
                    }).bmsSetNoButton(null).bmsShow();
        }
        return false;
    }

    /**
     * Opens the row chosen through a menu or key, using the same order as a tap.
     */
    protected void openFileCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        openFile(position);
    }

    /**
     * Audio and video first, then text that decodes, then any app that can view the type.
     */
    protected boolean openFile(int pos) {
        if (openAudioFile(pos))
            return true;
        if (openTextFile(pos))
            return true;
        if (openFileByIntent(pos))
            return true;
        return false;
    }

    /**
     * Returns false for folders, non-text types, unreadable files and bytes no listed charset
     * fits; the last case falls through to openFileByIntent.
     */
    protected boolean openTextFile(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (!targetFile.exists())
            return false;
        if (targetFile.isDirectory())
            return false;

        DocIoUtil docIoUtil = new DocIoUtil(this);
        boolean done = false;

        String mimeType = targetFile.getType();
        // Text files are loaded whole into memory to check that they decode; the viewer gets the
        // file's URI and reads it again, as the whole text may exceed what an Intent can carry.
        if (mimeType != null && mimeType.startsWith("text/")) {
            byte[] buf = docIoUtil.loadFile(targetFile.getUri());
            if (buf != null) {
                String fileName = targetFile.getName();
                String text = byteArrayToString(buf);
                if (text == null)
                    return false;
                Intent intent = new Intent(this, TextViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("Title", fileName);
                intent.setData(targetFile.getUri());
                intent.putExtras(extras);
                startActivity(intent);
                done = true;
            }
        }

        return done;
    }

    /**
     * A null MIME type is not audio here, and openFile then tries text and the intent path. The
     * player activity gets the URI as a string extra.
     */
    protected boolean openAudioFile(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (!targetFile.exists())
            return false;
        if (targetFile.isDirectory())
            return false;

        DocIoUtil docIoUtil = new DocIoUtil(this);

        String mimeType = targetFile.getType();
        if (mimeType == null)
            return false;

        if (mimeType.startsWith("audio/") || mimeType.startsWith("video/")) {
            if (m_audioPlayerUtil != null) {
                m_audioPlayerUtil.destroyMe();
            }
            m_audioPlayerUtil = AudioPlayerUtil.getInstance(this);
            Intent intent = new Intent(this, AudioPlayerActivity.class);
            Bundle extras = new Bundle();
            extras.putString("MediaUri", targetFile.getUri().toString());
            intent.putExtras(extras);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Documents with a file scheme are not handed to other apps; only other URIs go out, with a
     * read grant.
     */
    protected boolean openFileByIntent(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (!targetFile.exists())
            return false;
        if (targetFile.isDirectory())
            return false;

        String path = targetFile.getUri().getScheme();
        if (path.equals("file"))
            return false;

        String mimeType = targetFile.getType();
        if (mimeType == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setData and setType each clear the other, so both are set together
        intent.setDataAndType(targetFile.getUri(), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking for a handler first avoids ActivityNotFoundException and lets openFile return
        // false.
        if (intent.resolveActivity(getPackageManager()) == null)
            return false;
        startActivity(intent);
        return true;
    }

    /**
     * Shares the row chosen through a menu or key.
     */
    protected void shareFileCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        shareFile(position);
    }

    /**
     * Shares content URIs only; a file-scheme document gets an explanation alert instead. The
     * chooser title is formatted with the file name.
     */
    protected boolean shareFile(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (!targetFile.exists())
            return false;
        if (targetFile.isDirectory())
            return false;

        DocIoUtil docIoUtil = new DocIoUtil(this);

        String mimeType = targetFile.getType();
        if (mimeType == null)
            return false;

        String path = targetFile.getUri().getScheme();
        if (path.equals("file")) {
            new BmsAlertDialog(this)
                    .bmsSetTitle(R.string.filer_sharefile_title)
                    .bmsSetMessage(R.string.filer_cant_share_localfile).bmsSetConfirmButton(null).bmsShow();
            return false;
        }

            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            String chooserTitle =
                    String.format(getText(R.string.share_chooser_title).toString(), targetFile.getName());
            builder.setChooserTitle(chooserTitle);
            builder.setStream(targetFile.getUri());
            builder.setType(mimeType);
            builder.startChooser();

        return true;
    }

    // returns the text of the first charset that decodes and re-encodes the bytes unchanged
    protected static String byteArrayToString(byte[] buf) {
        // Order matters: plain ASCII passes as UTF-8 first. Bytes invalid in a charset decode to
        // replacement characters, re-encode differently and fail the comparison, so the next
        // charset is tried. Encoding with "UTF-16" writes a big-endian byte-order mark, so only
        // input in that form passes the last check. A charset the runtime lacks is skipped.
        for (String charset: new String[]{
                "UTF-8",
                "Windows-31j",
                "SJIS",
                "UTF-16",
        }) {
            try {
                String s = new String(buf, charset);
                byte[] checkbuf = s.getBytes(charset);
                if (Arrays.equals(buf, checkbuf))
                    return s;
            } catch (UnsupportedEncodingException e) {
            }
        }
        return null;
    }

    /**
     * Unzips the row chosen through a menu or key.
     */
    protected void unzipCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        unzip(position);
    }

    /**
     * Expands into the folder now shown; when done, checkViewChange refreshes the listing. Returns
     * true even when the row is missing or a folder.
     */
    protected boolean unzip(int pos) {
        if (m_docTree == null)
            return false;

        DocumentFile targetFile = m_docTree.getSubDoc(pos);
        if (targetFile.exists() && !targetFile.isDirectory()) {
            Runnable onFinished = new Runnable() {
                public void run() {
                    checkViewChange();
                }
            };
            Unzip unzip = new Unzip(this, m_handler, onFinished);
            unzip.expand(targetFile, m_docTree.getDir());
        }
        return true;
    }

    /**
     * Sets the copy source from the chosen row.
     */
    protected void copyFileCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        copyFile(position);
    }

    /**
     * Copies nothing yet: it only records the source, marks it as a copy and confirms with its
     * name; pasteFile does the work.
     */
    protected boolean copyFile(int position) {
        if (m_docTree == null)
            return false;

        m_copySrc = m_docTree.getSubDoc(position);
        if (m_copySrc == null)
            return false;

        m_moveFlag = false;
        showMessage(R.string.view_download_folder_title, R.string.set_as_copy_target_param, m_copySrc.getName());
        return true;
    }

    protected void moveFileCommand() {
        int position = m_contextMenuPosition;
        if (position < 0)
            return;
        moveFile(position);
    }

    /**
     * Same as copyFile, but the later paste moves the source.
     */
    protected boolean moveFile(int position) {
        if (m_docTree == null)
            return false;

        m_copySrc = m_docTree.getSubDoc(position);
        if (m_copySrc == null)
            return false;

        m_moveFlag = true;
        showMessage(R.string.view_download_folder_title, R.string.set_as_move_target_param, m_copySrc.getName());
        return true;
    }

    /**
     * Does nothing while the new-folder button is hidden. The editor gets a title, purpose, label
     * and a default name; its reply comes back as REQUESTCODE_NEWDIR.
     */
    protected void newDirCommand() {
        if (m_buttonNewFolder == null || m_buttonNewFolder.getVisibility() != View.VISIBLE)
            return;

        Intent intent = new Intent(this, EditFileNameActivity.class);
        String title = getText(R.string.newdir_edit_title).toString();
        String purpose = getText(R.string.newdir_edit_purpose).toString();
        String labelText = getText(R.string.newdir_edit_label).toString();
        String initialName = getText(R.string.new_folder).toString();
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("purpose", purpose);
        extras.putString("label", labelText);
        extras.putString("org_filename", initialName);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUESTCODE_NEWDIR);
    }

    /**
     * Reads the name from the editor's result extras. A name already in the folder gives an alert;
     * makeDir gives the new row, which is then selected.
     */
    protected boolean newDir(Bundle extras) {
        if (extras == null)
            return false;
        String orgFilename = extras.getString("org_filename");
        String newFilename = extras.getString("new_filename");

        if (newFilename == null)
            return false;
        if (m_docTree == null)
            return false;

        if (m_docTree.findFile(newFilename) >= 0) {
            showMessage(R.string.view_download_folder_title, R.string.same_name_file_exists);
            return false;
        }

        int pos = m_docTree.makeDir(newFilename);
        if (pos >= 0) {
            updateFolderView(pos);
            return true;
        }
        return false;
    }

    protected void pasteFileCommand() {
        pasteFile();
    }

    /**
     * Checks in order: a source was set, a tree is open, the source is not a parent folder of the
     * one shown, the source is not itself in this folder, and no entry has the same name. Each
     * refusal shows its own alert. After the copy or move the flag goes back to copy, and
     * checkViewChange refreshes the listing.
     */
    protected boolean pasteFile() {
        if (m_copySrc == null) {
            showMessage(R.string.view_download_folder_title, R.string.copy_target_hasnt_set);
            return false;
        }

        if (m_docTree == null)
            return false;

        if (m_docTree.isParDir(m_copySrc)) {
            showMessage(R.string.view_download_folder_title, R.string.copy_target_includes_this_folder);
            return false;
        }

        DocumentFile targetFolder = m_docTree.getDir();
        if (targetFolder == null)
            return false;

        if (m_docTree.indexOf(m_copySrc) >= 0) {
            showMessage(R.string.view_download_folder_title, R.string.attempt_to_paste_to_same_folder);
            return false;
        }

        if (m_docTree.findFile(m_copySrc.getName()) >= 0) {
            showMessage(R.string.view_download_folder_title, R.string.same_name_file_exists);
            return false;
        }

        DocIoUtil docIoUtil = new DocIoUtil(this);
        docIoUtil.copyFile(m_copySrc, targetFolder, m_moveFlag);
        m_moveFlag = false;

        checkViewChange();
        return true;
    }

    /**
     * The row is captured before the dialog opens, because m_contextMenuPosition can change while
     * it is shown; the delete uses the row that was confirmed.
     */
    protected void deleteFileCommand() {
        final int finalPosition = m_contextMenuPosition;
        if (finalPosition < 0)
            return;

        String message = String.format(getText(R.string.delete_selected_data_message_param).toString(),
                m_docTree.filename(finalPosition));
        new BmsAlertDialog(this)
                .bmsSetTitle(R.string.confirm_delete_data_title)
                .bmsSetMessage(message)
                .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFile(finalPosition);
                    }
                }).bmsSetNoCancelDeleteButton(null).bmsShow();
    }

    /**
     * An exception from remove counts as failure; the list is refreshed only after a removal
     * succeeds.
     */
    protected boolean deleteFile(int position) {
        if (m_docTree == null)
            return false;

        boolean result = false;

        if (m_docTree.exists(position)) {
            try {
                result = m_docTree.remove(position);
            } catch (Exception e) {
            }
            if (result) {
                viewFolderFiles();
            }
        }
        return result;
    }

    /**
     * Confirms before deleting every entry in the current folder.
     */
    protected void deleteAllFilesCommand() {
        new BmsAlertDialog(this)
                .bmsSetTitle(R.string.confirm_delete_data_title)
                .bmsSetMessage(R.string.delete_all_data_message)
                .bmsSetYesDeleteButton(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteAllFiles();
                    }
                }).bmsSetNoCancelDeleteButton(null).bmsShow();
    }

    /**
     * The listing is refreshed whatever removeAll reports.
     */
    protected boolean deleteAllFiles() {
        if (m_docTree == null)
            return false;

        boolean result = m_docTree.removeAll();
        viewFolderFiles();
        return result;
    }

    /**
     * Devices with no handler for this settings screen do nothing.
     */
    protected void openStorageSettingsCommand() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return;
        }
    }

    /**
     * On a granted folder it takes persistable read and write permission, so the URI stays usable
     * after a restart. Only when the tree opens is the URI stored under m_storageName with an
     * empty path and cached for the primary volume or USB drive. A cancelled picker changes
     * nothing. A new-folder reply goes to newDir.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_VIEWFOLDER:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, flag);

                    DocTree openedTree = new DocTree(this, uri);
                    if (openedTree.nest() > 0) {
                        VolumeUtil volumeUtil = new VolumeUtil(this);
                        volumeUtil.saveStorageUri(m_storageName, uri);
                        volumeUtil.saveStoragePath(m_storageName, "");

                        m_docTree = openedTree;
                        if (m_storageName.equals("PrimaryVolume"))
                            m_docTree_primaryVolume = m_docTree;
                        else if (m_storageName.equals("UsbDrive"))
                            m_docTree_usbDrive = m_docTree;
                        setPurpose();
                        viewFolderFiles();
                    }
                }
                break;
            case REQUESTCODE_NEWDIR:
                if (resultCode == Activity.RESULT_OK) {
                    newDir(data.getExtras());
                }
                break;
        }
    }
}
