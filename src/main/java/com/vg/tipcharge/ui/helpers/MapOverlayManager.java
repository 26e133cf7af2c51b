/*
 * Keeps the map's overlay list in step with the user's position, charger searches and a route.
 * Location updates, taps and chosen points set userPoint, redraw the user marker and accuracy
 * circle, and start a ChargerSearchTask. routeTo starts a RouteTask that calls back into
 * drawRoute. Both kinds of task hold this manager and read its package-visible fields. Each task
 * field tracks one task, cancelled through stopTasks or the cancel helpers. In the overlay list,
 * the accuracy circle and route sit at index 0, beneath the chargers, and the user marker is
 * appended last.
 */
package com.vg.tipcharge.ui.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.SettingsSyncService;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.elems.TipProgressBar;
import com.vg.tipcharge.ui.model.PathOverlay;
import com.vg.tipcharge.ui.model.RadiusOverlay;
import com.vg.tipcharge.ui.model.TipItemOverlay;
import com.vg.tipcharge.ui.model.TipOverlay;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MapOverlayManager {

	/**
	 * Static, so a selection set through setSelection is shared by all instances and read by
	 * showSelectedCharger and selectCharger.
	 */
	private static GeoPoint selectedPoint = null;
	private static TipOverlayItem selectedCharger = null;
	/**
	 * Filter settings passed to every charger search; null until restoreState or
	 * saveFilterSettings sets it.
	 */
	Bundle mapState = null;
	Context context;
	private AppLaunchHelper helper;
	private MapController mapController;
	/**
	 * The map view's own overlay list, so edits here change what is drawn once the view is
	 * invalidated.
	 */
	List overlays;
	/**
	 * Replaced on each new search. cancelChargerTask and loadChargersBetween set it to null after
	 * cancelling it.
	 */
	private ChargerSearchTask chargerTask;
	private RouteTask routeTask;
	RadiusOverlay accuracyOverlay;
	TipMapView mapView;
	TipItemOverlay userMarker;
	PathOverlay routeOverlay;
	private View.OnClickListener clickListener;
	TipProgressBar progressBar;
	CustomToast messageToast;

	private Location userLocation;
	/**
	 * Radius for mode 1 searches; 0 until setRadius is called.
	 */
	int radius;	
	int markerHeight;
	GeoPoint startPoint;
	GeoPoint endPoint;
	GeoPoint userPoint;
	boolean reverse;
	
	public MapOverlayManager(TipMapView _mapView, TipProgressBar _progressBar, View.OnClickListener _clickListener, AppLaunchHelper _helper)
	{
		mapView = _mapView;
		mapController = mapView.getController();	
		overlays = mapView.getOverlays();
		context = mapView.getContext();
		progressBar = _progressBar;
		clickListener = _clickListener;
		helper = _helper;
		// Starts with no pinned place, so updateUserLocation re-routes nothing until routeTo pins
		// one.
		PlaceFetcher.setPinnedPlace(null);
		messageToast = CustomToast.makeToast(context, "", Toast.LENGTH_LONG);
		PlaceFetcher.init(context);
		PlaceFetcher.loadUserId();
		// Twice the purple marker's intrinsic height, passed to PlaceFetcher with every search.
		markerHeight = context.getResources().getDrawable(R.drawable.map_purple).getIntrinsicHeight() * 2;
	}
	
	/**
	 * Splits items into two overlays: type 3 items go to a purple TipItemOverlay, all others to a
	 * clickable black TipOverlay. A null item stops the scan but keeps the items before it.
	 * Returns null for an empty list or a leading null, and callers read null as "nothing to
	 * show". Example: types [3, 1, 3] give [cluster with two items, charger overlay with one].
	 */
	List buildOverlays(List onSelectItems)
	{
		if (!onSelectItems.isEmpty())
		{
			Drawable icon;
	       	Resources res = context.getResources();
	       	TipItemOverlay clusterOverlay = null;       	
	       	TipOverlay chargerOverlay = null;
	       	Iterator itemIter = onSelectItems.iterator();
        	while(itemIter.hasNext())
        	{
        		TipOverlayItem chargerItem = (TipOverlayItem)(itemIter.next());
        		if (chargerItem == null)
        		{
        			break;
        		}    		
	       		else if (chargerItem.getType() == 3)
	        	{
	        		if (clusterOverlay == null)
	        		{
	        			icon = res.getDrawable(R.drawable.map_purple);
	        			clusterOverlay = new TipItemOverlay(icon, mapView); 
	        		}
	        		clusterOverlay.addItem(chargerItem);
	        	}
	        	else
	        	{
		        	if (chargerOverlay == null)
		        	{
		        		icon = res.getDrawable(R.drawable.map_black);
		        		chargerOverlay = new TipOverlay(icon, mapView, clickListener, helper); 
		        	}
		        	chargerOverlay.addItem(chargerItem);
	        	}
	        }
        	// The cluster overlay goes first, so the charger overlay sits after it in the list.
        	List itemizedOverlays = new ArrayList();
        	if (clusterOverlay != null)
        	{
        		itemizedOverlays.add(clusterOverlay);
        	}
        	if (chargerOverlay != null)
        	{
        		itemizedOverlays.add(chargerOverlay);
        	}
        	if (!itemizedOverlays.isEmpty())
        	{
        		return itemizedOverlays;
        	}
		}
		return null;
	}
	
	public static void setSelection(GeoPoint point, TipOverlayItem charger)
	{
		selectedCharger = charger;
		selectedPoint = point;
	}
	
	/**
	 * Called by RouteTask on success. Removes the old route and the accuracy circle, then inserts
	 * the new route at index 0 and the circle at 0 ahead of it. With null points both are only
	 * removed, and routeOverlay keeps its old value.
	 */
	void drawRoute(ArrayList points, GeoPoint point)
    {
    	if (overlays.contains(routeOverlay))
	   	{
	   		overlays.remove(routeOverlay);
	   	} 
    	if (overlays.contains(accuracyOverlay))
	   	{
	   		overlays.remove(accuracyOverlay);
	   	} 
    	if (points != null)
    	{
    		int pathColor = context.getResources().getColor(R.color.violet);
			    		
    		routeOverlay = new PathOverlay(userPoint, point, mapView, points, pathColor);
    		overlays.add(0, routeOverlay);
    		   
    		if (accuracyOverlay != null)	    		  	    		   
    		{
    			overlays.add(0, accuracyOverlay);
    		}
    	}
    	mapView.invalidate();
    }
    
    // mode 1: point picked on the map, otherwise the user's own location
    private void showUserMarker(int mode)
    {
    	if (userPoint != null)
    	{
	    	Drawable icon;
	    	if (overlays.contains(userMarker))
		   	{
		   		overlays.remove(userMarker);
		   	}    
	    	int itemIcon = R.drawable.map_user;
	    	switch (mode)
	    	{
	    	case 1: 
	    		itemIcon = R.drawable.map_search;
	    		break;
	    	}
    		icon = context.getResources().getDrawable(itemIcon);
    		
    		userMarker = new TipItemOverlay(icon, mapView);
	    	OverlayItem newMarker = new OverlayItem(userPoint, "", "");
	    	userMarker.addItem(newMarker);
	    	overlays.add(userMarker);	    	
	    	if (mode == 1)
	    	{    	   		    		
	    		mapController.animateTo(userPoint, new LocateRunnable(this));								    		   		
	    	}
	    	else
	    	{
	    		mapController.setCenter(userPoint);
	    		loadChargersNearUser();
	    	}
    	}
    }

	
    /**
     * For a userPoint set by a tap or by a caller: clears tasks, highlight, route and accuracy
     * circle, and drops the GPS fix, because the marker no longer shows it.
     */
    private void resetToUser()
    {
    	stopTasks();
    	clearChargerHighlight();
		userLocation = null;
		clearRoute();			
		if (overlays.contains(accuracyOverlay))
		{
			overlays.remove(accuracyOverlay);	 
			accuracyOverlay = null;								
		}
		showUserMarker(1);						
    }
        
    private void cancelRouteTask()
    {
    	if (routeTask != null)
    	{
	    	// Only a running task is cancelled here and has its progress entry released; a
	    	// finished task already released its entry in onPostExecute.
	    	if (routeTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				routeTask.cancel(true);
				progressBar.release("route");
			}
    	}
    }
    
    private void cancelChargerTask()
    {
    	if (chargerTask != null)
    	{    	
	    	if (chargerTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				chargerTask.cancel(true);
				chargerTask = null;
				progressBar.release("charger");							
			}
    	}
    }
    
    /**
     * Scans every TipOverlay for the item with the smallest distance, skipping -1. Ties keep the
     * first item found. Example: distances [-1, 400, 250] select the third item. If every distance
     * is -1 or there are no items, nothing is selected.
     */
    final void selectNearestCharger()
    {
    	int minDistance = Integer.MAX_VALUE;
		int indexOverlay = -1;
		int indexItem = -1;
		for (int i=0; i<overlays.size(); ++i)
       	{
			if (overlays.get(i) instanceof TipOverlay)
			{
				TipOverlay chargerOverlay = (TipOverlay)(overlays.get(i));
			    for (int j=0; j<chargerOverlay.size(); ++j)
			    {
			    	TipOverlayItem charger = (TipOverlayItem)chargerOverlay.createItem(j);
			    	int distance = charger.getDistance();
			   		if (distance < minDistance && distance != -1)
			    	{
			    		minDistance = distance;
			    		indexOverlay = i;
			    		indexItem = j;
		    		}						    		    
			    }
			}
       	}
		if (indexOverlay != -1 && indexItem != -1)
		{
			TipOverlay chargerOverlay = (TipOverlay)overlays.get(indexOverlay);
			chargerOverlay.selectItem(indexItem, true);
		}
    }
    
    public final void loadChargers()
    {
    	if (userPoint != null)
    	{
			clearChargerHighlight();
			clearRoute();
			cancelChargerTask();
			
		   	// Mode 2 search with radius 1 at fixed zoom 19. On success it replaces the map's
		   	// overlays and selects the nearest charger.
		   	chargerTask = new ChargerSearchTask(this, 2, 19);
    		chargerTask.execute();
    	}
    	else
    	{
    		messageToast.setText(R.string.loc_no_user_postition);
    		messageToast.show();
    	}
    }
    
    public final void setRadius(int _radius)
    {
    	radius = _radius;
    }
   
    public final void onMapTapped(int eventX, int eventY)
    {
    	// Converts the screen pixels to a map point using the current projection.
    	userPoint = mapView.getProjection().fromPixels(eventX, eventY);
		resetToUser();
    }
    
    /**
     * Unlike updateUserLocation, this re-centres on the new fix and starts a new search.
     */
    public final void onLocationUpdate(Location location)
    {
    	if (location != null)
    	{
    		userLocation = location;
    		userPoint = LocationUtils.toGeoPoint(userLocation);
    		clearChargerHighlight();
    		if (overlays.contains(accuracyOverlay))
			{
				overlays.remove(accuracyOverlay);
			}    		
    		clearRoute();					
			
			// getAccuracy is in metres, so a circle is drawn only when the fix is worse than 20 m.
			// The radius is truncated to an int.
			if (userLocation.getAccuracy() > 20)
			{
				accuracyOverlay = new RadiusOverlay(userPoint, (int)userLocation.getAccuracy(), context.getResources().getColor(R.color.green_light));
				overlays.add(0, accuracyOverlay);
			}
			else
			{
				accuracyOverlay = null;
			}
       		showUserMarker(0);
    	} 
    	else
    	{
    		messageToast.setText(R.string.loc_disabled);
			messageToast.show();
    	}
    }
    
    public final void restoreState(Bundle state)
    {
    	mapState = state;
    }

    /**
     * Searches with the given filters from now on and saves them to the server for a logged-in
     * user, then loads the visible area again.
     */
    public final void saveFilterSettings(Bundle filters)
    {
    	mapState = filters;
    	if (LoginSession.getInstance().isLoggedIn())
    	{
    		// The service gets its own copy of the filters in a new Bundle.
    		Intent intent = new Intent(context, SettingsSyncService.class);
    		intent.setAction("action.settings.set");
    		intent.putExtra("mapFilterParams", new Bundle(filters));
    		context.startService(intent);
    	}
    	mapView.updateBoundsAnimated();
    }
    
    public final void setUserPoint(GeoPoint point)
    {
    	userPoint = point;
    	resetToUser();
    }
    
    /**
     * A running mode 1 search takes priority: the call returns early and leaves the route
     * endpoints unchanged. A running mode 3 search is cancelled and replaced by one at the current
     * zoom level. A running mode 2 search is not cancelled, and its reference is overwritten.
     */
    public final void loadChargersBetween(GeoPoint start, GeoPoint end, boolean _reverse)
    {	
    	if (chargerTask != null && chargerTask.getStatus() == AsyncTask.Status.RUNNING 
    			&& chargerTask.getMode() == 1)
    	{
    		return;
    	} 
    	
    	startPoint = start;
    	endPoint = end;
    	reverse = _reverse;
    	
    	if (chargerTask != null && chargerTask.getStatus() == AsyncTask.Status.RUNNING 
    			&& chargerTask.getMode() == 3)
		{    		
    		chargerTask.cancel(true);
    		chargerTask = null;
			progressBar.release("charger");
		}
		
    	chargerTask = new ChargerSearchTask(this, 3, mapView.getZoomLevel());
    	chargerTask.execute();
	}

	/**
	 * Needs userPoint as the start. The destination is pinned before the task runs, and RouteTask
	 * unpins it if no usable route comes back.
	 */
	public final void routeTo(TipOverlayItem selectedCharger, boolean recenter)
	{
		cancelRouteTask();
		
		if (userPoint != null)
    	{
			GeoPoint destPoint = selectedCharger.getPoint();
			GeoPoint pinnedPoint = PlaceFetcher.getPinnedPoint();
			// When recenter is set and the destination is the pinned place, the route is cleared
			// instead, so a repeated request toggles it off.
			if (recenter && pinnedPoint != null && 
					(destPoint.getLatitudeE6() == pinnedPoint.getLatitudeE6() && destPoint.getLongitudeE6() == pinnedPoint.getLongitudeE6()))
			{
				clearRoute();
			}
			else
			{
				PlaceFetcher.setPinnedPlace(selectedCharger);
				routeTask = new RouteTask(this, userPoint, destPoint, recenter);
				routeTask.execute();
			}
    	}
		else
		{
			messageToast.setText(R.string.loc_no_start_point);
    		messageToast.show();
		}	   			
	}

    /**
     * Centres and zooms so that every point fits. Without point, it centres on the middle of the
     * bounding box. With point, it centres on that point and doubles the larger distance from it
     * to the box edges on each axis. Spans are padded by 1.5 in latitude and 1.1 in longitude.
     * Example: point latitude 0 with others at 10 and -4 gives latSpan 10, newLatSpan 20, zoom
     * span 30.
     */
    public final void zoomToPoints(ArrayList points, GeoPoint point)
	{	    		
    	if (point != null)
    	{
    		// Grows the caller's list.
    		points.add(point);
    	}
    	
    	int maxLatitude = Integer.MIN_VALUE;
	    int minLatitude = Integer.MAX_VALUE;
	    int maxLongitude = Integer.MIN_VALUE;
	    int minLongitude = Integer.MAX_VALUE;
	    
	    Iterator pointsIter = points.iterator();
	    while (pointsIter.hasNext())
	    {
	    	GeoPoint nextPoint = (GeoPoint)pointsIter.next();
	    	
	    	int lat = nextPoint.getLatitudeE6();
	    	int lng = nextPoint.getLongitudeE6();
	    	
	    	maxLatitude = Math.max(lat, maxLatitude);
	    	minLatitude = Math.min(lat, minLatitude);
	    	maxLongitude = Math.max(lng, maxLongitude);
	    	minLongitude = Math.min(lng, minLongitude);
	    }
	    
	    if (point == null)
	    {
		    int latSpan = maxLatitude - minLatitude;
		    int lngSpan = maxLongitude - minLongitude;
		    mapController.setCenter(new GeoPoint( (maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
		    mapController.zoomToSpan((int)(Math.abs(latSpan) * 1.5), (int)(Math.abs(lngSpan) * 1.1));
		    
		    mapView.updateCenter();		    
	    }
	    else
	    {
	    	int latSpan = Math.abs(maxLatitude - point.getLatitudeE6());
	    	int newLatSpan = Math.max(latSpan, Math.abs(point.getLatitudeE6() - minLatitude)) * 2;
	    	
	    	int lngSpan = Math.abs(maxLongitude - point.getLongitudeE6());
	    	int newLngSpan = Math.max(lngSpan, Math.abs(point.getLongitudeE6() - minLongitude)) * 2;
	    	
	    	mapController.setCenter(point);
		    mapController.zoomToSpan((int)(newLatSpan * 1.5), (int)(newLngSpan * 1.1));
		    
		    mapView.updateCenter();
	    }	    	    
	}
    
    public final void stopTasks()
    {
    	cancelRouteTask();
		cancelChargerTask();
		progressBar.reset();    	
    }
    
    /**
     * Moves the user marker and accuracy circle to a new fix without re-centring or searching. A
     * null location is ignored.
     */
    public final void updateUserLocation(Location location)
    {
    	if (location != null)
    	{
			userLocation = location;
			userPoint = LocationUtils.toGeoPoint(userLocation);
			overlays.remove(userMarker);
			if (overlays.contains(accuracyOverlay))
			{
				overlays.remove(accuracyOverlay);
			}
			
			TipOverlayItem chargerItem = PlaceFetcher.getPinnedPlace();
			if (routeOverlay != null && chargerItem != null)
			{
				if (overlays.contains(routeOverlay))
				{
					overlays.remove(routeOverlay);
				}
				// recenter false keeps the camera still and also skips routeTo's toggle-off
				// branch, so a route to the pinned place is requested again.
				routeTo(chargerItem, false);
			}			
			mapView.invalidate();
			
			Drawable icon = context.getResources().getDrawable(R.drawable.map_user);
    		
    		userMarker = new TipItemOverlay(icon, mapView);
	    	OverlayItem newMarker = new OverlayItem(userPoint, "", "");
	    	userMarker.addItem(newMarker);
	    	overlays.add(userMarker);
        	        	
	        if (userLocation.getAccuracy() > 20)
			{
				accuracyOverlay = new RadiusOverlay(userPoint, (int)userLocation.getAccuracy(), context.getResources().getColor(R.color.green_light));
				overlays.add(0, accuracyOverlay);
			}
	        else
			{
				accuracyOverlay = null;
			}
       	}
    }
    
    /**
     * Hides the bubble on the first TipOverlay found; buildOverlays creates at most one of these
     * per call.
     */
    public final void clearChargerHighlight()
    {
    	Iterator overlayIter = overlays.iterator();
		while(overlayIter.hasNext())
		{
			Overlay overlay = (Overlay)(overlayIter.next());
	       	if (overlay instanceof TipOverlay)
	       	{
	       		TipOverlay chargerOverlay = (TipOverlay)(overlay);
	       		chargerOverlay.hideBubble();
	       		break;
	       	}	       	
		}
    }
    
    public final void loadChargersNearUser()
    {	    	
    	cancelChargerTask();
    	if (userPoint != null)
    	{
    		// Mode 1 search with the chosen radius at zoom 19. It runs after a marker is placed
    		// and from LocateRunnable.
    		chargerTask = new ChargerSearchTask(this, 1, 19);
    		chargerTask.execute();
    	}
    	else
    	{
    		messageToast.setText(R.string.loc_no_user_postition);
    		messageToast.show();
    	}
    }
    
    public final void clearRoute()
    {
    	if (overlays.contains(routeOverlay))
		{
			overlays.remove(routeOverlay);
			mapView.invalidate();
		}    	
    	// Unpinning stops updateUserLocation from re-requesting this route.
    	PlaceFetcher.setPinnedPlace(null);
    	routeOverlay = null;
    }

    public final void refreshData()
    {	
    	// A new task runs on each call, and its result is not applied here.
    	DataRefreshTask refreshTask = new DataRefreshTask(this);
    	refreshTask.execute();
    }
    
    /**
     * Removes the route from the map but keeps routeOverlay, so showRoute can add it back at index
     * 0.
     */
    public final void hideRoute()
    {
		if(routeOverlay != null)
		{
			if (overlays.contains(routeOverlay))
			{
				overlays.remove(routeOverlay);
				mapView.invalidate();
			}
		}		
    }
    
    public final void showRoute()
    {
		if(routeOverlay != null)
		{
			overlays.add(0, routeOverlay);
			mapView.invalidate();
		}		
    }
    
    /**
     * Uses the static selection. The selected point becomes userPoint, and the map is reduced to
     * the charger and a user-icon marker. The view zooms to fit both, and then the charger is
     * selected.
     */
    public final void showSelectedCharger()
    {
        if (selectedCharger != null && selectedPoint != null)
    	{
	        userPoint = selectedPoint;       	
	    	stopTasks();
	    	clearChargerHighlight();
			userLocation = null;
			clearRoute();
						
			List onSelectItems = new ArrayList();
	   		onSelectItems.add(selectedCharger);
	
	       	overlays.clear();
	       	// selectedCharger is non-null here, so buildOverlays gets one item and returns a
	       	// non-null list.
	       	overlays.addAll(0, buildOverlays(onSelectItems));
	       	
	        Drawable icon = context.getResources().getDrawable(R.drawable.map_user);
	    	userMarker = new TipItemOverlay(icon, mapView);
	    	OverlayItem newMarker = new OverlayItem(userPoint, "", "");
	    	userMarker.addItem(newMarker);
	       	overlays.add(userMarker);
	       	       	
	       	List chargePoints = new ArrayList();
	       	chargePoints.add(selectedCharger.getPoint());
	       	
	       	// The cast holds because chargePoints was created as an ArrayList; zoomToPoints adds
	       	// userPoint to it.
	       	zoomToPoints((ArrayList)chargePoints, userPoint);
	
	       	selectNearestCharger();
    	}
    }
    
    /**
     * Keeps userPoint and the current view. Clearing the overlays also removes the user marker and
     * accuracy circle. The charger is then looked up by identity, so it is selected only when
     * createItem returns that same object.
     */
    public final void selectCharger()
    {
        if (selectedCharger != null)
    	{
	    	stopTasks();
	    	
			clearChargerHighlight();
			clearRoute();
			
			List onSelectItems = new ArrayList();
	   		onSelectItems.add(selectedCharger);
	
	       	overlays.clear();
	       	overlays.addAll(0, buildOverlays(onSelectItems));
	       		
	       	TipOverlay chargerOverlay = null;
	 		int indexItem = -1;
	 		Iterator overlayIter = overlays.iterator();
	        while(overlayIter.hasNext())
	        {
	        	Overlay overlay = (Overlay)(overlayIter.next());
	        	if (overlay instanceof TipOverlay)
	    		{	
	        		chargerOverlay = (TipOverlay)(overlay);
	        		for (int j=0; j<chargerOverlay.size(); ++j)
	   			    {
	   			    	TipOverlayItem element = (TipOverlayItem)chargerOverlay.createItem(j);
	   			   		if (selectedCharger == element)
	   			    	{
	   			   			indexItem = j;
	   			   			break;
	   		    		}						    		    
	   			    }
	    		}
			}
			if (chargerOverlay != null && indexItem != -1)
			{
				chargerOverlay.selectItem(indexItem, true);
			}
    	}      		
    }
}
