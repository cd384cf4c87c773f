/*
 * Builds one FrameDownloader per configured widget slot and sends a "not configured" cleared state
 * to each unconfigured slot, all during construction. Each downloader starts its own request as it
 * is made, so building this object sets off every slot's download at once. The shared
 * resetOnNextFail array gives each slot's reset flag by slot number, and stop_noThrow cancels
 * every downloader that was made successfully.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public class FrameDownloaders
{
    private Vector<FrameDownloader> m_frameDownloaders = new Vector<FrameDownloader>();
    Context m_context = null;
    WidgetsAndSlots m_widgets = null;
    AppConfig m_appConfig = null;
    Servers m_servers = null;
    ServiceStrings m_strings = null;
    /**
     * Indexed by slot number minus one; each value is read once, when that slot's downloader is
     * built, so later changes to the array do not reach an existing downloader.
     */
    boolean[] m_resetOnNextFail = null;

    //+--------------------------------------------------------------------
    public static FrameDownloaders makeFor_orNull_noThrow(
                                        Context context, WidgetsAndSlots widgets, AppConfig appConfig, Servers servers,
                                        ServiceStrings strings, boolean[] resetOnNextFail)
    {
        try
        {
            return new FrameDownloaders(context, widgets, appConfig, servers, strings, resetOnNextFail);
        }
        catch(Exception e)
        {
            Log.w("LRM Error", "FrameDownloaders.makeFor_orNull_noThrow: " + e);
            return null;
        }
    }

    //+--------------------------------------------------------------------
    public void stop_noThrow()
    {
        // Only downloaders that were created successfully are in the list, so slots whose request
        // could not start have nothing to cancel.
        for(FrameDownloader fd : m_frameDownloaders)
            fd.stop_noThrow();
    }

    //+--------------------------------------------------------------------
    private FrameDownloaders(Context context, WidgetsAndSlots widgets, AppConfig appConfig, Servers servers,
                             ServiceStrings strings, boolean[] resetOnNextFail)
    {
        m_context         = context;
        m_widgets         = widgets;
        m_appConfig       = appConfig;
        m_servers         = servers;
        m_strings         = strings;
        m_resetOnNextFail = resetOnNextFail;

        // Configured slots come first, so their downloads are already in flight before
        // unconfigured slots get their broadcasts.
        int slotCount = m_widgets.widgetSlotCount();
        for(int i = 0; i < slotCount; ++i)
            makeAndAddDownloaderFor_noThrow(i);

        slotCount = m_widgets.unconfiguredSlotCount();
        for(int i = 0; i < slotCount; ++i)
            setUnconfiguredFor_noThrow(i);
    }

    //+--------------------------------------------------------------------
    private void makeAndAddDownloaderFor_noThrow(int slotIndex)
    {
        FrameDownloader fd = null;
        try
        {
            WidgetSlot slot = m_widgets.get(slotIndex);
            int slotNumber = slot.slotNumber();
            // Slot numbers start at 1, so slot 1 reads element 0; a number outside the array
            // throws, and the catch below logs it and skips that slot.
            int resetOnNextFailIndex = slotNumber - 1;
            int serverId = slot.serverId();
            Server server = m_servers.findServerById_orNull_noThrow(serverId);

            fd = FrameDownloader.makeFor_orNull_noThrow(
                    m_context, slot, m_appConfig, server, m_strings,
                    m_resetOnNextFail[resetOnNextFailIndex]
                );

            // A null downloader means its request failed to start; that slot gets no downloader
            // and no broadcast from here.
            if(fd != null)
                m_frameDownloaders.add(fd);
        }
        catch(Exception e)
        {
            Log.w("LRM Error", "FrameDownloaders.makeAndAddDownloaderFor_noThrow: " + e);
            // fd is non-null here only if adding it to the list threw, so its running request is
            // cancelled instead of being left untracked.
            if(fd != null)
                fd.stop_noThrow();
        }
    }

    //+--------------------------------------------------------------------
    private void setUnconfiguredFor_noThrow(int slotIndex)
    {
        try
        {
            WidgetSlot slot = m_widgets.getUnconfigured(slotIndex);
            int slotNumber = slot.slotNumber();
            int serverId = slot.serverId();
            int cameraId = slot.cameraId();
            int widgetId = slot.widgetId();

            Intent i = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            i.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
            // Sends empty title and time, no pixels and clear true with the not-configured
            // message, so the widget is blanked even though no download runs for it.
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE,  "");
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME,   "");
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH,  0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[]) null);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR,  true);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR,  m_strings.slotNotConfigured());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, widgetId);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, slotNumber);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, serverId);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, cameraId);

            m_context.sendBroadcast(i);
        }
        catch(Exception e)
        {
            Log.w("LRM Error", "FrameDownloaders.setUnconfiguredFor_noThrow: " + e);
        }
    }
}
