/*
 * Hosts the user section as a ViewPager of five fragments kept in step with a TabScrollView. Tab
 * selections move the pager through onIndexSelected, and page changes reselect the tab in
 * onPageSelected. The screen needs a logged-in LoginSession, restored from the saved bundle on
 * recreation and checked in onStart, which finishes the activity otherwise. The options menu opens
 * the help, about and settings screens or logs out.
 */
package com.vg.tipcharge.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.IndexListener;
import com.vg.tipcharge.ui.elems.TabScrollView;
import com.vg.tipcharge.ui.fragments.AddChargerFragment;
import com.vg.tipcharge.ui.fragments.ChReportsFragment;
import com.vg.tipcharge.ui.fragments.ConsumptionReportFragment;
import com.vg.tipcharge.ui.fragments.DummyFragment;
import com.vg.tipcharge.ui.fragments.UserSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends FragmentActivity implements OnPageChangeListener, IndexListener {
   TabScrollView tabView;
   private TabPagerAdapter pagerAdapter;
   private ViewPager pager;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.user);

      tabView = (TabScrollView) findViewById(R.id.tabView);
      tabView.setTabSelectListener(this);
      tabView.addTabs(
            getResources().getStringArray(R.array.tab_titles)
      );

      // Tab index i selects pager page i, so this order lines up with R.array.tab_titles;
      // AddChargerFragment, for example, sits at index 3.
      List<Fragment> fragments = new ArrayList<Fragment>();
      fragments.add(new DummyFragment());
      fragments.add(new ChReportsFragment());
      fragments.add(new ConsumptionReportFragment());
      fragments.add(new AddChargerFragment());
      fragments.add(new UserSettingsFragment());

      pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
            fragments);
      pager = (ViewPager) findViewById(R.id.pager);
      pager.setAdapter(pagerAdapter);
      pager.setOnPageChangeListener(this);

      // A starting_tab of 2 finds AddChargerFragment by searching the list rather than using the
      // extra as an index. It therefore still lands on that fragment if the order changes. Any
      // other value selects tab 0.
      if (getIntent().getIntExtra("starting_tab", 0) == 2) {
         // Open the add charger tab
         for (Fragment f : fragments) {
            if (f instanceof AddChargerFragment) {
               int pos = fragments.indexOf(f);
               pager.setCurrentItem(pos);
               // The tab selection is posted to the tab view's queue, so it happens after onCreate
               // has returned rather than immediately.
               tabView.post(new UserTabScrollRunnable(this, pos));
            }
         }
      } else {
         tabView.selectTab(0);
      }

      PlaceFetcher.init(this);

      // Handle screen rotation
      LoginSession.restoreFromBundle(savedInstanceState);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu, menu);
      return true;
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent i = null;

      // Handle menu clicks
      switch(item.getItemId()) {

      case R.id.explanation:
         i = new Intent(this, ExplanationActivity.class);
         startActivity(i);
         break;
      case R.id.about:
         i = new Intent(this, AboutActivity.class);
         startActivity(i);
         break;
      case R.id.settings:
         i = new Intent(getBaseContext(), TipPreferenceActivity.class);
         startActivity(i);
         break;
      case R.id.logout:
         TipChargeApi.logout(this);
         // The item is disabled before finish, so it cannot be chosen again while the activity
         // closes.
         item.setEnabled(false);
         finish();
         break;
      }
      // Returns true for every item, including ids not handled above.
      return true;
   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Logout is enabled only while the session is logged in, and this is checked each time the
      // menu is prepared.
      menu.findItem(R.id.logout).setEnabled(LoginSession.getInstance().isLoggedIn());
      return true;
   }


   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The session is written into the saved state, so onCreate can restore it after recreation
      // such as a rotation.
      LoginSession.saveToBundle(outState);
   }


   @Override
   protected void onStart() {
      super.onStart();
      LoginSession session = LoginSession.getInstance();
      // onStart runs each time the activity becomes visible, so a session that ended elsewhere
      // closes this screen on return.
      if (!session.isLoggedIn())
         finish();
   }


   @Override
   public final void onPageScrolled(int pos, float offset, int offsetPixels) { /* Required for view pager */ }


   @Override
   public final void onPageScrollStateChanged(int pos) { /* Required for view pager */ }


   @Override
   public final void onIndexSelected(int pos) {
      pager.setCurrentItem(pos);
   }


   // Keeps the tab selector in sync with the pager
   @Override
   public final void onPageSelected(int index) {
      tabView.selectTab(index);
      tabView.requestFocus();

      // Hide keyboard
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The soft keyboard is hidden with the token of the window's current focus view.
      // tabView.requestFocus just before is meant to put focus on a view in this window.
      imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
   }
}
