/*
 * Holds the fixed folders (inbox, spam, drafts-style EditBox, outbox) and the user-defined
 * receiving and sending folders, stored in XML by the Simple framework. Incoming headers go to the
 * first user folder whose filter matches, otherwise to the inbox or the spam box by the header's
 * spam flag. Sent headers go to the first matching sending folder, otherwise to the outbox. Bulk
 * routing needs openUserFolders before filterMatching and closeUserFolders after, because the open
 * directories live in recvDirList and sentDirList, kept index-aligned with recvList and sentList.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class MailFolders {
    // In box
    @Element(required = false)
    public MailFolder inBox = new MailFolder();

    // Spam box
    @Element(required = false)
    public MailFolder spamBox = new MailFolder();

    // Edit box
    @Element(required = false)
    public MailFolder editBox = new MailFolder();

    // Out box
    @Element(required = false)
    public MailFolder outBox = new MailFolder();

    /**
     * User receiving folders; their order decides which filter wins when several match.
     */
    @ElementList(required = false)
    public List<MailFolder> recvList = new ArrayList<MailFolder>();
    /**
     * Not annotated, so never written to XML; it is null except between openUserFolders(false) and
     * closeUserFolders(false), and entry ii is the open directory of recvList entry ii.
     */
    List<MailDir> recvDirList;

    @ElementList(required = false)
    public List<MailFolder> sentList = new ArrayList<MailFolder>();
    /**
     * Same role as recvDirList, for sentList.
     */
    List<MailDir> sentDirList;

    public MailFolders() {
    }

    /**
     * Replaces any fixed folder that is null or has an empty name with a fresh default: receiving
     * ones for InBox and SpamBox, sending ones for EditBox and OutBox.
     */
    public void confirmData() {
        // InBox/OutBox
        if (null == inBox || inBox.folderName.length() == 0)
            inBox = new MailFolder(false, "InBox");
        if (null == spamBox || spamBox.folderName.length() == 0)
            spamBox = new MailFolder(false, "SpamBox");
        if (null == editBox || editBox.folderName.length() == 0)
            editBox = new MailFolder(true, "EditBox");
        if (null == outBox || outBox.folderName.length() == 0)
            outBox = new MailFolder(true, "OutBox");

        // The fixed folders are always made visible, so hiddenFolders only has to scan the user
        // lists.
        inBox.hidden = false;
        spamBox.hidden = false;
        outBox.hidden = false;
        editBox.hidden = false;
    }

    public void setDefaultData() {
        confirmData();
    }

    /**
     * Checks only the four fixed folder names; user folder names are not considered here.
     */
    public boolean isRegisteredName(String folderName) {
        if (null != inBox && null != inBox.folderName && inBox.folderName.equals(folderName))
            return true;
        if (null != spamBox && null != spamBox.folderName && spamBox.folderName.equals(folderName))
            return true;
        if (null != editBox && null != editBox.folderName && editBox.folderName.equals(folderName))
            return true;
        if (null != outBox && null != outBox.folderName && outBox.folderName.equals(folderName))
            return true;
        return false;
    }

    /**
     * Fixed folders are checked before the user list, so a user folder sharing a fixed name is
     * never returned. Receiving mail searches inBox, spamBox, then recvList; sending mail searches
     * editBox, outBox, then sentList. Returns null when nothing matches.
     */
    public MailFolder getFolder(boolean isSendingMail, String folderName) {
        if (false == isSendingMail) {
            if (inBox.folderName.equals(folderName))
                return inBox;
            else if (spamBox.folderName.equals(folderName))
                return spamBox;

            for (MailFolder mailFolder:recvList) {
                if (mailFolder.folderName.equals(folderName))
                    return mailFolder;
            }

        } else {
            if (editBox.folderName.equals(folderName))
                return editBox;
            else if (outBox.folderName.equals(folderName))
                return outBox;

            for (MailFolder mailFolder:sentList) {
                if (mailFolder.folderName.equals(folderName))
                    return mailFolder;
            }
        }
        return null;
    }

    /**
     * Searches only the user list for the given direction, ignoring the fixed folders.
     */
    public MailFolder getUserFolder(boolean isSendingMail, String folderName) {
        List<MailFolder> mailFolderList;
        if (false == isSendingMail)
            mailFolderList = recvList;
        else
            mailFolderList = sentList;

        for (MailFolder mailFolder:mailFolderList) {
            if (mailFolder.folderName.equals(folderName))
                return mailFolder;
        }
        return null;
    }

    /**
     * Idempotent by name: if a user folder called "Work" already exists it is returned unchanged
     * and the new filters are ignored. Otherwise a new folder is created and appended to the list.
     */
    public MailFolder setFolder(boolean isSendingMail, String folderName, String filters) {

        MailFolder mailFolder = getUserFolder(isSendingMail, folderName);
        if (null != mailFolder)
            return mailFolder;

        mailFolder = new MailFolder(isSendingMail, folderName, filters);

        if (false == isSendingMail)
            recvList.add(mailFolder);
        else
            sentList.add(mailFolder);

        return mailFolder;
    }

    /**
     * If a different user folder already has newName, that folder is returned and nothing is
     * renamed, so callers detect a clash by comparing the result with mailFolder. Renaming a
     * folder to its own name goes ahead.
     */
    public MailFolder setFolderName(Context context, boolean isSendingMail, MailFolder mailFolder,
                               String newName, String filters) {

        MailFolder anotherFolder = getUserFolder(isSendingMail, newName);
        if (null != anotherFolder && anotherFolder != mailFolder)
            return anotherFolder;

        mailFolder.setFolderName(context, isSendingMail, newName, filters);
        return mailFolder;
    }

    /**
     * Returns false when no user folder has that name. Otherwise the folder's setRemoved runs
     * before it is dropped from the list.
     */
    public boolean removeFolder(boolean isSendingMail, String folderName) {

        MailFolder mailFolder = getUserFolder(isSendingMail, folderName);
        if (null == mailFolder)
            return false;

        mailFolder.setRemoved();

        if (false == isSendingMail)
            recvList.remove(mailFolder);
        else
            sentList.remove(mailFolder);

        return true;
    }

    /**
     * Opens one directory per user folder, in list order, so index ii in the directory list
     * matches index ii in the folder list.
     */
    protected void openUserFolders(Context context, boolean isSendingMail) {

        List<MailFolder> mailFolderList;
        List<MailDir> mailDirList;

        if (false == isSendingMail) {
            mailFolderList = recvList;
            mailDirList = recvDirList;
        } else {
            mailFolderList = sentList;
            mailDirList = sentDirList;
        }

        // Does nothing when the list is empty or the directories are already open. An empty list
        // leaves the directory list null, and filterMatching then reports no match.
        if (null != mailFolderList && mailFolderList.size() > 0 && null == mailDirList) {

            // Assigns both the local and the field, so the loop below fills the list stored on the
            // object.
            if (isSendingMail)
                mailDirList = sentDirList = new ArrayList<MailDir>();
            else
                mailDirList = recvDirList = new ArrayList<MailDir>();

            for (MailFolder mailFolder:mailFolderList) {
                mailDirList.add(mailFolder.openFolder(context));
            }
        }
    }

    /**
     * Clears the field before closing, so a later openUserFolders reopens fresh directories.
     */
    protected void closeUserFolders(boolean isSendingMail) {

        List<MailDir> mailDirList;
        if (false == isSendingMail)
            mailDirList = recvDirList;
        else
            mailDirList = sentDirList;

        if (null != mailDirList) {

            if (isSendingMail)
                sentDirList = null;
            else
                recvDirList = null;

            for (MailDir mailDir:mailDirList) {
                mailDir.closeDir();
            }
        }
    }

    /**
     * The first folder whose filter matches gets the header, added to the open directory at the
     * same index. A null directory list means the folders were not opened, so nothing matches.
     */
    protected boolean filterMatching(MailHeader mailHeader,
                                  List<MailFolder> mailFolderList, List<MailDir> mailDirList) {

        if (null == mailDirList)
            return false;

        for (int ii = 0; ii < mailFolderList.size(); ii++) {
            MailFolder mailFolder = mailFolderList.get(ii);
            boolean isMatching = mailHeader.isMatchToFilter(mailFolder.filter);
            if (isMatching) {
                MailDir mailDir = mailDirList.get(ii);
                mailDir.addEntry(mailHeader);
                return true;
            }
        }
        return false;
    }

    /**
     * Single-mail variant: it needs no open directories because the matching folder stores the
     * MailData itself.
     */
    protected boolean filterMatching(Context context, MailData mailData,
                                  List<MailFolder> mailFolderList) {
        for (int ii = 0; ii < mailFolderList.size(); ii++) {
            MailFolder mailFolder = mailFolderList.get(ii);
            boolean isMatching = mailData.header.isMatchToFilter(mailFolder.filter);
            if (isMatching) {
                mailFolder.addEntry(context, mailData);
                return true;
            }
        }
        return false;
    }

    /**
     * Routes every header of in_mailDir into the receiving folders. Trash headers are routed
     * first, then regular ones, each with the same rules.
     */
    public void saveAllReceivingMails(Context context, MailDir in_mailDir) {

        MailDir inBoxDir = inBox.openFolder(context);
        MailDir spamBoxDir = spamBox.openFolder(context);

        boolean match;

        // Must run before the loops, or recvDirList is null and every header falls through to
        // inBox or spamBox.
        openUserFolders(context, false);

        // When the source directory is in reverse order, both loops walk from the last index down
        // to 0. Otherwise they walk from 0 up, so headers reach the targets in the opposite index
        // order in the two cases.
        if (in_mailDir.isReverseOrder()) {

            for (int ii = in_mailDir.getTrashSize() - 1; ii >= 0; ii--) {
                MailHeader mailHeader = in_mailDir.getTrashHeader(ii);
                match = filterMatching(mailHeader, recvList, recvDirList);
                if (!match) {
                    if (false == mailHeader.isSpamData())
                        inBoxDir.addEntry(mailHeader);
                    else
                        spamBoxDir.addEntry(mailHeader);
                }
            }

            for (int ii = in_mailDir.getSize() - 1; ii >= 0; ii--) {
                MailHeader mailHeader = in_mailDir.getHeader(ii);
                match = filterMatching(mailHeader, recvList, recvDirList);
                if (!match) {
                    if (false == mailHeader.isSpamData())
                        inBoxDir.addEntry(mailHeader);
                    else
                        spamBoxDir.addEntry(mailHeader);
                }
            }
        } else {

            for (int ii = 0; ii < in_mailDir.getTrashSize(); ii++) {
                MailHeader mailHeader = in_mailDir.getTrashHeader(ii);
                match = filterMatching(mailHeader, recvList, recvDirList);
                if (!match) {
                    if (false == mailHeader.isSpamData())
                        inBoxDir.addEntry(mailHeader);
                    else
                        spamBoxDir.addEntry(mailHeader);
                }
            }

            for (int ii = 0; ii < in_mailDir.getSize(); ii++) {
                MailHeader mailHeader = in_mailDir.getHeader(ii);
                match = filterMatching(mailHeader, recvList, recvDirList);
                if (!match) {
                    if (false == mailHeader.isSpamData())
                        inBoxDir.addEntry(mailHeader);
                    else
                        spamBoxDir.addEntry(mailHeader);
                }
            }
        }

        // User folder directories are closed before the fixed ones; all opened directories are
        // closed once routing ends.
        closeUserFolders(false);

        inBoxDir.closeDir();
        spamBoxDir.closeDir();
    }

    /**
     * Same flow as saveAllReceivingMails for sent mail. There is no spam split: unmatched headers
     * go only to outBox, and editBox is never a target.
     */
    public void saveAllSentMails(Context context, MailDir in_mailDir) {

        MailDir outBoxDir = outBox.openFolder(context);

        boolean match;

        openUserFolders(context, true);

        if (in_mailDir.isReverseOrder()) {

            for (int ii=in_mailDir.getTrashSize()-1;ii>=0;ii--) {
                MailHeader mailHeader = in_mailDir.getTrashHeader(ii);
                match = filterMatching(mailHeader, sentList, sentDirList);
                if (!match)
                    outBoxDir.addEntry(mailHeader);
            }

            for (int ii=in_mailDir.getSize()-1;ii>=0;ii--) {
                MailHeader mailHeader = in_mailDir.getHeader(ii);
                match = filterMatching(mailHeader, sentList, sentDirList);
                if (!match)
                    outBoxDir.addEntry(mailHeader);
            }

        } else {

            for (int ii=0;ii<in_mailDir.getTrashSize();ii++) {
                MailHeader mailHeader = in_mailDir.getTrashHeader(ii);
                match = filterMatching(mailHeader, sentList, sentDirList);
                if (!match)
                    outBoxDir.addEntry(mailHeader);
            }

            for (int ii=0;ii<in_mailDir.getSize();ii++) {
                MailHeader mailHeader = in_mailDir.getHeader(ii);
                match = filterMatching(mailHeader, sentList, sentDirList);
                if (!match)
                    outBoxDir.addEntry(mailHeader);
            }
        }

        closeUserFolders(true);

        outBoxDir.closeDir();
    }

    /**
     * Routes one sent mail: the first matching sending folder stores it, otherwise outBox does.
     */
    public void saveSentMail(Context context, MailData in_mailData) {
        MailHeader mailHeader = in_mailData.header;
        boolean match = filterMatching(context, in_mailData, sentList);
        if (!match)
            outBox.addEntry(context, in_mailData);
    }

    /**
     * Builds a new list each call in the order inBox, user folders, spamBox, so editing the result
     * does not change recvList.
     */
    List<MailFolder> receivingFolders() {
        List<MailFolder> mailFolderList = new ArrayList<MailFolder>();
        mailFolderList.add(inBox);
        for (MailFolder mailFolder:recvList) {
            mailFolderList.add(mailFolder);
        }
        mailFolderList.add(spamBox);
        return mailFolderList;
    }

    /**
     * Sending folders start with outBox followed by sentList; editBox is not included.
     */
    List<MailFolder> sentFolders() {
        List<MailFolder> mailFolderList = new ArrayList<MailFolder>();
        mailFolderList.add(outBox);
        for (MailFolder mailFolder:sentList) {
            mailFolderList.add(mailFolder);
        }
        return mailFolderList;
    }

    /**
     * Collects only user folders flagged hidden, receiving ones first, then sending ones.
     */
    List<MailFolder> hiddenFolders() {
        List<MailFolder> mailFolderList = new ArrayList<MailFolder>();

        for (MailFolder mailFolder:recvList) {
            if (mailFolder.hidden)
                mailFolderList.add(mailFolder);
        }

        for (MailFolder mailFolder:sentList) {
            if (mailFolder.hidden)
                mailFolderList.add(mailFolder);
        }

        return mailFolderList;
    }

    /**
     * Reuses a one-element array as an out parameter, and each count call overwrites values[0]
     * before it is added. For example, counts of 2, 0, 1 and 0 for the fixed folders plus 3 for
     * one user folder give 6.
     */
    public int countAllTrashCan(Context context) {
        int sum = 0;

        int[] values = new int[1];

        inBox.count(context, values);
        sum += values[0];

        spamBox.count(context, values);
        sum += values[0];

        editBox.count(context, values);
        sum += values[0];

        outBox.count(context, values);
        sum += values[0];

        for (MailFolder mailFolder:recvList) {
            mailFolder.count(context, values);
            sum += values[0];
        }

        for (MailFolder mailFolder:sentList) {
            mailFolder.count(context, values);
            sum += values[0];
        }
        return sum;
    }

    /**
     * Clears the trash can of the same folders countAllTrashCan counts: the four fixed folders,
     * then every user folder.
     */
    public void emptyAllTrashCan(Context context) {
        inBox.clearTrashCan(context);
        spamBox.clearTrashCan(context);
        editBox.clearTrashCan(context);
        outBox.clearTrashCan(context);

        for (MailFolder mailFolder:recvList) {
            mailFolder.clearTrashCan(context);
        }

        for (MailFolder mailFolder:sentList) {
            mailFolder.clearTrashCan(context);
        }

    }
}
