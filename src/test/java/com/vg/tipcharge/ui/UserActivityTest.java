package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LoginSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	@Test
	public void probe() {
		LoginSession.getInstance().setLogin("anna", "x", 1, "T", 3600);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("starting_tab", 2);
		UserActivity a = Robolectric.buildActivity(UserActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabView)).getChildAt(0);
		System.out.println("item=" + pager.getCurrentItem() + " sel=" + strip.getChildAt(3).isSelected());
		strip.getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("item=" + pager.getCurrentItem() + " sel=" + strip.getChildAt(4).isSelected());
	}
}
