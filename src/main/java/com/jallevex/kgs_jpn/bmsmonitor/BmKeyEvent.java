/*
 * Carries one key press or release in the program's own key numbering from BMS_Key: a key code, a
 * modifier bit mask and an up flag. convert reads an Android KeyEvent and maps digits, letters and
 * a set of editing and arrow keys to those codes. It also folds the left-side Alt, Ctrl and Shift
 * meta bits into mods, and returns null when neither a mapped key nor one of those modifiers is
 * present.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.view.KeyEvent;

public class BmKeyEvent {
    public int key, mods;
    public boolean keyUp;

    public BmKeyEvent(int key, int mods, boolean keyUp) {
        super();
        this.key = key;
        this.mods = mods;
        this.keyUp = keyUp;
    }

    /*
     * Convert KeyEvent to BmKeyEvent.
     * return null, if no accepted key pressed.
     */
    public static BmKeyEvent convert(KeyEvent e) {
        int keyCode = e.getKeyCode();
        int metaState = e.getMetaState();
        int action = e.getAction();
        int  bmKey = 0;
        // Only ACTION_UP counts as a release; every other action is treated as a press.
        boolean keyUp = (action == KeyEvent.ACTION_UP);

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // key 0..9
                bmKey = keyCode - KeyEvent.KEYCODE_0 + '0';
                break;
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_O:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_R:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_W:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_Y:
            case KeyEvent.KEYCODE_Z:
                // key A..Z
                bmKey = keyCode - KeyEvent.KEYCODE_A + 'A';
                break;
            case KeyEvent.KEYCODE_DEL:
                // backspace
                bmKey = BMS_Key.VK_BACK;
                break;
            case KeyEvent.KEYCODE_SPACE:
                bmKey = BMS_Key.VK_SPACE;
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                bmKey = BMS_Key.VK_DELETE;
                break;
            case KeyEvent.KEYCODE_ENTER:
                bmKey = BMS_Key.VK_RETURN;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                bmKey = BMS_Key.VK_HOME;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                bmKey = BMS_Key.VK_END;
                break;
            case KeyEvent.KEYCODE_INSERT:
                bmKey = BMS_Key.VK_INSERT;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                bmKey = BMS_Key.VK_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bmKey = BMS_Key.VK_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                bmKey = BMS_Key.VK_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                bmKey = BMS_Key.VK_DOWN;
                break;
            // Keys not listed leave bmKey at 0.
            default: break;
            }

        // Only the left-side meta flags are tested, and MOD_WIN is never set here.
        int  mods = 0;
        if ((metaState & KeyEvent.META_ALT_LEFT_ON) != 0) mods |=  BMS_Key.MOD_ALT;
        if ((metaState & KeyEvent.META_CTRL_LEFT_ON) != 0) mods |=  BMS_Key.MOD_CONTROL;
        if ((metaState & KeyEvent.META_SHIFT_LEFT_ON) != 0) mods |=  BMS_Key.MOD_SHIFT;

        BmKeyEvent res = null;
        // An unmapped key with left Ctrl, Alt or Shift held still yields an event with key 0. One
        // with no such modifier returns null, so callers must check for null.
        if (bmKey != 0 || mods != 0) {
            res = new BmKeyEvent (bmKey, mods, keyUp);
        }

        return res;
    }
}
