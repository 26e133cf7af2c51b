/*
 * Hosts the password-change screen and attaches one ChangePasswordFragment under the tag
 * "change_pass".
 */
package com.vg.tipcharge.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.fragments.ChangePasswordFragment;

public class ChangePassActivity extends FragmentActivity {

	ChangePasswordFragment changePassFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		FragmentManager manager = getSupportFragmentManager();
		// The tag lookup comes first so that a recreated activity reuses the fragment the
		// FragmentManager restored instead of adding a second one.
		changePassFragment = (ChangePasswordFragment)manager.findFragmentByTag("change_pass");
		if(changePassFragment == null) {
			changePassFragment = new ChangePasswordFragment();
			manager.beginTransaction().add(changePassFragment, "change_pass").commit();
		}
	}
	
}
