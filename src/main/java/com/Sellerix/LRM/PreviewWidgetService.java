/*
 * Owns a HandlerThread with a PreviewWidgetHandler on its looper. Other code reaches it only
 * through messages, with the id in arg1 and an optional argument in arg2. The constructor starts
 * the thread before asking for its looper. If the handler can't be made, it quits the thread and
 * throws, and the factory turns that into null.
 */
package com.Sellerix.LRM;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * Runs the preview widget work on its own thread. Messages carry their id in arg1, as
 * PreviewWidgetHandler reads them; 7 stops the handler.
 */
public class PreviewWidgetService {

    static public PreviewWidgetService makeForContext_orNull_noThrow(ForegroundService context) {
        try {
            return new PreviewWidgetService(context);
        }
        catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetService.makeForContext_orNull_noThrow: " + e);
            return null;
        }
    }

    public boolean sendMessage_noThrow(int messageId) {
        // The one-argument form sends 0 as arg2.
        return sendMessage_noThrow(messageId, 0);
    }

    public boolean sendMessage_noThrow(int messageId, int argument) {
        try {
            // obtainMessage takes a Message from the pool instead of allocating one.
            Message message = m_handler.obtainMessage();
            message.arg1 = messageId;
            message.arg2 = argument;
            return m_handler.sendMessage(message);
        }
        catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetService.sendMessage_noThrow: " + e);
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

    private PreviewWidgetService(ForegroundService context) throws Exception {
        m_thread = new HandlerThread("PreviewWidgetService");
        m_thread.start();
        m_handler = PreviewWidgetHandler.makeForLooperInContext_orNull_noThrow(this, m_thread.getLooper(), context);
        if (m_handler == null) {
            m_thread.quitSafely();
            throw new Exception("ERROR: PreviewWidgetService failed to make its handler");
        }
    }

    private HandlerThread m_thread = null;
    private PreviewWidgetHandler m_handler = null;
}
