package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * The service's texts in the app's language, which the Qt side writes to servicestrings.xml: one
 * Strings element with the attributes STR_BACKGROUND_SERVICE_ACTIVE, STR_FAILED_TO_GET_FRAME and
 * STR_SLOT_NOT_CONFIGURED. A text missing from the file is null; without the file the English
 * texts are used.
 */
public class ServiceStrings {

    static public ServiceStrings makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(Context context) {
        try {
            File file = new File(context.getFilesDir(), "servicestrings.xml");
            if (!file.exists())
                return new ServiceStrings();
            return new ServiceStrings(XmlParserFactory.createForFileAtElement(file, "Strings"));
        }
        catch (Exception e) {
            Log.w("LRM Error", "ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow: " + e);
            return null;
        }
    }

    public String backgroundServiceActive() { return m_backgroundServiceActive; }
    public String failedToGetFrame() { return m_failedToGetFrame; }
    public String slotNotConfigured() { return m_slotNotConfigured; }

    private ServiceStrings() {
        m_backgroundServiceActive = "Background service active";
        m_failedToGetFrame = "Failed to get frame";
        m_slotNotConfigured = "Slot not configured";
    }

    private ServiceStrings(XmlPullParser parser) {
        m_backgroundServiceActive = parser.getAttributeValue(null, "STR_BACKGROUND_SERVICE_ACTIVE");
        m_failedToGetFrame = parser.getAttributeValue(null, "STR_FAILED_TO_GET_FRAME");
        m_slotNotConfigured = parser.getAttributeValue(null, "STR_SLOT_NOT_CONFIGURED");
    }

    private String m_backgroundServiceActive;
    private String m_failedToGetFrame;
    private String m_slotNotConfigured;
}
