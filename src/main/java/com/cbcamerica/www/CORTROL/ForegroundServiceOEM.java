package com.cbcamerica.www.CORTROL;

import com.Sellerix.LRM.ForegroundService;

/**
 * This build's background service: the shared service with this package's icons.
 */
public class ForegroundServiceOEM extends ForegroundService {
    @Override
    public int serviceIconId() { return R.drawable.ic_service; }
    @Override
    public int notificationIconId() { return R.drawable.ic_notification; }
    @Override
    public int largeIconId() { return R.drawable.ic_large; }
}
