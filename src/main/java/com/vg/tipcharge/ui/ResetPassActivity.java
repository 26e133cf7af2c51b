/*
 * Hosts the password reset screen in a ResetPasswordFragment found or added under the tag
 * "reset_pass"; looking it up first keeps a recreated activity from adding a second one.
 */
package com.vg.tipcharge.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.fragments.ResetPasswordFragment;

public class ResetPassActivity extends FragmentActivity {
	
	ResetPasswordFragment resetPassFragment;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		
		FragmentManager manager = getSupportFragmentManager();
		resetPassFragment = (ResetPasswordFragment)manager.findFragmentByTag("reset_pass");
		if (resetPassFragment==null){
			resetPassFragment = new ResetPasswordFragment();
			// Added with a tag and no container view.
			manager.beginTransaction().add(resetPassFragment, "reset_pass").commit();
		}
	}
}
