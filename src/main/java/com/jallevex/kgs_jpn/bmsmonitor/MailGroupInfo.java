/*
 * Describes a named group of mail addresses and finds the messages exchanged with its members.
 * Sent headers match on any To or Cc address and received headers on the From address. openGroup
 * gathers matching headers from all folders except spam into a new MailDir sorted by registration
 * time. copyGroupMails copies matches from one directory to another.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class MailGroupInfo {

    @Attribute(required = false)
    public String name;

    @ElementList(required = false)
    public List<MailAddress> list;

    /**
     * Not annotated, so it is not stored. With the default true, openGroup sorts the larger
     * registTime first: times 100 and 200 give result -100, negated to 100, so the entry with 200
     * comes first.
     */
    protected boolean m_reverseOrder = true;

    {
        name = "";
        list = new ArrayList<MailAddress>();

    }

    public MailGroupInfo() {
    }

    public MailGroupInfo(String newName) {
        name = newName;
        list = new ArrayList<MailAddress>();
    }

    public void clearMember() {
        list.clear();
    }

    public void addMember(MailAddress mailAddress) {
        list.add(mailAddress);
    }

    /**
     * Uses the first member's display name; an empty group yields "".
     */
    public String dispName() {
        if (list.size() > 0)
            return list.get(0).dispName();
        return "";
    }

    public boolean hasMember() {
        if (list.size() > 0)
            return true;
        return false;
    }

    /**
     * Compares address strings exactly, so differences in letter case count as different
     * addresses.
     */
    public boolean isMemberAddress(MailAddress mailAddress) {
        for (MailAddress mA:list) {
            if (mA.address.equals(mailAddress.address))
                return true;
        }
        return false;
    }

    public boolean isMemberAddress(String anotherAddress) {
        for (MailAddress mA:list) {
            if (mA.address.equals(anotherAddress))
                return true;
        }
        return false;
    }

    /**
     * For sent mail any To or Cc member makes a match; for received mail only addrFrom is checked.
     */
    public boolean isMemberAddress(MailHeader mailHeader) {
        if (mailHeader.isSendingMail) {
            for (MailAddress mailAddress:mailHeader.addrToList) {
                if (this.isMemberAddress(mailAddress))
                    return true;
            }
            for (MailAddress mailAddress:mailHeader.addrCcList) {
                if (this.isMemberAddress(mailAddress))
                    return true;
            }
        } else {
            return isMemberAddress(mailHeader.addrFrom);
        }
        return false;
    }

    /**
     * Scans the receiving folders except spamBox, then the sending folders, then the directory
     * named "EditBox", opening and closing each in turn and adding member headers. The result is
     * then refreshed, sorted by registTime and renumbered. Headers that cannot be read (null) are
     * skipped.
     */
    public MailDir openGroup(Context context, MailFolders mailFolders) {

        MailDir mailDir = new MailDir(context, m_reverseOrder);

        MailDir toTmpDir;

        List<MailFolder> mailFolderList = mailFolders.receivingFolders();
        for (MailFolder mailFolder:mailFolderList) {
            if (mailFolder == mailFolders.spamBox)
                continue;

            toTmpDir = MailDir.openDir(context, mailFolder.mailFolderName());
            for (MailRef mailRef:toTmpDir.all()) {
                MailHeader mailHeader = toTmpDir.getHeader(mailRef);
                if (null != mailHeader && isMemberAddress(mailHeader))
                    mailDir.addEntry(mailHeader);
            }
            toTmpDir.closeDir();
        }

        mailFolderList = mailFolders.sentFolders();
        for (MailFolder mailFolder:mailFolderList) {
            toTmpDir = MailDir.openDir(context, mailFolder.mailFolderName());
            for (MailRef mailRef:toTmpDir.all()) {
                MailHeader mailHeader = toTmpDir.getHeader(mailRef);
                if (null != mailHeader && isMemberAddress(mailHeader))
                    mailDir.addEntry(mailHeader);
            }
            toTmpDir.closeDir();
        }

        toTmpDir = MailDir.openDir(context, "EditBox");
        for (MailRef mailRef:toTmpDir.all()) {
            MailHeader mailHeader = toTmpDir.getHeader(mailRef);
            if (null != mailHeader && isMemberAddress(mailHeader))
                mailDir.addEntry(mailHeader);
        }
        toTmpDir.closeDir();

        mailDir.refresh();

        Comparator<MailRef> comparator = new Comparator<MailRef>() {
            public int compare(MailRef mailRef1, MailRef mailRef2) {
                long result = mailRef1.header.registTime - mailRef2.header.registTime;
                if (m_reverseOrder)
                    result = -result;
                if (result < 0L)
                    return -1;
                if (result > 0L)
                    return 1;
                return 0;
            }
        };

        // Sorting happens after refresh, and resetMailNumbers follows so numbering reflects the
        // sorted order.
        Collections.sort(mailDir.m_list, comparator);

        mailDir.resetMailNumbers();
        return mailDir;
    }

    /**
     * Walks fm in the direction its order flag says, copying member headers into tm, and returns
     * how many it copied; unreadable headers are skipped.
     */
    public int copyGroupMails(MailDir fm, MailDir tm) {

        MailHeader mailHeader;
        int copied = 0;

        if (fm.isReverseOrder()) {

            for (int ii = fm.m_list.size()-1; ii >= 0; ii--) {
                mailHeader = fm.getHeader(fm.m_list.get(ii));
                if (null == mailHeader)
                    continue;

                if (isMemberAddress(mailHeader)) {
                    tm.addEntry(mailHeader);
                    copied++;
                }
            }
        } else {

            for (int ii = 0; ii < fm.m_list.size(); ii++) {
                mailHeader = fm.getHeader(fm.m_list.get(ii));
                if (null == mailHeader)
                    continue;

                if (isMemberAddress(mailHeader)) {
                    tm.addEntry(mailHeader);
                    copied++;
                }
            }
        }

        return copied;
    }
}
