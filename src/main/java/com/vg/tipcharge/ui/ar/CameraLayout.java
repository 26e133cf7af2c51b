/*
 * Shows a live camera preview inside a view group. setCamera adds a SurfaceView child and
 * registers for its surface callbacks. onMeasure picks a supported preview size to suit the view
 * height, and onLayout fits the child to that size's aspect ratio. The surface callbacks bind the
 * holder to the camera, apply the chosen size and a display rotation, and start or stop the
 * preview. previewSize is shared by measuring, layout and surfaceChanged, so a camera must be set
 * and a measure pass done before the surface changes.
 */
package com.vg.tipcharge.ui.ar;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vg.tipcharge.io.Logger;

import java.io.IOException;
import java.util.List;

public class CameraLayout extends ViewGroup implements SurfaceHolder.Callback {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	/**
	 * Supported sizes read from the camera in setCamera; while it is null, onMeasure picks no
	 * size.
	 */
	private List previewSizes;
	private Camera.Size previewSize;

	public CameraLayout(Context context) {
		super(context);
		initSurface(context);
	}
	
	public CameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurface(context);
	}

	public CameraLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSurface(context);
	}
	
	private void initSurface(Context context) {
		surfaceView = new SurfaceView(context);
		surfaceView.setBackgroundColor(Color.TRANSPARENT);
		surfaceHolder = surfaceView.getHolder();
		// Camera preview surfaces needed the push-buffer type on early Android releases; later
		// releases set it on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * A non-null camera adds the surface child, registers the callbacks and asks for layout; null
	 * detaches both, so surface events stop reaching this view.
	 */
	public final void setCamera(Camera camera) {
		this.camera = camera;
		
		if (this.camera != null) {
			previewSizes = this.camera.getParameters().getSupportedPreviewSizes();
			addView(surfaceView);
			surfaceHolder.addCallback(this);
			requestLayout();
		}
		else {
			removeView(surfaceView);
			surfaceHolder.removeCallback(this);
		}
	}
	
	// True when the size is landscape for a portrait view or portrait for a landscape view
	private static boolean matchesOrientation(Camera.Size size, int width, int height) { 
        return (width > height && size.width < size.height) ||
               (width < height && size.width > size.height);
	}
	
	/**
	 * Fits the child by the preview's aspect ratio and centres it with margins. Example: a 480×800
	 * view with a 640×480 preview gives previewWidth 640 and previewHeight 480. Since 480×640 is
	 * not above 800×480, the third branch scales to 640 px high, from top 80 to 720.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			final int width = r - l,
					  height = b - t;
			// Starting at height makes the first branch fill the whole view while no size has been
			// chosen.
			int previewWidth = height;
			int previewHeight = 0;
			
			if (previewSize != null) {
				// Uses the same side as onMeasure: previewWidth is the side it compared with the
				// view height.
				if (matchesOrientation(previewSize, width, height)) {
					previewWidth = previewSize.width;
					previewHeight = previewSize.height;
				}
				else {
					previewWidth = previewSize.height;
					previewHeight = previewSize.width;
				}
			}
			
			int childLeft = 0, childTop = 0, childRight, childBottom;
			
			if (previewWidth >= height) {
				childRight = width; 
				childBottom = height;
			}
			else if (width * previewWidth > height * previewHeight) {
				final int scaled = previewHeight * height / previewWidth;
				childLeft = (width - scaled) / 2;
				childRight = (width + scaled) / 2;
				childBottom = height;
			}
			else {
				final int scaled = previewWidth * width / previewHeight;
				childTop = (height - scaled) / 2;
				childBottom = (height + scaled) / 2;
				childRight = width;
			}
			
			for (int i = 0; i < getChildCount(); ++i) {
				getChildAt(i).layout(childLeft, childTop, childRight, childBottom);
			}
		}
	}
	
	/**
	 * Keeps the supported size whose side, picked by matchesOrientation, is nearest the view
	 * height; on a tie the earlier entry stays. Example: in a 480×800 view, 800×480 differs by 0
	 * and wins over 640×480, which differs by 160.
	 */
	protected void onMeasure(int widthSpec, int heightSpec) {	
		final int width = resolveSize(getSuggestedMinimumWidth(), widthSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightSpec);
		setMeasuredDimension(width, height);
		
		if (previewSizes != null) {
			Camera.Size optimalSize = null;
			
	        double minDiff = Double.MAX_VALUE;
	        
	        if (previewSizes != null) {
	            for (Camera.Size size : (List<Camera.Size>) previewSizes) {
	                final double difference = Math.abs(
            			(matchesOrientation(size, width, height) ? size.width : size.height) - height);
	              
	                if (difference < minDiff) {
	                    optimalSize = size;
	                    minDiff = Math.abs(
	                		(matchesOrientation(size, width, height) ? size.width : size.height) - height);
	                }
	            }
	        }
			
			previewSize = optimalSize;
		}
	}

	/**
	 * Applies the size chosen in onMeasure and a display rotation before startPreview, so the
	 * preview begins with them.
	 */
	@SuppressWarnings("deprecation")
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		final Camera.Parameters params = camera.getParameters();
		
		params.setPreviewSize(previewSize.width, previewSize.height);
		
		int degrees = 0;
		
		// Portrait turns the preview by 90 degrees and reverse portrait by 270. The landscape
		// rotations map to 0 or 180.
		switch (((WindowManager) (getContext().getSystemService(Context.WINDOW_SERVICE)))
				.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 270; break;
			case Surface.ROTATION_270: degrees = 180; break;
			case Surface.ROTATION_90: degrees = 0; break;
		}
		
		camera.setDisplayOrientation(degrees);
		requestLayout();

		camera.setParameters(params);
		camera.startPreview();
	}

	/**
	 * Binds the preview to this surface; a failure is only logged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		}
		
		catch (IOException exc) {
			Logger.error("CameraLayout", exc.getMessage(), exc);
		}
	}

	/**
	 * Stops the preview once its surface is gone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
