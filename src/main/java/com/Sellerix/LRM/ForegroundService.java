/*
 * Runs a started service whose course is set by a wanted state. Start and stop actions flip and
 * save its master switch, and its flag files are rechecked on every command once the state is
 * loaded. While that state says to run, the service builds its strings, configuration,
 * notification channel and foreground notification, creates the two helper objects and keeps two
 * one-shot wake-up alarms armed. Otherwise it tears these down in a fixed order and stops itself.
 * Other actions reach the helpers as numbered messages or rebuild strings, configuration and the
 * notification, and boolean flags and null fields record what currently exists.
 */
package com.Sellerix.LRM;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

// background service keeping a static notification, running the event notification & preview widget services
// and scheduling the refresh tasks & update widgets alarms

public abstract class ForegroundService extends Service {

    /**
     * Subclasses supply drawable resource ids: serviceIconId becomes the small icon of the static
     * notification and largeIconId is decoded into its large bitmap.
     */
    abstract public int serviceIconId();
    abstract public int notificationIconId();
    abstract public int largeIconId();

    /**
     * Loaded once per instance and then reused; while it is null every start command takes the
     * stop path, and loading is retried on the next command.
     */
    private WantedState m_wantedState = null;
    /**
     * Only the static notification title is read from these strings, with a built-in English
     * fallback when this field is null.
     */
    private ServiceStrings m_serviceStrings = null;
    /**
     * Read here only for the widget alarm interval; rebuilt on REFRESH_APP_CFG and cleared on the
     * stop path.
     */
    private AppConfig m_appConfig = null;
    /**
     * These four flags stand for objects held by the system that the service does not query back;
     * each is set only after its create call returned without throwing, so a failed step is
     * retried on the next pass.
     */
    private boolean m_notificationChannelCreated = false;
    private boolean m_staticNotificationCreated = false;
    /**
     * The alarm flags are also cleared when the alarm's own action arrives, because each alarm
     * fires only once; a cleared flag makes the end of onStartCommand arm the next one.
     */
    private boolean m_refreshTasksAlarmCreated = false;
    private boolean m_updateWidgetsAlarmCreated = false;
    /**
     * Helpers that must be stopped explicitly; null until a creation attempt succeeds, and null
     * again after the stop path.
     */
    private EventNotificationService m_eventNotificationService = null;
    private PreviewWidgetService m_previewWidgetService = null;

    public static void sendSimpleIntent_noThrow(Context context, String simpleIntentAction) {

        sendSimpleIntent_noThrow(context, simpleIntentAction, null);
    }

    /**
     * Builds an explicit intent for the service class named in ServiceConstantsOEM, so repeated
     * calls deliver further commands to the running instance. From API 26 it uses
     * startForegroundService. Any exception while starting is logged and swallowed, so callers get
     * no sign that the command was not delivered.
     */
    public static void sendSimpleIntent_noThrow(Context context, String simpleIntentAction, Bundle intentExtras) {

        try {
            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_FOREGROUND_SERVICE);
            intent.setAction(simpleIntentAction);

            // Null extras are allowed; the intent then carries only the action.
            if (intentExtras != null) {

                intent.putExtras(intentExtras);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                context.startForegroundService(intent);
            } else {

                context.startService(intent);
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.sendSimpleIntent_noThrow: " + x);
        }
    }

