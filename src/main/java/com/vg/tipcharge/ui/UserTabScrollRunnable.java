/*
 * Selects a given tab on UserActivity's tab view when run. UserActivity posts it to select the
 * AddChargerFragment tab after onCreate.
 */
package com.vg.tipcharge.ui;

final class UserTabScrollRunnable implements Runnable {
   final UserActivity activity;
   private final int position;

   UserTabScrollRunnable(UserActivity activity, int position) {
      this.activity = activity;
      this.position = position;
   }

   @Override
   public final void run() {
      activity.tabView.selectTab(position);
   }
}
