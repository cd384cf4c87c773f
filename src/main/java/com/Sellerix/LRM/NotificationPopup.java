/*
 * Shows and removes the single event notification posted on behalf of the foreground service. The
 * popup is high-priority and auto-cancelling, and shows the event text. Its click intent carries
 * the extras that LRMActivity.testForNotifClickIntent reads back: NotificationClick, ServerId,
 * EventId, Time, CameraId and GotoArch. Both methods use the fixed
 * ServiceConstantsOEM.EVENT_NOTIFICATION_ID, so a new popup replaces the previous one and clearing
 * removes whichever one is shown. Failures are logged instead of thrown.
 */
package com.Sellerix.LRM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

public class NotificationPopup
{
   static public void popupNotificationForServerFromEvent_noThrow(int serverId, Event event, ForegroundService svc)
   {
      try
      {
         Notification.Builder builder = null;
         // From API 26 the builder must name a channel. Below that the channel-less constructor is
         // used, and there setPriority decides how prominently it shows.
         if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
         {
            builder = new Notification.Builder(svc, ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL)
               .setSmallIcon(svc.notificationIconId())
               .setLargeIcon(BitmapFactory.decodeResource(svc.getResources(), svc.largeIconId()))
               .setContentText(event.text())
               .setCategory(Notification.CATEGORY_MESSAGE)
               .setDefaults(Notification.DEFAULT_ALL)
               .setPriority(Notification.PRIORITY_HIGH)
               .setAutoCancel(true);
         }
         else
         {
            builder = new Notification.Builder(svc)
               .setSmallIcon(svc.notificationIconId())
               .setLargeIcon(BitmapFactory.decodeResource(svc.getResources(), svc.largeIconId()))
               .setContentText(event.text())
               .setCategory(Notification.CATEGORY_MESSAGE)
               .setDefaults(Notification.DEFAULT_ALL)
               .setPriority(Notification.PRIORITY_HIGH)
               .setAutoCancel(true);
         }

         Intent notificationIntent = new Intent(svc, ServiceConstantsOEM.OEM_ACTIVITY);
         notificationIntent.putExtra("NotificationClick", true);
         notificationIntent.putExtra("ServerId", serverId);
         notificationIntent.putExtra("EventId", event.id());
         notificationIntent.putExtra("Time", event.time());
         notificationIntent.putExtra("CameraId", event.camera());
         notificationIntent.putExtra("GotoArch", event.gotoArchive());
         // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent for this
         // intent, so the click always carries the latest event's extras.
         PendingIntent contentIntent = PendingIntent.getActivity(svc, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         builder.setContentIntent(contentIntent);

         NotificationManager notificationManager = (NotificationManager) svc.getSystemService(Service.NOTIFICATION_SERVICE);
         // Reusing the same id replaces any notification already shown rather than stacking a new
         // one.
         notificationManager.notify(ServiceConstantsOEM.EVENT_NOTIFICATION_ID, builder.build());
      }
      catch (Exception e)
      {
         Log.w("LRM Error", "NotificationPopup.popupNotificationForServerFromEvent_noThrow: "+e);
      }
   }

   public static void clearExistingNotification_noThrow(ForegroundService svc)
   {
      try
      {
         NotificationManager notificationManager = (NotificationManager) svc.getSystemService(Service.NOTIFICATION_SERVICE);
         notificationManager.cancel(ServiceConstantsOEM.EVENT_NOTIFICATION_ID);
      }
      catch (Exception e)
      {
         Log.w("LRM Error", "NotificationPopup.clearExistingNotification_noThrow: "+e);
      }
   }
}
