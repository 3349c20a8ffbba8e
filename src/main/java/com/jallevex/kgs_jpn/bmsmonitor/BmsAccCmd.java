/*
 * Describes one entry of a BmsAccMenu list: nesting level, name, operation keys, command and a
 * status bit field. All are required XML attributes when the menu is serialized.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.simpleframework.xml.Attribute;

// BMS Edit SubElem
public class BmsAccCmd {
    @Attribute
    public int level;               // Parent Item Level

    @Attribute
    public String name;            // Name

    @Attribute
    public String oper;             // Keys for direct Operation(name+oper)

    @Attribute
    public String cmd;              // Command string

    /**
     * Bits are set and cleared by BmsAccMenu's setChecked, setUnchecked and setGrayed.
     */
    @Attribute
    public int stat;

    public BmsAccCmd() {
        name = "";
        oper = "";
        cmd = "";
    }

    public BmsAccCmd(int alevel, String newName, String newOper, String newCmd) {
        level = alevel;
        name = newName;
        oper = newOper;
        cmd = newCmd;
    }
}
