package com.cbcamerica.www.CORTROL;

import com.Sellerix.LRM.PanicWidgetProvider;

/**
 * This build's panic button widget: the shared provider with this package's layout and views.
 */
public class PanicWidgetProviderOEM extends PanicWidgetProvider {
    @Override
    public int widgetId() { return R.id.panic_widget; }
    @Override
    public int widgetLayoutId() { return R.layout.panic_widget; }
    @Override
    public int widgetTextId() { return R.id.panic_text; }
}
