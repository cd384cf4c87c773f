/*
 * Builds two lists of WidgetSlot from the files folder. The constructor reads the slot mapping.
 * For each slot that holds a widget, it reads widget_slot_N.xml and files the slot as configured
 * with its server, camera and title. If that file can't be read, the slot is filed as unconfigured
 * with zeros and an empty title. Both lists are in ascending slot order and don't change after
 * construction.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The preview widgets that have a slot, split into configured slots (with a readable
 * widget_slot_N.xml) and unconfigured ones.
 */
public class WidgetsAndSlots {

    /**
     * Without the widget ids file there are no widgets; a slot file that can't be read leaves its
     * slot unconfigured.
     */
    static public WidgetsAndSlots makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow(Context context) {
        // Returns null only when the constructor throws.
        try {
            return new WidgetsAndSlots(context);
        }
        catch (Exception e) {
            Log.w("LRM Error", "WidgetsAndSlots.makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow: " + e);
            return null;
        }
    }

    public int widgetSlotCount() { return m_configured.size(); }
    public WidgetSlot get(int index) { return m_configured.get(index); }
    public int unconfiguredSlotCount() { return m_unconfigured.size(); }
    public WidgetSlot getUnconfigured(int index) { return m_unconfigured.get(index); }

    private WidgetsAndSlots(Context context) {
        WidgetIdToSlotNumberMapping mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(context);
        // Without a mapping both lists stay empty.
        if (mapping == null)
            return;
        for (int slotNumber = 1; slotNumber <= ServiceConstantsOEM.MAX_WIDGET_SLOTS; ++slotNumber) {
            int widgetId = mapping.getWidgetIdOfSlotNum_noThrow(slotNumber);
            // Free slots are skipped, so every entry has a widget id of 1 or more.
            if (widgetId <= 0)
                continue;
            File file = new File(context.getFilesDir(), "widget_slot_" + slotNumber + ".xml");
            try {
                XmlPullParser parser = XmlParserFactory.createForFileAtElement(file, "WidgetSlot");
                // A missing server or camera becomes 0, and a missing title becomes "". A
                // non-numeric server or camera throws and puts the slot among the unconfigured.
                m_configured.add(new WidgetSlot(slotNumber, widgetId,
                        XmlParserFactory.intAttribute(parser, "server", 0),
                        XmlParserFactory.intAttribute(parser, "camera", 0),
                        XmlParserFactory.stringAttribute(parser, "title", "")));
            }
            catch (Exception e) {
                m_unconfigured.add(new WidgetSlot(slotNumber, widgetId, 0, 0, ""));
            }
        }
    }

    private List<WidgetSlot> m_configured = new ArrayList<WidgetSlot>();
    private List<WidgetSlot> m_unconfigured = new ArrayList<WidgetSlot>();
}
