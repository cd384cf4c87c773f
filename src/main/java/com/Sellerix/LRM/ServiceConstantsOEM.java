/*
 * Holds compile-time constants shared across the app. They include notification and alarm request
 * ids, intervals in milliseconds, intent action and extra key strings, and notification channel
 * ids. They also include Class references to five component classes and the user-agent template
 * that ServerHttpOperation parses into request headers.
 */
package com.Sellerix.LRM;

import com.cbcamerica.www.CORTROL.BroadcastReceiverOEM;
import com.cbcamerica.www.CORTROL.ForegroundServiceOEM;
import com.cbcamerica.www.CORTROL.PreviewWidgetProviderOEM;

public class ServiceConstantsOEM {
    /**
     * Differs from FOREGROUND_NOTIFICATION_ID (1); Android replaces a posted notification that
     * shares an id, so the two must stay distinct.
     */
    static public final int EVENT_NOTIFICATION_ID = 2;
    /**
     * The two alarm request codes, 3 and 4, are kept distinct from each other.
     */
    static public final int REFRESH_ALARM_REQUEST_ID = 3;
    static public final int WIDGETS_ALARM_REQUEST_ID = 4;
    /**
     * 60000 ms is one minute.
     */
    static public final int REFRESH_TASKS_ALARM_INTERVAL_MS  = 60000; // 1/min
    /**
     * 1 * 60 * 1000 = 60000 ms, the same one minute as the refresh interval.
     */
    static public final int FETCHERS_RETRY_INTERVAL = 1 * 60 * 1000;

    /**
     * Action strings come in pairs: a plain name and the same name with a _BROAD suffix.
     */
    static public final String REFRESH_TASKS_ALARM = "com.cbcamerica.www.CORTROL.REFRESHTASKSALARM";
    static public final String REFRESH_TASKS_ALARM_BROAD = "com.cbcamerica.www.CORTROL.REFRESHTASKSALARM_BROAD";

    static public final Class OEM_ACTIVITY = LRMActivity.class;

    static final public int MAX_WIDGET_SLOTS = 10;
    static public final String UPDATE_WIDGETS = "com.cbcamerica.www.CORTROL.UPDATEWIDGETS";
    static public final String UPDATE_WIDGETS_BROAD = "com.cbcamerica.www.CORTROL.UPDATEWIDGETS_BROAD";
    static public final String RESET_WIDGET = "com.cbcamerica.www.CORTROL.RESETWIDGET";
    static public final String RESET_WIDGET_PROVIDER = "com.cbcamerica.www.CORTROL.RESETWIDGET_PROVIDER";
    static public final String RESET_WIDGET_BROAD = "com.cbcamerica.www.CORTROL.RESETWIDGET_BROAD";
    /**
     * Intent extras are looked up by exact key, so the sender and receiver must use these same
     * constants.
     */
    static public final String INTENT_EXTRA_WIDGET_TIME = "com.cbcamerica.www.CORTROL.Preview.Time";
    static public final String INTENT_EXTRA_WIDGET_WIDGET = "com.cbcamerica.www.CORTROL.Preview.Widget";
    static public final String INTENT_EXTRA_WIDGET_NUMBER = "com.cbcamerica.www.CORTROL.Preview.Number";
    static public final String INTENT_EXTRA_WIDGET_CAMERA = "com.cbcamerica.www.CORTROL.Preview.Camera";
    static public final String INTENT_EXTRA_WIDGET_SERVER = "com.cbcamerica.www.CORTROL.Preview.Server";
    static public final String INTENT_EXTRA_WIDGET_TITLE = "com.cbcamerica.www.CORTROL.Preview.Title";
    static public final String INTENT_EXTRA_WIDGET_BUFFER = "com.cbcamerica.www.CORTROL.Preview.Buffer";
    static public final String INTENT_EXTRA_WIDGET_ERROR = "com.cbcamerica.www.CORTROL.Preview.Error";
    static public final String INTENT_EXTRA_WIDGET_CLEAR = "com.cbcamerica.www.CORTROL.Preview.Clear";
    static public final String INTENT_EXTRA_WIDGET_WIDTH = "com.cbcamerica.www.CORTROL.Preview.Width";
    static public final String INTENT_EXTRA_WIDGET_HEIGHT = "com.cbcamerica.www.CORTROL.Preview.Height";
    static public final String REFRESH_WIDGET_CFG = "com.cbcamerica.www.CORTROL.REFRESHWIDGETCFG";
    static public final String REFRESH_WIDGET_CFG_BROAD = "com.cbcamerica.www.CORTROL.REFRESHWIDGETCFG_BROAD";
    static public final String REFRESH_SERVER_CFG = "com.cbcamerica.www.CORTROL.REFRESHSERVERCFG";
    static public final String REFRESH_SERVER_CFG_BROAD = "com.cbcamerica.www.CORTROL.REFRESHSERVERCFG_BROAD";
    static public final String REFRESH_APP_CFG = "com.cbcamerica.www.CORTROL.REFRESHAPPCFG";
    static public final String REFRESH_APP_CFG_BROAD = "com.cbcamerica.www.CORTROL.REFRESHAPPCFG_BROAD";
    static public final String REFRESH_STRINGS = "com.cbcamerica.www.CORTROL.REFRESHSTRINGS";
    static public final String REFRESH_STRINGS_BROAD = "com.cbcamerica.www.CORTROL.REFRESHSTRINGS_BROAD";
    static public final String START_FOREGROUND_SERVICE = "com.cbcamerica.www.CORTROL.STARTFOREGROUNDSERVICE";
    static public final String START_FOREGROUND_SERVICE_BROAD = "com.cbcamerica.www.CORTROL.STARTFOREGROUNDSERVICE_BROAD";
    static public final String STOP_FOREGROUND_SERVICE = "com.cbcamerica.www.CORTROL.STOPFOREGROUNDSERVICE";
    static public final String STOP_FOREGROUND_SERVICE_BROAD = "com.cbcamerica.www.CORTROL.STOPFOREGROUNDSERVICE_BROAD";

    static public final String DRAW_WIDGET_PROVIDER = "com.cbcamerica.www.CORTROL.DRAWWIDGET_PROVIDER";

    static public final int FOREGROUND_NOTIFICATION_ID = 1;
    /**
     * Two separate channel ids, one for the foreground notification and one for app notifications.
     */
    static public final String FOREGROUND_NOTIFICATION_CHANNEL = "com.cbcamerica.www.CORTROL.FOREGROUNDNOTIFICATIONCHANNEL";
    static public final String APP_NOTIFICATION_CHANNEL = "com.cbcamerica.www.CORTROL.APPNOTIFICATIONCHANNEL";

    static public final Class OEM_BROADCAST_RECEIVER = BroadcastReceiverOEM.class;
    static public final Class OEM_FOREGROUND_SERVICE = ForegroundServiceOEM.class;
    static public final Class OEM_PREVIEW_WIDGET_PROVIDER = PreviewWidgetProviderOEM.class;

    /**
     * The layout must stay as three '$'-separated parts ending in a dotted three-number version.
     * Otherwise ServerHttpOperation sends its fallback Unknown header values.
     */
    static public final String WIDGET_USER_AGENT_STRING = "EVOMobileClient-Widget-Sellerix$Android$1.18.0";
}
