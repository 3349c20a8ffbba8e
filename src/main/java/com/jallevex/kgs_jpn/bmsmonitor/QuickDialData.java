/*
 * Holds the quick-dial entries as a list that Simple XML serialises through @ElementList. Entries
 * are found by name, and a lookup creates and adds any entry that does not exist, so each name
 * maps to one entry.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class QuickDialData {
    @ElementList
    public List<DialData> list = new ArrayList<>();

    public QuickDialData() {
    }

    public void setDefaultData() {
    }

    /**
     * Never returns null: an unknown name appends a new DialData, so even a read-only lookup grows
     * the list.
     */
    public DialData getData(String name) {
        for (DialData dialData: list) {
            if (dialData.name.equals(name)) {
                return dialData;
            }
        }

        DialData dialData = new DialData(name);
        list.add(dialData);
        return dialData;
    }

    /**
     * A null title or phone leaves the existing value unchanged, so a caller can update a single
     * field.
     */
    public DialData setData(String name, String title, String phone) {
        DialData dialData = getData(name);
        if (title != null) {
            dialData.title = title;
        }
        if (phone != null) {
            dialData.dialNumber = phone;
        }
        return dialData;
    }
}
