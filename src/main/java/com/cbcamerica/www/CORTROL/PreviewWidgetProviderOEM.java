/*
 * Binds the shared preview widget provider to this package's resources. Each override hands the
 * shared code one layout, view or drawable id: the widget's error text, image, title, time, slot
 * number, root view, and the picture shown before any snapshot arrives.
 */
package com.cbcamerica.www.CORTROL;

import com.Sellerix.LRM.PreviewWidgetProvider;

/**
 * This build's camera preview widget: the shared provider with this package's layout and views.
 */
public class PreviewWidgetProviderOEM extends PreviewWidgetProvider {
    @Override
    public int widgetErrorId() { return R.id.preview_error; }
    @Override
    public int widgetLayoutId() { return R.layout.preview_widget; }
    @Override
    public int widgetImageId() { return R.id.preview_image; }
    @Override
    public int widgetTitleId() { return R.id.preview_title; }
    @Override
    public int widgetTimeId() { return R.id.preview_time; }
    @Override
    public int widgetId() { return R.id.preview_widget; }
    @Override
    public int notReadyIconId() { return R.drawable.not_ready; }
    @Override
    public int widgetSlotId() { return R.id.preview_slot; }
}
