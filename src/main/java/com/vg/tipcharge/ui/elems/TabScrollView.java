package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip of tabs. A tap on a tab tells the listener its index; selectTab only highlights a
 * tab and scrolls it into view. It takes focus, so a page change can move focus away from the page.
 */
public class TabScrollView extends HorizontalScrollView implements View.OnClickListener {
	private final LinearLayout strip;
	private IndexListener listener;

	public TabScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		strip = new LinearLayout(context);
		addView(strip);
	}

	public void setTabSelectListener(IndexListener listener) {
		this.listener = listener;
	}

	public void addTabs(String[] titles) {
		for (String title : titles) {
			TextView tab = new TextView(getContext());
			tab.setText(title);
			tab.setPadding(24, 16, 24, 16);
			tab.setTag(strip.getChildCount());
			tab.setOnClickListener(this);
			strip.addView(tab);
		}
	}

	public void selectTab(int index) {
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView tab = (TextView) strip.getChildAt(i);
			tab.setSelected(i == index);
			tab.setBackgroundColor(i == index ? Color.rgb(42, 111, 214) : Color.TRANSPARENT);
			tab.setTextColor(i == index ? Color.WHITE : Color.GRAY);
		}
		View tab = strip.getChildAt(index);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	public void onClick(View tab) {
		if (listener != null) {
			listener.onIndexSelected((Integer) tab.getTag());
		}
	}
}
