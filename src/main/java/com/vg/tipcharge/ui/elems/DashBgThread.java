/*
 * Renders an animated sky on a SurfaceHolder from its own thread. Each frame fills the background
 * color, moves the logo by logoSpeed and wraps or bounces it by the view's dashStyle, then scrolls
 * three cloud tiles left by the view's dashAlpha and recycles any tile that has left the bottom
 * strip. setSize places the logo and the cloud rects, and width and height stay 0 until it runs.
 * The UI side drives the loop through setRunning and setPaused. setSize and each frame both lock
 * on the holder, so a resize never lands halfway through drawing.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import com.vg.tipcharge.R;

import java.util.Random;

/**
 * Thread to render a flying logo over a scrolling cloud background.
 */
public final class DashBgThread extends Thread {
    /**
     * Volatile because the UI thread writes these flags while run reads them; clearing running
     * ends the loop after the current frame or pause sleep.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private final Random random;
    /**
     * Exclusive upper bound for the random logo y after a wrap; the 100 default holds only until
     * setSize computes it.
     */
    private int logoRange = 100;
    /**
     * Horizontal pixels per frame: positive moves right and negative moves left, and style 2 flips
     * the sign at each edge.
     */
    private float logoSpeed;
    private final RectF logoRect;
    /**
     * Three cloud tiles laid side by side along the bottom; setSize starts them one tile left of
     * the screen, at 0, and one tile to the right.
     */
    private final RectF cloudRect1;
    private final RectF cloudRect2;
    private final RectF cloudRect3;
    /**
     * Bottom strip, one cloud high and one screen wide, used to test whether a tile is still
     * visible.
     */
    private final RectF screenRect;
    private int width;
    private int height;
    private int bgColor;
    private Bitmap logo;
    private final Bitmap cloud;
    final DashBgView view;
    private SurfaceHolder holder;

    DashBgThread(DashBgView dashBgView, Context context, SurfaceHolder surfaceHolder) {
        this.random = new Random();
        this.logoRect = new RectF();
        this.cloudRect1 = new RectF();
        this.cloudRect2 = new RectF();
        this.cloudRect3 = new RectF();
        this.screenRect = new RectF();
        this.width = 0;
        this.height = 0;
 
        this.view = dashBgView;
        this.holder = surfaceHolder;
        Resources resources = context.getResources();
        this.bgColor = resources.getColor(R.color.blue_sky);
        if (dashBgView.animated) {
            // The logo is decoded only for animated views, and every later logo access is guarded
            // by view.animated.
            this.logo = BitmapFactory.decodeResource(resources, R.drawable.logo_login);
        }
        this.cloud = BitmapFactory.decodeResource(resources, R.drawable.bg_cloud);
        // Style 0 starts moving right and any other style starts moving left, matching the edge
        // where setSize places the logo.
        if (dashBgView.dashStyle == 0) {
            this.logoSpeed = dashBgView.dashScale;
        } else {
            this.logoSpeed = -dashBgView.dashScale;
        }
    }

