package com.vg.tipcharge.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.q;

import java.util.List;

/**
 * Positions map straight to list indices, so the list order is the page order.
 */
final class TabPagerAdapter extends q {
   final List fragments;


   public TabPagerAdapter(j fm, List fragments) {
      super(fm);
      this.fragments = fragments;
   }


   @Override
   public final Fragment a(int position) {
      return (Fragment) fragments.get(position);
   }


   @Override
   public final int c() {
      return fragments.size();
   }
}
