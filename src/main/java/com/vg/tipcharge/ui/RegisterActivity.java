/*
 * Hosts the registration screen in a RegistrationFragment kept under the tag "register". On
 * recreation the fragment manager already holds the tagged fragment, so the lookup finds it and no
 * second copy is added. When started with the editUserInfo action, a new fragment gets an
 * edit_info flag set to true in its arguments.
 */
package com.vg.tipcharge.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.fragments.RegistrationFragment;

public class RegisterActivity extends FragmentActivity {
	
	RegistrationFragment registerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		FragmentManager manager = getSupportFragmentManager();
		registerFragment = (RegistrationFragment) manager.findFragmentByTag("register");
		if (registerFragment == null){
			registerFragment = new RegistrationFragment();
			
			String action = getIntent().getAction();
			if (action != null && action.equals("com.vg.tipcharge.editUserInfo")) {
				Bundle extras = new Bundle();
				extras.putBoolean("edit_info", true);
				registerFragment.setArguments(extras);
			}
			
			// add with only a tag attaches the fragment without placing it in a container view.
			manager.beginTransaction().add(registerFragment, "register").commit();
		}
	}
}
