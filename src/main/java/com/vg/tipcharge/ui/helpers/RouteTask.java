/*
 * Fetches directions between two points on a background thread and hands the decoded path to
 * MapOverlayManager.drawRoute. doInBackground downloads an encoded polyline from the URL in the
 * app's resources and decodes it into points. onPostExecute checks the points, then draws them and
 * zooms to them if asked. On failure it unpins the place, shows a toast and unchecks the route
 * toggle in the map's first child. The "route" progress entry is shown in onPreExecute and
 * released on both paths.
 */
package com.vg.tipcharge.ui.helpers;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.route.DirectionsFetcher;
import com.vg.tipcharge.io.route.PolylineDecoder;

import java.util.ArrayList;

final class RouteTask extends AsyncTask 
{
	final MapOverlayManager owner;
	/**
	 * When set, the camera is fitted to the route after drawing.
	 */
	private boolean recenter;
	private GeoPoint start;
	private GeoPoint end;
	
	public RouteTask(MapOverlayManager owner, GeoPoint _start, GeoPoint _end, boolean _recenter)
	{
		super();
		
		this.owner = owner;
		start = _start;
		end = _end;
		recenter = _recenter;
	}
	
      protected final Object doInBackground(Object... params)
       {       	   	  
    	  String points = DirectionsFetcher.fetchRoute(owner.context.getString(R.string.url_directions), start, end);
	      PolylineDecoder parser = new PolylineDecoder();
	      parser.parse(points);
	      return parser.decodePoints();
       }
      
       public final void onPostExecute(Object result)
       {
    	   ArrayList routePoints = (ArrayList)result;
    	   // Fewer than two points counts as no route.
    	   if (routePoints != null && routePoints.size() > 1)
    	   {
    		   // check that route is reasonable
    		   GeoPoint firstPoint = (GeoPoint)routePoints.get(0);
    		   GeoPoint secondPoint = (GeoPoint)routePoints.get(1);	    		 
    		   Location firstLocation = new Location(LocationManager.NETWORK_PROVIDER);
    		   firstLocation.setLatitude(firstPoint.getLatitudeE6() / 1e6);	    		 	   
    		   firstLocation.setLongitude(firstPoint.getLongitudeE6() / 1e6);			    
    		   Location secondLocation = new Location(LocationManager.NETWORK_PROVIDER);
    		   secondLocation.setLatitude(secondPoint.getLatitudeE6() / 1e6);   
    		   secondLocation.setLongitude(secondPoint.getLongitudeE6() / 1e6);		    		 
    		   // The route is used only when its first two points lie under 1000 m apart. E6
    		   // values are divided by 1e6 to get degrees, so 52500000 becomes 52.5.
    		   if ((int)firstLocation.distanceTo(secondLocation) < 1000)
    		   {
	    		   owner.clearChargerHighlight();
	    		   // drawRoute starts the path at owner.userPoint, not at this task's start.
	    		   owner.drawRoute(routePoints, end);
	    		   if (recenter)
	    		   {
		    		   // A null point makes zoomToPoints centre on the route's bounding box and
		    		   // leaves routePoints unchanged.
		    		   owner.zoomToPoints(routePoints, null);
		    		   
		    		   owner.mapView.updateCenter();
		    		   owner.mapView.notifyPixel(owner.mapView.getWidth() * 2, owner.mapView.getHeight() * 2);			    		   
	    		   }
	    		   owner.progressBar.release("route");
	    		   // Returns so the failure handling below does not run.
	    		   return;
    		   }
    	   }
		   PlaceFetcher.setPinnedPlace(null);
		   owner.messageToast.setText(R.string.loc_no_route);
		   owner.messageToast.show();
		   // The map view's first child is treated as the marker bubble. Its route toggle is
		   // unchecked to match the cleared pin.
		   View balloon = owner.mapView.getChildAt(0);
		   if (balloon != null)
		   {
			   ((ToggleButton)balloon.findViewById(R.id.buttonMarkerRoute)).setChecked(false); 
		   }
    	   owner.progressBar.release("route");
       }

       public final void onPreExecute()
       {
    	   owner.progressBar.show("route");
       }
      
}