    /**
     * Started-only service: binding returns null, so other components reach it only through
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before the first onStartCommand and prepares strings, config, channel,
        // notification and alarms early; the helpers are created only in onStartCommand.
        createWantedStateIfNeeded_noThrow();

        if (m_wantedState != null) {

            // The flag files are rechecked before the wanted state is asked whether the service
            // should run.
            m_wantedState.detectServiceFlagFilesOf_noThrow(this);
        }

        if (m_wantedState != null && m_wantedState.serviceShouldBeStarted()) {

            createServiceStringsIfNeeded_noThrow();
            createAppConfigIfNeeded_noThrow();
            createNotificationChannelIfNeeded_noThrow();
            // When the wanted state allows running, this reaches startForeground already during
            // creation.
            createStaticNotificationIfNeeded_noThrow();
            createRefreshTasksAlarmIfNeeded_noThrow();
            createUpdateWidgetsAlarmIfNeeded_noThrow();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY is the default, so a stopped or failing service is not recreated by the
        // system; only the run path switches to START_STICKY.
        int returnValue = START_NOT_STICKY;

        try {
            createWantedStateIfNeeded_noThrow();

            // The switch is updated and saved before the flag files and the run decision, so a
            // start or stop action takes effect within this same command.
            preProcessIntent_noThrow(intent); // set wanted state if needed

            if (m_wantedState != null) {

                m_wantedState.detectServiceFlagFilesOf_noThrow(this);
            }

            // This one decision selects both whether the actions below are dispatched and whether
            // the run or stop path ends the method.
            boolean serviceShouldBeStarted = false;

            if (m_wantedState != null && m_wantedState.serviceShouldBeStarted()) {

                returnValue = START_STICKY;
                serviceShouldBeStarted = true;

                // Strings come before the static notification so its title can use them, and the
                // channel before the notification, which posts to it on API 26 and up.
                createServiceStringsIfNeeded_noThrow();
                createAppConfigIfNeeded_noThrow();
                createNotificationChannelIfNeeded_noThrow();
                createStaticNotificationIfNeeded_noThrow();
                // A helper that rejects its first message leaves its field null and is retried on
                // the next command; the action branches below skip a null helper.
                createEventNotificationServiceIfNeeded_noThrow();
                createPreviewWidgetServiceIfNeeded_noThrow();
            }

            // Actions are dispatched only on the run path; when the service should not run, every
            // other action is ignored and the stop path runs instead.
            if (intent != null && serviceShouldBeStarted) {

                String intentAction = intent.getAction();

                if (ServiceConstantsOEM.START_FOREGROUND_SERVICE.equals(intentAction)) {

                    // already handled by preProcessIntent_noThrow

                } else if (ServiceConstantsOEM.STOP_FOREGROUND_SERVICE.equals(intentAction)) {

                    // already handled by preProcessIntent_noThrow

                } else if (ServiceConstantsOEM.REFRESH_TASKS_ALARM.equals(intentAction)) {

                    // Clearing the flag makes the end of this method schedule the next refresh
                    // alarm; the event helper receives message 4, the same message it gets when
                    // created.
                    m_refreshTasksAlarmCreated = false;

                    if (m_eventNotificationService != null) {

                        m_eventNotificationService.sendMessage_noThrow(4);
                    }

                } else if (ServiceConstantsOEM.REFRESH_APP_CFG.equals(intentAction)) {

                    // The helpers get message 1 before this service reloads its own config, and
                    // that reload only changes the widget interval used the next time the widget
                    // alarm is scheduled.
                    if (m_eventNotificationService != null) {

                        m_eventNotificationService.sendMessage_noThrow(1);
                    }

                    if (m_previewWidgetService != null) {

                        m_previewWidgetService.sendMessage_noThrow(1);
                    }

                    // Unlike the IfNeeded variant this always rebuilds, falling back to the
                    // pessimistic config when the configuration file yields nothing.
                    createAppConfig_noThrow();

                } else if (ServiceConstantsOEM.REFRESH_SERVER_CFG.equals(intentAction)) {

                    // Only the helpers react to this action; nothing held by this service changes.
                    if (m_eventNotificationService != null) {

                        m_eventNotificationService.sendMessage_noThrow(2);
                    }

                    if (m_previewWidgetService != null) {

                        m_previewWidgetService.sendMessage_noThrow(2);
                    }

                } else if (ServiceConstantsOEM.REFRESH_STRINGS.equals(intentAction)) {

                    // The widget helper gets message 4 first; then the strings are rebuilt and the
                    // notification is re-issued, and with its flag already set it is posted with
                    // notify under the same id, replacing the title in place.
                    if (m_previewWidgetService != null) {

                        m_previewWidgetService.sendMessage_noThrow(4);
                    }

                    createServiceStrings_noThrow();
                    // Ensures the channel exists before the rebuilt notification posts to it.
                    createNotificationChannelIfNeeded_noThrow();
                    createStaticNotification_noThrow();

                } else if (ServiceConstantsOEM.REFRESH_WIDGET_CFG.equals(intentAction)) {

                    if (m_previewWidgetService != null) {

                        m_previewWidgetService.sendMessage_noThrow(3);
                    }

                } else if (ServiceConstantsOEM.UPDATE_WIDGETS.equals(intentAction)) {

                    // As with the refresh alarm, clearing the flag re-arms the widget alarm at the
                    // end of this method, using the interval from the current config.
                    m_updateWidgetsAlarmCreated = false;

                    if (m_previewWidgetService != null) {

                        m_previewWidgetService.sendMessage_noThrow(5);
                    }

                } else if (ServiceConstantsOEM.RESET_WIDGET.equals(intentAction)) {

                    // The widget number travels with message 6; without extras, without that key
                    // or without a widget helper the action does nothing.
                    Bundle intentExtras = intent.getExtras();

                    if (intentExtras != null) {

                        if (intentExtras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER) && m_previewWidgetService != null) {

                            m_previewWidgetService.sendMessage_noThrow(6, intentExtras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER));
                        }
                    }
                }
            }

            // Arms any alarm whose flag is clear, for example after it fired or after an earlier
            // scheduling attempt threw.
            if (serviceShouldBeStarted) {

                createRefreshTasksAlarmIfNeeded_noThrow();
                createUpdateWidgetsAlarmIfNeeded_noThrow();
            } else {

                // Stop path: the popup is cleared and the badge reset to 0. The alarms are
                // cancelled before the helpers they trigger are stopped, and the foreground
                // notification is removed near the end. A start through startForegroundService()
                // must still reach startForeground(), or the system ends the app, so the
                // notification is shown first if it is not up yet; the service then stops itself.
                createNotificationChannelIfNeeded_noThrow();
                createStaticNotificationIfNeeded_noThrow();
                NotificationPopup.clearExistingNotification_noThrow(this);
                NumberBadge.setNumberBadgeValue_noThrow(0, this);

                stopRefreshTasksAlarmIfNeeded_noThrow();
                stopUpdateWidgetsAlarmIfNeeded_noThrow();

                destroyPreviewWidgetService_noThrow();
                destroyEventNotificationService_noThrow();
                destroyStaticNotification_noThrow();
                destroyAppConfig_noThrow();
                destroyServiceStrings_noThrow();
                // stopSelf(startId) stops only if no newer start command has arrived, so a start
                // action queued behind this stop keeps the service alive.
                stopSelf(startId);
            }

            super.onStartCommand(intent, returnValue, startId);

            return returnValue;
        } catch (Exception x) {

            // The value chosen so far is returned, so an exception after the run decision still
            // returns START_STICKY.
            Log.w("LRM Error", "ForegroundService.onStartCommand: " + x);

            return returnValue;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only the start and stop actions change the wanted state; a null intent, as delivered on a
     * sticky restart, leaves the loaded state untouched.
     */
    private void preProcessIntent_noThrow(Intent intent) {

        if (intent != null) {

            try {
                String action = intent.getAction();

                if (ServiceConstantsOEM.START_FOREGROUND_SERVICE.equals(action)) {

                    if (m_wantedState != null) {

                        // The switch is changed in memory and also saved to the default state
                        // file.
                        m_wantedState.setMasterSwitch(true);
                        WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
                    }
                } else if (ServiceConstantsOEM.STOP_FOREGROUND_SERVICE.equals(action)) {

                    if (m_wantedState != null) {

                        m_wantedState.setMasterSwitch(false);
                        WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
                    }
                }
            } catch (Exception x) {

                Log.w("LRM Error", "ForegroundService.preProcessIntent_noThrow: " + x);
            }
        }
    }

