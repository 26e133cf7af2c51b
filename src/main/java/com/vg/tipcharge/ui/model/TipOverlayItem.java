/*
 * Map item that picks its marker image from its type, color and discount flag and carries its
 * title, texts and distance. Items of type 3 are numbered: their marker is the purple image with
 * the number drawn on it. That marker is built once and cached, using a paint, canvas and label
 * layout that are static and shared by every numbered item.
 */
package com.vg.tipcharge.ui.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.vg.tipcharge.R;

public final class TipOverlayItem extends OverlayItem {

	private int amount, color, type, distance, number;
	private boolean open, highlighted, discounted;
	private String title, description, subtitle, distanceText;

	private Drawable cachedMarker;

	/**
	 * Static, so the label metrics below come from the first numbered marker built and are reused
	 * for all later ones.
	 */
	private static final Paint labelPaint = new Paint();
	private static final Canvas labelCanvas = new Canvas();
	private static int labelX, labelY, labelTextSize;

	public TipOverlayItem(int amount, GeoPoint location, int color, int type) {
		super(location, "", "");
		this.amount = amount;
		this.color = color;
		this.type = type;
	}

	public TipOverlayItem(GeoPoint location, int number) {
		super(location, "", "");
		type = 3;
		this.number = number;
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAntiAlias(true);
	}

	/** Copies the content of another TipOverlayItem into a new instance. */
	public TipOverlayItem(TipOverlayItem other) {
		super(other.getPoint(), "", "");
		// A numbered item copies only type and number; any other item copies only amount, color
		// and type. Title, texts, distance and all flags stay at their defaults.
		if (other.type == 3) {
			this.type = other.type;
			this.number = other.number;
			labelPaint.setColor(Color.WHITE);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setAntiAlias(true);
		} else {
			this.amount = other.amount;
			this.color = other.color;
			this.type = other.type;
		}
	}

	/**
	 * Sets bounds so the image's bottom centre sits on the item's point. For example, a 30 by 40
	 * image gets (-15, -40, 15, 0).
	 */
	public static Drawable centerMarker(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	/**
	 * True only for two non-null items with equal type and amount; location and color are not
	 * compared.
	 */
	public static boolean isSameTip(TipOverlayItem a, TipOverlayItem b) {
		return a != null && b != null && a.type == b.type && a.amount == b.amount;
	}

	/**
	 * 850 gives "850 m", 2000 gives "2 km" and 2500 gives "2.5 km". Trimming removes the %2d
	 * padding, so 5 gives "5 m". The decimal separator follows the default locale.
	 */
	public static String formatDistance(int distance) {
		return distance < 1000 ? String.format("%2d m", distance).trim()
							   : distance % 1000 == 0 ? String.format("%2d km", distance/1000).trim()
							   					  	  : String.format("%2.1f km", (float)distance/1000).trim();
	}

	public final void setDiscounted() {
		discounted = true;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final void updateMarker(Context context) {

		Resources res = context.getResources();
		Drawable marker = null;

		// Color 1 maps to green, 2 to blue, 6 to red and any other value to black, each with a
		// discounted variant.
		if (type == 3) {
			marker = res.getDrawable(R.drawable.map_purple);
		} else {
			switch (color) {
				case 1:
					marker = discounted
							 ? res.getDrawable(R.drawable.map_dc_green)
							 : res.getDrawable(R.drawable.map_green);
					break;
				case 2:
					marker = discounted
							 ? res.getDrawable(R.drawable.map_dc_blue)
							 : res.getDrawable(R.drawable.map_blue);
					break;
				case 6:
					marker = discounted
							 ? res.getDrawable(R.drawable.map_dc_red)
							 : res.getDrawable(R.drawable.map_red);
					break;
				default:
					marker = discounted
							 ? res.getDrawable(R.drawable.map_dc_black)
							 : res.getDrawable(R.drawable.map_black);
			}
		}
		if (marker != null) {
			setMarker(centerMarker(marker));
		}
	}

	public final void setTitle(String name) {
		this.title = name;
	}

	public final void setOpen(boolean open) {
		this.open = open;
	}

	public final int getColor() {
		return color;
	}

	public final void setDescription(String details) {
		this.description = details;
	}

	public final void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Formats the same way as formatDistance. For -1 the distance is stored but the previous text
	 * is kept, which is null if it was never set.
	 */
	public final void setDistance(int distance) {
		this.distance = distance;
		if (distance != -1) {
			if (distance < 1000) {
				distanceText = String.format("%2d m", distance).trim();
			} else if (distance % 1000 == 0) {
				distanceText = String.format("%2d km", distance/1000).trim();
			} else {
				distanceText = String.format("%2.1f km", (float)distance/1000).trim();
			}
		}
	}

	public final int getType() {
		return type;
	}

	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public final String getTitle() {
		return title;
	}

	public final int getDistance() {
		return distance;
	}

	public final String getDistanceText() {
		return distanceText;
	}

	public final String getDescription() {
		return description;
	}

	@Override
	public final Drawable getMarker(int stateBitset) {

		Drawable drawable;

		if (type == 3) {
			// Once built, the cached marker is returned for every state, and later setMarker calls
			// do not replace it.
			if (cachedMarker != null) {
				return cachedMarker;
			} else {
				// The base marker must be a BitmapDrawable. Its bitmap is copied as mutable so the
				// number is drawn on the copy.
				BitmapDrawable baseDrawable = (BitmapDrawable) super.getMarker(stateBitset);
				if (baseDrawable == null) {
					return null;
				} else {
					Bitmap bitmap = baseDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
					labelCanvas.setBitmap(bitmap);
					String label = String.valueOf(number);
					int height = baseDrawable.getIntrinsicHeight();
					int width = baseDrawable.getIntrinsicWidth();
					// Text size is a quarter of the height, x is half the width, and y is half the
					// width plus a third of the text height. A 40 by 48 marker with text 9 px high
					// gives size 12, x 20 and y 23.
					if (labelTextSize == 0 || labelX == 0 || labelY == 0) {
						labelTextSize = height / 4;
						labelX = width / 2;
						labelPaint.setTextSize(labelTextSize);
						Rect bounds = new Rect();
						labelPaint.getTextBounds(label, 0, label.length(), bounds);
						labelY = width / 2 + bounds.height() / 3;
					}
					labelCanvas.drawText(label, labelX, labelY, labelPaint);
					cachedMarker = new BitmapDrawable(bitmap);
					cachedMarker.setBounds(-width/2, -height, width/2, 0);
					drawable = cachedMarker;
				}
			}
		} else {
			drawable = super.getMarker(stateBitset);
		}
		return drawable;
	}

	public final int getAmount() {
		return amount;
	}

	public final boolean isOpen() {
		return open;
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public final boolean isDiscounted() {
		return discounted;
	}
}
