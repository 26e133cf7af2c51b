// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView. Here the map is
// blank (one plain colour, darker for satellite; no tiles, no network): it keeps a centre and a
// zoom, projects with Web-Mercator, draws its overlays in list order, pans on a drag, offers
// touches and taps to the overlays (topmost first) and places MODE_MAP children at their point.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/** A blank map that draws the app's overlays and child views at their geographic points. */
public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;
	private static final int MAP_COLOR = 0xFFEEEADF;
	private static final int SATELLITE_COLOR = 0xFF3E4A3C;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomButtonsController zoomButtons;
	private boolean satellite, builtInZoomControls, dragging;
	private float touchX, touchY;

	/** Width of the whole world in pixels at a zoom level. */
	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/** Mercator x of a longitude as a fraction of the world width, 0 at 180 W. */
	private static double mercatorX(double lon) {
		return (lon + 180) / 360;
	}

	/** Mercator y of a latitude as a fraction of the world height, 0 at the top. */
	static double mercatorY(double lat) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			Point p = out != null ? out : new Point();
			double size = worldSize(zoom);
			p.set((int) Math.round((mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(center.getLongitudeE6() / 1E6)) * size + getWidth() / 2.0),
					(int) Math.round((mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(center.getLatitudeE6() / 1E6)) * size + getHeight() / 2.0));
			return p;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize(zoom);
			double mx = mercatorX(center.getLongitudeE6() / 1E6) + (x - getWidth() / 2.0) / size;
			double my = mercatorY(center.getLatitudeE6() / 1E6) + (y - getHeight() / 2.0) / size;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((mx * 360 - 180) * 1E6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / (EQUATOR_METERS / worldSize(zoom)));
		}
	};

	/** The API key is not needed here. */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	/** The live list of overlays; index 0 is drawn first (lowest). */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Only changes the blank map's colour. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** When on, a touch on the map shows the zoom buttons controller. */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtons == null) {
			zoomButtons = new ZoomButtons(this);
		}
		return zoomButtons;
	}

	/** Centre or zoom changed: place the children again and redraw. */
	void moved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** MODE_MAP children sit at their point by their alignment; other children at the top left. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				if (params.mode == LayoutParams.MODE_MAP && params.point != null) {
					projection.toPixels(params.point, p);
					x = p.x - ((params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? w / 2 : 0);
					y = p.y - ((params.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h : 0);
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay overlay : overlays.toArray(new Overlay[0])) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Offers the event to the overlays, topmost first. Unless one takes it, a drag pans the map
	 * and a touch released without dragging is a tap, offered to the overlays' onTap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (builtInZoomControls && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			getZoomButtonsController().setVisible(true);
		}
		Overlay[] layers = overlays.toArray(new Overlay[0]);
		for (int i = layers.length - 1; i >= 0; i--) {
			if (layers[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - touchX, dy = event.getY() - touchY;
				if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					dragging = true;
					controller.setCenter(projection.fromPixels(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy)));
					touchX = event.getX();
					touchY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
					for (int i = layers.length - 1; i >= 0 && !layers[i].onTap(point, this); i--) {
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Zoom buttons controller with its own views (Robolectric's ZoomButtonsController makes none):
	 * an empty LinearLayout for the zoom controls inside a FrameLayout container, which
	 * setVisible(true) lays over the map in the map's FrameLayout parent.
	 */
	private static final class ZoomButtons extends ZoomButtonsController {

		private final View owner;
		private final FrameLayout container;
		private final LinearLayout controls;

		ZoomButtons(View owner) {
			super(owner);
			this.owner = owner;
			container = new FrameLayout(owner.getContext());
			controls = new LinearLayout(owner.getContext());
			container.addView(controls);
		}

		@Override
		public ViewGroup getContainer() {
			return container;
		}

		@Override
		public View getZoomControls() {
			return controls;
		}

		@Override
		public boolean isVisible() {
			return container.getParent() != null;
		}

		@Override
		public void setVisible(boolean visible) {
			if (visible && !isVisible() && owner.getParent() instanceof FrameLayout) {
				((ViewGroup) owner.getParent()).addView(container, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			} else if (!visible && isVisible()) {
				((ViewGroup) container.getParent()).removeView(container);
			}
		}
	}

	/** Layout parameters of a child placed at a geographic point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		/** The child's bottom centre sits on the point. */
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}
	}
}