    /**
     * Loads only while the field is null; later commands reuse the object and only recheck its
     * flag files.
     */
    private void createWantedStateIfNeeded_noThrow() {

        try {

            if (m_wantedState == null) {

                createWantedState();
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createWantedStateIfNeeded_noThrow: " + x);
        }
    }

    /**
     * A null result leaves m_wantedState null and is only logged, which sends this command down
     * the stop path.
     */
    private void createWantedState() {

        WantedState wantedState = WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(this);

        if (wantedState != null) {

            m_wantedState = wantedState;
        } else {

            Log.w("LRM Error", "ForegroundService.createWantedState failed");
        }
    }

    /**
     * Lazy variant used on normal start; the plain _noThrow variant always rebuilds and serves
     * REFRESH_STRINGS.
     */
    private void createServiceStringsIfNeeded_noThrow() {

        try {

            if (m_serviceStrings == null) {

                createServiceStrings();
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createServiceStringsIfNeeded_noThrow: " + x);
        }
    }

    private void createServiceStrings_noThrow() {

        try {

            createServiceStrings();
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createServiceStrings_noThrow: " + x);
        }
    }

    /**
     * A null result keeps the strings held before, so a failed reload leaves the old notification
     * title in place.
     */
    private void createServiceStrings() {

        ServiceStrings serviceStrings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(this);

        if (serviceStrings != null) {

            m_serviceStrings = serviceStrings;
        } else {

            Log.w("LRM Error", "ForegroundService.createServiceStrings failed");
        }
    }

    private void destroyServiceStrings_noThrow() {

        try {

            // Cleared on the stop path; the next run rebuilds it lazily.
            m_serviceStrings = null;
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.destroyServiceStrings_noThrow: " + x);
        }
    }

    private void createAppConfigIfNeeded_noThrow() {

        try {

            if (m_appConfig == null) {

                createAppConfig();
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createAppConfigIfNeeded_noThrow: " + x);
        }
    }

    private void createAppConfig_noThrow() {

        try {

            createAppConfig();
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createAppConfig_noThrow: " + x);
        }
    }

    /**
     * Unlike strings, a failed read replaces the previous config with the pessimistic one; if that
     * is also null the field stays null and the widget alarm uses its fixed fallback interval.
     */
    private void createAppConfig() {

        m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(this);

        if (m_appConfig == null) {

            m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
        }
    }

    private void destroyAppConfig_noThrow() {

        try {

            m_appConfig = null;
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.destroyAppConfig_noThrow: " + x);
        }
    }

    private void createNotificationChannelIfNeeded_noThrow() {

        try {

            // Below API 26 the create call does nothing, but the flag is still set, so it is not
            // repeated.
            if (!m_notificationChannelCreated) {

                createNotificationChannel();
                m_notificationChannelCreated = true;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createNotificationChannelIfNeeded_noThrow: " + x);
        }
    }

    /**
     * IMPORTANCE_LOW keeps this ongoing notification silent, and setShowBadge(false) keeps the
     * channel from adding a launcher badge.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel chan = new NotificationChannel(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_CHANNEL, "Foreground notification channel", NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("Foreground notification channel");
            chan.setShowBadge(false);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }
    }

    private void createStaticNotificationIfNeeded_noThrow() {

        try {

            if (!m_staticNotificationCreated) {

                createStaticNotification();
                m_staticNotificationCreated = true;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createStaticNotificationIfNeeded_noThrow: " + x);
        }
    }

    private void createStaticNotification_noThrow() {

        try {

            createStaticNotification();
            m_staticNotificationCreated = true;
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createStaticNotification_noThrow: " + x);
        }
    }

    private void createStaticNotification() {

        // Tapping the notification opens the activity class named in ServiceConstantsOEM.
        Intent notificationIntent = new Intent(this, ServiceConstantsOEM.OEM_ACTIVITY);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String staticContentTitle;

        // When either the strings or their title is null, the built-in English title is used.
        if (m_serviceStrings != null && m_serviceStrings.backgroundServiceActive() != null) {

            staticContentTitle = m_serviceStrings.backgroundServiceActive();
        } else {

            staticContentTitle = "Background service active";
        }

        Notification.Builder notificationBuilder;

        // From API 26 the builder names the channel created by createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder = new Notification.Builder(this, ServiceConstantsOEM.FOREGROUND_NOTIFICATION_CHANNEL);
        } else {

            notificationBuilder = new Notification.Builder(this);
        }

        notificationBuilder.setSmallIcon(serviceIconId());
        // The large icon is decoded again on every build, including each title refresh.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId()));

        notificationBuilder.setContentTitle(staticContentTitle);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        // the first time the service goes foreground, afterwards the existing notification is just updated
        if (!m_staticNotificationCreated) {

            // One notification id is shared by startForeground() and notify(), so later rebuilds
            // replace the foreground notification instead of adding a second one.
            startForeground(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
        } else {

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void destroyStaticNotification_noThrow() {

        try {

            // Clearing the flag makes the next creation go through startForeground again rather
            // than notify.
            m_staticNotificationCreated = false;
            stopForeground(true); // also removes the static notification
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.destroyStaticNotification_noThrow: " + x);
        }
    }

    private void createEventNotificationServiceIfNeeded_noThrow() {

        try {

            if (m_eventNotificationService == null) {

                createEventNotificationService();
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createEventNotificationServiceIfNeeded_noThrow: " + x);
        }
    }

    private void createEventNotificationService() {

        EventNotificationService eventNotificationService = EventNotificationService.makeForContext_orNull_noThrow(this);

        // The helper is kept only if it accepts its first message, the same one the
        // REFRESHTASKSALARM action sends. Otherwise it is stopped and dropped, the field stays
        // null and creation is retried on the next start.
        if (eventNotificationService != null && eventNotificationService.sendMessage_noThrow(4)) {

            m_eventNotificationService = eventNotificationService; // must be stopped when not needed anymore
        } else {

            Log.w("LRM Error", "ForegroundService.createEventNotificationService failed");

            if (eventNotificationService != null) {

                // A helper that rejected its first message is stopped here, since no field keeps
                // it for the stop path.
                eventNotificationService.stop();
            }
        }
    }

    /**
     * The field is nulled only after stop returns; if stop throws, the reference is kept and the
     * next stop path tries again.
     */
    private void destroyEventNotificationService_noThrow() {

        try {

            if (m_eventNotificationService != null) {

                m_eventNotificationService.stop();
                m_eventNotificationService = null;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.destroyEventNotificationService_noThrow: " + x);
        }
    }

    private void createPreviewWidgetServiceIfNeeded_noThrow() {

        try {

            if (m_previewWidgetService == null) {

                createPreviewWidgetService();
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createPreviewWidgetServiceIfNeeded_noThrow: " + x);
        }
    }

    private void createPreviewWidgetService() {

        PreviewWidgetService previewWidgetService = PreviewWidgetService.makeForContext_orNull_noThrow(this);

        // Kept only if it accepts message 5, the same one the UPDATEWIDGETS action sends;
        // otherwise it is stopped and creation is retried on the next start.
        if (previewWidgetService != null && previewWidgetService.sendMessage_noThrow(5)) {

            m_previewWidgetService = previewWidgetService; // must be stopped when not needed anymore
        } else {

            Log.w("LRM Error", "ForegroundService.createPreviewWidgetService failed");

            if (previewWidgetService != null) {

                previewWidgetService.stop();
            }
        }
    }

    private void destroyPreviewWidgetService_noThrow() {

        try {

            // Same order as for the event helper: stop first, then drop the reference.
            if (m_previewWidgetService != null) {

                m_previewWidgetService.stop();
                m_previewWidgetService = null;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.destroyPreviewWidgetService_noThrow: " + x);
        }
    }

    private void createRefreshTasksAlarmIfNeeded_noThrow() {

        try {

            if (!m_refreshTasksAlarmCreated) {

                createRefreshTasksAlarm();
                m_refreshTasksAlarmCreated = true;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createRefreshTasksAlarmIfNeeded_noThrow: " + x);
        }
    }

    /**
     * Schedules a single wake-up on the elapsed-realtime clock, which keeps counting during sleep
     * and ignores wall-clock changes; setExactAndAllowWhileIdle fires even when the device is idle
     * but does not repeat, hence the flag reset when the action arrives.
     */
    private void createRefreshTasksAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent refreshTasksAlarmIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        // The alarm broadcasts to the receiver class instead of starting this service directly.
        refreshTasksAlarmIntent.setAction(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD);

        // The two request codes keep the two alarm PendingIntents distinct. The stop methods
        // rebuild the same receiver, action and request code, because cancel() only matches an
        // equal intent.
        PendingIntent refreshTasksAlarmPendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID, refreshTasksAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // For example, with elapsedRealtime at 5000 ms and an interval of 60000 ms the alarm is
        // due at 65000 ms.
        long triggerAtMillis = SystemClock.elapsedRealtime() + ServiceConstantsOEM.REFRESH_TASKS_ALARM_INTERVAL_MS;

        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, refreshTasksAlarmPendingIntent);
    }

    private void stopRefreshTasksAlarmIfNeeded_noThrow() {

        try {

            if (m_refreshTasksAlarmCreated) {

                // The flag is cleared only after the cancel call returned, so a cancel that throws
                // is retried on the next stop path.
                stopRefreshTasksAlarm();
                m_refreshTasksAlarmCreated = false;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.stopRefreshTasksAlarmIfNeeded_noThrow: " + x);
        }
    }

    private void stopRefreshTasksAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent refreshTasksAlarmIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        refreshTasksAlarmIntent.setAction(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD);

        PendingIntent refreshTasksAlarmPendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID, refreshTasksAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(refreshTasksAlarmPendingIntent);
    }

    private void createUpdateWidgetsAlarmIfNeeded_noThrow() {

        try {

            if (!m_updateWidgetsAlarmCreated) {

                createUpdateWidgetsAlarm();
                m_updateWidgetsAlarmCreated = true;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.createUpdateWidgetsAlarmIfNeeded_noThrow: " + x);
        }
    }

    private void createUpdateWidgetsAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent updateWidgetsAlarmIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        updateWidgetsAlarmIntent.setAction(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);

        PendingIntent updateWidgetsAlarmPendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID, updateWidgetsAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // A null config falls back to 3600000 ms; with elapsedRealtime at 10000 ms the alarm is
        // then due at 3610000 ms. The interval is read only when scheduling, so a reloaded config
        // affects the next alarm, not the pending one.
        int intervalMs = (m_appConfig != null) ? m_appConfig.widgetIntervalMs() : 3600000;
        long triggerAtMillis = SystemClock.elapsedRealtime() + intervalMs;

        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, updateWidgetsAlarmPendingIntent);
    }

    private void stopUpdateWidgetsAlarmIfNeeded_noThrow() {

        try {

            if (m_updateWidgetsAlarmCreated) {

                stopUpdateWidgetsAlarm();
                // As with the refresh alarm, the flag is cleared only after the cancel succeeded.
                m_updateWidgetsAlarmCreated = false;
            }
        } catch (Exception x) {

            Log.w("LRM Error", "ForegroundService.stopUpdateWidgetsAlarmIfNeeded_noThrow: " + x);
        }
    }

    private void stopUpdateWidgetsAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent updateWidgetsAlarmIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        updateWidgetsAlarmIntent.setAction(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);

        // Built from the same receiver, action and WIDGETS_ALARM_REQUEST_ID as in
        // createUpdateWidgetsAlarm, so cancel targets the widget alarm and leaves the refresh
        // alarm alone.
        PendingIntent updateWidgetsAlarmPendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID, updateWidgetsAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(updateWidgetsAlarmPendingIntent);
    }
}
