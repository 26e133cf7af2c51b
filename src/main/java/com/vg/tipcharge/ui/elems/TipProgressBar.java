package com.vg.tipcharge.ui.elems;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress spinner shared by the tasks of a screen: each task holds it under its own tag, and it
 * is visible while any tag is held.
 */
public class TipProgressBar extends ProgressBar {
	private final Set<String> tags = new HashSet<String>();

	public TipProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void show(String tag) {
		tags.add(tag);
		setVisibility(VISIBLE);
	}

	/**
	 * Drops the tag (a tag not held is ignored) and hides the bar once no tag is left.
	 */
	public void release(String tag) {
		tags.remove(tag);
		if (tags.isEmpty()) {
			setVisibility(INVISIBLE);
		}
	}

	public void reset() {
		tags.clear();
		setVisibility(INVISIBLE);
	}

	/**
	 * Same as show.
	 */
	public void startProgress(String tag) {
		show(tag);
	}

	/**
	 * Same as release.
	 */
	public void stopProgress(String tag) {
		release(tag);
	}
}
