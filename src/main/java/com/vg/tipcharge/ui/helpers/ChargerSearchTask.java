/*
 * Runs a charger search on a background thread for a MapOverlayManager and puts the result on its
 * map. doInBackground picks a search by mode, and PlaceFetcher fills the chargers list.
 * onPostExecute turns that list into overlays through owner.buildOverlays, then rebuilds the map's
 * overlays or shows a toast, depending on mode and result code. onPreExecute shows the "charger"
 * progress entry and onPostExecute releases it. The task reads many package-visible fields of its
 * owner, such as radius, userPoint, markerHeight, mapState and the route endpoints.
 */
package com.vg.tipcharge.ui.helpers;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// mode 1: around the user with the chosen radius, 2: around the user with radius 1, 3: between two points
final class ChargerSearchTask extends AsyncTask
{
	/**
	 * Set at construction and never changed; it decides both which fetch runs and how
	 * onPostExecute shows the result.
	 */
	private int mode;
	 
	final MapOverlayManager owner;
	
	private int zoom;
	/**
	 * Positions of the found chargers. Only queryChargers fills it, and handleChargerResult uses
	 * it to zoom and then clears it.
	 */
	private ArrayList chargerPoints;
	/**
	 * Written by PlaceFetcher on the background thread and read in onPostExecute, which AsyncTask
	 * runs only after doInBackground has returned.
	 */
	private List chargers = new ArrayList();
	
	public ChargerSearchTask(MapOverlayManager owner, int mode, int zoom)
	{
		super();
		
		this.owner = owner;
		this.mode = mode;
		this.zoom = zoom;
	}
	
    protected final Object doInBackground(Object... notUsed)
    {        	
		// Result code: 5 means cancelled and 1 is handled as success. For modes 1 to 3, any other
		// value ends in the error toast.
		int message = 0;
		
		if (isCancelled())
		{
			// 5 marks a cancelled search
			message = 5;    			
		}
		else if (mode == 1) 
		{
			message = queryChargers(owner.radius);
		}
		else if (mode == 2) 
		{
			message = queryChargers(1);
		}
		else if (mode == 3)
		{
			// Route mode passes the owner's start and end points and its direction flag.
			// chargerPoints is not filled on this path, so no zooming follows.
			message = PlaceFetcher.fetchSquare(zoom, owner.markerHeight, owner.userPoint, 
					owner.startPoint, owner.endPoint, owner.reverse, chargers, owner.mapState);
		}
    	
		return message;
   }
   
    private int queryChargers(int chargerSearchRadius)
    {
    	int message = 0;
		    			
    	// Fills chargers as a side effect. chargerPoints stays null when nothing is found.
    	message = PlaceFetcher.fetchCircle(zoom, owner.markerHeight, owner.userPoint, chargerSearchRadius, chargers, owner.mapState);
		
		if (!chargers.isEmpty())
		{
			chargerPoints = new ArrayList();
			Iterator chargerIter = chargers.iterator();
			while(chargerIter.hasNext())
			{
				TipOverlayItem chargerItem = (TipOverlayItem)(chargerIter.next());
				GeoPoint chargerPoint = chargerItem.getPoint();
				chargerPoints.add(chargerPoint);
			}
			
		}
		return message;
    }
    
   public final void onPostExecute(Object msg)   	   
   {
	   Integer message = (Integer)msg;
	   // buildOverlays returns null for an empty list, so null here means nothing was found to
	   // show.
	   List chargerOverlays = owner.buildOverlays(chargers);
	   if (mode == 1)
	   {
		   handleChargerResult(message, chargerOverlays, false);
	   }
	   else if (mode == 2)
	   {
		   handleChargerResult(message, chargerOverlays, true);
	   }
	   else if (mode == 3)
	   {
		   if (message == 5)
		   {
			    // cancelled, nothing to show
		   }
		   else if (message == 1)
		   {
	    	   // The overlays are rebuilt from scratch: chargers first, then the user marker
	    	   // appended on top. The route and then the accuracy circle go to index 0, so the
	    	   // final order is circle, route, chargers, marker.
	    	   owner.overlays.clear();
	    	   if (chargerOverlays != null)
 	    	   {
 	    		   owner.overlays.addAll(0, chargerOverlays);
 	    	   }
 	    	   if (owner.userMarker != null)
 	    	   {
 	    		   owner.overlays.add(owner.userMarker);
 	    	   }
 	    	   if (owner.routeOverlay != null)
 	    	   {
 	    		   owner.overlays.add(0, owner.routeOverlay);
 	    	   }
 	    	   if (owner.accuracyOverlay != null)
 	    	   {
 	    		   owner.overlays.add(0, owner.accuracyOverlay);
 	    	   }
 	    	   owner.mapView.invalidate();
		   }
		   else
		   {
			   owner.messageToast.setText(R.string.loc_error_chargers);
			   owner.messageToast.show();
		   }
	   }
	   // Released in every outcome, balancing show("charger") in onPreExecute. A cancelled task
	   // never gets here: MapOverlayManager releases it where it cancels it.
	   owner.progressBar.release("charger");
   }

   /**
    * On result 1 with overlays, the map zooms to fit the chargers and the user. With initCamera
    * (mode 2) it also replaces the map's overlays and selects the nearest charger; mode 1 only
    * posts a bounds refresh. Result 1 with null overlays shows the no-chargers toast.
    */
   private void handleChargerResult(Integer result, List chargerOverlays, boolean initCamera)
   {		   
	   if (result == 5)
	   {
		    // cancelled, nothing to show
	   }
	   else if (result == 1)
	   {
    	   if (chargerOverlays != null)
    	   {
    		   // chargerOverlays is non-null only when chargers was non-empty, and in that case
    		   // queryChargers created chargerPoints. zoomToPoints appends userPoint to this list.
    		   owner.zoomToPoints(chargerPoints, owner.userPoint);		    		   
    		   chargerPoints.clear();
    		   if (initCamera)
    		   {
    			   owner.overlays.clear();
	    	   	   if (chargerOverlays != null)
	    	   	   {
	    	   		   owner.overlays.addAll(0, chargerOverlays);
	    	   	   }
	    	   	   if (owner.userMarker != null)
	    	   	   {
	    	   		   owner.overlays.add(owner.userMarker);
	    	   	   }
	    	   	   if (owner.accuracyOverlay != null)
	    	   	   {
	    	   		   owner.overlays.add(0, owner.accuracyOverlay);
	    	   	   }
	    	   	   owner.selectNearestCharger();
    		   }
    		   else
    		   {
	    		   // Posted to the map view's queue instead of run directly, so the refresh
	    		   // happens after this callback returns.
	    		   owner.mapView.post(new OverlayRefreshRunnable(this));
    		   }
    	   }
    	   else
    	   {
    		   owner.messageToast.setText(R.string.loc_no_chargers);
    		   owner.messageToast.show();
    	   }
	   }
	   else
	   {
		   owner.messageToast.setText(R.string.loc_error_chargers);
		   owner.messageToast.show();
	   }		   
   }

public final int getMode() {
	return mode;
}
   
   public final void onPreExecute()
   {
	   owner.progressBar.show("charger");
   }
   
}
