/*
 * Base class for home-screen panic-button widgets. Subclasses supply the layout, text-view and
 * clickable-view ids. On every update or restore, this class reloads the label from
 * panicstrings.xml in the app's files directory. It then rebuilds each widget with that label and
 * a click intent carrying PanicClick=true to ServiceConstantsOEM.OEM_ACTIVITY. Both steps log
 * failures instead of throwing.
 */
package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public abstract class PanicWidgetProvider extends AppWidgetProvider
{
   /**
    * Used as the view id that receives the click intent, not as an app-widget id; the loop
    * variable of the same name in setWidgetContents_noThrow is the app-widget id.
    */
   public abstract int widgetId();
   public abstract int widgetLayoutId();
   public abstract int widgetTextId();

   /**
    * Label set on every widget's text view; reloadStrings_noThrow overwrites it before each fill.
    */
   private String m_text = "Button Panic";
   /**
    * Static, so request codes keep rising across provider instances within one process and each
    * click PendingIntent gets a distinct code. A new process starts again at 1.
    */
   private static int m_nextRequestCode = 1;

   @Override
   public void onEnabled(Context context)
   {
      super.onEnabled(context);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      // The label is reloaded before filling, so the widgets show the latest text from the file.
      reloadStrings_noThrow(context);
      setWidgetContents_noThrow(context, appWidgetIds);
   }

   @Override
   public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
   {
      reloadStrings_noThrow(context);
      // Restored widgets receive new ids, so only newWidgetIds are filled.
      setWidgetContents_noThrow(context, newWidgetIds);
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds)
   {
   }

   @Override
   public void onDisabled(Context context)
   {
      super.onDisabled(context);
   }


   private void reloadStrings_noThrow(Context context)
   {
      try
      {
         // Reset first, so a missing file, unreadable file or absent attribute falls back to this
         // default instead of keeping an earlier value.
         m_text = "Panic Button";

         ContextWrapper cw = new ContextWrapper(context);
         File dir = cw.getFilesDir();
         File stringsFile = new File(dir, "panicstrings.xml");
         if (stringsFile.canRead())
         {
            XmlPullParser parser = XmlParserFactory.createForFile(stringsFile);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
               if (eventType==XmlPullParser.START_TAG)
               {
                  String tag = parser.getName();

                  // Every Strings tag that has STR_PANIC_NAME overrides the label, so the last one
                  // in the document wins.
                  if (tag.equals("Strings"))
                  {
                     String name = parser.getAttributeValue(null, "STR_PANIC_NAME");
                     if (name!=null)
                        m_text = name;
                  }
               }

               eventType = parser.next();
            }

         }
      }
      catch (Exception e)
      {
         // On a parse error, m_text keeps whatever was set before the failure, which is at least
         // the default.
         Log.w("LRM Error", "PanicWidgetProvider.reloadStrings_noThrow: "+e);
         return;
      }
   }

   private void setWidgetContents_noThrow(Context context, int[] appWidgetIds)
   {
      try
      {
         ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
         AppWidgetManager manager = AppWidgetManager.getInstance(context);
         for (int widgetId : appWidgetIds)
         {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayoutId());
            remoteViews.setTextViewText(widgetTextId(), m_text);

            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
            intent.putExtra("PanicClick", true);
            // With flags 0, an existing PendingIntent for an equal intent and request code would
            // be reused; the rising code makes each one new.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, m_nextRequestCode, intent, 0);
            m_nextRequestCode++;
            remoteViews.setOnClickPendingIntent(widgetId(), pendingIntent);

            manager.updateAppWidget(widgetId, remoteViews);
         }
      }
      catch (Exception e)
      {
         Log.w("LRM Error", "PanicWidgetProvider.setWidgetContents_noThrow: "+e);
         return;
      }
   }
}
