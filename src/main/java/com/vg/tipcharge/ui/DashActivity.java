/*
 * Dashboard that sends the user to the map, charging, panorama, user or login, add-charger and
 * share screens. On creation it either restores a remembered login from "login_prefs" and runs
 * LoginLoader with the stored name and password, or clears the LoginSession; the DataCache is
 * cleared either way. While visible it holds a binding to LocationService, and onPause/onResume
 * pause and resume the background view's render thread. The user button and the login-gated
 * actions count the user as logged in when loggedIn is set or "login_auto" is stored.
 */
package com.vg.tipcharge.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.DashBgThread;
import com.vg.tipcharge.ui.elems.DashBgView;

public class DashActivity extends Activity
	implements ServiceConnection, OnClickListener {
	
	private Button userButton;
	private DashBgView backgroundView;
	SharedPreferences loginPrefs;
	/**
	 * Copy of LoginSession.isLoggedIn(), refreshed in onResume and cleared on logout. It can lag
	 * the session between those points.
	 */
	boolean loggedIn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash);
		
		backgroundView = (DashBgView)findViewById(R.id.dashBackground);
		
		findViewById(R.id.dashMap).setOnClickListener(this);
		findViewById(R.id.dashEnergy).setOnClickListener(this);
		findViewById(R.id.dashPanorama).setOnClickListener(this);
		findViewById(R.id.dashShare).setOnClickListener(this);
		findViewById(R.id.dashAddCharger).setOnClickListener(this);
		userButton = (Button)findViewById(R.id.dashUser);
		userButton.setOnClickListener(this);		
		
		loginPrefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
		boolean autoLogin = loginPrefs.getBoolean("login_auto", false);
		if(autoLogin) {
			String name = loginPrefs.getString("login_name", "");
			String pass = loginPrefs.getString("login_pass", "");
			// Falls back to -1 when no id was saved.
			long userId = loginPrefs.getLong("login_user_id", -1);
			// The session is filled from preferences before LoginLoader finishes, so it holds the
			// stored credentials at once; the last two arguments are passed as "" and 0.
			LoginSession.getInstance().setLogin(name, pass, userId, "", 0);
			LoginLoader loginLoader = new LoginLoader(this);
			loginLoader.execute(new String[] {name, pass});
		} else {
			LoginSession.clearInstance();
		}
		
		DataCache.clearInstance();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent = new Intent(this,
						LocationService.class);
		// The binding is made in onStart and released in onStop, so it exists only while the
		// activity is visible. The connection callbacks above ignore the binder, so
		// BIND_AUTO_CREATE here only keeps LocationService created.
		bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.explanation:
	        	i = new Intent(this,
	        			ExplanationActivity.class);
				startActivity(i);
	            return true;
	        case R.id.about:
	        	i = new Intent(this,
	        			AboutActivity.class);
				startActivity(i);
	        	return true;
	        case R.id.settings:
				Intent intent = new Intent(getBaseContext(),
						TipPreferenceActivity.class);
				startActivity(intent);
	        	return true;
	        case R.id.logout:
	        	TipChargeApi.logout(this);
	        	// Disables the item at once; onPrepareOptionsMenu sets it again from LoginSession
	        	// the next time the menu is prepared.
	        	item.setEnabled(false);
	        	loggedIn = false;
	        	// updateLoginButton also checks the stored "login_auto" flag, so the button
	        	// switches to the login state only when that flag is false.
	        	updateLoginButton();
	        	return true;
	        default:
	            return true;
	    }
	}
	
	/**
	 * Clears only the local flag and the cache; the LoginSession and the button are left as they
	 * are.
	 */
	void resetUserData() {
		loggedIn = false;
		DataCache.clearInstance();
	}
	
	final void updateLoginButton() {
		// Either condition alone shows the user icon and label. For example, a stored auto-login
		// counts as logged in before LoginLoader has confirmed the session.
		if(loggedIn || loginPrefs.getBoolean("login_auto", false)) {
			userButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_dash_user, 0, 0);
			userButton.setText(R.string.dash_user);
		} else {
			userButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_dash_login, 0, 0);
			userButton.setText(R.string.dash_login);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.logout).setEnabled(
				LoginSession.getInstance().isLoggedIn());
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// getRenderThread can return null, so both onResume and onPause check it before changing
		// the pause state.
		DashBgThread bgThread = backgroundView.getRenderThread();
		if (bgThread != null) {
			bgThread.setPaused(false);
		}
		loggedIn = LoginSession.getInstance().isLoggedIn();
		updateLoginButton();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		DashBgThread bgThread = backgroundView.getRenderThread();
		if (bgThread != null) {
			bgThread.setPaused(true);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.dashMap:
			intent = new Intent(this, TipMapActivity.class);
			startActivity(intent);
		break;
		case R.id.dashEnergy:
			intent = new Intent(this, ChargeControlActivity.class);
			startActivity(intent);
		break;
		case R.id.dashPanorama:
			intent = new Intent(this, PanoramaActivity.class);
			startActivity(intent);
		break;
		case R.id.dashUser:
			if(loggedIn
					|| loginPrefs.getBoolean("login_auto", false)) {
				intent = new Intent(this, UserActivity.class);
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
			startActivity(intent);
		break;
		case R.id.dashAddCharger:
			// The target intent is built first. It is started directly when logged in; otherwise
			// it travels inside the "activity_intent" extra of the LoginActivity intent, under the
			// after-login action.
			Intent addChargerIntent = new Intent(this, UserActivity.class);
			addChargerIntent.putExtra("starting_tab", 2);
			if(loggedIn
					|| loginPrefs.getBoolean("login_auto", false)) {
				intent = addChargerIntent;
			} else {
				intent = new Intent(this, LoginActivity.class);
				intent.setAction("com.vg.tipcharge.action.launch.activity.after.login");
				intent.putExtra("activity_intent", addChargerIntent);
			}
			startActivity(intent);
		break;
		case R.id.dashShare:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.share_text));
			// createChooser shows the app picker on every share instead of using a remembered
			// default.
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		break;
		}
	}

}
