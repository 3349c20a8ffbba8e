/*
 * Holds one stored setting as XML attributes: name, type, raw value, a cached display form and an
 * optional input type. The display form is recomputed from the type through AppSettingValueType
 * whenever the value is set by the constructor or setValue; setType does not recompute it.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import org.simpleframework.xml.Attribute;

public class AppSettingSubItem {
    /**
     * These four attributes lack required=false, so each must appear in the XML or the whole
     * record fails to parse.
     */
    @Attribute
    protected String name;
    @Attribute
    protected String type;
    @Attribute
    protected String value;
    @Attribute
    protected String displayValue;
    @Attribute(required = false)
    protected String inputType;

    /**
     * Empty defaults for the XML reader.
     */
    public AppSettingSubItem() {
        name = new String();
        type = new String();
        value = new String();
        displayValue = new String();
        inputType = new String();
    }

    public AppSettingSubItem(Context context, String i_name, String i_type, String i_value, String i_inputType) {
        name = i_name;
        type = i_type;
        value = i_value;
        displayValue = AppSettingValueType.makeDisplayValue(context,i_type,i_value);
        inputType = i_inputType;
    }

    public String getName(){
        return name;
    }

    public String setName(String newName){
        name = newName;
        return name;
    }

    public String getType(){
        return type;
    }

    public String setType(String newType){
        type = newType;
        return type;
    }

    public String getValue(){
        return value;
    }

    /**
     * Updates the raw value and refreshes the display text using the current type, then returns
     * the raw value.
     */
    public String setValue(Context context, String newValue){
        value = newValue;
        displayValue = AppSettingValueType.makeDisplayValue(context,type,newValue);
        return value;
    }

    public String getDisplayValue(){
        return displayValue;
    }

    /**
     * Converts a null input type to an empty string for callers.
     */
    public String getInputType(){
        return (inputType == null)?"":inputType;
    }
}
