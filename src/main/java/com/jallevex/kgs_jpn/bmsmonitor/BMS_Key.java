/*
 * Maps key and modifier names, given as text, to the integer codes this program uses for keys.
 * Named keys are int constants. getBmsKeyCode turns one name into its code, and getBmsModKeys
 * turns a '|'-joined list of modifier names into a bit mask. BmKeyEvent fills its key and mods
 * fields from the same constants when it translates Android key events, so parsed names and
 * converted events share one numbering.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

// キー定義
public class BMS_Key {
    /**
     * Only non-character keys get constants here; letters and digits are reached through the
     * single-character fallback in getBmsKeyCode.
     */
    public final static int VK_BACK	= 0x08;
    public final static int VK_TAB	= 0x09;
    public final static int VK_RETURN	= 0x0D;
    public final static int VK_ESCAPE	= 0x1B;
    public final static int VK_SPACE	= 0x20;
    public final static int VK_PRIOR	= 0x21;
    public final static int VK_NEXT	= 0x22;
    public final static int VK_END	= 0x23;
    public final static int VK_HOME	= 0x24;
    public final static int VK_LEFT	= 0x25;
    public final static int VK_UP	= 0x26;
    public final static int VK_RIGHT	= 0x27;
    public final static int VK_DOWN	= 0x28;
    public final static int VK_INSERT	= 0x2D;
    public final static int VK_DELETE	= 0x2E;
    public final static int VK_HELP	= 0x2F;
    public final static int VK_F1	= 0x70;
    public final static int VK_F2	= 0x71;
    public final static int VK_F3	= 0x72;
    public final static int VK_F4	= 0x73;
    public final static int VK_F5	= 0x74;
    public final static int VK_F6	= 0x75;
    public final static int VK_F7	= 0x76;
    public final static int VK_F8	= 0x77;
    public final static int VK_F9	= 0x78;
    public final static int VK_F10	= 0x79;
    public final static int VK_F11	= 0x7A;
    public final static int VK_F12	= 0x7B;
    public final static int VK_F13	= 0x7C;
    public final static int VK_F14	= 0x7D;
    public final static int VK_F15	= 0x7E;
    public final static int VK_F16	= 0x7F;
    public final static int VK_F17	= 0x80;
    public final static int VK_F18	= 0x81;
    public final static int VK_F19	= 0x82;
    public final static int VK_F20	= 0x83;
    public final static int VK_F21	= 0x84;
    public final static int VK_F22	= 0x85;
    public final static int VK_F23	= 0x86;
    public final static int VK_F24	= 0x87;
    public final static int VK_VOLUME_MUTE	= 0xAD;
    public final static int VK_VOLUME_DOWN	= 0xAE;
    public final static int VK_VOLUME_UP	= 0xAF;
    // JIS
    public final static int VK_SEMICOLON	= 0xBA;
    public final static int VK_EQUAL		= 0xBB;
    public final static int VK_COMMA		= 0xBC;
    public final static int VK_HYPHEN		= 0xBD;
    public final static int VK_PERIOD		= 0xBE;
    public final static int VK_SLASH		= 0xBF;
    public final static int VK_BACKQUOTE	= 0xC0;
    public final static int VK_LEFT_BRACKET	= 0xDB;
    public final static int VK_BACKSLASH	= 0xDC;
    public final static int VK_RIGHT_BRACKET	= 0xDD;
    public final static int VK_COLON		= 0xDE;
    public final static int VK_UNDER		= 0xE2;

    // ModKeys
    public final static int MOD_ALT	= 0x0001;
    public final static int MOD_CONTROL	= 0x0002;
    public final static int MOD_SHIFT	= 0x0004;
    public final static int MOD_WIN	= 0x0008;

    /**
     * Compares keyName against each listed name in turn, case-sensitively, and returns the first
     * match; "VK_NONE" gives 0. keyName must not be null, since equals is called on it.
     */
    static public int getBmsKeyCode(String keyName) {
        if (keyName.equals("VK_NONE"))			return 0;
        if (keyName.equals("VK_BACK"))			return VK_BACK;
        if (keyName.equals("VK_TAB"))			return VK_TAB;
        if (keyName.equals("VK_RETURN"))		return VK_RETURN;
        if (keyName.equals("VK_ESCAPE"))		return VK_ESCAPE;
        if (keyName.equals("VK_SPACE"))			return VK_SPACE;
        if (keyName.equals("VK_PRIOR"))			return VK_PRIOR;
        if (keyName.equals("VK_NEXT"))			return VK_NEXT;
        if (keyName.equals("VK_END"))			return VK_END;
        if (keyName.equals("VK_HOME"))			return VK_HOME;
        if (keyName.equals("VK_LEFT"))			return VK_LEFT;
        if (keyName.equals("VK_UP"))			return VK_UP;
        if (keyName.equals("VK_RIGHT"))		    return VK_RIGHT;
        if (keyName.equals("VK_DOWN"))			return VK_DOWN;
        if (keyName.equals("VK_INSERT"))		return VK_INSERT;
        if (keyName.equals("VK_DELETE"))		return VK_DELETE;
        if (keyName.equals("VK_HELP"))			return VK_HELP;
        if (keyName.equals("VK_F1"))			return VK_F1;
        if (keyName.equals("VK_F2"))			return VK_F2;
        if (keyName.equals("VK_F3"))			return VK_F3;
        if (keyName.equals("VK_F4"))			return VK_F4;
        if (keyName.equals("VK_F5"))			return VK_F5;
        if (keyName.equals("VK_F6"))			return VK_F6;
        if (keyName.equals("VK_F7"))			return VK_F7;
        if (keyName.equals("VK_F8"))			return VK_F8;
        if (keyName.equals("VK_F9"))			return VK_F9;
        if (keyName.equals("VK_F10"))			return VK_F10;
        if (keyName.equals("VK_F11"))			return VK_F11;
        if (keyName.equals("VK_F12"))			return VK_F12;
        if (keyName.equals("VK_F13"))			return VK_F13;
        if (keyName.equals("VK_F14"))			return VK_F14;
        if (keyName.equals("VK_F15"))			return VK_F15;
        if (keyName.equals("VK_F16"))			return VK_F16;
        if (keyName.equals("VK_F17"))			return VK_F17;
        if (keyName.equals("VK_F18"))			return VK_F18;
        if (keyName.equals("VK_F19"))			return VK_F19;
        if (keyName.equals("VK_F20"))			return VK_F20;
        if (keyName.equals("VK_F21"))			return VK_F21;
        if (keyName.equals("VK_F22"))			return VK_F22;
        if (keyName.equals("VK_F23"))			return VK_F23;
        if (keyName.equals("VK_F24"))			return VK_F24;

        if (keyName.equals("VK_VOLUME_MUTE"))	return VK_VOLUME_MUTE;
        if (keyName.equals("VK_VOLUME_DOWN"))	return VK_VOLUME_DOWN;
        if (keyName.equals("VK_VOLUME_UP"))		return VK_VOLUME_UP;
        if (keyName.equals("VK_SEMICOLON"))		return VK_SEMICOLON;
        if (keyName.equals("VK_EQUAL"))			return VK_EQUAL;
        if (keyName.equals("VK_COMMA"))			return VK_COMMA;
        if (keyName.equals("VK_HYPHEN"))		return VK_HYPHEN;
        if (keyName.equals("VK_PERIOD"))		return VK_PERIOD;
        if (keyName.equals("VK_SLASH"))			return VK_SLASH;
        if (keyName.equals("VK_BACKQUOTE"))		return VK_BACKQUOTE;
        if (keyName.equals("VK_LEFT_BRACKET"))	return VK_LEFT_BRACKET;
        if (keyName.equals("VK_BACKSLASH"))		return VK_BACKSLASH;
        if (keyName.equals("VK_RIGHT_BRACKET"))	return VK_RIGHT_BRACKET;
        if (keyName.equals("VK_COLON"))			return VK_COLON;
        if (keyName.equals("VK_UNDER"))			return VK_UNDER;

        // Any other one-character name returns that character's code with case kept, e.g. "A"
        // gives 65 and "a" gives 97. Longer unknown names and the empty string return -1.
        if (keyName.length() == 1)
            return keyName.charAt(0);
        else
            return -1;
    }

    /**
     * Splits keysStr on '|' and ORs in the bit of each known name, ignoring unknown ones, so
     * "MOD_CONTROL|MOD_SHIFT" gives 2|4 = 6. Names must match exactly, so a space around '|' makes
     * that name unknown and it is ignored.
     */
    static public int getBmsModKeys(String keysStr) {
        int resVal = 0;
        String[] retKeys = keysStr.split("[|]");
        if (retKeys != null) {
            for (String oneName : retKeys) {
                // MOD_NONE clears every bit gathered before it, so order matters:
                // "MOD_ALT|MOD_NONE" gives 0 while "MOD_NONE|MOD_ALT" gives 1.
                if (oneName.equals("MOD_NONE"))
                    resVal = 0;
                else if (oneName.equals("MOD_ALT"))
                    resVal |= MOD_ALT;
                else if (oneName.equals("MOD_CONTROL"))
                    resVal |= MOD_CONTROL;
                else if (oneName.equals("MOD_SHIFT"))
                    resVal |= MOD_SHIFT;
                else if (oneName.equals("MOD_WIN"))
                    resVal |= MOD_WIN;
            }
        }
        return resVal;
    }
}
