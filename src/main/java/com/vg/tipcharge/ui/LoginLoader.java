/*
 * Logs in through TipChargeApi on a background thread for DashActivity. A response of 21 wipes the
 * stored login preferences and session, then refreshes the activity's user data and login button.
 * Any other response changes nothing here.
 */
package com.vg.tipcharge.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.TipChargeApi;

final class LoginLoader extends AsyncTask {
   final DashActivity activity;
   private String username;
   private String password;

   LoginLoader(DashActivity activity) {
      this.activity = activity;
   }

   @Override
   protected final Object doInBackground(Object... credentials) {
      // The caller must pass a String[] as the whole varargs array, since the array is cast as
      // one; index 0 is the name and index 1 the password.
      username = ((String[])credentials)[0];
      password = ((String[])credentials)[1];

      return TipChargeApi.login(activity, username, password);
   }


   @Override
   protected final void onPostExecute(Object response) {
      if (((Integer) response) == 21) {
         // Reset login state if the remembered login was refused
         LoginSession.clearInstance();
         SharedPreferences.Editor edit = activity.loginPrefs.edit();
         edit.putBoolean("login_auto", false);
         edit.putString("login_name", "");
         edit.putString("login_pass", "");
         edit.putLong("login_user_id", -1L);
         edit.commit();

         activity.resetUserData();

         activity.updateLoginButton();
      }
   }

}
