package com.jallevex.kgs_jpn.bmsmonitor;

/**
 * One e-mail address of a contact; type is a ContactsContract Email.TYPE_* value, 0 when unset.
 */
public class EmailInfo {
    public String address;
    public int type;
    public String label;

    public EmailInfo() {
        // The address is never null, because callers test its length.
        address = "";
        type = 0;
        // label starts empty; copySettings sets it from the type.
        label = "";
    }
}
