/*
 * Acts as the app's Qt-hosted Android activity and gives the rest of the program access to device
 * facts, runtime permission requests, casting, and configuration-change broadcasts. It keeps a
 * static reference to the running instance in `sActivity`. Launch and re-delivered intents are
 * tested in a fixed order: cloud push click, widget click, archive URI, local notification click,
 * then panic button. The first match hands its data to ViewSkipper, and at cold start a match also
 * jumps back to the servers view. Key events are remapped and offered to two button managers
 * before the default handling.
 */
package com.Sellerix.LRM;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LRMActivity
   extends QtActivity
   implements ActivityCompat.OnRequestPermissionsResultCallback
{
   private static final String TAG = "LRMActivity";

   /**
    * Created on the UI thread by discoverRoutes and used by cast, so discoverRoutes must be called
    * before cast.
    */
   private ChromeCast m_chromeCast = null;
   private FirebaseAnalytics m_firebaseAnalytics = null;

//
// Singleton interface.
//
   private static LRMActivity sActivity = null;
   /**
    * Set in onCreate and never cleared in this class, so this returns null before the first
    * onCreate and afterwards points at the most recently created instance.
    */
   public static LRMActivity getActivity() { return sActivity; }

//
// Events.
//
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The channel is created first, so it already exists when the foreground-service broadcast
      // goes out.
      createNotificationChannel();
      startForegroundService();
      
      // The screen stays on as long as this activity's window is visible.
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Published only after the channel and broadcast steps; until here getActivity returns null,
      // which the permission helpers treat as nothing to ask.
      sActivity = this;

      m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

      Intent intent = getIntent();
      // Each test returns true once it recognizes the intent, so the first match in this order
      // wins and the later tests are skipped. Passing true makes a match also jump back to the
      // servers view.
      boolean fromIntent = testForFCMNotifClickIntent(intent, true);
      if (!fromIntent)
         fromIntent = testForWidgetClickIntent(intent, true);
      if (!fromIntent)
         fromIntent = testForArchiveUrlIntent(intent, true);
      if (!fromIntent)
         fromIntent = testForNotifClickIntent(intent, true);
      if (!fromIntent)
         fromIntent = testForPanicButtonUrlIntent(intent, true);

      // This request only logs the outcome; the token itself is forwarded by the listener
      // registered in attachBaseContext.
      FirebaseInstanceId.getInstance().getInstanceId()
         .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
         {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task)
            {
               if (!task.isSuccessful())
               {
                  Log.w(TAG, "FirebaseInstanceId.getInstance().getInstanceId failed: " + task.getException());
                  return;
               }
               Log.d(TAG, "Token received");
            }
         });
   }

   @Override
   protected void attachBaseContext(Context ctxt)
   {
      super.attachBaseContext(ctxt);
      // MultiDex has to be installed right after the base context is attached, before classes from
      // secondary dex files are loaded.
      MultiDex.install(this);
      // An exception from the instance-id lookup is logged and swallowed, so it cannot stop the
      // activity from attaching.
      try
      {
         FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
            {
               @Override
               public void onComplete(@NonNull Task<InstanceIdResult> task)
               {
                  if (!task.isSuccessful())
                  {
                     Log.w("LRM Error", "getInstanceId failed", task.getException());
                     return;
                  }
                  String token = task.getResult().getToken();
                  // Only a successful lookup reaches ViewSkipper; on failure no token is
                  // forwarded.
                  ViewSkipper.forwardCloudToken(token);
               }
            });
      }
      catch (Exception e)
      {
         Log.w("LRM Error", "attachBaseContext Exception: "+e);
      }
   }

