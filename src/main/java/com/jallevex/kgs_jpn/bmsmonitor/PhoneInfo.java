package com.jallevex.kgs_jpn.bmsmonitor;

/**
 * One phone number of a contact; type is a ContactsContract Phone.TYPE_* value, 0 when unset.
 */
public class PhoneInfo {
    public String number;
    /**
     * 0 matches PhoneTypes.DEFAULT_VALUE, which shows as the undefined name.
     */
    public int type;
    public String label;

    public PhoneInfo() {
        // The number is never null, because callers test its length.
        number = "";
        type = 0;
        label = "";
    }
}
