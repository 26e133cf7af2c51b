/*
 * A surface-backed background view that reads four styled attributes when it is constructed and
 * runs a DashBgThread for as long as its drawing surface exists. The surface callbacks drive the
 * thread: creation builds and starts a new thread at minimum priority, size changes are passed on
 * to it, and destruction stops it and waits for it to finish, so each surface gets its own thread.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vg.tipcharge.StyleableIds;

public class DashBgView extends SurfaceView implements SurfaceHolder.Callback
{
    
    final boolean animated;
    final int dashStyle;
    
    final float dashScale;
    final float dashAlpha;
    private DashBgThread renderThread;
    
    public DashBgView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read by position in StyleableIds.dashBgViewAttrs: index 0 is scale
        // (default 1.0), 1 is alpha (0.3), 2 is the animated flag (true) and 3 is style (0).
        // Reordering that array changes which value lands in which field.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.dashBgViewAttrs);
        dashScale = a.getFloat(0, 1.0f);
        dashAlpha = a.getFloat(1, 0.3f);
        animated = a.getBoolean(2, true);
        dashStyle = a.getInteger(3, 0);
        a.recycle();
        getHolder().addCallback(this);
    }
    
    /**
     * Returns null until the first surfaceCreated, and after a surface is destroyed it still
     * returns that surface's stopped thread.
     */
    public final DashBgThread getRenderThread()
    {
        return renderThread;
    }
    
    @Override
    public void surfaceChanged(final SurfaceHolder holder,
            final int format, final int width, final int height)
    {
        // Depends on surfaceCreated having already built the thread; the surface holder reports
        // creation before any size change.
        renderThread.setSize(width, height);
    }
    
    @Override
    public void surfaceCreated(final SurfaceHolder holder)
    {
        renderThread = new DashBgThread(this, getContext(), holder);
        renderThread.setPriority(Thread.MIN_PRIORITY);
        renderThread.setRunning(true);
        renderThread.start();
    }
    
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder)
    {
        renderThread.setRunning(false);
        // The join is retried until it completes, so this callback does not return while the
        // thread may still be drawing, and interruptions are ignored.
        boolean retry = true;
        while (retry)
        {
            try
            {
                renderThread.join();
                retry = false;
            }
            catch (final Exception e)
            {
                // nothing
            }
        }
    }
}
