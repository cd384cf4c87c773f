/*
 * Keeps the widget id of each slot in an array indexed by slot number. 0 marks a free slot, and
 * index 0 is unused. The factory fills the array from widget_ids.xml. The add, remove, replace and
 * zombie methods change it only in memory, so a change lasts only once
 * saveToDefaultWidgetIdsFileOf_noThrow writes it back. Lookups scan slots in ascending order, so
 * an id stored twice is found at its lowest slot.
 */
package com.Sellerix.LRM;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * Which preview widget shows which slot (1 to 10), kept in widget_ids.xml: a WidgetIds element
 * holding Widget elements with id and slot.
 */
public class WidgetIdToSlotNumberMapping {

    /**
     * Without the file, or with one that can't be read, no widget has a slot.
     */
    static public WidgetIdToSlotNumberMapping makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(Context context) {
        // The outer catch returns null only when something outside the file reading fails.
        try {
            WidgetIdToSlotNumberMapping mapping = new WidgetIdToSlotNumberMapping();
            File file = new File(context.getFilesDir(), "widget_ids.xml");
            if (file.exists()) {
                try {
                    mapping.load(XmlParserFactory.createForFileAtElement(file, "WidgetIds"));
                }
                catch (Exception e) {
                    Log.w("LRM Error", "WidgetIdToSlotNumberMapping: unreadable widget ids file: " + e);
                    // A fresh empty mapping replaces the partly loaded one, so a file that breaks
                    // halfway leaves no widget with a slot rather than some.
                    mapping = new WidgetIdToSlotNumberMapping();
                }
            }
            return mapping;
        }
        catch (Exception e) {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow: " + e);
            return null;
        }
    }

    static public void saveToDefaultWidgetIdsFileOf_noThrow(Context context, final WidgetIdToSlotNumberMapping mapping) {
        try {
            XmlParserFactory.writeFile(new File(context.getFilesDir(), "widget_ids.xml"), serializer -> {
                serializer.startTag("", "WidgetIds");
                // Free slots are not written. For example, slot 2 holding 57 and slot 5 holding 63
                // give two Widget elements.
                for (int slot = 1; slot < mapping.m_widgetIdOfSlot.length; ++slot) {
                    if (mapping.m_widgetIdOfSlot[slot] == 0)
                        continue;
                    serializer.startTag("", "Widget");
                    serializer.attribute("", "id", String.valueOf(mapping.m_widgetIdOfSlot[slot]));
                    serializer.attribute("", "slot", String.valueOf(slot));
                    serializer.endTag("", "Widget");
                }
                serializer.endTag("", "WidgetIds");
            });
        }
        catch (Exception e) {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow: " + e);
        }
    }

    /**
     * A new widget takes the lowest free slot; false when it has one already or all are taken.
     */
    public boolean addWidgetIdIfDoesNotExist_noThrow(int widgetId) {
        // Ids of 0 or below are refused. For example, with slots 1 and 3 taken and slot 2 free,
        // the widget gets slot 2.
        if (widgetId <= 0 || getSlotNumOfWidgetId_noThrow(widgetId) > 0)
            return false;
        for (int slot = 1; slot < m_widgetIdOfSlot.length; ++slot) {
            if (m_widgetIdOfSlot[slot] == 0) {
                m_widgetIdOfSlot[slot] = widgetId;
                return true;
            }
        }
        return false;
    }

    public boolean removeWidgetIdIfExists_noThrow(int widgetId) {
        int slot = getSlotNumOfWidgetId_noThrow(widgetId);
        if (slot <= 0)
            return false;
        m_widgetIdOfSlot[slot] = 0;
        return true;
    }

    /**
     * The slot keeps its number, so the new widget shows the same widget_slot_N.xml content.
     */
    public boolean replaceWidgetIdIfExists_noThrow(int oldWidgetId, int newWidgetId) {
        int slot = getSlotNumOfWidgetId_noThrow(oldWidgetId);
        if (slot <= 0)
            return false;
        m_widgetIdOfSlot[slot] = newWidgetId;
        return true;
    }

    /**
     * Drops the widgets that the system no longer has for that provider; true when any was dropped.
     */
    public boolean removeZombies_noThrow(Context context, String providerClassName) {
        try {
            // These are the ids the system currently has for that provider class in this package.
            int[] liveIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getPackageName(), providerClassName));
            boolean removed = false;
            for (int slot = 1; slot < m_widgetIdOfSlot.length; ++slot) {
                boolean live = false;
                // A slot is live when its id appears anywhere in liveIds. A free slot is never
                // counted as removed.
                for (int id : liveIds)
                    live |= (id == m_widgetIdOfSlot[slot]);
                if (m_widgetIdOfSlot[slot] != 0 && !live) {
                    m_widgetIdOfSlot[slot] = 0;
                    removed = true;
                }
            }
            return removed;
        }
        catch (Exception e) {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping.removeZombies_noThrow: " + e);
            return false;
        }
    }

    /**
     * -1 when the widget has no slot.
     */
    public int getSlotNumOfWidgetId_noThrow(int widgetId) {
        // Id 0 never matches, so asking for 0 gives -1 rather than the first free slot.
        for (int slot = 1; slot < m_widgetIdOfSlot.length; ++slot) {
            if (widgetId != 0 && m_widgetIdOfSlot[slot] == widgetId)
                return slot;
        }
        return -1;
    }

    /**
     * 0 when the slot is free or out of range.
     */
    public int getWidgetIdOfSlotNum_noThrow(int slotNumber) {
        // Valid slots run from 1 to MAX_WIDGET_SLOTS.
        if (slotNumber < 1 || slotNumber >= m_widgetIdOfSlot.length)
            return 0;
        return m_widgetIdOfSlot[slotNumber];
    }

    /**
     * The parser stands on WidgetIds, so scanning starts at the next event. A later Widget for the
     * same slot overwrites an earlier one.
     */
    private void load(XmlPullParser parser) throws Exception {
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && parser.getName().equals("Widget")) {
                // A slot outside 1 to MAX_WIDGET_SLOTS is ignored, and a missing id stores 0, a
                // free slot. A non-numeric slot or id throws, and the factory drops the whole
                // file.
                int slot = XmlParserFactory.intAttribute(parser, "slot", 0);
                if (slot >= 1 && slot < m_widgetIdOfSlot.length)
                    m_widgetIdOfSlot[slot] = XmlParserFactory.intAttribute(parser, "id", 0);
            }
        }
    }

    /** Index is the slot number; 0 is a free slot. */
    private int[] m_widgetIdOfSlot = new int[ServiceConstantsOEM.MAX_WIDGET_SLOTS + 1];
}
