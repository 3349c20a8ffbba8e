/*
 * Holds one mail as a header and a main body text and converts it to and from XML with Simple XML.
 * Factory methods build new, copied, reply and forwarding mails; each marks the new header
 * tempData. Each builds its body by prepending pieces with insertFirst, so the last call's text
 * ends up first. Saving and closing go through the header's mailStore, and a Bundle carries only
 * the store folder and mail id so the receiver can reopen the same mail through MailStore.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.os.Bundle;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@SuppressWarnings("unused")
@Root
public class MailData {
    /**
     * Both elements are optional in XML, so a parsed mail may have a null header even though the
     * constructor always fills both.
     */
    @Element(required = false)
    MailHeader header;
    @Element(required = false)
    public MailText mainText;

    public MailData() {
        header = new MailHeader();
        mainText = new MailText();
    }
    public static MailData setupNewMail(Context mailCont, MailerSettings s) {
        String signText = s.general.signatureText;
        if (signText == null) signText = "";
        MailData data = new MailData();
        data.header.tempData = true;
        // The body becomes "\r\n" followed by the signature, leaving a blank first line for
        // typing.
        data.mainText = new MailText(signText).insertFirst("\r\n");
        return data;
    }
    public void clear() {
        header.clear();
        mainText.clear();
    }
    /**
     * True only when the header is empty and the body is still exactly the blank line plus the
     * default signature, i.e. unchanged from setupNewMail.
     */
    public boolean isEmpty(String defaultSignText) {
        if (!header.isEmpty()) return false;
        if (!mainText.isEmpty("\r\n" + defaultSignText)) return false;
        return true;
    }
    /**
     * Replacing the body also sets the header's updated flag.
     */
    public void setMainText(MailText newMainText) {
        mainText = newMainText;
        header.updated = true;
    }
    /**
     * Without a store the mail cannot be saved and false is returned.
     */
    public boolean saveData() {
        if (header.mailStore == null) return false;
        return header.mailStore.saveData(this);
    }
    public void closeData() {
        if (header.mailStore == null) return;
        header.mailStore.closeData(header);
    }
    /**
     * Builds fresh address objects with their kind codes, a copied body and copied attachments, so
     * the copy shares no address or text objects with this mail.
     */
    public MailData copyMail(Context cont) {
        MailData newData = new MailData();
        newData.header.setSubject(header.subject);
        // address kinds: 1 = To, 2 = Cc, 3 = Bcc
        for (MailAddress mAddr : header.addrToList) {
            newData.header.addAddrTo(new MailAddress(1, mAddr));
        }
        for (MailAddress mAddr : header.addrCcList) {
            newData.header.addAddrCc(new MailAddress(2, mAddr));
        }
        for (MailAddress mAddr : header.addrBccList) {
            newData.header.addAddrBcc(new MailAddress(3, mAddr));
        }
        newData.mainText = mainText.copy();
        newData.header.copyAttachmentsFrom(cont, header);
        newData.header.tempData = true;
        return newData;
    }
    /**
     * Returns null when there is no From address. Reply-To is used instead of From when it is
     * non-empty; with replyAll, To and Cc entries are added except those exactly equal to the
     * account's own address.
     */
    public MailData setupReplyMail(Context cont, MailerSettings s, boolean replyAll) {
        if (header.addrFrom == null) return null;
        MailServerSettings ms = s.server;
        String signText = s.general.signatureText;
        if (signText == null) signText = "";
        MailData data = new MailData();
        data.header.setSubject("Re: " + header.subject);
        if (header.addrReplyTo.address.length() > 0) {
            data.header.addAddrTo(new MailAddress(1, header.addrReplyTo));
        }
        else {
            data.header.addAddrTo(new MailAddress(1, header.addrFrom));
        }
        if (replyAll) {
            for (MailAddress addr : header.addrToList) {
                if (!addr.address.equals(ms.mailAddress)) {
                    data.header.addAddrTo(addr);
                }
            }
            for (MailAddress addr : header.addrCcList) {
                if (!addr.address.equals(ms.mailAddress)) {
                    data.header.addAddrCc(addr);
                }
            }
        }

        // Resulting body: "\r\n", signature, "\r\n\r\n", then the quoted original, because each
        // insertFirst goes in front of the previous result.
        data.mainText = mainText.quoteLines(header.addrFrom.personal)
                        .insertFirst("\r\n\r\n").insertFirst(signText).insertFirst("\r\n");
        data.header.tempData = true;
        return data;
    }
    /**
     * Like a reply but with no recipients, a "Fw: " subject, a sender/date block above the quote,
     * and the original's attachments copied.
     */
    public MailData setupForwardingMail(Context cont, MailerSettings s) {
        if (header.addrFrom == null) return null;
        String signText = s.general.signatureText;
        if (signText == null) signText = "";
        MailData data = new MailData();
        data.header.setSubject("Fw: " + header.subject);

        String quotePrefix = forwardingInfo();
        data.mainText = mainText.quoteLines(header.addrFrom.personal)
                         .insertFirst(quotePrefix).insertFirst("\r\n\r\n")
                         .insertFirst(signText).insertFirst("\r\n");
        data.header.copyAttachmentsFrom(cont, header);
        data.header.tempData = true;
        return data;
    }

    /**
     * Two quoted lines with the sender and the full date-time, followed by a blank line.
     */
    protected String forwardingInfo() {
        String fromName = header.addrFrom.toString();
        return String.format("> %s\n> %s\n\n", fromName, header.getFullDateTime());
    }
    /**
     * Every member of the group is added as a To recipient.
     */
    public void addGroupAddress(MailGroupInfo groupInfo) {
        for (MailAddress addr : groupInfo.list) {
            header.addAddrTo(addr);
        }
    }
    /**
     * Stores only the folder name and mail id; false when the mail has no store and so cannot be
     * found again.
     */
    public boolean putToBundle(Bundle bundle) {
        if (header.mailStore == null) return false;
        bundle.putString("storeName", header.mailStore.m_folderName);
        bundle.putInt("mailId", header.mailId);
        return true;
    }
    public static MailData getFromBundle(Context context, Bundle bundle) {
        String folder = bundle.getString("storeName");
        // The -1 default marks a missing id, which is rejected together with a missing folder.
        int mailId = bundle.getInt("mailId", -1);
        if (folder == null || mailId < 0) return null;
        MailStore mstore = MailStore.getInstance(context, folder);
        if (mstore == null) return null;
        MailHeader header = mstore.getHeader(mailId);
        return mstore.referOpenedData(header);
    }
    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        try {
            serializer.write(this, writer);
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns null when the XML cannot be parsed; when a header is present, its attachments are
     * checked after loading.
     */
    public static MailData parseString(String xmlStr) {
        MailData mailData = null;
        try {
            Serializer serializer = new Persister();
            StringReader reader = new StringReader(xmlStr);
            mailData = serializer.read(MailData.class, reader);
        } catch (Exception e) {
        }
        if (mailData != null) {
            if (mailData.header != null)
                mailData.header.checkAttachements();
        }
        return mailData;
    }
}
