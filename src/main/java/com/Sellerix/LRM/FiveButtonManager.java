/*
 * Maps the five D-pad key codes to button numbers 0 to 4 and forwards each press and release to
 * native methods. Each handler returns true only when it forwarded the key, so the caller can pass
 * other keys on.
 */
package com.Sellerix.LRM;

import android.view.KeyEvent;

/**
 * The five buttons of a remote control or D-pad (up, down, left, right, centre), handed to the Qt
 * side's five-button navigation. Other keys are not taken.
 */
public class FiveButtonManager {

    static public final int BUTTON_UP = 0;
    static public final int BUTTON_DOWN = 1;
    static public final int BUTTON_LEFT = 2;
    static public final int BUTTON_RIGHT = 3;
    static public final int BUTTON_CENTER = 4;

    static public boolean onKeyDown(int keyCode) {
        int button = buttonOfKey(keyCode);
        if (button < 0)
            return false;
        buttonPressed(button);
        return true;
    }

    static public boolean onKeyUp(int keyCode) {
        int button = buttonOfKey(keyCode);
        if (button < 0)
            return false;
        buttonReleased(button);
        return true;
    }

    /**
     * Any other key code maps to -1, which both handlers read as not taken.
     */
    static private int buttonOfKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return BUTTON_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BUTTON_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BUTTON_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BUTTON_RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER: return BUTTON_CENTER;
            default: return -1;
        }
    }

    static native void buttonPressed(int button);
    static native void buttonReleased(int button);
}
