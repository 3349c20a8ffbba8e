package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Definition of one kind of settings record, read from assets/settings: where the records are
 * stored (appName/dataName), the window title, the column shown in lists, and the columns.
 */
@Root(name="DefineAppSettings", strict=false)
public class DefineAppSettings {
    /**
     * Every attribute is optional and may be null after load; strict=false lets the XML hold
     * elements and attributes this class does not declare.
     */
    @Attribute(required=false)
    public String appName;
    @Attribute(required=false)
    public String dataName;
    @Attribute(required=false)
    public String dataTitle;
    @Attribute(required=false)
    public String mainColumnName;
    @ElementList(inline=true, entry="column", required=false)
    public List<AppSettingColumn> list = new ArrayList<AppSettingColumn>();

    // 読み込んだ定義ファイル名（保存しない）
    public String m_defFileName;

    /**
     * Returns null when the asset is missing or cannot be parsed.
     */
    public static DefineAppSettings load(Context context, String defFileName) {
        try {
            // The name is relative to assets/settings; for example, ContactSettings.xml is read
            // from settings/ContactSettings.xml.
            String xml = new ReadFromAssets(context).readText("settings/" + defFileName);
            Serializer serializer = new Persister();
            DefineAppSettings def = serializer.read(DefineAppSettings.class, new StringReader(xml));
            def.m_defFileName = defFileName;
            return def;
        } catch (Exception e) {
            return null;
        }
    }

    public AppSettingColumn findColumn(String entryName) {
        for (AppSettingColumn column : list) {
            // This returns the first column with an exactly equal entryName; a null argument
            // matches nothing.
            if (column.entryName.equals(entryName)) {
                return column;
            }
        }
        return null;
    }

    // 全カラムの既定値でデータを作る
    public AppSettingData defaultEntries(Context context, String itemKey) {
        // The data gets one default entry per column, in column order; with no columns it is
        // empty.
        AppSettingData data = new AppSettingData(itemKey, null);
        for (AppSettingColumn column : list) {
            data.add(column.defaultEntry(context));
        }
        return data;
    }
}