//
// Settings and config.
//
   private void createNotificationChannel()
   {
      // Notification channels exist only from API 26 (O), so older versions skip this step.
      if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
      {
         android.app.NotificationChannel channel = new android.app.NotificationChannel(ServiceConstantsOEM.APP_NOTIFICATION_CHANNEL, "App notification channel", android.app.NotificationManager.IMPORTANCE_HIGH);
         channel.setDescription("App notification channel");
         channel.enableLights(true);
         // Sets the notification light color for notifications posted to this
         // channel, if the device supports this feature.
         channel.enableVibration(true);
         channel.setLightColor(Color.GREEN);
         channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
         android.app.NotificationManager notificationManager = getSystemService(android.app.NotificationManager.class);
         notificationManager.createNotificationChannel(channel);
      }
   }

   private void startForegroundService()
   {
      // Only sends the START_FOREGROUND_SERVICE_BROAD broadcast; starting the service is left to
      // whatever receives it.
      BroadcastReceiver.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
   }

   public void discoverRoutes()
   {
      // Builds the cast helper on the UI thread, and each call replaces any earlier instance.
      runOnUiThread(new Runnable() {
        public void run()
        {
           m_chromeCast = new ChromeCast(LRMActivity.this);
        }
      });
   }

   public void cast(final String id, final String url, final String title, final String serverTitle)
   {
      // Runs after any discoverRoutes posted earlier, because both go through the same UI-thread
      // queue. If discoverRoutes was never called, m_chromeCast is still null here.
      runOnUiThread(new Runnable() {
         public void run() { m_chromeCast.cast(LRMActivity.this, id, url, title, serverTitle); }
      });
   }

   public void scanMedia(String str)
   {
      // Asks the media scanner to index the single path str. The null MIME-type array lets the
      // scanner infer the type, and the null callback means completion is not reported.
      android.media.MediaScannerConnection.scanFile(
         getApplicationContext(),
         new String[] { str },
         null,
         null);
   }

   public boolean isNonMobileDataConnectionActive()
   {
      return !Network.isCurrentNetworkMobileData(this);
   }

   /**
    * Resolves the id once per process and caches it in the static m_hardwareId. It uses the build
    * serial unless that reads "unknown"; otherwise it uses a random UUID stored under
    * STORED_HARDWARE_ID. That name serves as both the preferences file name and the key, so later
    * launches get the same UUID back.
    */
   public String getHardwareId()
   {
      String HARDWARE_ID_STORAGE_ID = "STORED_HARDWARE_ID";
      if (m_hardwareId==null&&!android.os.Build.SERIAL.equals("unknown"))
      {
         m_hardwareId = android.os.Build.SERIAL;
      }
      if (m_hardwareId==null)
      {
         SharedPreferences prefs = getApplicationContext().getSharedPreferences(HARDWARE_ID_STORAGE_ID, 0);
         m_hardwareId = prefs.getString(HARDWARE_ID_STORAGE_ID, null);
         if (m_hardwareId==null)
         {
            m_hardwareId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(HARDWARE_ID_STORAGE_ID, m_hardwareId);
            // commit writes synchronously, so the new UUID is saved before it is returned.
            editor.commit();
         }
      }
      return m_hardwareId;
   }
   /**
    * Static, so every instance shares the cached id for the life of the process.
    */
   static private String m_hardwareId = null;


   public String getSystemLanguage()
   {
      Locale currentLocale;
      // From API 24 the first entry of the system locale list is used; older versions read the
      // single legacy locale field. Both read the system configuration, not the app's.
      if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N)
         currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
      else
         currentLocale=Resources.getSystem().getConfiguration().locale;

      // Only the language code is returned and the region is dropped, e.g. a locale for English in
      // the United States yields "en".
      return currentLocale.getLanguage();
   }

   /**
    * This handler and the three below only broadcast a refresh action, and they always return true
    * whether or not anything receives it.
    */
   public boolean onAppConfigChanged()
   {
      BroadcastReceiver.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.REFRESH_APP_CFG_BROAD);
      return true;
   }

   public boolean onServerConfigChanged()
   {
      BroadcastReceiver.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.REFRESH_SERVER_CFG_BROAD);
      return true;
   }

   public boolean onServiceStringsChanged()
   {
      BroadcastReceiver.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.REFRESH_STRINGS_BROAD);
      return true;
   }

   public boolean onWidgetSlotConfigChanged(int previewNumber)
   {
      // The reset broadcast for the slot named by previewNumber is sent before the general widget
      // refresh.
      BroadcastReceiver.sendIntentWithIntegerExtra_noThrow(this, ServiceConstantsOEM.RESET_WIDGET_BROAD,
         ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, previewNumber);
      BroadcastReceiver.sendSimpleIntent_noThrow(this, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
      return true;
   }

//
// Permissions.
//
   private static final int CAMERA_PERMISSION_REQUEST = 1;
   /**
    * Code CAMERA_PERMISSION_REQUEST (1) retries camera detection, and any other positive code
    * reloads the current view. The three ask helpers below request with code 0, so their results
    * reach neither branch.
    */
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                          int[] grantResults)
   {
      if (requestCode==CAMERA_PERMISSION_REQUEST)
         ViewSkipper.retryCameraDetection();
      else if (requestCode>0)
         ViewSkipper.reloadCurrentView();
   }

   public boolean askForMicrophonePermissionsIfNeeded()
   {
      try
      {
         // Works through the singleton rather than this, so the null check covers the time before
         // any onCreate has run.
         LRMActivity activity = LRMActivity.getActivity();
         if (activity==null)
            return true;
         // A request is made only when the permission is not granted and the system does not ask
         // for a rationale. For example, when access is denied and the rationale flag is true, no
         // dialog is shown and the method returns true.
         boolean needsMicrophonePermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED &&
                                          !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO));
         if (needsMicrophonePermission)
         {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, 0);
         }
         // Returns true when no request was started and false when a request dialog was just
         // started.
         return !needsMicrophonePermission;
      }
      catch (Exception e)
      {
         // Errors are treated like "no request needed", the same as a null activity.
         return true;
      }
   }

   public boolean askForExternalStoragePermissionsIfNeeded()
   {
      try
      {
         LRMActivity activity = LRMActivity.getActivity();
         if (activity==null)
            return true;
         // Same decision as the microphone check, applied to write access to external storage.
         boolean needsExternalStoragePermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
         if (needsExternalStoragePermission)
         {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
         }
         return !needsExternalStoragePermission;
      }
      catch (Exception e)
      {
         return true;
      }
   }

   public boolean askForLocationPermissionsIfNeeded()
   {
      try
      {
         LRMActivity activity = LRMActivity.getActivity();
         if (activity==null)
         {
            return true;
         }
         // Same decision as the microphone check, applied to fine location.
         boolean needsLocationPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION));
         if (needsLocationPermission)
         {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
         }
         return !needsLocationPermission;
      }
      catch (Exception e)
      {
         return true;
      }
   }

