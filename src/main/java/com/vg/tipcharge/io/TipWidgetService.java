/*
 * Keeps the app widget updated from the device location. On creation it binds to the location
 * service. Once connected, it sets the update timing, registers itself as listener and schedules
 * the refresh task one minute out. Each location received, and each start command once the service
 * is bound, launches a NearbyWidgetTask with that location. A start command first resets the
 * widget to a refreshing state. Destroying the service cancels the pending refresh and unbinds.
 */
package com.vg.tipcharge.io;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.TipWidgetProvider;

public class TipWidgetService
    extends Service
    implements ServiceConnection, LocationReceiver {
  /**
   * Delay before the refresh task runs: 60000 ms, or one minute, counted from when the location
   * service connects.
   */
  private static long refreshIntervalMillis = 60000L;
  
  private Runnable refreshTask;
  private Handler handler;
  LocationService locationService;
  Location lastLocation;
  
  public TipWidgetService() {
    super();
    
    handler = new Handler();
    refreshTask = new WidgetRefresher(this);
  }
  
  @Override
  public final void onLocation(Location location) {
    final NearbyWidgetTask task = new NearbyWidgetTask(this, this);
    lastLocation = location;
    
    task.execute(location);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return (null);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    bindService(new Intent(this, LocationService.class), this,
        Context.BIND_AUTO_CREATE);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    handler.removeCallbacks(refreshTask);
    unbindService(this);
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    locationService = ((LocationBinder) service).getService();
    locationService.setUpdateTiming(60000, 1000);
    locationService.setLocationListener(this);
    // The refresh is only scheduled here, so none runs before the binding completes.
    handler.postDelayed(refreshTask, refreshIntervalMillis);
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name) {
    
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    RemoteViews remoteViews;
    ComponentName widget;
    AppWidgetManager widgetManager;
    
    // Build the widget update
    remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
    
    // Hide stuff
    remoteViews.setViewVisibility(R.id.chargerImage, View.INVISIBLE);
    remoteViews.setViewVisibility(R.id.address, View.GONE);
    remoteViews.setViewVisibility(R.id.navButton, View.GONE);
    remoteViews.setViewVisibility(R.id.mapButton, View.GONE);
    remoteViews.setViewVisibility(R.id.distance, View.GONE);
    remoteViews.setTextViewText(R.id.status,
        getResources().getString(R.string.widget_refreshing));
    
    // Register an onClickListener
    Intent clickIntent = new Intent(this, TipWidgetService.class);
    
    // Tapping the widget sends a start command back to this service, which refreshes again.
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for it.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0,
        clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    
    remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
    
    widget = new ComponentName(this, TipWidgetProvider.class);
    widgetManager = AppWidgetManager.getInstance(this);
    widgetManager.updateAppWidget(widgetManager.getAppWidgetIds(widget), remoteViews);
    
    // Until the binding completes locationService is null, so a start command only shows the
    // refreshing state. The lookup then waits for the first location callback.
    if (locationService != null) {
      lastLocation = locationService.requestLastKnownLocation();
      
      new NearbyWidgetTask(this, this).execute(lastLocation);
    }
    
    return Service.START_STICKY;
  }
  
}
