/*
 * Describes an app shortcut as XML attributes: a label, the target package and an optional class,
 * a key code with modifier bits, and an optional alias. shortcutName renders the alias and key
 * combination for display, and getPackageClassInfo passes the package/class pair on as a
 * PackageClassInfo.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

public class AppShortcutInfo {
    @Attribute
    String label = "";
    @Attribute
    String packageName = "";
    @Attribute(required = false)
    String className = null;
    @Attribute
    int key;
    @Attribute
    int mods;
    @Attribute(required = false)
    String alias = "";

    public AppShortcutInfo() {
        // nop
    }

    /**
     * Key-combination form; alias keeps its empty default.
     */
    public AppShortcutInfo(String labelTxt, String packageTxt, String classTxt, int key_ival, int modifiers) {
        label = labelTxt;
        packageName = packageTxt;
        className = classTxt;
        key = key_ival;
        mods = modifiers;
    }

    /**
     * Alias form; key and mods stay 0, so shortcutName shows only the alias.
     */
    public AppShortcutInfo(String labelTxt, String packageTxt, String classTxt, String aliasTxt) {
        label = labelTxt;
        packageName = packageTxt;
        className = classTxt;
        alias = aliasTxt;
    }

    public void setShortcut(int key_ival, int modifiers){
        key = key_ival;
        mods = modifiers;
    }

    public void setAlias(String aliasTxt){
        alias = aliasTxt;
    }

    /**
     * Builds text such as "(alias, Alt+Ctrl+K)". Keys outside digits and capital letters are left
     * out, but modifiers still print. For example, mods=3 and key='A' with no alias give
     * "(Alt+Ctrl+A)", while mods=2 with key 0 gives "(Ctrl+)".
     */
    String shortcutName() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        if ( alias.length() > 0  ) { sb.append(String.format("%s, ", alias)); }
        // mods: bit 1 = Alt, bit 2 = Ctrl
        if ( (mods & 1) != 0 ) { sb.append("Alt+"); }
        if ( (mods & 2) != 0 ) { sb.append("Ctrl+"); }
        // key holds a character code ('0'-'9' or 'A'-'Z')
        if ( ('0' <= key) && (key <= '9') ) {
            sb.append( (char)key );
        } else if ( ('A' <= key) && (key <= 'Z') ) {
            sb.append( (char)key );
        }
        sb.append(")");
        // A length of 2 means only "()" was written, so nothing is shown.
        if ( sb.length() <= 2 ) { return ""; }
        return sb.toString();
    }

    public PackageClassInfo getPackageClassInfo(){
        return new PackageClassInfo(packageName, className);
    }
}
