package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Whether the background service should run. The master switch is set by the start and stop
 * actions and kept in wantedstate.xml. The Qt side turns the service off with the flag file
 * service_disabled.flag (its presence is the flag) and on again by deleting it.
 */
public class WantedState {

    static public WantedState makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(Context context) {
        try {
            WantedState wantedState = new WantedState();
            File file = new File(context.getFilesDir(), "wantedstate.xml");
            if (file.exists())
                wantedState.m_masterSwitch = XmlParserFactory.booleanAttribute(
                        XmlParserFactory.createForFileAtElement(file, "WantedState"), "masterSwitch", true);
            return wantedState;
        }
        catch (Exception e) {
            Log.w("LRM Error", "WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow: " + e);
            return null;
        }
    }

    static public void saveToDefaultStateFileOf_noThrow(Context context, final WantedState wantedState) {
        try {
            XmlParserFactory.writeFile(new File(context.getFilesDir(), "wantedstate.xml"), serializer -> {
                serializer.startTag("", "WantedState");
                serializer.attribute("", "masterSwitch", String.valueOf(wantedState.m_masterSwitch));
                serializer.endTag("", "WantedState");
            });
        }
        catch (Exception e) {
            Log.w("LRM Error", "WantedState.saveToDefaultStateFileOf_noThrow: " + e);
        }
    }

    public void detectServiceFlagFilesOf_noThrow(Context context) {
        try {
            m_disabledByFlag = new File(context.getFilesDir(), "service_disabled.flag").exists();
        }
        catch (Exception e) {
            Log.w("LRM Error", "WantedState.detectServiceFlagFilesOf_noThrow: " + e);
        }
    }

    public void setMasterSwitch(boolean on) { m_masterSwitch = on; }

    public boolean serviceShouldBeStarted() { return m_masterSwitch && !m_disabledByFlag; }

    private boolean m_masterSwitch = true;
    private boolean m_disabledByFlag = false;
}
