package com.Sellerix.LRM;

/**
 * A preview widget and its slot. A configured slot also has the server, camera and title that
 * the Qt side wrote to widget_slot_N.xml (one WidgetSlot element: server, camera, title).
 */
public class WidgetSlot {

    public int slotNumber() { return m_slotNumber; }
    public int widgetId() { return m_widgetId; }
    public int serverId() { return m_serverId; }
    public int cameraId() { return m_cameraId; }
    public String cameraTitle() { return m_cameraTitle; }

    WidgetSlot(int slotNumber, int widgetId, int serverId, int cameraId, String cameraTitle) {
        m_slotNumber = slotNumber;
        m_widgetId = widgetId;
        m_serverId = serverId;
        m_cameraId = cameraId;
        m_cameraTitle = cameraTitle;
    }

    private final int m_slotNumber;
    private final int m_widgetId;
    private final int m_serverId;
    private final int m_cameraId;
    private final String m_cameraTitle;
}
