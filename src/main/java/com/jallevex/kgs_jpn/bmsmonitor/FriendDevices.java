/*
 * Keeps the registered peer devices as "mac<TAB>name" lines in a ProtectedFileIoUtil file named
 * "FriendDevices". The list loads once in the constructor, and every change is saved right away.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FriendDevices {
    Context m_context;
    protected List<String> m_registered;

    public FriendDevices(Context c) {
        m_context = c;
        load();
    }

    public boolean isRegistered(String macAddr) {
        if (m_registered == null) {
            return false;
        }
        for(String r : m_registered) {
            // The limit of 2 keeps any tabs inside the name in a[1]; lines without a tab are
            // skipped.
            String[] a = r.split("\t", 2);
            if (a.length != 2) {
                continue;
            }
            if (a[0].equals(macAddr)) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        return m_registered.size();
    }

    /**
     * Registering a MAC that is already listed returns true without changing the stored name.
     */
    public boolean register(String macAddr, String name) {
        if (m_registered == null) {
            return false;
        }
        if (isRegistered(macAddr)) {
            return true; // 登録済み
        }
        if (name == null || name.length() == 0) {
            name = "Unknown";
        }
        m_registered.add(String.format("%s\t%s", macAddr, name));
        save();
        return true;
    }

    public void unregister(String macAddr) {
        if (m_registered == null) {
            return;
        }
        for(String r : m_registered) {
            String[] a = r.split("\t", 2);
            if (a.length != 2) {
                continue;
            }
            if (a[0].equals(macAddr)) {
                // Leaving the loop right after remove avoids the ConcurrentModificationException
                // the for-each iterator would throw on its next step; only the first matching
                // entry is removed.
                m_registered.remove(r);
                save();
                break;
            }
        }
    }

    public void unregisterAll() {
        m_registered.clear();
        save();
    }

    protected void load() {
        // A fresh list is created before loading, so after load it holds only what the file
        // supplied.
        m_registered = new ArrayList<String>();
        ProtectedFileIoUtil u = new ProtectedFileIoUtil(m_context);
        u.loadStringList("FriendDevices", m_registered);
    }

    protected void save() {
        if (m_registered == null) {
            return;
        }
        ProtectedFileIoUtil u = new ProtectedFileIoUtil(m_context);
        u.saveStringList("FriendDevices", m_registered);
    }
}
