/*
 * Opens navigation and Street View for a point through ACTION_VIEW intents. It can also ask a page
 * in a WebView, through a JavaScript bridge, whether Street View exists at a point; the answer
 * comes back later to a StreetviewCallback.
 */
package com.vg.tipcharge.ui.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.maps.GeoPoint;

public final class AppLaunchHelper {

	private WebView webView;
	private Context context;
	StreetviewCallback listener;
	private double latitude;
	private double longitude;
	
	/**
	 * Exposed to page script under the name "Android". The WebView calls it on its own thread, not
	 * the UI thread, and it forwards the answer only when a listener is set.
	 */
	public class JavascriptCheck {
		@JavascriptInterface
		public void hasStreetview(boolean result) {
			if (listener != null) {
				listener.onStreetviewResult(result);
			}
		}
	}
	
	/**
	 * Enables JavaScript and loads the asset page, which must be loaded before checkStreetView can
	 * call hasStreet in it.
	 */
	public AppLaunchHelper(WebView webView) {
		this.webView = webView;
		this.context = webView.getContext();
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.addJavascriptInterface(new JavascriptCheck(), "Android");
		webView.loadUrl("file:///android_asset/index.html");
	}
	
	/**
	 * Leaves webView null, so only the two launch methods apply to an instance built this way.
	 */
	public AppLaunchHelper(Context context) {
		this.context = context;
	}
	
	public void launchNavigation(GeoPoint point) {
		// Microdegrees to degrees; for example 51500000 becomes 51.5.
		double latitude = point.getLatitudeE6() / 1E6;
		double longitude = point.getLongitudeE6() / 1E6;
		
		Uri uri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(launchIntent);
	}
	
	public void setListener(StreetviewCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns at once; the result arrives later through JavascriptCheck and the listener.
	 */
	public void checkStreetView(GeoPoint point) {
		latitude = point.getLatitudeE6() / 1E6;
		longitude = point.getLongitudeE6() / 1E6;
		
		webView.loadUrl("javascript:hasStreet(" + latitude + "," + longitude + ")");
	}
	
	public void launchStreetView(GeoPoint point) {
		double latitude = point.getLatitudeE6() / 1E6;
		double longitude = point.getLongitudeE6() / 1E6;
		
		Uri uri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude + "&cbp=1,99.56,,1,-5.27&mz=21");
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(launchIntent);
	}
}
