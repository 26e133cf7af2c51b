// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapActivity: here a plain
// Activity that only asks its subclass the one question the add-on asks.
package com.google.android.maps;

import android.app.Activity;

/** Base class of an activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information. */
	protected abstract boolean isRouteDisplayed();
}
