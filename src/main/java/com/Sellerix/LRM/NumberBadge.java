/*
 * Sets the launcher icon count through the ShortcutBadger library, logging any failure instead of
 * throwing it.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The number on the app's launcher icon; 0 removes it.
 */
public class NumberBadge {

    static public void setNumberBadgeValue_noThrow(int value, Context context) {
        try {
            ShortcutBadger.applyCountOrThrow(context, value);
        }
        catch (Exception e) {
            Log.w("LRM Error", "NumberBadge.setNumberBadgeValue_noThrow: " + e);
        }
    }
}
