/*
 * Login screen that checks that both fields are non-empty after trimming and then passes the
 * credentials to a LoginFragment. That fragment is found or added under the tag "login", so
 * recreation reuses it. The screen also opens registration (for a result, request code 11) and
 * password reset. It inflates the same options menu as the dashboard.
 */
package com.vg.tipcharge.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.fragments.LoginFragment;

public class LoginActivity extends FragmentActivity
	implements OnClickListener {
	
	private EditText usernameField;
	private EditText passwordField;
	private LoginFragment loginFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		findViewById(R.id.registerButton).setOnClickListener(this);
		findViewById(R.id.remindButton).setOnClickListener(this);
		findViewById(R.id.loginButton).setOnClickListener(this);
		usernameField = (EditText)findViewById(R.id.usernameInput);
		passwordField = (EditText)findViewById(R.id.passwordInput);
		
		FragmentManager manager = getSupportFragmentManager();
		// The tag lookup stops a recreated activity from adding a second LoginFragment.
		loginFragment = (LoginFragment)manager.findFragmentByTag("login");
		if(loginFragment == null) {
			loginFragment = new LoginFragment();
			manager.beginTransaction().add(loginFragment, "login").commit();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout is not handled here, so selecting it falls to the default branch, which does
		// nothing but return true.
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
	        default:
	            return true;
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The logout item comes from the shared menu resource and is enabled only while a session
		// is live.
		menu.findItem(R.id.logout).setEnabled(
				LoginSession.getInstance().isLoggedIn());
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.registerButton:
			Intent intent = new Intent(this,
					RegisterActivity.class);
			startActivityForResult(intent, 11);
		break;
		case R.id.remindButton:
			intent = new Intent(this,
					ResetPassActivity.class);
			startActivity(intent);
		break;
		case R.id.loginButton:
			// Trimming makes input of only spaces count as empty.
			String usernameVal = usernameField.getText().toString().trim();
			String passwordVal = passwordField.getText().toString().trim();
			
			boolean emptyUser = usernameVal.equals("");
			boolean emptyPass = passwordVal.equals("");
			// Only one error is shown per tap, and an empty name wins. With both fields empty,
			// only the name field is marked and focused; the password message appears on a later
			// tap once a name is present.
			if(emptyUser || emptyPass ) {
				// The toast starts with empty text; each branch sets its own message.
				CustomToast toast = CustomToast.makeToast(this, "", Toast.LENGTH_SHORT);
				if(emptyUser) {
					AppUtils.markInputError(usernameField);
					usernameField.requestFocus();
					toast.setText(R.string.login_empty_name);
					toast.show();
					break;
				}
				AppUtils.markInputError(passwordField);
				passwordField.requestFocus();
				toast.setText(R.string.login_empty_pass);
				toast.show();
				break;
			}
			
			// Reached only when both trimmed values are non-empty. The trimmed values, not the raw
			// field contents, are sent.
			loginFragment.login(usernameVal, passwordVal);
		break;
		}
	}
}
