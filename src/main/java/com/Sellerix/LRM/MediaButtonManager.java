package com.Sellerix.LRM;

import android.view.KeyEvent;

/**
 * Media keys (play, pause, stop, next, previous, rewind, fast forward), handed to the Qt side's
 * player by key code. Other keys are not taken.
 */
public class MediaButtonManager {

    static public boolean onKeyDown(int keyCode) {
        if (!isMediaKey(keyCode))
            return false;
        mediaKeyPressed(keyCode);
        return true;
    }

    static public boolean onKeyUp(int keyCode) {
        if (!isMediaKey(keyCode))
            return false;
        mediaKeyReleased(keyCode);
        return true;
    }

    static private boolean isMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
            default:
                return false;
        }
    }

    static native void mediaKeyPressed(int keyCode);
    static native void mediaKeyReleased(int keyCode);
}
