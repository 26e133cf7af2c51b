/*
 * Covers the three screens reached from the dashboard's menu. The explanation list expands one row
 * at a time, and the about screen shows the version and a web link. The settings screen clears
 * cached chargers from the content provider and stores the slider value. Robolectric's ListView
 * has no child rows until populateItems, so the list is repopulated after clicks before a row's
 * views are read.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.elems.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens of the dashboard's menu: explanation, about and settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	@Test
	public void explanationOpensOneRowAtATime() {
		ExplanationActivity screen = Robolectric.setupActivity(ExplanationActivity.class);
		ListView list = screen.findViewById(R.id.listExplanation);
		shadowOf(list).populateItems();
		// The explanation list has 15 rows.
		assertEquals(15, list.getCount());
		shadowOf(list).performItemClick(1);
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, explanation(list, 1).getVisibility());
		assertEquals(screen.getString(R.string.explanation_green_marker_t), explanation(list, 1).getText().toString());
		// Opening row 3 collapses row 1, so only one explanation is visible at a time.
		shadowOf(list).performItemClick(3);
		shadowOf(list).populateItems();
		assertEquals(View.GONE, explanation(list, 1).getVisibility());
		assertEquals(View.VISIBLE, explanation(list, 3).getVisibility());
		// A second click on the open row closes it again.
		shadowOf(list).performItemClick(3);
		assertEquals(View.GONE, explanation(list, 3).getVisibility());
	}

	private static TextView explanation(ListView list, int position) {
		return (TextView) list.getChildAt(position).findViewById(R.id.textExplanation);
	}

	@Test
	public void aboutShowsVersionAndLink() {
		AboutActivity screen = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.textVersion)).getText().toString());
		Spanned link = (Spanned) ((TextView) screen.findViewById(R.id.textWebLink)).getText();
		assertEquals("http://" + screen.getString(R.string.about_link),
				link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void clearingTheCacheEmptiesReportsAndTheSliderStoresOneToTen() {
		TipPreferenceActivity screen = Robolectric.setupActivity(TipPreferenceActivity.class);
		ContentValues charger = new ContentValues();
		charger.put("charger_id", 7);
		charger.put("charger_code", "C7");
		charger.put("name", "Harbour");
		charger.put("address", "Quay 1");
		// A charger row is inserted first, so the query count of 0 afterwards proves that clearing
		// removed it.
		screen.getContentResolver().insert(TipContentProvider.CHARGERS_URI, charger);
		screen.findPreference("cache_clear").getOnPreferenceClickListener()
				.onPreferenceClick(screen.findPreference("cache_clear"));
		assertEquals(screen.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
		assertEquals(0, screen.getContentResolver().query(TipContentProvider.CHARGERS_URI, null, null, null, null).getCount());

		SeekBarPreference slider = (SeekBarPreference) screen.findPreference("filter_chnumber");
		LinearLayout row = (LinearLayout) slider.getView(null, new LinearLayout(screen));
		SeekBar bar = row.findViewById(R.id.seekBarSettings);
		// The bar is zero-based while the label is one-based: progress 2 shows "3/10", and
		// progress 9 shows "10/10" and stores 10.
		assertEquals(2, bar.getProgress());
		assertEquals("3/10", ((TextView) row.findViewById(R.id.textProgress)).getText().toString());
		slider.onProgressChanged(bar, 9, true);
		// The drag is ended with onStopTrackingTouch before the stored preference is read.
		slider.onStopTrackingTouch(bar);
		assertEquals("10/10", ((TextView) row.findViewById(R.id.textProgress)).getText().toString());
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(screen).getInt("filter_chnumber", 0));
	}
}
