/*
 * Places one MarkerView child per charger over the camera view, by compass heading and device
 * tilt. The sensor listeners registered in startSensors smooth the azimuth and tilt into fields. A
 * RefreshTask on the same Handler reads them about every 20 ms and calls updateMarkers, which
 * turns each marker's bearing and elevation into screenX and screenY and requests layout. onLayout
 * then centres each marker on its point, or the selected one in the middle. setLocation and marker
 * clicks re-sort the children so nearer and selected markers draw on top.
 */
package com.vg.tipcharge.ui.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;

public class FloatingLayout extends FrameLayout implements
		SensorEventListener, LayoutListener {
	
	RefreshTask refreshTask;

	/* Constants */
	private final float bearingSpan = 29f;
	private final float pitchOffset = 50f;

	/* Sensor Variables */
	public SensorManager sensorManager;

	public Location location = null;
	public boolean enabled;
	/**
	 * lastAzimuth stays -1 until the first orientation event, and updateMarkers returns early on
	 * -1, so no marker moves before then.
	 */
	public float azimuth = 135f, lastAzimuth = -1f;
	public double rawX = 0f, smoothedX = 0f, smoothedZ = 0f;
	public float smoothingFactor = 0.03f;	 	
	public double tilt;
	public int displayRotation;
	/**
	 * Set by setLocation when the position moves; RefreshTask passes the location to updateMarkers
	 * once, then clears the flag.
	 */
	boolean locationChanged = false;
	/**
	 * Target area for screenX and screenY in updateMarkers; 480×320 unless callers reassign it.
	 */
	public float screenWidth = 480f, screenHeight = 320f;
	private MarkerView currentMarker;
	Handler handler = new Handler();
	
	/* Threshold variables */
	private float bearingMin, bearingMax, pitchMin, pitchMax;	
	public float offsetX = 0.0f, offsetY = 0.0f, offsetZ = 0.0f;

	public FloatingLayout(Context context) {
		super(context);
		enabled = true;
		refreshTask = new RefreshTask(this);
		setup(context);
	}

	public FloatingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		enabled = true;
		refreshTask = new RefreshTask(this);
		setup(context);
	}

	public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		enabled = true;
		refreshTask = new RefreshTask(this);
		setup(context);
	}

	private void setup(Context context) {
		// The listener is static in MarkerView, so the layout set up most recently receives all
		// marker callbacks.
		MarkerView.setListener(this);
		displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
	}

	/**
	 * A 0.05 degree hysteresis: a stored bound of 120.00 stays for a new value of 120.03 but is
	 * replaced by 120.06, which damps jitter.
	 */
	private static boolean changed(float a, float b) {
		return Math.abs(a - b) >= 0.05f;
	}
	
	/**
	 * Refreshes distances first, so the order uses the current user location. Each pass moves the
	 * farthest child not yet moved to the front; the farthest then draws first and the nearest
	 * last. Any selected marker is then lifted above all. Example: distances 300, 50 and 900 are
	 * moved in the order 900, 300, 50, which leaves 50 on top.
	 */
	private void sortMarkers() {
		final int count = getChildCount();
		
		if (count == 0) {
			return;
		}
		
		int closest = 0;
		
		for (int i = 0; i < count; ++i) {
			((MarkerView) getChildAt(i)).updateDistance();
		}
		
		for (int i = 0; i < count; ++i) {
			closest = 0;
			
			// Strict greater-than keeps the lower index when distances are equal.
			for (int j = 0; j < count - i; ++j) {
				closest =
						(((MarkerView) getChildAt(j)).distance > ((MarkerView) getChildAt(closest)).distance)
						? j : closest;
			}
			
			bringChildToFront(getChildAt(closest));
		}

		for (int i = 0; i < getChildCount(); ++i) {
			if (((MarkerView) getChildAt(i)).selected) {
				bringChildToFront(getChildAt(i));
			}
		}

		this.invalidate();
	}

	/**
	 * sensorManager is assigned only here, so stopSensors needs this to have run first.
	 */
	public final void startSensors() {
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
									   SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				   					   SensorManager.SENSOR_DELAY_FASTEST);
		handler.postDelayed(refreshTask, 25);
	}

	public final void updateMarkers(float azimuth, float pitch, Location location) {
		if (azimuth == -1f) {
			return;
		}
		
		float xMin, xMax;
		float yMax, yMin;

		// Window of bearingSpan degrees centred on the azimuth; bounds past 0 or 360 wrap, so
		// azimuth 5 gives 350.5 to 19.5.
		xMin = azimuth - bearingSpan / 2f;
		xMax = azimuth + bearingSpan / 2f;

		if (bearingMin == -1f) {
			bearingMin = xMin;
		}
		
		if (bearingMax == -1f) {
			bearingMax = xMax;
		}

		xMin = !changed(bearingMin, xMin) ? bearingMin : (bearingMin = xMin);
		xMax = !changed(bearingMax, xMax) ? bearingMax : (bearingMax = xMax);

		xMin = xMin < 0 ? xMin + 360 : xMin;
		xMax = xMax > 360 ? xMax - 360 : xMax;

		yMax = (pitch + 25f);
		yMin = (pitch - 25f);

		if (pitchMax == -1f) {
			pitchMax = yMax;
		}

		if (pitchMin == -1f) {
			pitchMin = yMin;
		}

		yMax = !changed(pitchMax, yMax) ? pitchMax : (pitchMax = yMax);
		yMin = !changed(pitchMin, yMin) ? pitchMin : (pitchMin = yMin);

		if (getChildCount() == 0) {
			return;
		}

		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(0) instanceof MarkerView) {
				MarkerView item = (MarkerView) getChildAt(i);

				// Bearing and elevation are recomputed only when a location is passed, which
				// RefreshTask does once per location change.
				if (location != null && item.location != null) {
					item.bearing = location.bearingTo(item.location);

					if (item.bearing < 0) {
						item.bearing = 360 + item.bearing;
					}

					if (location.hasAltitude() && item.location.hasAltitude()) {
						item.elevation = (float) Math.atan((item.location
								.getAltitude() - location.getAltitude())
								/ location.distanceTo(item.location));
					}
				}

				float bearing = item.bearing;
				float actualX;
				// When the window wraps, bearings up to xMax count from xMin across 360. Example
				// with 350.5 to 19.5: bearing 10 gives 19.5 and bearing 355 gives 4.5, which at
				// 480 px wide become screenX 322 and 74.
				actualX = xMin > xMax ? bearing <= xMax ? bearing
						+ (360 - xMin) : bearing - xMin : bearing - xMin;

				// Example with pitch 0 and elevation 0: yMax 25 gives actualY 25, half of
				// pitchOffset, so screenY is 160 on a 320 px screen.
				float actualY = ((yMax - pitchOffset) - item.elevation) * -1f;
				item.screenX = (int) ((actualX / bearingSpan) * screenWidth);
				item.screenY = (int) (screenHeight - ((actualY / pitchOffset) * screenHeight));

				requestLayout();
			}
		}
	}

	/**
	 * newLocation must be non-null. Only a change in latitude or longitude re-sorts the markers
	 * and sets the flag.
	 */
	public final void setLocation(Location newLocation) {
		if (this.location == null || this.location.getLatitude() != newLocation.getLatitude()
				|| this.location.getLongitude() != newLocation.getLongitude()) {
			this.location = newLocation;
			MarkerView.userLocation = newLocation;

			sortMarkers();
			locationChanged = true;
		}
		else {
			locationChanged = false;
		}
	}

	/**
	 * Replaces all children; each element must be a TipOverlayItem, and null leaves the layout
	 * empty.
	 */
	public final void setMarkers(ArrayList markers) {
		removeAllViews();

		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				MarkerView mv = new MarkerView(getContext(), location, (TipOverlayItem)markers.get(i));
				addView(mv);
			}
			
			sortMarkers();
		}
	}

	/**
	 * Shows the markers again (camera mode).
	 */
	public final void show() {
		enabled = true;
		setVisibility(VISIBLE);
	}

	/**
	 * Hides the markers (list mode).
	 */
	public final void hide() {
		enabled = false;
		setVisibility(GONE);
	}

	public final void stopSensors() {
		sensorManager.unregisterListener(this);
		handler.removeCallbacks(refreshTask);
	}
	
	@Override
	public final void clearSelection() {
		for (int i = 0; i < getChildCount(); ++i) {
			MarkerView mv = (MarkerView) getChildAt(i);
			
			if (mv.selected) {
				mv.setSelected(false);
			}
		}
	}
	
	@Override
	public final void refreshMarkers() {
		sortMarkers();
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Uses measured sizes, not the passed bounds: each marker is centred on its screenX and
	 * screenY, and a selected one on the layout's centre.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			currentMarker = (MarkerView) getChildAt(i);
			
			if (currentMarker.selected) {
				currentMarker.layout(
						/* Left */ getMeasuredWidth() / 2 - currentMarker.getMeasuredWidth() / 2,
						/* Top  */ getMeasuredHeight() / 2 - currentMarker.getMeasuredHeight() / 2,
						/* Right */getMeasuredWidth() / 2 + currentMarker.getMeasuredWidth() / 2,
						/* Bottom */getMeasuredHeight() / 2 + currentMarker.getMeasuredHeight() / 2);
				continue;
			}
			
			currentMarker.layout(
					/* Left */currentMarker.screenX - currentMarker.getMeasuredWidth() / 2,
					/* Top */currentMarker.screenY - currentMarker.getMeasuredHeight() / 2,
					/* Right */currentMarker.screenX + currentMarker.getMeasuredWidth() / 2,
					/* Bottom */currentMarker.screenY + currentMarker.getMeasuredHeight() / 2);
		}
	}

	public void onSensorChanged(SensorEvent event) {
		final float val[] = event.values;
		
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float azimuthVal = val[0];
			
			// A jump of over 320 degrees means the reading crossed north; snapping to 0 or 359.999
			// avoids smoothing through the opposite heading. Example: azimuth 358 and reading 2
			// give 0.
			if (Math.abs(azimuthVal - azimuth) > 320f) {
				azimuth = azimuthVal < 90f ? 0f : 359.999f;
				return;
			}
			
			// Low-pass filter: with factor 0.03, azimuth 100 and reading 110 give 100.3.
			azimuth = (float) (azimuthVal * smoothingFactor + azimuth * (1.0 - smoothingFactor));
			lastAzimuth = azimuth;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			rawX = (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) ? val[1] : val[0];
			smoothedZ = val[2] * smoothingFactor + smoothedZ * (1.0 - smoothingFactor);
			smoothedX = rawX * smoothingFactor + smoothedX * (1.0 - smoothingFactor);
			
			// tilt is atan(x/z) in degrees, then moved 90 toward zero. Example: x 9.8 and z 0.1
			// give about 89.4, then -0.6. If z is 0, it falls back to 90 or 270 before the shift.
			if (smoothedZ != 0.0) {
				tilt = Math.atan(smoothedX / smoothedZ);	
			}
			
			else {
				if (smoothedX < 0.0) {
					tilt = Math.PI / 2.0;
				}
				
				else if (smoothedX >= 0.0) {
					tilt = Math.PI * 3.0 / 2.0;
				}
			}
			
			tilt *= 180.0 / Math.PI;
			tilt = (tilt < 0) ? (tilt + 90.0) : (tilt - 90.0);
		}
	}
}
