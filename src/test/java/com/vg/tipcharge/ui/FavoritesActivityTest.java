/*
 * Tests the favourites screen for a logged-in user, reading which switcher child is shown. The
 * tests wait for child 1 when there are no favourites and child 2 for the list. Unchecking a row's
 * star removes the favourite on the server, and clicking the row opens the map in favourites mode.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
	private FavoritesActivity activity;

	@Before
	public void setUp() {
		Jobs.fresh();
	}

	private int shownChild() {
		return ((ViewAnimator) activity.findViewById(R.id.switcher)).getDisplayedChild();
	}

	@Test
	public void listsTheFavouritesTogglesTheStarAndOpensTheMap() throws Exception {
		Jobs.loggedIn("anna", "anna123");
		activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		// The favourites load in the background, so the list is only read once the switcher shows
		// child 2.
		Jobs.until(() -> shownChild() == 2);
		ListView list = (ListView) activity.findViewById(R.id.favoritesListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		ToggleButton star = (ToggleButton) row.findViewById(R.id.buttonFavorite);
		assertTrue(star.isChecked());

		// The item loses its highlight once the server call returns; fetchFavorites then returns 1
		// and fills no items, so anna has no favourites left.
		star.performClick();
		TipOverlayItem item = (TipOverlayItem) list.getAdapter().getItem(0);
		Jobs.until(() -> !item.isHighlighted());
		List<TipOverlayItem> left = new ArrayList<TipOverlayItem>();
		assertEquals(1, TipChargeApi.fetchFavorites(activity, left));
		assertTrue(left.isEmpty());

		shadowOf(list).performItemClick(0);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(TipMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("com.vg.tipcharge.ui.helpers.MAP_FAVORITES", map.getAction());
		// CLEAR_TOP makes Android bring an existing map activity forward rather than stacking a
		// new one.
		assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void noFavouritesShowTheEmptyView() throws Exception {
		Jobs.loggedIn("bo", "bo123");
		activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		// For bo the screen settles on child 1 and stays open instead of finishing.
		Jobs.until(() -> shownChild() == 1);
		assertFalse(activity.isFinishing());
	}
}
