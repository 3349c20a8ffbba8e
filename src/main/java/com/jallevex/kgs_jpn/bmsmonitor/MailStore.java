/*
 * Keeps one mail folder's headers and bodies on disk under the "Mailer" data area, with one lazily
 * created store for received mail and one for sending mail. Headers stay in memory in a list and
 * are written together to Headers.xml. Each body has its own file named from its header's mail id.
 * Bodies in use sit in a static map shared by both stores, counted by the header's openedCount, so
 * every openData must be matched by a closeData. The last close writes the body to disk.
 * releaseInstances flushes both stores and drops them, so the next getter rebuilds them from the
 * saved files.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MailStore {
    // インスタンス
    static protected MailStore inMails = null;
    static protected MailStore outMails = null;

    /**
     * Builds the received-mail store on first use and reads its headers. If the load fails, the
     * store keeps an empty list and a next id of 0.
     */
    static public MailStore getInMails(Context context) {
        if (inMails == null) {
            inMails = new MailStore(context, "InMails", false);
            inMails.loadHeaders();
        }
        return inMails;
    }

    static public MailStore getOutMails(Context context) {
        if (outMails == null) {
            outMails = new MailStore(context, "OutMails", true);
            outMails.loadHeaders();
        }
        return outMails;
    }

    /**
     * Returns null for any folder name other than the two known ones; a null name throws
     * NullPointerException from equals.
     */
    static public MailStore getInstance(Context context, String folderName) {
        if (folderName.equals("InMails")) return MailStore.getInMails(context);
        if (folderName.equals("OutMails")) return MailStore.getOutMails(context);
        return null;
    }

    /**
     * Open bodies are written before the headers, so both are on disk before the field is cleared
     * and a later getter reloads them.
     */
    static public void releaseInstances() {
        if (inMails != null) {
            inMails.clearOpenedData();
            inMails.saveHeaders();
            inMails = null;
        }
        if (outMails != null) {
            outMails.clearOpenedData();
            outMails.saveHeaders();
            outMails = null;
        }
    }

    // メールストア機能
    protected MailStore(Context context, String folderName, boolean sendingFlag) {
        m_context = context;
        m_folderName = folderName;
        m_sendingFlag = sendingFlag;

        m_list = new ArrayList<MailHeader>();
    }

    /**
     * Asks DataIOUtil for this folder's location under Mailer, passing no file name.
     */
    public File getDataDir() {
        File file = new DataIOUtil(m_context, false).setDataFile (
                "Mailer", m_folderName, null);
        return file;
    }

    public boolean loadHeaders() {
        DataIOUtil dio = new DataIOUtil(m_context, false);
        String stringData = dio.loadString(dio.setDataFile(
                "Mailer", m_folderName, "Headers.xml"));
        // A missing file or a failed parse returns false and leaves the list and next id
        // untouched.
        if (stringData == null)
            return false;

        MailHeaderList list  = MailHeaderList.parseString(stringData);
        if (list == null)
            return false;

        m_nextMailId = list.nextMailId;
        m_list = list.list;

        // Pushes the counter past the largest stored id, so a stale saved counter cannot reuse an
        // id. For example, a saved counter of 5 with a header of id 7 becomes 8. Each header is
        // also linked back to this store and its sending flag.
        for (MailHeader header : m_list) {
            if (header.mailId >= m_nextMailId)
                m_nextMailId = header.mailId + 1;
            header.mailStore = this;
            header.isSendingMail = m_sendingFlag;
        }

        return true;
    }

    public boolean saveHeaders() {
        DataIOUtil dio = new DataIOUtil(m_context, false);
        File file = dio.setDataFile(
                "Mailer", m_folderName, "Headers.xml");
        MailHeaderList list = new MailHeaderList();
        list.nextMailId = m_nextMailId;
        // Headers marked removed are left out of the file, so they are gone after the next load.
        for (MailHeader header : m_list) {
            if (!header.removed)
                list.list.add(header);
        }
        return dio.saveString(file, list.toString());
    }

    /**
     * A header not yet in the list gets the next id, the current time and a ref count of 0. A
     * header already listed keeps its id. Every call re-links the header to this store.
     */
    public void registerHeader(MailHeader header) {
        if (m_list.indexOf(header) < 0) {
            header.mailId = m_nextMailId ++;
            header.registTime = System.currentTimeMillis();
            header.refCount = 0;
            m_list.add(header);
        }
        header.mailStore = this;
        header.isSendingMail = m_sendingFlag;
    }

    /**
     * Registers first so the returned ref carries a real id, then counts the new reference on the
     * header.
     */
    public MailRef getRef(MailHeader header) {
        registerHeader(header);
        MailRef ref = new MailRef();
        ref.storeName = m_folderName;
        ref.mailId = header.mailId;
        ref.header = header;
        header.addRef();
        return ref;
    }

    /**
     * Only the first registration, while openedCount is 0, puts the body in the open map and
     * counts one open. Any later call only writes the body again, and only if the header is not
     * removed.
     */
    public void registerData(MailData data) {
        registerHeader(data.header);

        if (data.header.openedCount == 0) {
            data.header.openedCount ++;
            m_openedDataMap.put(data.header, data);
        }
        if (!data.header.removed)
            saveData(data);
    }

    /**
     * Deletes the body and attachment files first, then drops the header from the list. An
     * unlisted header still has its files deleted.
     */
    public void unregisterData(MailHeader header) {
        removeData(header);
        int index = m_list.indexOf(header);
        if (index >= 0)
            m_list.remove(index);
    }

    public MailHeader getHeader(int mailId) {
        for (MailHeader header : m_list) {
            if (header.mailId == mailId)
                return header;
        }
        return null;
    }

    /**
     * An already open body is returned as the same instance with its count raised. Otherwise the
     * body is read from a file named from the id padded to four digits: id 7 gives "0007.xml", id
     * 12345 gives "12345.xml". A negative id, an unreadable file or a failed parse returns null
     * without counting an open.
     */
    public MailData openData(MailHeader header) {
        if (m_openedDataMap.containsKey(header)) {
            MailData data = m_openedDataMap.get(header);
            data.header.openedCount ++;
            return data;
        }

        MailData data;
        if (header.mailId >= 0) {
            // ファイル読み込みモード
            String fname = String.format("%04d.xml", header.mailId);
            DataIOUtil dio = new DataIOUtil(m_context, false);
            File file = dio.setDataFile(
                    "Mailer", m_folderName, fname);
            String string = dio.loadString(file);
            if (string == null)
                return null;

            data = MailData.parseString(string);
            if (data == null)
                return null;

            data.header = header;
            data.header.openedCount++;
        }
        else
        {
            return null;
        }
        m_openedDataMap.put(header, data);
        return data;
    }

    // 呼出元アクティビティ　（ハンドラ?)　発行プロシジャ
    public void closeData(MailHeader header) {
        if (m_openedDataMap.containsKey(header)) {
            MailData data = m_openedDataMap.get(header);

            data.header.openedCount --;

            if (data.header.openedCount <= 0) {
                if (!data.header.removed &&
                    (!data.header.tempData || data.header.refCount > 0)) {
                    // テンポラリデータは参照(Ref)があれば保存
                    saveData(data);
                }
                m_openedDataMap.remove(header);
            }
        }
    }

    /**
     * Looks up an open body without changing its open count.
     */
    public MailData referOpenedData(MailHeader header) {
        if (m_openedDataMap.containsKey(header)) {
            return m_openedDataMap.get(header);
        }
        return null;
    }

    /**
     * Saves every non-removed body of this store, temporary ones included, before dropping them
     * from the map.
     */
    public void clearOpenedData() {
        Iterator<Map.Entry<MailHeader, MailData>> it = m_openedDataMap.entrySet().iterator();
        while (it.hasNext()) {
            MailData data = it.next().getValue();
            if (data.header.mailStore != this)
                continue;
            // テンポラリデータでも保存（強制）
            if (!data.header.removed)
                saveData(data);
            // Removing through the iterator avoids a ConcurrentModificationException while looping
            // over the map.
            it.remove();
        }
    }

    /**
     * If the body cannot be turned into a string, returns false without touching the file.
     */
    public boolean saveData(MailData data) {
        String stringData = data.toString();
        if (stringData == null)
            return false;

        DataIOUtil dio = new DataIOUtil(m_context, false);
        String fileName = String.format("%04d.xml", data.header.mailId);
        File file = dio.setDataFile("Mailer", m_folderName, fileName);
        return dio.saveString(file, stringData);
    }

    /**
     * Attachment files are deleted even when the id is negative. An attachment with an empty path
     * has no file to delete.
     */
    public void removeData(MailHeader header) {
        if (header.mailId >= 0) {
            String fname = String.format("%04d.xml", header.mailId);
            DataIOUtil dio = new DataIOUtil(m_context, false);
            File file = dio.setDataFile(
                    "Mailer", m_folderName, fname);
            if (file.exists())
                file.delete();
        }

        for (MailAttachment attach : header.getAttachmentList()) {
            if (attach.path.length() > 0) {
                File file = new File(attach.path);
                if (file.exists())
                    file.delete();
            }
        }
        header.getAttachmentList().clear();
    }

    protected Context m_context;
    public String m_folderName;

    /**
     * Next id to hand out; after loadHeaders it is always larger than every listed header's id.
     */
    protected int m_nextMailId;
    protected List<MailHeader> m_list;
    /**
     * Copied onto every header this store registers or loads.
     */
    protected boolean m_sendingFlag;

    /**
     * This map is static, shared by both stores and keyed by header; clearOpenedData saves and
     * drops only the calling store's open bodies.
     */
    protected static Map<MailHeader, MailData> m_openedDataMap
                            = new HashMap<MailHeader, MailData>();
}
