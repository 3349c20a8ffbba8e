/*
 * Describes one column of a settings definition: its title, expression, name, value type, default
 * value and input type, each read from an optional XML attribute by the Simple XML framework.
 * defaultEntry turns a column into a concrete sub-item that holds the column's default value.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import org.simpleframework.xml.Attribute;

public class AppSettingColumn {
    @Attribute(required = false)
    public String entryTitle;
    @Attribute(required = false)
    public String entryExpression;
    @Attribute(required = false)
    public String entryName;
    @Attribute(required = false)
    public String entryType;
    @Attribute(required = false)
    public String entryDefaultValue;
    @Attribute(required = false)
    public String entryInputType;

    /**
     * No-arg constructor used by the XML reader. Every field starts as an empty string, so any
     * attribute missing from the XML leaves an empty string rather than null.
     */
    public AppSettingColumn() {
        entryTitle = new String();
        entryExpression = new String();
        entryName = new String();
        entryType = new String();
        entryDefaultValue = new String();
        entryInputType = new String();
    }

    public AppSettingColumn(String i_entryTitle, String i_entryExpression,String i_entryName, String i_entryType, String i_entryDefaultValue, String i_entryInputType) {
        entryTitle = i_entryTitle;
        entryExpression = i_entryExpression;
        entryName = i_entryName;
        entryType = i_entryType;
        entryDefaultValue = i_entryDefaultValue;
        entryInputType = i_entryInputType;
    }

    /**
     * The new sub-item takes entryDefaultValue as its value. Its display text is derived from
     * entryType through AppSettingValueType.
     */
    public AppSettingSubItem defaultEntry(Context context) {
        return new AppSettingSubItem(context, entryName, entryType, entryDefaultValue, entryInputType);
    }
}
