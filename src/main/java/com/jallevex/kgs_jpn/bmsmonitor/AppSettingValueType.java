/*
 * Converts a raw setting value into the text shown to the user, chosen by the type name. Passwords
 * are masked, Boolean, PhoneTypes and EmailTypes values become localized labels through the
 * Context, and any other type passes through unchanged.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

public class AppSettingValueType {
    public static String makeDisplayValue(Context context, String type, String value){
        // One asterisk per character, so a 6-character password shows as "******".
        if ( type.equals("Password") ) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < value.length(); ++i ){
                sb.append("*");
            }
            return sb.toString();
        } else if ( type.equals("Boolean") ) {
            // Without a Context no resources can be read, so the raw value is returned; the list
            // types below do the same.
            if ( context != null ){
                return context.getText(value.equals("true")?R.string.boolean_true_value:R.string.boolean_false_value).toString();
            } else {
                return value;
            }
        } else if ( type.equals("PhoneTypes")) {
            if ( context != null ){
                // An empty value maps to 0; any other text must be an integer, or parseInt throws.
                int ival = (value.length() > 0)?Integer.parseInt(value):0;
                return (new PhoneTypes(context)).getValueName(ival);
            } else {
                return value;
            }
        } else if ( type.equals("EmailTypes")) {
            if ( context != null ){
                int ival = (value.length() > 0)?Integer.parseInt(value):0;
                return (new EmailTypes(context)).getValueName(ival);
            } else {
                return value;
            }
        } else {
            return value;
        }
    }
}
