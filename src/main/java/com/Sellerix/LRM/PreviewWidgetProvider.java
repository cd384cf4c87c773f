/*
 * Home-screen widget provider that keeps a saved mapping from Android widget ids to numbered slots
 * and draws each slot's preview from broadcasts. Subclasses supply the layout and view resource
 * ids through the abstract getters. Add, delete and restore callbacks update the mapping, prune
 * stale ids, save it, and then broadcast two intents so the service reloads widget configuration
 * and redraws. onReceive draws either a reset "not ready" state or a received frame with title,
 * time and error text, and attaches a click intent that opens the activity with server and camera
 * ids.
 */
package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.nio.ByteBuffer;

public abstract class PreviewWidgetProvider
extends
	AppWidgetProvider
{
	
	/**
	 * Loaded lazily from the widget ids file by createSlotMapping; it stays null if every load
	 * attempt fails, and then the callbacks throw on first use and their catch blocks log it.
	 */
	private WidgetIdToSlotNumberMapping m_slotMapping = null;
	/**
	 * Static so it keeps counting across receiver instances; each PendingIntent gets a new request
	 * code, because Android treats intents that differ only in extras as the same PendingIntent
	 * and would reuse the older server and camera ids.
	 */
	private static int m_nextRequestCode = 0;
	
	/**
	 * Broadcast to the OEM provider class with a 1-based slot number; the RESET_WIDGET_PROVIDER
	 * branch of onReceive_impl handles it.
	 */
	public static void sendResetWidgetIntent_noThrow(Context t_context, int t_index) {
		try {
			Intent l_intent = new Intent(t_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
			l_intent.setAction(ServiceConstantsOEM.RESET_WIDGET_PROVIDER);
			l_intent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, t_index);
			t_context.sendBroadcast(l_intent);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.sendResetWidgetIntent_noThrow: " + e);
		}
	}
	
	
	/**
	 * Resource ids of the subclass's layout and its views, used whenever a RemoteViews is built.
	 */
	public abstract int widgetErrorId();
	public abstract int widgetLayoutId();
	public abstract int widgetImageId();
	public abstract int widgetTitleId();
	public abstract int widgetTimeId();
	public abstract int widgetId();
	public abstract int notReadyIconId();
	public abstract int widgetSlotId();
	
	
	
	/**
	 * Android calls this when the first widget of this provider is placed, so it asks for the
	 * foreground service to start.
	 */
	@Override
	public void onEnabled(Context t_context) {
		super.onEnabled(t_context);
		BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
	}
	
	@Override
	public void onUpdate(Context t_context, AppWidgetManager t_appWidgetManager, int[] t_appWidgetIds) {
		try {
			onUpdate_impl(t_context, t_appWidgetManager, t_appWidgetIds);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.onUpdate: " + e);
		}
	}
	
	/**
	 * Only ids newly added to the mapping get their slot number drawn here; ids already mapped are
	 * left for the service to redraw.
	 */
	private void onUpdate_impl(Context t_context, AppWidgetManager t_appWidgetManager, int[] t_appWidgetIds) {
		
		boolean[] l_widgetIsNew = new boolean[t_appWidgetIds.length];
		
		boolean l_widgetIdsChanged = false;
		
		for (int i = 0; i < t_appWidgetIds.length; ++i) {
			
			l_widgetIsNew[i] = false;
		}
		
		createSlotMappingIfNeeded_noThrow(t_context);
		
		for (int i = 0; i < t_appWidgetIds.length; ++i) {
			
			// True only when the id was not mapped before, which marks it as new for both the save
			// and the first draw below.
			if (m_slotMapping.addWidgetIdIfDoesNotExist_noThrow(t_appWidgetIds[i])) {
				
				l_widgetIsNew[i] = true;
				l_widgetIdsChanged = true;
			}
		}
		
		// Zombie removal runs after adding, so ids just added are already in the mapping when
		// stale ones are pruned.
		if (m_slotMapping.removeZombies_noThrow(t_context, this.getClass().getName())) {
			
			l_widgetIdsChanged = true;
		}
		
		// The file is saved only when something changed, so repeated updates with known ids do no
		// writes.
		if (l_widgetIdsChanged) {
			
			WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(t_context, m_slotMapping);
		}
		
		for (int i = 0; i < t_appWidgetIds.length; ++i) {
			
			if (l_widgetIsNew[i]) {
				
				int l_appWidgetId = t_appWidgetIds[i];
				
				int l_slotNum = m_slotMapping.getSlotNumOfWidgetId_noThrow(l_appWidgetId);
				
				RemoteViews l_views = new RemoteViews(t_context.getPackageName(), widgetLayoutId());
				
				l_views.setTextViewText(widgetSlotId(), String.valueOf(l_slotNum));
				
				t_appWidgetManager.updateAppWidget(l_appWidgetId, l_views);
			}
		}
		
		// Both broadcasts go out only after the mapping has been saved, so the service reads the
		// updated file.
		if (l_widgetIdsChanged) {
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
		}
	}
	
	@Override
	public void onDeleted(Context t_context, int[] t_appWidgetIds) {
		try {
			onDeleted_impl(t_context, t_appWidgetIds);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.onDeleted: " + e);
		}
	}
	
	/**
	 * Each removed widget frees its slot and that slot's saved file.
	 */
	private void onDeleted_impl(Context t_context, int[] t_appWidgetIds) {
		
		int[] l_slotNumbers = new int[t_appWidgetIds.length];
		
		boolean l_widgetIdsChanged = false;
		
		for (int i = 0; i < t_appWidgetIds.length; ++i) {
			
			l_slotNumbers[i] = -1;
		}
		
		createSlotMappingIfNeeded_noThrow(t_context);
		
		for (int i = 0; i < t_appWidgetIds.length; ++i) {
			
			// Read before removal, while the mapping still holds the id.
			int l_slotNum = m_slotMapping.getSlotNumOfWidgetId_noThrow(t_appWidgetIds[i]);
			
			if (m_slotMapping.removeWidgetIdIfExists_noThrow(t_appWidgetIds[i])) {
				
				l_slotNumbers[i] = l_slotNum;
				
				// Skipped for ids that were not mapped, whose slot file is not touched.
				deleteSlotFile_noThrow(t_context, l_slotNum);
				
				l_widgetIdsChanged = true;
			}
		}
		
		if (m_slotMapping.removeZombies_noThrow(t_context, this.getClass().getName())) {
			
			l_widgetIdsChanged = true;
		}
		
		if (l_widgetIdsChanged) {
			
			WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(t_context, m_slotMapping);
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
		}
	}
	
	@Override
	public void onRestored(Context t_context, int[] t_oldAppWidgetIds, int[] t_newAppWidgetIds) {
		try {
			onRestored_impl(t_context, t_oldAppWidgetIds, t_newAppWidgetIds);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.onRestored: " + e);
		}
	}
	
	private void onRestored_impl(Context t_context, int[] t_oldAppWidgetIds, int[] t_newAppWidgetIds) {
		
		// Old and new ids are paired by position, so arrays of different length are ignored and
		// nothing changes.
		if (t_oldAppWidgetIds.length != t_newAppWidgetIds.length) {
			return;
		}
		
		boolean[] l_widgetIsReplaced = new boolean[t_newAppWidgetIds.length];
		
		boolean l_widgetIdsChanged = false;
		
		for (int i = 0; i < t_newAppWidgetIds.length; ++i) {
			
			l_widgetIsReplaced[i] = false;
		}
		
		createSlotMappingIfNeeded_noThrow(t_context);
		
		for (int i = 0; i < t_newAppWidgetIds.length; ++i) {
			
			// Each restored widget keeps its slot; only the id stored for that slot changes.
			if (m_slotMapping.replaceWidgetIdIfExists_noThrow(t_oldAppWidgetIds[i], t_newAppWidgetIds[i])) {
				
				l_widgetIsReplaced[i] = true;
				l_widgetIdsChanged = true;
			}
		}
		
		if (m_slotMapping.removeZombies_noThrow(t_context, this.getClass().getName())) {
			
			l_widgetIdsChanged = true;
		}
		
		if (l_widgetIdsChanged) {
			
			WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(t_context, m_slotMapping);
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
		}
	}
	
	@Override
	public void onReceive(Context t_context, Intent t_intent) {
		try {
			onReceive_impl(t_context, t_intent);
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.onReceive: " + e);
		}
	}
	
	private void onReceive_impl(Context t_context, Intent t_intent) {
		
		// The base class dispatches the standard widget actions to onUpdate, onDeleted and the
		// others before the custom actions are checked below.
		super.onReceive(t_context, t_intent);
		
		createSlotMappingIfNeeded_noThrow(t_context);
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(t_intent.getAction())) {
			
			BroadcastReceiver.sendSimpleIntent_noThrow(t_context, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
			
		} else if (ServiceConstantsOEM.RESET_WIDGET_PROVIDER.equals(t_intent.getAction())) {
			
			Bundle l_bundle = t_intent.getExtras();
			// Without a slot number the reset broadcast is ignored.
			if (l_bundle != null && l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER)) {
				
				int l_widgetNum = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0);
				
				// The slot number is mapped back to the current widget id for this provider.
				int l_widgetId = m_slotMapping.getWidgetIdOfSlotNum_noThrow(l_widgetNum);
				
				ComponentName l_thisWidget = new ComponentName(t_context.getPackageName(), PreviewWidgetProvider.this.getClass().getName());
				AppWidgetManager l_manager = AppWidgetManager.getInstance(t_context);
				int[] l_appWidgetIds = l_manager.getAppWidgetIds(l_thisWidget);
				
				for (int l_i: l_appWidgetIds) {
					
					// Only a widget that still exists for this provider class is redrawn, so a
					// slot with no live widget changes nothing.
					if (l_i == l_widgetId) {
						
						RemoteViews l_views = new RemoteViews(t_context.getPackageName(), widgetLayoutId());
						
						l_views.setImageViewResource(widgetImageId(), notReadyIconId());
						
						l_views.setTextViewText(widgetTitleId(), "");
						
						l_views.setTextViewText(widgetTimeId(), "");
						
						l_views.setTextViewText(widgetErrorId(), "");
						
						l_views.setTextViewText(widgetSlotId(), String.valueOf(l_widgetNum));
						
						// Server and camera ids of -1 go with the reset state, when no frame is
						// shown.
						Intent l_cortrol = new Intent(t_context, ServiceConstantsOEM.OEM_ACTIVITY);
						l_cortrol.putExtra("WidgetClick", true);
						l_cortrol.putExtra("ServerId", -1);
						l_cortrol.putExtra("CameraId", -1);
						
						++m_nextRequestCode;
						PendingIntent l_switch = PendingIntent.getActivity(t_context, m_nextRequestCode, l_cortrol, 0);
						l_views.setOnClickPendingIntent(widgetId(), l_switch);
						
						l_manager.updateAppWidget(l_i, l_views);
					}
				}
			}
		} else if (ServiceConstantsOEM.DRAW_WIDGET_PROVIDER.equals(t_intent.getAction())) {
			
			Bundle l_bundle = t_intent.getExtras();
			// All nine keys must be present or the frame is ignored; server and camera ids are
			// optional and default to 0.
			if (l_bundle != null &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET) &&
				l_bundle.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER))
			{
				String l_title = l_bundle.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE);
				String l_time = l_bundle.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME);
				int l_width = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, 0);
				int l_height = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
				byte[] l_rgba = l_bundle.getByteArray(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER);
				boolean l_clear = l_bundle.getBoolean(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, false);
				String l_error = l_bundle.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR);
				int l_widgetId = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, 0);
				int l_widgetNum = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0);
				int l_serverId = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, 0);
				int l_cameraId = l_bundle.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, 0);
				
				ComponentName l_thisWidget = new ComponentName(t_context.getPackageName(), PreviewWidgetProvider.this.getClass().getName());
				AppWidgetManager l_manager = AppWidgetManager.getInstance(t_context);
				int[] l_appWidgetIds = l_manager.getAppWidgetIds(l_thisWidget);
				
				for (int l_i: l_appWidgetIds) {
					
					if (l_i == l_widgetId) {
						
						RemoteViews l_views = new RemoteViews(t_context.getPackageName(), widgetLayoutId());
						
						Bitmap l_bitmap = null;
						
						// The buffer is read as width times height pixels of four bytes, so a 160
						// by 90 frame needs 57600 bytes; a shorter buffer makes
						// copyPixelsFromBuffer throw, and onReceive catches it.
						if (l_width > 0 && l_height > 0 && l_rgba != null) {
							
							l_bitmap = Bitmap.createBitmap(l_width, l_height, Bitmap.Config.ARGB_8888);
							
							ByteBuffer l_buffer = ByteBuffer.wrap(l_rgba);
							
							l_bitmap.copyPixelsFromBuffer(l_buffer);
						}
						
						// A frame takes priority; the clear flag sets the not-ready icon only when
						// no bitmap could be built.
						if (l_bitmap != null) {
							
							l_views.setImageViewBitmap(widgetImageId(), l_bitmap);
							
						} else if (l_clear) {
							
							l_views.setImageViewResource(widgetImageId(), notReadyIconId());
						}
						
						// Null title, time or error leaves that text view unset in this update.
						if (l_title != null) {
							
							l_views.setTextViewText(widgetTitleId(), l_title);
						}
						
						if (l_time != null) {
							
							l_views.setTextViewText(widgetTimeId(), l_time);
						}
						
						if (l_error != null) {
							
							l_views.setTextViewText(widgetErrorId(), l_error);
						}
						
						l_views.setTextViewText(widgetSlotId(), String.valueOf(l_widgetNum));
						
						Intent l_cortrol = new Intent(t_context, ServiceConstantsOEM.OEM_ACTIVITY);
						l_cortrol.putExtra("WidgetClick", true);
						l_cortrol.putExtra("ServerId", l_serverId);
						l_cortrol.putExtra("CameraId", l_cameraId);
						
						++m_nextRequestCode;
						PendingIntent l_switch = PendingIntent.getActivity(t_context, m_nextRequestCode, l_cortrol, 0);
						l_views.setOnClickPendingIntent(widgetId(), l_switch);
						
						l_manager.updateAppWidget(l_i, l_views);
					}
				}
			}
		}
	}
	
	@Override
	public void onDisabled(Context t_context) {
		super.onDisabled(t_context);
	}
	
	private void createSlotMappingIfNeeded_noThrow(Context t_context) {
		try {
			if (m_slotMapping == null) {
				createSlotMapping(t_context);
			}
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.createSlotMappingIfNeeded_noThrow: " + e);
		}
	}
	
	/**
	 * Up to four load attempts, with pauses of 500, 1000 and 1500 ms before the second, third and
	 * fourth, about 3 seconds in all before giving up.
	 */
	private void createSlotMapping(Context t_context) {
		
		final int MAX_CREATE_TRIES = 3;
		int l_tryNum = 0;
		
		WidgetIdToSlotNumberMapping l_mapping = null;
		
		while (l_tryNum <= MAX_CREATE_TRIES) {
			
			if (l_tryNum > 0) {
				
				try {
					
					// An interrupted sleep is logged and the next attempt still runs.
					Thread.sleep(l_tryNum * 500);
					
				} catch (InterruptedException e) {
					
					Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping - Thread.sleep: " + e);
				}
			}
			
			l_mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(t_context);
			
			if (l_mapping != null) {
				
				break;
			}
			
			++l_tryNum;
		}
		
		// A failed load leaves any earlier mapping in place.
		if (l_mapping != null) {
			
			m_slotMapping = l_mapping;
			
		} else {
			
			Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping failed");
		}
	}
	
	/**
	 * Slot numbers outside 1 to MAX_WIDGET_SLOTS, such as the -1 or 0 used for unknown slots, are
	 * ignored.
	 */
	private void deleteSlotFile_noThrow(Context t_context, int t_slotNum) {
		try {
			if (t_slotNum < 1 || t_slotNum > ServiceConstantsOEM.MAX_WIDGET_SLOTS) {
				return;
			}
			Context l_ctx = new ContextWrapper(t_context);
			File l_dir = l_ctx.getFilesDir();
			String l_slotFileName = "widget_slot_" + t_slotNum + ".xml";
			File l_file = new File(l_dir, l_slotFileName);
			l_file.delete();
		} catch (Exception e) {
			Log.w("LRM Error", "PreviewWidgetProvider.deleteSlotFile_noThrow: " + e);
		}
	}
	
	/**
	 * Counts the widget ids the AppWidgetManager currently holds for this concrete subclass.
	 */
	private int liveWidgetCount(Context t_context) {
		
		ComponentName l_thisWidget = new ComponentName(t_context.getPackageName(), this.getClass().getName());
		
		return AppWidgetManager.getInstance(t_context).getAppWidgetIds(l_thisWidget).length;
	}
}
