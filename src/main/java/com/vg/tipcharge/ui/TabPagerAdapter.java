/*
 * Serves fragments to a ViewPager by position from a fixed list. The page count is the list size,
 * and each element must be a Fragment because getItem casts it.
 */
package com.vg.tipcharge.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

final class TabPagerAdapter extends FragmentPagerAdapter {
   final List fragments;


   public TabPagerAdapter(FragmentManager fm, List fragments) {
      super(fm);
      this.fragments = fragments;
   }


   @Override
   public final Fragment getItem(int position) {
      return (Fragment) fragments.get(position);
   }


   @Override
   public final int getCount() {
      return fragments.size();
   }
}
