/*
 * Groups the general, server, folder and group mail settings under one Simple XML root, each as an
 * optional element. An element absent from the XML keeps the default-constructed object from its
 * field initializer. checkData asks each section to confirm its data, defaultSettings fills every
 * section with defaults, and toString and parseString convert to and from XML.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringReader;
import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

// Mailer系設定データ
@Root
public class MailerSettings {
    @Element(required=false)
    public MailGeneralSettings general = new MailGeneralSettings();

    @Element(required=false)
    public MailServerSettings server = new MailServerSettings();

    @Element(required=false)
    public MailFolders folders = new MailFolders();

    @Element(required=false)
    public MailGroups groups = new MailGroups();

    public void checkData() {
        general.confirmData();
        server.confirmData();
        folders.confirmData();
        groups.confirmData();
    }

    /**
     * Unlike the plain constructor, also runs setDefaultData on each of the four sections.
     */
    static public MailerSettings defaultSettings() {
        MailerSettings mailerSettings = new MailerSettings();
        mailerSettings.general.setDefaultData();
        mailerSettings.server.setDefaultData();
        mailerSettings.folders.setDefaultData();
        mailerSettings.groups.setDefaultData();
        return mailerSettings;
    }

    /**
     * Any serialization error is swallowed, and the method returns null instead of XML.
     */
    @Override
    public String toString() {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        String xmlString = null;
        try {
            serializer.write(this, writer);
            xmlString = writer.toString();
        } catch (Exception e) {
        }

        return xmlString;
    }

    /**
     * Malformed XML, or a null string (StringReader throws on null), is caught, and the method
     * returns null.
     */
    static public MailerSettings parseString(String xmlString) {
        MailerSettings mailerSettings = null;
        try {
            Serializer serializer = new Persister();
            StringReader reader = new StringReader(xmlString);
            mailerSettings = serializer.read(MailerSettings.class, reader);
        } catch (Exception e) {
        }
        return mailerSettings;
    }
}
