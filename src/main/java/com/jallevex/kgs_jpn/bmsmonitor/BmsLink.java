/*
 * Builds the XML message that ties an owner object to a dialog, menu or key-request set. objId
 * comes from the constructor's object and ownerId from setOwner, both through BmsHashCode. Each
 * child element is optional and left out while null. toString serializes the object with Simple
 * XML and returns null on failure.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.io.StringWriter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root
public class BmsLink {
    @Attribute
    public String cmd;
    @Attribute
    public int objId;
    /**
     * Stays 0 unless setOwner runs or a caller assigns it directly, as BmsListBoxHandler does with
     * -1.
     */
    @Attribute
    public int ownerId;

    @Element(required=false)
    public BmsDlg bmsDlg;
    @Element(required=false)
    public BmsMenu bmsMenu;
    @Element(required=false)
    public BmsUiReq bmsUiReq;

    /**
     * Has no setter and is package-private, but Simple XML still writes it because it reads
     * annotated fields whatever their visibility.
     */
    @Element(required=false)
    BmsHelpInfo bmsHelpInfo;

    public BmsLink(String cmd, Object owner) {
        this.cmd = cmd;
        this.objId = BmsHashCode.get(owner);
    }
    public void setOwner(Object owner) {
        this.ownerId = BmsHashCode.get(owner);
    }

    public void setDlg(BmsDlg dlg) {
        this.bmsDlg = dlg;
    }
    public void setMenu(BmsMenu menu) {
        this.bmsMenu = menu;
    }

    /**
     * The BmsUiReq container is created on first use, so repeated calls add to the same request.
     */
    public void addKeyReq(BmsKeyReq keyReq) {
        if (bmsUiReq == null)
            bmsUiReq = new BmsUiReq();
        bmsUiReq.addKeyReq(keyReq);
    }

    public void addKeyReq(BmsKeyReq keyReq[]) {
        // A null array adds nothing and, unlike the single-item overload, does not create
        // bmsUiReq.
        if (keyReq == null)
            return;
        if (bmsUiReq == null)
            bmsUiReq = new BmsUiReq();
        bmsUiReq.addKeyReq(keyReq);
    }

    /**
     * Uses a new Persister on each call; an exception is swallowed and null is returned.
     */
    @Override
    public String toString() {
        String xml = null;

        Serializer serializer = new Persister();

        StringWriter writer = new StringWriter();
        try {
            serializer.write(this, writer);
            xml = writer.toString();
        } catch (Exception e) {
        }
        return xml;
    }
}
