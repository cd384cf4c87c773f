/*
 * Fetches one snapshot from a widget slot's camera and broadcasts it, or a failure, to the preview
 * widget provider as an intent. Construction at once starts an asynchronous substream snapshot
 * request, unless the app config forbids widget network use while on mobile data. An OpCallback
 * gets the response, decodes the image and shrinks it to 256 pixels on its longer side, then
 * broadcasts the raw pixels. If the substream gives no bitmap, the callback starts one main-stream
 * request through the same downloader. Only that second failure is reported, as a failed or reset
 * state chosen by the flag given at creation; m_httpOp holds the latest request so stop_noThrow
 * can cancel it.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FrameDownloader
{
    private Context         m_context    =  null;
    private WidgetSlot      m_widgetSlot =  null;
    private AppConfig       m_appConfig  =  null;
    private Server          m_server     =  null;
    private ServiceStrings  m_strings    =  null;
    /**
     * Chosen once by the caller; decides whether a final failure clears the widget (reset) or
     * keeps it and shows an error (failed).
     */
    private boolean         m_resetOnFail = false;
    /**
     * Replaced when the main-stream fallback starts, so stop_noThrow cancels whichever request is
     * current.
     */
    private ServerHttpOperation m_httpOp =  null;

    //+--------------------------------------------------------------------
    public static FrameDownloader makeFor_orNull_noThrow(
                                       Context context,
                                       WidgetSlot widgetSlot, AppConfig appConfig, Server server,
                                       ServiceStrings strings, boolean resetOnFail)
    {
        // The constructor starts the request and throws if it cannot start, so any start failure
        // turns into a null result here instead of an exception.
        try
        {
            return new FrameDownloader(context, widgetSlot, appConfig, server, strings, resetOnFail);
        }
        catch(Exception e)
        {
            Log.w("LRM Error", "FrameDownloader.makeFor_orNull_noThrow: " + e);
            return null;
        }
    }

    //+--------------------------------------------------------------------
    public void stop_noThrow()
    {
        try
        {
            // The field is cleared before cancelling, so a second stop call finds null and does
            // nothing.
            ServerHttpOperation httpOp = m_httpOp;
            m_httpOp = null;

            if(httpOp != null)
                httpOp.cancel_noThrow();
        }
        catch(Exception e)
        {
            Log.w("LRM Error", "FrameDownloader.stop_noThrow: " + e);
        }
    }

    //+--------------------------------------------------------------------
    private FrameDownloader(Context context,
                                 WidgetSlot widgetSlot, AppConfig appConfig, Server server,
                                 ServiceStrings strings, boolean resetOnFail) throws Exception
    {
        m_context    = context;
        m_widgetSlot = widgetSlot;
        m_appConfig  = appConfig;
        m_server     = server;
        m_strings    = strings;
        m_resetOnFail= resetOnFail;

        // The download begins inside the constructor, so a built object already has a request
        // running, or none if the network rules forbid it.
        tryToDownloadSubStreamFrame();
    }

    //+--------------------------------------------------------------------
    private void tryToDownloadSubStreamFrame() throws Exception
    {
        // When forbidden, the method returns without starting a request or sending any intent, so
        // the widget keeps its current contents.
        if(areWidgetNetworkOperationsForbiddenAtThisTime())
            return;

        String url =
            (m_server.https() ? "https" : "http") +
            "://" +
            m_server.host() +
            ":" +
            m_server.port() +
            "/live/" +
            m_widgetSlot.cameraId() +
            "/snapshot?stream=substream";

        m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(m_server, url);
        // The true flag marks this as the substream attempt, so its callback may fall back to the
        // main stream; the request is given 10000 as its limit.
        if(!
           m_httpOp.startWithByteBufferListCallback_noThrow(
               new OpCallback(m_context, this, m_widgetSlot, m_appConfig, m_server,
                              m_strings, m_resetOnFail, true),
                             10000
           )
          )
        {
            throw new Exception("ERROR: FrameDownloader failed to startWithByteBufferListCallback_noThrow");
        }
    }

    //+--------------------------------------------------------------------
    private void tryToDownloadMainStreamFrame() throws Exception
    {
        if(areWidgetNetworkOperationsForbiddenAtThisTime())
            return;

        // Same URL as the substream request except for the stream query value.
        String url =
            (m_server.https() ? "https" : "http") +
            "://" +
            m_server.host() +
            ":" +
            m_server.port() +
            "/live/" +
            m_widgetSlot.cameraId() +
            "/snapshot?stream=mainStream";

        m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(m_server, url);
        // The false flag stops the callback from falling back again, so there are at most two
        // requests per downloader.
        if(!
           m_httpOp.startWithByteBufferListCallback_noThrow(
               new OpCallback(m_context, this, m_widgetSlot, m_appConfig, m_server,
                              m_strings, m_resetOnFail, false),
               10000
           )
          )
        {
            throw new Exception("ERROR: FrameDownloader failed to startWithByteBufferListCallback_noThrow");
        }
    }

    //+--------------------------------------------------------------------
    private boolean areWidgetNetworkOperationsForbiddenAtThisTime()
    {
        // Network use is allowed whenever mobile data is permitted; otherwise it is forbidden only
        // while the current network is mobile data.
        if(m_appConfig.widgetMobileDataAllowed())
            return false;
        return Network.isCurrentNetworkMobileData_noThrow(m_context);
    }

    //+--------------------------------------------------------------------
    private class OpCallback extends AsyncHttpClient.DownloadCallback
    {
        private Context         m_context          = null;
        private FrameDownloader m_downloader       = null;
        private WidgetSlot      m_widgetSlot       = null;
        private AppConfig       m_appConfig        = null;
        private Server          m_server           = null;
        private ServiceStrings  m_strings          = null;
        private boolean         m_resetOnFail      = false;
        private boolean         m_substream        = false;

        OpCallback(Context context, FrameDownloader downloader, WidgetSlot widgetSlot, AppConfig appConfig,
                        Server server, ServiceStrings strings, boolean resetOnFail, boolean substream)
        {
            m_context          = context;
            m_downloader       = downloader;
            m_widgetSlot       = widgetSlot;
            m_appConfig        = appConfig;
            m_server           = server;
            m_strings          = strings;
            m_resetOnFail      = resetOnFail;
            m_substream        = substream;
        }

        @Override
        public void onCompleted(Exception ex, AsyncHttpResponse response, ByteBufferList result)
        {
            Bitmap bitmap = null;
            // A transport error, a missing response or any status other than 200 leaves bitmap
            // null, which takes the fallback or failure path below.
            if(ex == null && response != null)
            {
                try
                {
                    if(response.code() == 200)
                        bitmap = parseBitmap_noThrow(result);
                }
                catch(Exception e)
                {
                    Log.w("LRM Error", "FrameDownloader.OpCallback.onCompleted: " + e);
                }
            }

            try
            {
                if(bitmap != null)
                { sendUpdateWidgetIntentWithImageData(bitmap);
                }
                else
                {
                    // substream failed: fall back to the main stream before reporting failure;
                    // a fallback that cannot start is reported as a failure at once
                    if(m_substream)
                    {
                        try
                        { m_downloader.tryToDownloadMainStreamFrame();
                          // Returning here means the main-stream callback sends the final intent;
                          // if network use is forbidden at this moment the fallback starts nothing
                          // and no intent is sent for this attempt.
                          return;
                        }
                        catch(Exception e)
                        { Log.w("LRM Error", "FrameDownloader.OpCallback.onCompleted: main-stream fallback failed: " + e);
                        }
                    }
                    // Reached for a failed main-stream attempt, or a substream failure whose
                    // fallback threw while starting.
                    if(!m_resetOnFail)
                        sendUpdateWidgetIntentWithFailedState();
                    else
                        sendUpdateWidgetIntentWithResetState();
                }
            }
            catch(Exception e)
            {
                Log.w("LRM Error", "FrameDownloader.OpCallback.onCompleted: failed to process results: " + e);
            }
        }

        private void sendUpdateWidgetIntentWithImageData(Bitmap bitmap)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Sized at four bytes per pixel, matching the ARGB_8888 decode in parseBitmap_noThrow;
            // copyPixelsToBuffer fills it and the backing array travels in the intent.
            ByteBuffer buf = ByteBuffer.allocate(w * h * 4);
            bitmap.copyPixelsToBuffer(buf);
            byte[] bufArray = buf.array();

            Intent i = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
            int timeFormat = m_appConfig.timeFormat();

            i.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE,  m_widgetSlot.cameraTitle());
            // The value -999999 tells formattedTime to use the device's local time zone, so the
            // stamp is the local time of receipt.
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME,   formattedTime(timeFormat, -999999));
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH,  w);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, h);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, bufArray);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR,  false);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR,  "");
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());

            m_context.sendBroadcast(i);
        }

        private void sendUpdateWidgetIntentWithFailedState()
        {
            Intent i = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            i.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE,  m_widgetSlot.cameraTitle());
            // A failed state keeps the widget's picture (clear false) and shows the error text
            // with a null time.
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME,   (String) null);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH,  0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[]) null);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR,  false);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR,  m_strings.failedToGetFrame());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());

            m_context.sendBroadcast(i);
        }

        private void sendUpdateWidgetIntentWithResetState()
        {
            Intent i = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            i.setAction(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE,  m_widgetSlot.cameraTitle());
            // A reset state clears the widget (clear true) and sends an empty time along with the
            // error text.
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME,   "");
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH,  0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER, (byte[]) null);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR,  true);
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR,  m_strings.failedToGetFrame());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, m_widgetSlot.widgetId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, m_widgetSlot.slotNumber());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, m_widgetSlot.serverId());
            i.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, m_widgetSlot.cameraId());

            m_context.sendBroadcast(i);
        }

        private Bitmap parseBitmap_noThrow(ByteBufferList result)
        {
            try
            {
                Bitmap scaledBitmap;
                byte[] bytes = result.getAllByteArray();
                // The first decode only reads the image size, so the sample size can be chosen
                // before any pixels are allocated.
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, boundsOptions);

                int sampleSize = 1;
                int newSide = 512;
                int maxSide = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
                // Doubles the sample size until the longer side divided by it drops below 512; a
                // 1920x1080 frame goes 1 to 2 to 4, since 1920/4 = 480.
                while ((maxSide / sampleSize) >= newSide)
                    sampleSize *= 2;

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // With sample size 4 that frame decodes to about 480x270; a null result means the
                // bytes were not a decodable image.
                Bitmap reducedSize = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
                if(reducedSize == null)
                    return null;

                int rsw = reducedSize.getWidth();
                int rsh = reducedSize.getHeight();
                int maxRsSide = Math.max(rsw, rsh);
                newSide = 256;
                // Scales so the longer side becomes 256 and keeps the aspect ratio with integer
                // division: 480x270 gives 480*256/480 = 256 by 270*256/480 = 144.
                int scaledW = (rsw * newSide) / maxRsSide;
                int scaledH = (rsh * newSide) / maxRsSide;
                scaledBitmap = Bitmap.createScaledBitmap(reducedSize, scaledW, scaledH, false);

                // createScaledBitmap may hand back the source itself when no scaling is needed
                if(scaledBitmap != reducedSize)
                    reducedSize.recycle();

                if(scaledBitmap == null)
                    return null;

                return scaledBitmap;
            }
            catch(Exception e)
            {
                Log.w("LRM Error", "FrameDownloader.OpCallback.parseBitmap_noThrow: " + e);
                return null;
            }
        }

        //+--------------------------------------------------------------------------------
        private String formattedTime(int timeFormat, int tzOffsetInSeconds)
        {
            if(timeFormat == 12)
            {
                SimpleDateFormat displayTimeSdf = new SimpleDateFormat("hh:mm:ss a");
                Date date = new Date();
                if(tzOffsetInSeconds > -999999)
                {
                    date = new Date(System.currentTimeMillis() + tzOffsetInSeconds * 1000);
                    displayTimeSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                // The pattern's day-half marker depends on the locale, so dotted and lowercase
                // forms are rewritten to AM or PM; "am." is replaced before "am" so the dot does
                // not remain, turning "03:04:05 p.m." into "03:04:05 PM".
                return displayTimeSdf.format(date)
                    .replace("a.m.", "AM"). replace("p.m.", "PM")
                    .replace("am.",  "AM") .replace("pm.",  "PM")
                    .replace("am",   "AM") .replace("pm",   "PM");
            }
            else
            {
                // Any timeFormat other than 12 uses the 24-hour clock.
                SimpleDateFormat displayTimeSdf = new SimpleDateFormat("HH:mm:ss");
                Date date =  new Date();
                if(tzOffsetInSeconds > -999999)
                {
                    date = new Date(System.currentTimeMillis() + tzOffsetInSeconds * 1000);
                    displayTimeSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                return displayTimeSdf.format(date);
            }
        }
    }
}
