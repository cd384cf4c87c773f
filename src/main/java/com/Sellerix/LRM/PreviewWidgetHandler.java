/*
 * Turns numbered messages into pending reload and update flags, then carries the flags out on the
 * looper thread this handler is bound to. Every message except 6 and 7 sets flags; after any
 * message, performRequiredActions_noThrow reloads app config, servers, widgets and strings in that
 * fixed order, then rebuilds the FrameDownloaders from the cached objects. A flag is cleared only
 * when its step succeeds, so a failed load is retried on the next message. Message 7 stops the
 * downloaders once and blocks all later processing.
 */
package com.Sellerix.LRM;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PreviewWidgetHandler
extends
	Handler
{
	
	private PreviewWidgetService m_service = null;
	
	private ForegroundService m_context = null;
	
	/**
	 * Pending-work flags shared between message handling and performRequiredActions_noThrow; each
	 * stays true until its step succeeds.
	 */
	private boolean m_needToReloadAppConfig = false;
	private boolean m_needToReloadServerConfig = false;
	private boolean m_needToReloadWidgets = false;
	private boolean m_needToReloadStrings = false;
	private boolean m_needToUpdateWidgets = false;
	
	/**
	 * Last loaded objects, cached across messages; a null value means that object still needs
	 * loading.
	 */
	private AppConfig m_appConfig = null;
	private Servers m_servers = null;
	private WidgetsAndSlots m_widgets = null;
	private ServiceStrings m_strings = null;
	private FrameDownloaders m_downloaders = null;
	
	/**
	 * One flag per widget slot, indexed by slot number minus one, set by message 6; it is passed
	 * to FrameDownloaders and cleared only after they are rebuilt.
	 */
	private boolean[] m_resetOnNextFail = new boolean[ServiceConstantsOEM.MAX_WIDGET_SLOTS];
	
	/**
	 * Once true, messages still set flags but no pending work runs and message 7 has no further
	 * effect.
	 */
	private boolean m_stopped = false;
	
	
	
	/**
	 * The constructor is private, so this factory is the way to create a handler; any exception
	 * gives null instead.
	 */
	public static PreviewWidgetHandler makeForLooperInContext_orNull_noThrow(PreviewWidgetService t_service, Looper t_looper, ForegroundService t_context) {
		PreviewWidgetHandler l_toReturn = null;
		try {
			l_toReturn = new PreviewWidgetHandler(t_service, t_looper, t_context);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.makeForLooperInContext_orNull_noThrow: " + e);
		}
		return l_toReturn;
	}
	
	
	@Override
	public void handleMessage(Message t_message) {
		handleMessage_impl_noThrow(t_message);
	}
	
	
	
	private PreviewWidgetHandler(PreviewWidgetService t_service, Looper t_looper, ForegroundService t_context) {
		super(t_looper);
		m_service = t_service;
		m_context = t_context;
	}
	
	
	private void handleMessage_impl_noThrow(Message t_message) {
		try {
			handleMessage_impl(t_message);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl_noThrow: " + e);
		}
	}
	
	/**
	 * Messages 1 to 4 each force one reload (1 app config, 2 servers, 3 widgets, 4 strings) and
	 * load the other three only if still null; message 5 loads only what is missing. Every one of
	 * 1 to 5 rebuilds the downloaders, so message 3 with all objects cached reloads just the
	 * widgets and then rebuilds.
	 */
	private void handleMessage_impl(Message t_message) {
		
		int l_messageId = t_message.arg1;
		
		if (l_messageId == 1) {
			m_needToReloadAppConfig = true;
			if (m_servers == null) {
				m_needToReloadServerConfig = true;
			}
			if (m_widgets == null) {
				m_needToReloadWidgets = true;
			}
			if (m_strings == null) {
				m_needToReloadStrings = true;
			}
			m_needToUpdateWidgets = true;
			
		} else if (l_messageId == 2) {
			if (m_appConfig == null) {
				m_needToReloadAppConfig = true;
			}
			m_needToReloadServerConfig = true;
			if (m_widgets == null) {
				m_needToReloadWidgets = true;
			}
			if (m_strings == null) {
				m_needToReloadStrings = true;
			}
			m_needToUpdateWidgets = true;
			
		} else if (l_messageId == 3) {
			if (m_appConfig == null) {
				m_needToReloadAppConfig = true;
			}
			if (m_servers == null) {
				m_needToReloadServerConfig = true;
			}
			if (m_strings == null) {
				m_needToReloadStrings = true;
			}
			m_needToReloadWidgets = true;
			m_needToUpdateWidgets = true;
			
		} else if (l_messageId == 4) {
			if (m_appConfig == null) {
				m_needToReloadAppConfig = true;
			}
			if (m_servers == null) {
				m_needToReloadServerConfig = true;
			}
			if (m_widgets == null) {
				m_needToReloadWidgets = true;
			}
			m_needToReloadStrings = true;
			m_needToUpdateWidgets = true;
			
		} else if (l_messageId == 5) {
			if (m_appConfig == null) {
				m_needToReloadAppConfig = true;
			}
			if (m_servers == null) {
				m_needToReloadServerConfig = true;
			}
			if (m_widgets == null) {
				m_needToReloadWidgets = true;
			}
			if (m_strings == null) {
				m_needToReloadStrings = true;
			}
			m_needToUpdateWidgets = true;
			
		} else if (l_messageId == 6) {
			// arg2 is a 1-based slot number, so slot 1 maps to index 0; a value of 0 or above
			// MAX_WIDGET_SLOTS throws, which the noThrow wrapper catches, so no pending work runs
			// for that message.
			int l_index = t_message.arg2;
			m_resetOnNextFail[l_index - 1] = true;
			PreviewWidgetProvider.sendResetWidgetIntent_noThrow(m_context, l_index);
			
		} else if (l_messageId == 7) {
			if (!m_stopped) {
				stop_noThrow();
				m_stopped = true;
			}
			
		} else {
			Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl: unknown message: " + l_messageId);
		}
		
		// Runs after every message not blocked by stop, so flags left from an earlier failure get
		// another attempt here.
		if (!m_stopped) {
			if (!performRequiredActions_noThrow()) {
				Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl: performRequiredActions_noThrow failed");
			}
		}
	}
	
	
	/**
	 * Every step is attempted even if an earlier one fails, so the downloaders may be rebuilt from
	 * whatever objects are cached; the result is false if any step failed.
	 */
	private boolean performRequiredActions_noThrow() {
		boolean l_success = true;
		try {
			if (!reloadAppConfigIfNeeded_noThrow()) {
				l_success = false;
			}
			if (!reloadServerConfigIfNeeded_noThrow()) {
				l_success = false;
			}
			if (!reloadWidgetsIfNeeded_noThrow()) {
				l_success = false;
			}
			if (!reloadStringsIfNeeded_noThrow()) {
				l_success = false;
			}
			if (!updateWidgetsIfNeeded_noThrow()) {
				l_success = false;
			}
		} catch (Exception e) {
			l_success = false;
			Log.w("LRM Error", "PreviewWidgetHandler.performRequiredActions_noThrow: " + e);
		}
		return l_success;
	}
	
	
	/**
	 * The four reload methods share one pattern: return true when nothing is pending, otherwise
	 * load and turn a null result into a logged failure that leaves the flag set.
	 */
	private boolean reloadAppConfigIfNeeded_noThrow() {
		try {
			if (!m_needToReloadAppConfig) return true;
			m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_context);
			if (m_appConfig == null) {
				throw new Exception("PreviewWidgetHandler.reloadAppConfigIfNeeded_noThrow failed to load AppConfig");
			}
			m_needToReloadAppConfig = false;
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.reloadAppConfigIfNeeded_noThrow: " + e);
			return false;
		}
	}
	
	private boolean reloadServerConfigIfNeeded_noThrow() {
		try {
			if (!m_needToReloadServerConfig) return true;
			m_servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_context);
			if (m_servers == null) {
				throw new Exception("PreviewWidgetHandler.reloadServerConfigIfNeeded_noThrow failed to load Servers");
			}
			m_needToReloadServerConfig = false;
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.reloadServerConfigIfNeeded_noThrow: " + e);
			return false;
		}
	}
	
	private boolean reloadWidgetsIfNeeded_noThrow() {
		try {
			if (!m_needToReloadWidgets) return true;
			m_widgets = WidgetsAndSlots.makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow(m_context);
			if (m_widgets == null) {
				throw new Exception("PreviewWidgetHandler.reloadWidgetsIfNeeded_noThrow failed to load WidgetsAndSlots");
			}
			m_needToReloadWidgets = false;
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.reloadWidgetsIfNeeded_noThrow: " + e);
			return false;
		}
	}
	
	private boolean reloadStringsIfNeeded_noThrow() {
		try {
			if (!m_needToReloadStrings) return true;
			m_strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(m_context);
			if (m_strings == null) {
				throw new Exception("PreviewWidgetHandler.reloadStringsIfNeeded_noThrow failed to load ServiceStrings");
			}
			m_needToReloadStrings = false;
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.reloadStringsIfNeeded_noThrow: " + e);
			return false;
		}
	}
	
	private boolean updateWidgetsIfNeeded_noThrow() {
		try {
			if (!m_needToUpdateWidgets) return true;
			// The running downloaders are stopped before being replaced, so two sets never run at
			// once.
			if (m_downloaders != null) {
				m_downloaders.stop_noThrow();
				m_downloaders = null;
			}
			m_downloaders = FrameDownloaders.makeFor_orNull_noThrow(m_context, m_widgets, m_appConfig, m_servers, m_strings, m_resetOnNextFail);
			if (m_downloaders == null) {
				throw new Exception("PreviewWidgetHandler.updateWidgetsIfNeeded_noThrow failed to create FrameDownloaders");
			}
			// The flags are cleared only after creation succeeds, so pending slot resets survive a
			// failed rebuild.
			m_needToUpdateWidgets = false;
			clearResetOnNextFailArray_noThrow();
			return true;
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.updateWidgetsIfNeeded_noThrow: " + e);
			return false;
		}
	}
	
	private void stop_noThrow() {
		if (m_downloaders != null) {
			m_downloaders.stop_noThrow();
		}
	}
	
	private void clearResetOnNextFailArray_noThrow() {
		try {
			for (int i = 0; i < ServiceConstantsOEM.MAX_WIDGET_SLOTS; ++i) {
				m_resetOnNextFail[i] = false;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetHandler.clearResetOnNextFailArray_noThrow: " + e);
		}
	}
	
}
