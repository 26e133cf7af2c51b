/*
 * Home-screen widget provider whose every update request starts TipWidgetService; the widget ids
 * passed to onUpdate are not put into the intent, so the service runs without them.
 */
package com.vg.tipcharge.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.vg.tipcharge.io.TipWidgetService;

public class TipWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        final Intent service = new Intent(context, TipWidgetService.class);
        context.startService(service);
    }
}