//
// Misc.
//
   public boolean isRunningOnTV()
   {
      // Either the television or the leanback feature is enough to count as TV.
      return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
              getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
   }

   public double dpToPxRatio()
   {
      Resources res = getResources();
      DisplayMetrics metrics = res.getDisplayMetrics();
      // Multiply a dp value by this to get pixels, e.g. a density of 2.0 makes 24 dp into 48 px.
      return metrics.density;
   }

   public double spToPxRatio()
   {
      Resources res = getResources();
      DisplayMetrics metrics = res.getDisplayMetrics();
      // Unlike density, scaledDensity also includes the user's font-size setting, so it is the
      // factor for sp text sizes.
      return metrics.scaledDensity;
   }

//
// Key events.
//
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Enter is handled as Back.
      if (keyCode==KeyEvent.KEYCODE_ENTER)
         keyCode = KeyEvent.KEYCODE_BACK;
      // The remapped code goes first to FiveButtonManager, then to MediaButtonManager, and the
      // first to return true consumes the event. super receives the remapped code together with
      // the unchanged event object.
      if (FiveButtonManager.onKeyDown(keyCode))
         return true;
      if (MediaButtonManager.onKeyDown(keyCode))
         return true;
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
   {
      // Enter is handled as Back.
      if (keyCode==KeyEvent.KEYCODE_ENTER)
         keyCode = KeyEvent.KEYCODE_BACK;
      // Uses the same order as onKeyDown, so a key's down and up events reach the same manager.
      if (FiveButtonManager.onKeyUp(keyCode))
         return true;
      if (MediaButtonManager.onKeyUp(keyCode))
         return true;
      return super.onKeyUp(keyCode, event);
   }

