package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A tray stuck to the top of its parent. Its last child is the handle; a click on it slides the
 * other children (the content) open or closed and then tells the TrayStateListener.
 */
public final class SlidingTray extends LinearLayout {
	private static final int STEPS = 8;
	private final TrayHandler animator = new TrayHandler(this, (byte) 0);
	private TrayStateListener stateListener;
	private View handle;
	/** True while the tray moves; handle clicks are then ignored. */
	boolean locked;
	boolean expanded;
	private boolean opening;
	/** Animation position, from 0 (closed) to STEPS (open). */
	private int step;

	public SlidingTray(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = getChildAt(getChildCount() - 1);
		handle.setOnClickListener(new TrayClickListener(this, (byte) 0));
		setContentVisibility(GONE);
	}

	public void setTrayStateListener(TrayStateListener listener) {
		stateListener = listener;
	}

	public View getHandle() {
		return handle;
	}

	public void open() {
		slide(true);
	}

	public void close() {
		slide(false);
	}

	/** Closes the tray at once, without animation. */
	public void collapse() {
		animator.removeMessages(1000);
		step = 0;
		if (expanded || locked) {
			settle(false);
		}
	}

	private void slide(boolean open) {
		if (expanded != open) {
			locked = true;
			opening = open;
			setContentVisibility(VISIBLE);
			animator.sendEmptyMessage(1000);
		}
	}

	/** One animation frame, driven by TrayHandler messages. */
	void stepAnimation() {
		step += opening ? 1 : -1;
		if (step <= 0 || step >= STEPS) {
			step = opening ? STEPS : 0;
			settle(opening);
		} else {
			setTranslationY((float) (step - STEPS) * (getHeight() - handle.getHeight()) / STEPS);
			animator.sendEmptyMessageDelayed(1000, 20);
		}
	}

	private void settle(boolean open) {
		locked = false;
		expanded = open;
		setTranslationY(0);
		setContentVisibility(open ? VISIBLE : GONE);
		if (stateListener != null) {
			if (open) {
				stateListener.onTrayOpened();
			} else {
				stateListener.onTrayClosed();
			}
		}
	}

	private void setContentVisibility(int visibility) {
		for (int i = 0; i < getChildCount() - 1; i++) {
			getChildAt(i).setVisibility(visibility);
		}
	}
}