    public final void setSize(int width, int height) {
        synchronized (this.holder) {
            this.width = width;
            this.height = height;
            if (this.view.animated) {
                if (this.view.dashStyle == 0) {
                    this.logoRect.set(-this.logo.getWidth(), (height / 2) - (this.logo.getHeight() / 2), 0.0F, (this.logo.getHeight() / 2) + (height / 2));
                } else {
                    this.logoRect.set(this.width, (height / 2) - (this.logo.getHeight() / 2), this.width + this.logo.getWidth(), (this.logo.getHeight() / 2) + (height / 2));
                }
                // Example: height 800, cloud height 200 and logo height 100 give 800 - 140 - 100 =
                // 560, so the logo bottom stays above y 660 and overlaps at most the upper 30
                // percent of the clouds; a result of 2 or less falls back to a third of the
                // height.
                this.logoRange = (height - ((int) (this.cloud.getHeight() * 0.7d))) - this.logo.getHeight();
                if (this.logoRange <= 2) {
                    this.logoRange = height / 3;
                }
            }
            this.cloudRect1.set(0.0F, height - this.cloud.getHeight(), this.cloud.getWidth(), height);
            this.cloudRect2.set(-this.cloud.getWidth(), height - this.cloud.getHeight(), 0.0F, height);
            this.cloudRect3.set(this.cloud.getWidth(), height - this.cloud.getHeight(), this.cloud.getWidth() * 2, height);
            this.screenRect.set(0.0F, height - this.cloud.getHeight(), this.width, height);
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public final void run() {
        while (this.running) {
            if (this.paused) {
                try {
                    // An interrupt is swallowed, and the loop simply rechecks running and paused.
                    sleep(50);
                } catch (InterruptedException e) {
                    // keep waiting until resumed
                }
            } else {
                Canvas canvas = null;
                try {
                    // lockCanvas waits for the surface; the frame's updates then run under the
                    // holder monitor shared with setSize.
                    canvas = this.holder.lockCanvas();
                    synchronized (this.holder) {
                        canvas.drawColor(this.bgColor);
                        canvas.save();
                        // nextInt needs a positive bound, so a logoRange below 2 skips logo
                        // movement; height/3 gives that when the height is under 6.
                        if (this.view.animated && this.logoRange >= 2) {
                            this.logoRect.offset(this.logoSpeed, 0.0F);
                            switch (this.view.dashStyle) {
                                case 0:
                                    // Style 0 wraps: once the left edge passes the screen width,
                                    // the logo reappears just off the left edge at a new random
                                    // height.
                                    if (this.logoRect.left > this.width) {
                                        this.logoRect.offsetTo(-this.logoRect.width(), this.random.nextInt(this.logoRange));
                                        break;
                                    }
                                    break;
                                case 1:
                                    // Style 1 wraps the other way and re-enters at the right edge.
                                    if (this.logoRect.right < 0.0F) {
                                        this.logoRect.offsetTo(this.width, this.random.nextInt(this.logoRange));
                                        break;
                                    }
                                    break;
                                case 2:
                                    // Style 2 bounces: on leaving either side it reverses
                                    // direction, keeps its x and picks a new random height.
                                    if (this.logoRect.right < 0.0F) {
                                        this.logoSpeed = this.view.dashScale;
                                        this.logoRect.offsetTo(this.logoRect.left, this.random.nextInt(this.logoRange));
                                        break;
                                    } else if (this.logoRect.left > this.width) {
                                        this.logoSpeed = -this.view.dashScale;
                                        this.logoRect.offsetTo(this.logoRect.left, this.random.nextInt(this.logoRange));
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Example first frame with a 300-pixel tile, a 480-pixel screen and
                        // dashAlpha 2. Tile 1 moves to -2..298 and is drawn. Tile 2 at -300..0
                        // only touches the strip edge, so it moves to tile 3's right edge minus 2,
                        // which is 598. Tile 3 then shifts to 298..598 and is drawn, leaving tile
                        // 2 flush behind it. A tile outside the strip is not drawn that frame.
                        if (RectF.intersects(this.cloudRect1, this.screenRect)) {
                            this.cloudRect1.offset(-this.view.dashAlpha, 0.0F);
                            canvas.drawBitmap(this.cloud, null, this.cloudRect1, null);
                        } else {
                            this.cloudRect1.offsetTo(this.cloudRect2.right - this.view.dashAlpha, this.cloudRect1.top);
                        }
                        if (RectF.intersects(this.cloudRect2, this.screenRect)) {
                            this.cloudRect2.offset(-this.view.dashAlpha, 0.0F);
                            canvas.drawBitmap(this.cloud, null, this.cloudRect2, null);
                        } else {
                            this.cloudRect2.offsetTo(this.cloudRect3.right - this.view.dashAlpha, this.cloudRect2.top);
                        }
                        if (RectF.intersects(this.cloudRect3, this.screenRect)) {
                            this.cloudRect3.offset(-this.view.dashAlpha, 0.0F);
                            canvas.drawBitmap(this.cloud, null, this.cloudRect3, null);
                        } else {
                            this.cloudRect3.offsetTo(this.cloudRect1.right - this.view.dashAlpha, this.cloudRect3.top);
                        }
                        if (this.view.animated) {
                            canvas.drawBitmap(this.logo, null, this.logoRect, null);
                        }
                        canvas.restore();
                    }
                } finally {
                    if (canvas != null) {
                        this.holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