//
// Intents.
//
   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      // Same order as in onCreate, but with false, so a re-delivered intent only records its
      // target and does not jump back to the servers view.
      boolean fromIntent = testForFCMNotifClickIntent(intent, false);
      if (!fromIntent)
         fromIntent = testForWidgetClickIntent(intent, false);
      if (!fromIntent)
         fromIntent = testForArchiveUrlIntent(intent, false);
      if (!fromIntent)
         fromIntent = testForNotifClickIntent(intent, false);
      if (!fromIntent)
         fromIntent = testForPanicButtonUrlIntent(intent, false);
   }

   /**
    * Recognizes a cloud push click only when all eight extras are present. It packs them into a
    * JSON-like string for ViewSkipper.setCloudEvent, and still returns true if building that
    * string throws.
    */
   private boolean testForFCMNotifClickIntent(Intent intent, boolean skipToServers)
   {
      Bundle extras = intent.getExtras();
      if (extras==null)
         return false;

      boolean found = (extras.get("eventId")!=null && extras.get("channel")!=null && 
                       extras.get("time")!=null && extras.get("gotoArchive")!=null && 
                       extras.get("serverId")!=null && extras.get("serverUrl")!=null && 
                       extras.get("username")!=null && extras.get("text")!=null);
      if (!found)
         return false;

      String eventId = extras.getString("eventId", "");
      String channel = extras.getString("channel", "");
      String time = extras.getString("time", "");
      String gotoArchive = extras.getString("gotoArchive", "");
      String serverId = extras.getString("serverId", "");
      String serverUrl = extras.getString("serverUrl", "");
      String username = extras.getString("username", "");
      String text = extras.getString("text", "");
      try
      {
         // eventId is quoted, while channel, time, gotoArchive and serverId are inserted unquoted
         // as they arrived. The three free-text fields are Base64 encoded without line breaks,
         // which keeps their quotes and braces out of the string. For example, serverId "7"
         // becomes "serverId": 7.
         String eventStr = "{ \"eventId\": \""+ eventId +"\"" +
            ", \"channel\": " + channel +
            ", \"time\": " + time +
            ", \"gotoArchive\": " + gotoArchive +
            ", \"serverId\": " + serverId +
            ", \"serverUrl\": \"" + android.util.Base64.encodeToString(serverUrl.getBytes("UTF-8"), android.util.Base64.NO_WRAP) + "\"" +
            ", \"username\": \"" + android.util.Base64.encodeToString(username.getBytes("UTF-8"), android.util.Base64.NO_WRAP) + "\"" +
            ", \"text\": \"" + android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP) + "\" }";
         ViewSkipper.setCloudEvent(eventStr);

         if (skipToServers)
            ViewSkipper.skipBackToServersView();
      }
      catch (Exception e)
      {
         Log.w("LRM Error", "testForFCMNotifClickIntent: "+e);
      }

      return true;
   }

   /**
    * Requires WidgetClick to be true; a missing ServerId or CameraId defaults to 0.
    */
   private boolean testForWidgetClickIntent(Intent intent, boolean skipToServers)
   {
      Bundle extras = intent.getExtras();
      if (extras==null)
         return false;

      boolean isWidgetClick = extras.getBoolean("WidgetClick", false);
      if (!isWidgetClick)
         return false;

      int serverId = extras.getInt("ServerId", 0);
      int cameraId = extras.getInt("CameraId", 0);
      ViewSkipper.setSkipTarget(serverId, cameraId);

      if (skipToServers)
         ViewSkipper.skipBackToServersView();

      return true;
   }

   private boolean testForArchiveUrlIntent(Intent intent, boolean skipToServers)
   {
      Uri data = intent.getData();
      if (data==null)
         return false;
      if (data.equals(Uri.EMPTY))
         return false;

      ViewSkipper.setTargetArchive(data.getHost());

      if (skipToServers)
         ViewSkipper.skipBackToServersView();

      return true;
   }

   private boolean testForNotifClickIntent(Intent intent, boolean skipToServers)
   {
      Bundle extras = intent.getExtras();
      if (extras==null)
         return false;

      // These keys are the extras NotificationPopup puts on its click intent.
      boolean isNotifClick = extras.getBoolean("NotificationClick", false);
      if (!isNotifClick)
         return false;

      int serverId = extras.getInt("ServerId", 0);
      String eventId = extras.getString("EventId", "");
      long unixTime = extras.getLong("Time", 0);
      int cameraId = extras.getInt("CameraId", 0);
      boolean gotoArchive = extras.getBoolean("GotoArch", false);
      // Here the id is the only quoted field, nothing is Base64 encoded, and gotoArchive is
      // written as a JSON boolean. For example, server 3, id e1, time 0, camera 2 and no archive
      // give { "server": 3, "id": "e1", "time": 0, "camera": 2, "gotoArchive": false }.
      String eventStr = "{ \"server\": " + serverId + 
          ", \"id\": \"" + eventId + "\"" + 
          ", \"time\": " + unixTime + 
          ", \"camera\": " + cameraId + 
          ", \"gotoArchive\": " + (gotoArchive?"true":"false") +
          " }";
      ViewSkipper.setTargetEvent(eventStr);
      if (skipToServers)
         ViewSkipper.skipBackToServersView();

      return true;
   }

   private boolean testForPanicButtonUrlIntent(Intent intent, boolean skipToServers)
   {
      Bundle extras = intent.getExtras();
      if (extras==null)
         return false;

      boolean isPanicButtonClick = extras.getBoolean("PanicClick", false);
      if (!isPanicButtonClick)
         return false;

      // A panic click carries no data beyond the flag itself.
      ViewSkipper.setPanicFlag(true);

      if (skipToServers)
         ViewSkipper.skipBackToServersView();

      return true;
   }

}
