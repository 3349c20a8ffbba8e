package com.jallevex.kgs_jpn.bmsmonitor;

import android.accessibilityservice.AccessibilityService;
import android.app.SearchManager;
import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.ArrayList;
import java.util.List;

public class BmsAccess extends AccessibilityService implements FocusSuggestionInfo, MyAccessButtonInterface,
        SilentModeUI, AirplaneModeUI {
    
    protected Globals m_gbl;

    protected BmsAccessConnection m_bmsAccessConn;
    protected AccessSettings m_accSet = new AccessSettings();

    protected EditHistory m_searchKeywordHistory;
    protected EditHistory m_personalKeywordHistory;
    protected String m_searchKeyword;
    protected String[] m_keywords;

    protected NodeLabel m_nodeLabel;
    protected String m_labelingResName;

    protected void editNodeLabelCommand(String command) {
        if (command.startsWith("Param:")) {
            // A parameter reply is only meaningful after editLabelSub has recorded which view id
            // is being labelled; without it there is nothing to attach the text to.
            if (m_labelingResName == null)
                return;
            // The prefix "Param:" is six characters, so this keeps only the text typed in the edit
            // dialog; for "Param:Send" the label becomes "Send".
            String paramLabel = command.substring(6);
            int msgID;
            // An empty reply means the user cleared the field, which removes the label instead of
            // storing an empty one.
            if (paramLabel.length() > 0) {
                // 登録
                m_nodeLabel.setLabel(m_labelingResName, paramLabel);
                msgID = R.string.access_set_nodelabel;
            }
            else {
                // 削除
                m_nodeLabel.removeLabel(m_labelingResName);
                msgID = R.string.access_unset_nodelabel;
            }
            AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
            if (nodeInfo != null) {
                // ラベルを再表示させる
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.getId());
                nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                // The focused node is obtained here, so it is handed back to QC once both actions
                // are done.
                QC.recycle(nodeInfo);
            }
            sendToastMessage(msgID);
        }
        else {
            // Without a parameter this opens the edit dialog, which needs a connected device with
            // version key 1 or higher.
            if (m_gbl.m_bmsVersionKey < 1) {
                sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
                return;
            }
            editLabelSub();
        }
    }

    /**
     * Opens the label editor for the focused view and remembers its resource id in
     * m_labelingResName; the reply comes back later as "EditLabelParam:Param:..." and is handled
     * by editNodeLabelCommand.
     */
    protected boolean editLabelSub() {
        AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
        if (nodeInfo == null)
            return false;
        String currentResName = nodeInfo.getViewIdResourceName();
        // Labels are keyed by view resource id, so a view without one cannot be labelled.
        if (currentResName == null) {
            QC.recycle(nodeInfo);
            sendToastMessage(R.string.access_cannot_set_label_here);
            return false;
        }
        m_labelingResName = currentResName;
        String currentLabel = m_nodeLabel.getLabelDefault(currentResName);
        BmsEditReq editReq = new BmsEditReq();
        editReq.cmd = "AccBCmd:EditLabelParam:";
        editReq.title = getText(R.string.access_editlabel_title).toString();
        editReq.purpose = getText(R.string.access_editlabel_purpose).toString();
        editReq.label = getText(R.string.access_editlabel_label).toString();
        if (currentLabel != null) {
            editReq.value = currentLabel;
            // showValue is 1 only when a user label is already registered; otherwise the value is
            // a default the dialog receives but is told not to show.
            editReq.showValue = m_nodeLabel.isRegistered(currentResName) ? 1 : 0;
        }
        editReq.noAutoIme = 1;
        m_bmsAccessConn.srvSendMessage(editReq.toString());
        return true;
    }

    /**
     * Moves focus to the next labelled node after the current one; a result of 0 means none was
     * found.
     */
    protected boolean gotoNextLabel() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setNodeLabelMode();
        if (nodeScan.moveToNext(true) == 0) {
            sendToastMessage(R.string.access_no_nodelabel_after);
            return false;
        }
        return true;
    }

    /**
     * Moves focus to the previous labelled node; a result of 0 means none was found before the
     * current one.
     */
    protected boolean gotoPreviousLabel() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setNodeLabelMode();
        if (nodeScan.moveToPrevious(true) == 0) {
            sendToastMessage(R.string.access_no_nodelabel_before);
            return false;
        }
        return true;
    }

    /**
     * Imports labels from the clipboard text; a negative count from importData means the text
     * could not be read, and an empty clipboard is treated the same way.
     */
    protected void importNodeLabelCommand() {
        ClipOperation clipop = new ClipOperation(this);
        CharSequence sequence = clipop.getText();
        if (sequence != null) {
            int nCount = m_nodeLabel.importData(sequence.toString());
            // A count of zero still counts as success, so the toast reports that 0 labels were
            // imported.
            if (nCount >= 0) {
                AccessibilityNodeInfo nodeInfo = getAccessibilityFocus();
                if (nodeInfo != null) {
                    nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.getId());
                    nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId());
                    QC.recycle(nodeInfo);
                }
                String msgfmt = getText(R.string.access_import_node_labels).toString();
                sendToastMessage(String.format(msgfmt, nCount));
                return;
            }
        }
        sendToastMessage(R.string.access_cannot_import_node_labels);
    }

    /**
     * Exports every label to the clipboard; a null from exportData is reported as a failure.
     */
    protected void exportNodeLabelCommand() {
        String text = m_nodeLabel.exportData();
        if (text != null) {
            ClipOperation clipop = new ClipOperation(this);
            clipop.setText(text);
            sendToastMessage(R.string.access_export_node_labels);
            return;
        }
        sendToastMessage(R.string.access_cannot_export_node_labels);
    }

    /**
     * An empty command asks the device for a keyword; the device answers with "Param:" followed by
     * the text, which runs the search.
     */
    protected void searchNewCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchNewParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchnew_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            // The keyword string is kept whole for the dialog and history, and split on single
            // spaces into m_keywords for matching; "a b" gives two keywords.
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchNewSub();
            }
            else {
                // Submitting an empty keyword clears m_keywords, so the next search command
                // without a parameter asks for a keyword again.
                m_keywords = null;
            }
        }
    }

    protected void searchNextCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        // When keywords are already set, a command without a parameter repeats the search at once
        // instead of opening the dialog.
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchNextParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchnext_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchNextSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchNextSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    protected void searchPreviousCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchPreviousParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchprevious_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchPreviousSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchPreviousSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    protected void searchFromFirstCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            if (m_keywords == null) {
                BmsEditReq editReq = new BmsEditReq();
                editReq.cmd = "AccBCmd:SearchFromFirstParam:";
                editReq.title = getText(R.string.access_searchnew_title).toString();
                editReq.purpose = getText(R.string.access_searchfromfirst_purpose).toString();
                editReq.label = getText(R.string.access_searchnew_label).toString();
                m_searchKeywordHistory.load(editReq);
                m_bmsAccessConn.srvSendMessage(editReq.toString());
            }
            else {
                searchFromFirstSub();
            }
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                searchFromFirstSub();
            }
            else {
                m_keywords = null;
            }
        }
    }

    /**
     * Lists every node on the active window that matches m_keywords and sends the list to the
     * device so the user can pick one to move to or click.
     */
    protected void searchNewSub() {
        boolean longFormat = false;
        // The root node is registered with QC, while afNode is recycled explicitly on each return
        // path below.
        AccessibilityNodeInfo root = QC.add(getRootInActiveWindow());
        if (root == null)
            return;
        List<MoveItem> items = new ArrayList<MoveItem>();
        AccessibilityNodeInfo afNode = getAccessibilityFocus();
        // The returned index is the item nearest the current focus, or negative when there is
        // none; it becomes the initial position in the list.
        int selected = makeTextHashList(root, afNode, m_keywords, longFormat, items);
        if (items.size() == 0) {
            if (afNode != null)
                QC.recycle(afNode);
            sendToastMessage(R.string.access_searchfromfirst_nomatch);
            return;
        }
        BmsSelReq selReq = new BmsSelReq();
        selReq.cmd = "AccBCmd:MoveToHashCode:";
        selReq.ctrlCmd = "AccBCmd:ClickByHashCode:";
        selReq.title = getText(R.string.access_movetohashcode_title).toString();
        String msgfmt = getText(R.string.access_movetohashcode_param).toString();
        selReq.purpose = String.format(msgfmt, items.size());
        selReq.initpos = selected;
        if (selected >= 0) {
            // The index is clamped to the last item so that items.get cannot go out of range.
            if (selected >= items.size())
                selected = items.size() - 1;
            if (selected >= 0)
                selReq.value = items.get(selected).hashCode;
        }
        for (MoveItem item : items) {
            selReq.addItem(item.line, item.hashCode);
        }
        m_bmsAccessConn.srvSendMessage(selReq.toString());
        if (afNode != null)
            QC.recycle(afNode);
    }

    /**
     * Moves to the next node matching m_keywords; a result of 0 means nothing matched after the
     * current one.
     */
    protected void searchNextSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToNext(true) == 0) {
            sendToastMessage(R.string.access_searchnext_nomatch);
        }
    }

    protected void searchPreviousSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToPrevious(true) == 0) {
            sendToastMessage(R.string.access_searchprevious_nomatch);
        }
    }

    /**
     * Restarts the search from the top of the screen and moves to the first match.
     */
    protected void searchFromFirstSub() {
        AccessNodeScan nodeScan = new AccessNodeScan(this, this, m_accSet);
        nodeScan.setKeyword(m_keywords);
        if (nodeScan.moveToTop(true) == 0) {
            sendToastMessage(R.string.access_searchfromfirst_nomatch);
        }
    }

    protected void searchLeftCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchLeftParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchleft_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                // The keyword is stored before the swipe starts so the automatic left search can
                // read m_keywords.
                performActionSwipeCommand("AutoLeftSearch");
            }
            else {
                m_keywords = null;
            }
        }
    }

    protected void searchRightCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:SearchRightParam:";
            editReq.title = getText(R.string.access_searchnew_title).toString();
            editReq.purpose = getText(R.string.access_searchright_purpose).toString();
            editReq.label = getText(R.string.access_searchnew_label).toString();
            editReq.value = m_searchKeyword;
            m_searchKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            m_searchKeyword = command.substring(6);
            if (m_searchKeyword.length() > 0) {
                m_keywords = m_searchKeyword.split(" ", 0);
                m_searchKeywordHistory.save(m_searchKeyword);
                performActionSwipeCommand("AutoRightSearch");
            }
            else {
                m_keywords = null;
            }
        }
    }

    protected void searchWebCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
         }
         if (command.length() == 0) {
             BmsEditReq editReq = new BmsEditReq();
             editReq.cmd = "AccBCmd:SearchWebParam:";
             editReq.title = getText(R.string.access_searchweb_title).toString();
             editReq.purpose = getText(R.string.access_searchweb_purpose).toString();
             editReq.label = getText(R.string.access_searchweb_label).toString();
             editReq.value = m_searchKeyword;
             m_searchKeywordHistory.load(editReq);
             m_bmsAccessConn.srvSendMessage(editReq.toString());
             return;
         }
         if (command.startsWith("Param:")) {
             // The keyword goes into a temporary variable first, so an empty reply leaves the
             // stored keyword and m_keywords unchanged, unlike the other search commands.
             String tmpKeyWord = command.substring(6);
             if (tmpKeyWord.length() > 0) {
                 m_searchKeyword = tmpKeyWord;
                 m_keywords = m_searchKeyword.split(" ", 0);
                 m_searchKeywordHistory.save(m_searchKeyword);
                 searchWebSub(tmpKeyWord);
             }
         }
    }

    protected void searchWebSub(String keyword) {
        // The new-task flag is needed because an activity is started from a service, which has no
        // task of its own.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SearchManager.QUERY, keyword);
        // The search is only started when some app can handle a web search, so a device without
        // one does nothing instead of throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    protected void inputMailAddressCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:InputMailAddressParam:";
            editReq.title = getText(R.string.access_searchmailaddress_title).toString();
            editReq.purpose = getText(R.string.access_searchmailaddress_purpose).toString();
            editReq.label = getText(R.string.access_personal_label).toString();
            editReq.noAutoIme = 1;
            m_personalKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            String keyword = command.substring(6);
            // A reply of the form "name=address" registers a contact; "=" must come after at least
            // one character, so "=x" is treated as a plain search keyword.
            if (keyword.indexOf("=") > 0) {
                // 登録コマンド
                registerMailAddress(keyword);
                return;
            }
            if (keyword.length() > 0)
                m_personalKeywordHistory.save(keyword);
            ContactInfo contactInfo = new ContactInfo(this);
            contactInfo.loadData();
            // The whole contact list is built first and the keyword filter is applied below; the
            // first empty check therefore means there are no addresses at all.
            List<AddressPickup> list = AddressPickup.makeList(contactInfo, null, null, null);
            if (list.size() == 0) {
                sendToastMessage(R.string.access_searchmailaddress_nomatch);
                return;
            }
            BmsSelReq selReq = new BmsSelReq();
            selReq.cmd = "AccBCmd:LineInput:";
            selReq.ctrlCmd = "AccBCmd:LineAppendComma:";
            selReq.title = getText(R.string.access_inputmailaddress_title).toString();
            selReq.purpose = getText(R.string.access_inputmailaddress_purpose).toString();
            for (AddressPickup item : list) {
                // An empty keyword lists every entry; otherwise the keyword must appear in the
                // name or the address.
                if (keyword.length() > 0
                    && item.displayName.indexOf(keyword) < 0
                    && item.mailAddress.indexOf(keyword) < 0)
                {
                    continue;
                }
                // Each line shows name, label and address, while only the address is returned when
                // the line is picked.
                String text = String.format("%s %s %s", item.displayName, item.label, item.mailAddress);
                selReq.addItem(text, item.mailAddress);
            }
            if (selReq.size() == 0) {
                sendToastMessage(R.string.access_searchmailaddress_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(selReq.toString());
        }
    }

    protected void registerMailAddress(String keyword) {
        // Splitting at most once keeps any further "=" in the address part; "Taro=a=b" gives
        // "Taro" and "a=b".
        String[] items = keyword.split("=", 2);
        if (items.length >= 2) {
            ContactNoteUtil util = new ContactNoteUtil(this);
            String oldname = util.getNameByAddress(items[1]);
            // When the address is already stored under the same name nothing is inserted, but the
            // name is still saved to the history.
            if (oldname != null && oldname.equals(items[0])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_email_address_already_registered);
                return;
            }
            if (util.insertEmailContact(items[0], items[1])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_email_address_registered);
            }

        }
    }

    protected void inputPhoneNumberCommand(String command) {
        if (m_gbl.m_bmsVersionKey < 1) {
            sendToastMessage(R.string.access_connected_bms_not_support_this_feature);
            return;
        }
        if (command.length() == 0) {
            BmsEditReq editReq = new BmsEditReq();
            editReq.cmd = "AccBCmd:InputPhoneNumberParam:";
            editReq.title = getText(R.string.access_searchphonenumber_title).toString();
            editReq.purpose = getText(R.string.access_searchphonenumber_purpose).toString();
            editReq.label = getText(R.string.access_personal_label).toString();
            editReq.noAutoIme = 1;
            m_personalKeywordHistory.load(editReq);
            m_bmsAccessConn.srvSendMessage(editReq.toString());
            return;
        }
        if (command.startsWith("Param:")) {
            String keyword = command.substring(6);
            // A reply of the form "name=number" registers a contact; the "=" must not be the first
            // character.
            if (keyword.indexOf("=") > 0) {
                // 登録コマンド
                registerPhoneNumber(keyword);
                return;
            }
            if (keyword.length() > 0)
                m_personalKeywordHistory.save(keyword);
            ContactInfo contactInfo = new ContactInfo(this);
            contactInfo.loadData();
            List<PhonePickup> list = PhonePickup.makeList(contactInfo, null, null);
            if (list.size() == 0) {
                sendToastMessage(R.string.access_searchphonenumber_nomatch);
                return;
            }
            BmsSelReq selReq = new BmsSelReq();
            selReq.cmd = "AccBCmd:LineInput:";
            selReq.ctrlCmd = "AccBCmd:LineAppendComma:";
            selReq.title = getText(R.string.access_inputphonenumber_title).toString();
            selReq.purpose = getText(R.string.access_inputphonenumber_purpose).toString();
            // An empty keyword lists every entry; otherwise the keyword must appear in the name or
            // the number.
            for (PhonePickup item : list) {
                if (keyword.length() > 0
                    && item.userName.indexOf(keyword) < 0
                    && item.phoneNumber.indexOf(keyword) < 0)
                {
                    continue;
                }
                String text = String.format("%s %s %s", item.userName, item.label, item.phoneNumber);
                selReq.addItem(text, item.phoneNumber);
            }
            if (selReq.size() == 0) {
                sendToastMessage(R.string.access_searchphonenumber_nomatch);
                return;
            }
            m_bmsAccessConn.srvSendMessage(selReq.toString());
        }
    }

    protected void registerPhoneNumber(String keyword) {
        // Splitting at most once keeps any further "=" inside the number part.
        String[] items = keyword.split("=", 2);
        if (items.length >= 2) {
            ContactNoteUtil util = new ContactNoteUtil(this);
            String oldname = util.getNameByPhoneNumber(items[1]);
            // An identical name and number pair is not inserted again; the name is still saved to
            // the history.
            if (oldname != null && oldname.equals(items[0])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_phone_number_already_registered);
                return;
            }
            if (util.insertPhoneContact(items[0], items[1])) {
                m_personalKeywordHistory.save(items[0]);
                sendToastMessage(R.string.access_phone_number_registered);
            }
        }
    }

}
