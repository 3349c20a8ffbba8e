/*
 * Stores user labels for accessibility view ids written as "package:rest", and keeps one package's
 * labels in memory at a time. Each lookup or change splits the id at its first colon. When that
 * package differs from the cached one, it reloads the map from the package's NodeLabels data file,
 * and each change rewrites that whole file. Import and export use CRLF text: a header line naming
 * the package, then key-tab-label lines.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeLabel {

    /**
     * Created on the first getInstance call with a non-null context; a null context before that
     * yields null.
     */
    protected static NodeLabel m_instance = null;

    protected Context m_context;
    protected String m_packageName;
    protected Map<String, String> m_map;


    public static NodeLabel getInstance(Context context) {
        if (m_instance == null && context != null) {
            m_instance = new NodeLabel(context);
        }
        return m_instance;
    }

    public NodeLabel(Context context) {
        m_context = context;
        m_packageName = "";
        m_map = new HashMap<>();
    }

    public void clear() {
        m_map.clear();
        m_packageName = "";
    }

    public boolean isRegistered(String fullId) {
        // Limit 2 splits only at the first colon: "com.app:id/ok" gives package "com.app" and key
        // "id/ok". An id with no colon is never registered.
        String [] parts = fullId.split(":", 2);
        if (parts.length < 2)
            return false;
        if (!parts[0].equals(m_packageName))
            load(parts[0]);
        return m_map.containsKey(parts[1]);
    }

    public void setLabel(String fullId, String label) {
        String [] parts = fullId.split(":", 2);
        if (parts.length < 2)
            return;
        if (!parts[0].equals(m_packageName))
            load(parts[0]);
        m_map.put(parts[1], label);
        save();
    }

    public void removeLabel(String fullId) {
        String [] parts = fullId.split(":", 2);
        if (parts.length < 2)
            return;
        if (!parts[0].equals(m_packageName))
            load(parts[0]);
        if (m_map.containsKey(parts[1])) {
            m_map.remove(parts[1]);
            save();
        }
    }

    public String getLabel(String fullId) {
        String [] parts = fullId.split(":", 2);
        if (parts.length < 2)
            return null;
        if (!parts[0].equals(m_packageName))
            load(parts[0]);
        Set<String> keys = m_map.keySet();
        for (String key : keys) {
            if (key.equals(parts[1]))
                return m_map.get(key);
        }
        return null;
    }

    public String getLabelDefault(String fullId) {
        String label = getLabel(fullId);
        if (label != null) {
            return label;
        }
        return getResourceId(fullId);
    }

    /**
     * Prefers the text after ":id/", else the text after the first colon: "com.app:id/ok" gives
     * "ok", "com.app:ok" gives "ok", and "ok" gives an empty string.
     */
    public String getResourceId(String fullId) {
        String [] parts = fullId.split(":id/", 2);
        if (parts.length == 2) {
            return parts[1];
        }
        else {
            parts = fullId.split(":", 2);
            if (parts.length == 2)
                return parts[1];
            else
                return "";
        }
    }


    protected boolean load(String packageName) {
        // The cache switches to the new package before reading, so an unavailable file leaves that
        // package with no labels instead of keeping the old ones.
        m_map.clear();
        m_packageName = packageName;

        DataIOUtil dataIo = new DataIOUtil(m_context, false);
        File file = dataIo.setDataFile("Access", "NodeLabels", m_packageName);
        if (file == null)
            return false;

        List<String> list = dataIo.loadStringList(file);
        for (String str : list) {
            // Lines without a tab are skipped; a label may itself contain tabs, since only the
            // first tab splits.
            String [] datas = str.split("\t", 2);
            if (datas.length == 2) {
                m_map.put(datas[0], datas[1]);
            }
        }
        return true;
    }

    protected void save() {
        List<String> list = new ArrayList<>();
        for (String key : m_map.keySet()) {
            String s = String.format("%s\t%s", key, m_map.get(key));
            list.add(s);
        }

        DataIOUtil dataIo = new DataIOUtil(m_context, false);
        File file = dataIo.setDataFile("Access", "NodeLabels", m_packageName);
        if (file != null)
            dataIo.saveStringList(file, list);
    }

    /**
     * Returns the number of label lines taken in, or -1 for null input, -2 for a bad header or
     * empty package name, and -3 when no data file is available.
     */
    protected int importData(String data) {
        if (data == null)
            return -1;

        String [] lines = data.split("\r\n", 0);
        if (lines == null || lines.length <= 1 || !lines[0].startsWith("NodeLabels for package ")) {
            return -2;
        }

        // 23 is the length of the "NodeLabels for package " prefix.
        String pkgName = lines[0].substring(23);
        if (pkgName.length() == 0)
            return -2;

        boolean bCurrentData = pkgName.equals(m_packageName);

        DataIOUtil dataIO = new DataIOUtil(m_context, false);
        File file = dataIO.setDataFile("Access", "NodeLabels", pkgName);
        // Imported lines are appended to the stored ones, so a key can occur twice in the file; on
        // load, the later line wins.
        List<String> list = dataIO.loadStringList(file);
        if (list == null)
            list = new ArrayList<String>();

        int count = 0;
        for (int i = 1; i < lines.length; i++) {
            String [] datas = lines[i].split("\t", 2);
            if (datas.length == 2) {
                list.add(lines[i]);
                // When the imported package is the cached one, the in-memory map is updated too,
                // so lookups see the new labels without a reload.
                if (bCurrentData) {
                    m_map.put(datas[0], datas[1]);
                }
                ++count;
            }
        }

        if (file != null)
            dataIO.saveStringList(file, list);
        else
            return -3;
        return count;
    }

    /**
     * Returns null when no package is cached or it has no labels; otherwise the text is in the
     * format importData reads.
     */
    protected String exportData() {
        if (m_packageName.length() == 0 || m_map.size() == 0)
            return null;

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("NodeLabels for package %s\r\n", m_packageName));

        for (String key : m_map.keySet()) {
            String value = m_map.get(key);
            builder.append(String.format("%s\t%s\r\n", key, value));
        }
        return builder.toString();
    }
}
