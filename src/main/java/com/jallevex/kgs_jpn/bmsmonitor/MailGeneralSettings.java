/*
 * Holds general mail settings, stored as XML attributes plus a signature element. The defaults are
 * 60 for both timeouts, spam masking on, and an empty signature; confirmData and setDefaultData
 * change nothing.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class MailGeneralSettings {

    @Attribute
    public boolean maskSpamMessages;

    @Attribute(required = false)
    public int confirmOnDeleteMessage;

    @Attribute
    public int sendingTimeout = 60;

    @Attribute
    public int receivingTimeout = 60;

    /**
     * Passed to each message's getSummary when MailFolderListUI builds its rows.
     */
    @Attribute(required = false)
    public int summaryFields = 1;

    @Element(required = false)
    public String signatureText;

    {
        maskSpamMessages = true;
        signatureText = "";
    }

    public MailGeneralSettings() {
    }

    public void confirmData() {
    }

    public void setDefaultData() {
    }
}
