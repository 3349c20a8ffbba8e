package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.List;

public class BmsAccess extends AccessibilityService
                             implements FocusSuggestionInfo, MyAccessButtonInterface
                                      , SilentModeUI, AirplaneModeUI {

    protected Globals                 m_gbl;
    protected NodeLabel               m_nodeLabel;
    protected AccessSettings          m_accSet = new AccessSettings();
    protected ApplicationSettings     m_apps;
    protected BluetoothAdapter        m_bluetoothAdapter;

    protected BmsAccessConnection     m_bmsAccessConn;

    protected void performAudioCommand(String cmd) {
        AudioManager oAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (oAudioManager == null) {
            return;
        }

        if (cmd.startsWith("Rel")) {
            if (cmd.equals("RelVolumeMute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeUnmute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeToggleMute")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeUp")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("RelVolumeDown")) {
                oAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (cmd.startsWith("Acc")) {
            if (cmd.equals("AccVolumeMute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeUnmute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeToggleMute")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeUp")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (cmd.equals("AccVolumeDown")) {
                oAudioManager.adjustStreamVolume(AudioManager.STREAM_ACCESSIBILITY, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (cmd.startsWith("Oper")) {
            if (cmd.equals("OperVolumeUp")) {
                new AudioCtrl(oAudioManager).operVolumeUp();
            } else if (cmd.equals("OperVolumeDown")) {
                new AudioCtrl(oAudioManager).operVolumeDown();
            } else if (cmd.equals("OperVolumeMute")) {
                new AudioCtrl(oAudioManager).operMute();
            } else if (cmd.equals("OperVolumeUnmute")) {
                new AudioCtrl(oAudioManager).operUnmute();
            } else if (cmd.equals("OperVolumeToggleMute")) {
                new AudioCtrl(oAudioManager).operToggleMute();
            }
        } else if (cmd.startsWith("Ring")) {
            if (cmd.equals("RingVolumeUp")) {
                new AudioCtrl(oAudioManager).ringVolumeUp();
            } else if (cmd.equals("RingVolumeDown")) {
                new AudioCtrl(oAudioManager).ringVolumeDown();
            }
        } else if (cmd.startsWith("My")) {
            if (cmd.equals("MySelectStream")) {
                new AudioCtrl(oAudioManager).selectStream();
            } else if (cmd.equals("MyVolumeUp")) {
                new AudioCtrl(oAudioManager).volumeUp();
            } else if (cmd.equals("MyVolumeDown")) {
                new AudioCtrl(oAudioManager).volumeDown();
            } else if (cmd.equals("MyToggleMute")) {
                new AudioCtrl(oAudioManager).toggleMute();
            } else if (cmd.equals("MySelectAccStream")) {
                new AudioCtrl(oAudioManager).sayCurrentSettings(AudioManager.STREAM_ACCESSIBILITY);
            } else if (cmd.equals("MyAccVolumeUp")) {
                new AudioCtrl(oAudioManager).volumeUp(AudioManager.STREAM_ACCESSIBILITY);
            } else if (cmd.equals("MyAccVolumeDown")) {
                new AudioCtrl(oAudioManager).volumeDown(AudioManager.STREAM_ACCESSIBILITY);
            }
        }
    }

    @Override
    public AccessibilityNodeInfo getAccessibilityFocus() {
        // Any fetch of a real focus drops the pending suggestion, so RecoverAccessibilityFocus
        // only acts after focus has been lost.
        AccessibilityNodeInfo result = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        if (result != null) {
            clearFocusSuggestion();
            return result;
        }
        return null;
    }

    @Override
    public AccessibilityNodeInfo getActiveWindowRoot() {
        return QC.add(getRootInActiveWindow());
    }

    @Override
    public AccessibilityNodeInfo getWindowRoot() {
        // Climbs from the accessibility-focused node to its topmost ancestor, recycling each step,
        // so the root of the focused window is returned rather than that of the active window.
        AccessibilityNodeInfo
        curAtk = QC.add(findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        if (curAtk == null) {
            // If there no accessibility focus, returns the activity's root node instead.
            return QC.add(getRootInActiveWindow());
        }

        AccessibilityNodeInfo parent;
        for(;;) {
            parent = QC.add(curAtk.getParent());
            if (parent == null) {
                break;
            }
            QC.recycle(curAtk);
            curAtk = parent;
        }
        return curAtk;
    }

    @Override
    public void setFocusSuggestion(long parentView, int itemRow, int itemCol) {
        suggest_parentView = parentView;
        suggest_itemRow = itemRow;
        suggest_itemCol = itemCol;
    }

    @Override
    public void clearFocusSuggestion() {
        // Zero means no suggestion. searchAccessibilityFocusBySuggestion returns null when the
        // parent view is 0.
        suggest_parentView = 0;
        suggest_itemRow = -1;
        suggest_itemCol = -1;
    }

    long suggest_parentView;
    int  suggest_itemRow;
    int  suggest_itemCol;

    @Override
    public boolean RecoverAccessibilityFocus() {
        // Hands focus back to the view recorded by setFocusSuggestion, which is found by hash. If
        // a row and column were also recorded, the child whose collection cell covers them is
        // preferred.
        AccessibilityNodeInfo atkInfo = searchAccessibilityFocusBySuggestion();
        if (atkInfo != null) {
            if (suggest_itemRow >= 0 && suggest_itemCol >= 0) { // for views such as GridView.
                int c, cc = atkInfo.getChildCount();
                for (c = 0; c < cc; c++) {
                    AccessibilityNodeInfo child = QC.add(atkInfo.getChild(c));
                    if (child != null) {
                        AccessibilityNodeInfo.CollectionItemInfo itemInfo = child.getCollectionItemInfo();
                        if (itemInfo != null) {
                            int rowIndex = itemInfo.getRowIndex();
                            int colIndex = itemInfo.getColumnIndex();
                            int rowSpan = itemInfo.getRowSpan();
                            int colSpan = itemInfo.getColumnSpan();

                            // Spans are half-open. Example: rowIndex 2 with rowSpan 2 covers rows
                            // 2 and 3, so a suggested row 4 does not match.
                            if (rowIndex <= suggest_itemRow && suggest_itemRow < rowIndex + rowSpan
                             && colIndex <= suggest_itemCol && suggest_itemCol < colIndex + colSpan) {
                                // The parent is swapped for the matched child, so only the node
                                // finally focused is recycled below. A child that does not match
                                // is recycled right away.
                                QC.recycle(atkInfo);
                                atkInfo = child;
                                break;
                            }
                        }
                        QC.recycle(child);
                    }
                }
            }
            atkInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
            QC.recycle(atkInfo);
            return true;
        }

        return false;
    }

    protected AccessibilityNodeInfo searchAccessibilityFocusBySuggestion() {
        if (suggest_parentView == 0) {
            return null;
        }

        AccessibilityNodeInfo root = QC.add(getRootInActiveWindow());
        if (root == null) {
            return null;
        }
        return searchNodeByHash(root, suggest_parentView);
    }

    /**
     * Depth-first search for the node whose hashCode equals the given value. Every node it visits
     * but does not return is recycled here, including the starting node, so the caller must not
     * touch the node it passed in. The matching node is returned unrecycled and the caller owns
     * it.
     */
    protected AccessibilityNodeInfo searchNodeByHash(AccessibilityNodeInfo node, long hashCode) {
        if (node.hashCode() == hashCode) {
            return node;
        }

        int c, cc = node.getChildCount();
        for (c = 0; c < cc; ++c) {
            AccessibilityNodeInfo child = QC.add(node.getChild(c));
            if (child != null) {
                AccessibilityNodeInfo info = searchNodeByHash(child, hashCode);
                if (info != null) {
                    // The match came from a descendant, so this ancestor is no longer needed and
                    // is released before the match is passed up.
                    QC.recycle(node);
                    return info;
                }
            }
        }

        QC.recycle(node);

        return null;
    }

    /**
     * Zero means no mark, so gotoMark does nothing until setMark has stored a node's hash.
     */
    long markHash;

    protected void setMark() {
        AccessibilityNodeInfo accFocus = getAccessibilityFocus();
        if (accFocus != null) {
            markHash = accFocus.hashCode();
            QC.recycle(accFocus);
            sendToastMessage(R.string.access_current_position_marked);
        }
    }

    protected int gotoMark() {
        // A mark that no longer matches any node in the active window also yields 0.
        if (markHash == 0) {
            return 0;
        }

        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, markHash);
            if (info != null) {
                info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Walks the subtree in pre-order and appends one MoveItem per labelled, non-blank node. It
     * returns the list index the accessibility focus would take, or -1 if the focus is not in this
     * subtree. The node passed in is always recycled before return.
     */
    protected int makeTextHashList(AccessibilityNodeInfo node, AccessibilityNodeInfo accFocus,
                                   String[] targetStrings, boolean exclude_empty_label, List<MoveItem> textHashList) {
        int c, cc;
        int idx = -1;

        // The focus index is the list size at the moment the focused node is reached, so it points
        // at the next item appended: the focused node itself if it gets listed, otherwise the next
        // listed node. Clearing accFocus stops the descendants from matching it again.
        if (accFocus != null && node.equals(accFocus)) {
            idx = textHashList.size();
            accFocus = null;
        }

        if (m_accSet.showAllNodes ||
            node.isVisibleToUser()) {
            CharSequence contentDescription = node.getContentDescription();
            if (contentDescription == null) {
                contentDescription = node.getText();
            }

            String label = null;
            String resId = node.getViewIdResourceName();
            if (resId != null) {
                label = m_nodeLabel.getLabel(resId);
            }

            // With exclude_empty_label set, only nodes whose resource id maps to a label through
            // m_nodeLabel are listed; their children are still visited.
            if (exclude_empty_label && label == null) { // exclude empty label
            } else {
                String _text;
                if (contentDescription != null) {
                    _text = contentDescription.toString();
                    if (label != null) {
                        // Example: label "OK" with description "Send" gives "OK Send".
                        _text = String.format("%s %s", label, _text);
                    }
                } else {
                    _text = label;
                    if (_text == null) {
                        _text = "";
                    }
                }

                if (isBlankText(_text) == false) {
                    // With targetStrings given, a node is added once at most, on its first
                    // matching target, and no class description is appended. Without them every
                    // non-blank node is added with its class description.
                    if (targetStrings != null) {
                        for (String target : targetStrings) {
                            if (_text.contains(target)) {
                                textHashList.add(new MoveItem(_text, new Integer(node.hashCode()).toString()));
                                break;
                            }
                        }
                    } else {
                        String className = getClassDesc(node);
                        if (className != null) {
                            _text = String.format("%s %s", _text, className);
                        }

                        textHashList.add(new MoveItem(_text, new Integer(node.hashCode()).toString()));
                    }
                }
            }
        }

        cc = node.getChildCount();
        for (c = 0; c < cc; c++) {
            AccessibilityNodeInfo child = QC.add(node.getChild(c));
            if (child != null) {
                int _idx = makeTextHashList(child, accFocus, targetStrings, exclude_empty_label, textHashList);
                // A later child that holds the focus overrides an earlier -1, and only one subtree
                // can match, so the first real index is kept.
                if (_idx != -1) {
                    idx = _idx;
                }
            }
        }

        QC.recycle(node);

        return idx;
    }

    protected boolean isBlankText(String text) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Characters from 0x00 to 0x20 (controls and the plain space) count as blank; any
            // higher char makes the text non-blank, so an empty string is blank. Since char is
            // unsigned, the c < 0x00 test never holds.
            if (c < 0x00 || 0x20 < c) {
                return false;
            }
        }
        return true;
    }

    protected int moveToHashCode(String hashCode) {
        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            // hashCode is the decimal string that makeTextHashList stores in MoveItem.
            // Long.parseLong throws on any text that is not a number.
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, Long.parseLong(hashCode));
            if (info != null) {
                info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    protected int clickByHashCode(String hashCode) {
        AccessibilityNodeInfo rootNode = QC.add(getRootInActiveWindow());
        if (rootNode != null) {
            AccessibilityNodeInfo info = searchNodeByHash(rootNode, Long.parseLong(hashCode));
            if (info != null) {
                // A click is tried through performActionRecursive first. Only if that fails does
                // the node just receive accessibility focus; either way the node counts as found.
                if (performActionRecursive(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId())) {
                } else {
                    info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                }
                QC.recycle(info);
                return 1;
            }
        }

        return 0;
    }

    public boolean pressLocation(Point pos) {
        // Gesture dispatch needs API 24, so older devices and a user setting that disables touch
        // both report false with no gesture sent.
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        if (m_apps == null) {
            m_apps = ApplicationSettings.getInstance(this);
        }
        if (m_apps.disableTouchOperation == true) {
            return false;
        }

        AccessGesture mouseClick = new AccessGesture(this);
        mouseClick.pressLocation(pos);
        return true;
    }

    protected void playBeep(String beep) {
        BmsAcc cmdBack = new BmsAcc("Display");
        cmdBack.beep = beep;
        m_bmsAccessConn.srvSendMessage(cmdBack.toString());
    }

    protected void sendToastMessage(int strId) {
        sendToastMessage(getText(strId).toString());
    }

    protected void sendToastMessage(String message) {
        // Toasts go through the app's handler as message code 5. With no handler they are dropped
        // silently.
        if (m_bmsAccessConn.appGetHandler() == null) {
            return;
        }

        Message msg = m_bmsAccessConn.appGetHandler().obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", message);
        msg.setData(bundle);
        m_bmsAccessConn.appGetHandler().sendMessage(msg);
    }

    protected void confirmMainWindowRunning() {
        if (m_apps == null) {
            m_apps = ApplicationSettings.getInstance(this);
        }
        // MainActivity is launched when the setting asks for a restart on every connection, or
        // when it is not running. NEW_TASK is needed because the caller is a service.
        if (m_apps.restartAppOnConnection || MainActivity.m_curInstance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * If any tracked activity exists, it is only brought forward through BmsActivatorActivity, and
     * clazz is ignored. Classes other than MainActivity open only from a live MainActivity on an
     * unlocked device; otherwise nothing happens.
     */
    protected void execBmsTerminal(Class clazz, String parentCommand, boolean disableBmsConnection) {

        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        ActivityList activities = ActivityList.getInstance();
        Activity topLevelActivity = activities.topLevelActivity();
        if (topLevelActivity != null) {
            if (activities.isActiveUI(topLevelActivity) == false || keyguard.isKeyguardLocked()) {
                topLevelActivity.startActivity(new Intent(topLevelActivity, BmsActivatorActivity.class));
            }
            return;
        }

        if (clazz != MainActivity.class) {
            if (MainActivity.m_curInstance != null && keyguard.isKeyguardLocked() == false) {
                Intent oIntent = new Intent(MainActivity.m_curInstance, clazz);
                if (parentCommand != null) {
                    oIntent.putExtra("Command", parentCommand);
                }
                oIntent.putExtra("NoBmsLink", disableBmsConnection ? 1 : 0);
                MainActivity.m_curInstance.startActivity(oIntent);
            }
            return;
        }

        // With MainActivity gone, or behind the lock screen, a fresh instance is started from the
        // service; a running but inactive one is only reactivated.
        if (MainActivity.m_curInstance == null || keyguard.isKeyguardLocked()) {
            Intent oIntent = new Intent(this, clazz);
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(oIntent);
        } else {
            if (MainActivity.m_curInstance.m_isActive == false) {
                Intent oIntent = new Intent(MainActivity.m_curInstance, BmsActivatorActivity.class); // Activator
                MainActivity.m_curInstance.startActivity(oIntent);
            }
        }
    }

    protected void execBmsTerminal_KeyboardPicker() {
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // Behind the lock screen the picker is not opened. The locked notice is sent to the
        // terminal and also spoken if TTS exists.
        if (keyguard.isKeyguardLocked()) {
            BmsAcc cmdDisp = new BmsAcc("Display");
            cmdDisp.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(cmdDisp.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(cmdDisp.speech);
            }
            return;
        }

        Intent oIntent = new Intent(this, BmsKeyboardPicker.class);
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(oIntent);
    }

    protected void execBmsTerminal_Launcher() {
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isKeyguardLocked()) {
            BmsAcc cmdDisp = new BmsAcc("Display");
            cmdDisp.speech = getText(R.string.device_is_locked).toString();
            m_bmsAccessConn.srvSendMessage(cmdDisp.toString());
            if (m_gbl.m_ttsUtil != null) {
                m_gbl.m_ttsUtil.speakText(cmdDisp.speech);
            }
            return;
        }

        Intent oIntent = new Intent(this, MyAppLauncher.class);
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(oIntent);
    }

    protected boolean execShortcut(int ch, int shift) {
        // While the launcher is active in front, the key goes to it instead of the saved shortcut
        // list.
        if (MyAppLauncher.m_curInstance != null && MyAppLauncher.m_curInstance.m_isActive) {
            MyAppLauncher.m_curInstance.onExecShortcut(ch, shift);
            return true;
        }

        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            return false;
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(ch, shift);
        if (info != null) {
            touchHistory(info.packageName, info.className);

            PackageClassInfo pc = info.getPackageClassInfo();
            pc.start(this);

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_shortcut_undefined_param).toString()
                ,new String(new char[]{(char)ch})));

        return false;
    }

    protected boolean saveShortcut(int ch, int shift, PackageClassInfo pc) {
        String keychar = new String(new char[]{(char)ch});
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            list = new AppShortcutList();
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(ch, shift);
        AppShortcutInfo info_pc = list.getShortcutPackagename(pc.packageName, pc.className);
        // Pressing a key already bound to this same app removes the binding, so saving twice acts
        // as a toggle.
        if (info != null && info == info_pc) {
            list.deleteShortcutKey(ch, shift);
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_unset_shortcut_param).toString()
                    , keychar, info.label));

            return true;
        }

        // The key is freed from any other app before it is assigned, so one key maps to at most
        // one app.
        list.deleteShortcutKey(ch, shift);
        if (info_pc != null) {
            info_pc.setShortcut(ch, shift);
        } else {
            info_pc = list.addShortcut(this, pc.packageName, pc.className, ch, shift);
        }
        if (info_pc != null) {
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_set_shortcut_param).toString()
                    , keychar, info_pc.label));

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_couldnt_set_shortcut_param).toString(), keychar));
        return false;
    }

    protected boolean saveAlias(String keyword, String packageName, String className) {
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            list = new AppShortcutList();
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(keyword);
        AppShortcutInfo info_pc = list.getShortcutPackagename(packageName, className);
        // An alias already bound to this app is left as it is and reported as success, with no
        // save.
        if (info != null && info == info_pc) {
            sendToastMessage(String.format(getText(R.string.access_alias_already_set_param).toString()
                    , keyword, info.label));

            return true;
        }

        // The keyword is removed from any other entry first, so an alias names one app.
        list.deleteShortcutAlias(keyword);
        if (info_pc != null) {
            info_pc.setAlias(keyword);
        } else {
            info_pc = list.addShortcut(this, packageName, className, keyword);
        }
        if (info_pc != null) {
            list.save(this);

            sendToastMessage(String.format(getText(R.string.access_set_alias_param).toString()
                    , info_pc.label, keyword));

            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_couldnt_set_alias_param).toString(), keyword));

        return false;
    }

    protected boolean unsetAlias(String keyword) {
        AppShortcutList list = AppShortcutList.load(this);
        if (list == null) {
            return false;
        }

        AppShortcutInfo info = list.getAssignedShortcutInfo(keyword);
        if (info != null) {
            list.deleteShortcutAlias(keyword);
            list.save(this);
            sendToastMessage(String.format(getText(R.string.access_unset_alias_param).toString()
                                          , info.label
                                          , keyword));
            return true;
        }

        sendToastMessage(String.format(getText(R.string.access_alias_undefined_param).toString(), keyword));

        return false;
    }

    protected void touchHistory(String packageName, String className) {
        AppHistoryList list = AppHistoryList.load(this);
        if (list != null) {
            list.setLastLaunched(packageName, className, System.currentTimeMillis());
            list.save(this);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Implement listener of MyAccessibilityButton
    @Override
    public void onClicked(AccessibilityButtonController controller) {
        KeyguardManager keyguard = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // The window text copy runs only on an unlocked device. When locked, the button falls
        // through to the Bluetooth connection.
        if (keyguard.isKeyguardLocked() == false) {
            if (m_apps == null) {
                m_apps = ApplicationSettings.getInstance(this);
            }
            if (m_apps.copyWindowSwitch) {
                saveWindowText();
                return;
            }
        }

        if (m_bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                m_bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        // Connection is tried only when the Bluetooth adapter exists and is on.
        if (m_bluetoothAdapter != null && m_bluetoothAdapter.isEnabled()) {
            confirmBluetoothListening();
            connectToBms();
        }
    }

    protected void confirmBluetoothListening() {
        // Bit 2 of m_btServiceOwners marks this service as an owner of the shared Bluetooth
        // service, so the listener is set up only once. An existing service just gains this
        // handler as its sub-handler.
        if ((m_gbl.m_btServiceOwners & 2) == 0) {
            m_gbl.m_btServiceOwners |= 2;
            if (m_gbl.m_btService == null) {
                m_gbl.m_btService = new BMSMON_BluetoothService(this, null, m_handler);
                m_gbl.m_btService.start();
            } else {
                m_gbl.m_btService.setSubHandler(m_handler);
            }
        }
    }

    private final Handler m_handler;
}
