/*
 * Reads the app settings from appconfig.xml in the app's files directory into four values that
 * nothing changes after construction. The parser constructor first runs the default constructor,
 * and each attribute read passes the current value as its fallback, so a missing attribute keeps
 * its default. Both factories catch every exception, log it and return null, so callers must test
 * for null. The event handler falls back from the file to the pessimistic config.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app settings that the Qt side writes to appconfig.xml, one AppConfig element:
 * appMobileData and widgetMobileData ("true"/"false"), widgetIntervalMinutes, timeFormat (12 or 24).
 * Missing attributes keep the pessimistic values: no mobile data, hourly widgets, 24 h.
 */
public class AppConfig {

    static public AppConfig makeFromDefaultConfigurationFileOfContext_orNull_noThrow(Context context) {
        try {
            File file = new File(context.getFilesDir(), "appconfig.xml");
            return new AppConfig(XmlParserFactory.createForFileAtElement(file, "AppConfig"));
        }
        catch (Exception e) {
            Log.w("LRM Error", "AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow: " + e);
            return null;
        }
    }

    static public AppConfig makePessimistic_orNull_noThrow() {
        try {
            return new AppConfig();
        }
        catch (Exception e) {
            Log.w("LRM Error", "AppConfig.makePessimistic_orNull_noThrow: " + e);
            return null;
        }
    }

    public boolean appMobileDataAllowed() { return m_appMobileDataAllowed; }
    public boolean widgetMobileDataAllowed() { return m_widgetMobileDataAllowed; }
    /**
     * Minutes become milliseconds: the default of 60 gives 60 * 60 * 1000 = 3,600,000.
     */
    public int widgetIntervalMs() { return m_widgetIntervalMinutes * 60 * 1000; }
    public int timeFormat() { return m_timeFormat; }

    /**
     * prefix2 starts every line, and prefix1 names the block right after the first prefix2. An
     * exception while logging is logged under LRM Error instead of being thrown.
     */
    public void dumpWithTagAndPrefix_noThrow(String tag, String prefix1, String prefix2) {
        try {
            Log.w(tag, prefix2 + prefix1 + " AppConfig:"
                    + "\n" + prefix2 + "    appMobileData:    " + m_appMobileDataAllowed
                    + "\n" + prefix2 + "    widgetMobileData: " + m_widgetMobileDataAllowed
                    + "\n" + prefix2 + "    widgetInterval:   " + m_widgetIntervalMinutes + " min"
                    + "\n" + prefix2 + "    timeFormat:       " + m_timeFormat
                    + "\n");
        }
        catch (Exception e) {
            Log.w("LRM Error", "AppConfig.dumpWithTagAndPrefix_noThrow: " + e);
        }
    }

    private AppConfig() {
        m_appMobileDataAllowed = false;
        m_widgetMobileDataAllowed = false;
        m_widgetIntervalMinutes = 60;
        m_timeFormat = 24;
    }

    private AppConfig(XmlPullParser parser) {
        // Defaults are set first, so each attribute read below falls back to them.
        this();
        m_appMobileDataAllowed = XmlParserFactory.booleanAttribute(parser, "appMobileData", m_appMobileDataAllowed);
        m_widgetMobileDataAllowed = XmlParserFactory.booleanAttribute(parser, "widgetMobileData", m_widgetMobileDataAllowed);
        m_widgetIntervalMinutes = XmlParserFactory.intAttribute(parser, "widgetIntervalMinutes", m_widgetIntervalMinutes);
        m_timeFormat = XmlParserFactory.intAttribute(parser, "timeFormat", m_timeFormat);
    }

    private boolean m_appMobileDataAllowed;
    private boolean m_widgetMobileDataAllowed;
    private int m_widgetIntervalMinutes;
    private int m_timeFormat;
}
