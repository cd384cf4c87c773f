package com.Sellerix.LRM;

import android.os.HandlerThread;
import android.util.Log;

/**
 * Runs the event polling on its own thread. Messages carry their id in arg1, as
 * EventNotificationHandler reads them; 7 stops the handler.
 */
public class EventNotificationService {

    static public EventNotificationService makeForContext_orNull_noThrow(ForegroundService context) {
        try {
            return new EventNotificationService(context);
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationService.makeForContext_orNull_noThrow: " + e);
            return null;
        }
    }

    public boolean sendMessage_noThrow(int messageId) {
        try {
            return m_handler.sendMessage(m_handler.obtainMessage(0, messageId, 0));
        }
        catch (Exception e) {
            Log.w("LRM Error", "EventNotificationService.sendMessage_noThrow: " + e);
            return false;
        }
    }

    /**
     * The stop message runs after those already queued; then the thread ends.
     */
    public void stop() {
        sendMessage_noThrow(7);
        m_thread.quitSafely();
    }

    private EventNotificationService(ForegroundService context) throws Exception {
        m_thread = new HandlerThread("EventNotificationService");
        m_thread.start();
        m_handler = EventNotificationHandler.makeForLooperInContext_orNull_noThrow(this, m_thread.getLooper(), context);
        if (m_handler == null) {
            m_thread.quitSafely();
            throw new Exception("ERROR: EventNotificationService failed to make its handler");
        }
    }

    private HandlerThread m_thread = null;
    private EventNotificationHandler m_handler = null;
}
