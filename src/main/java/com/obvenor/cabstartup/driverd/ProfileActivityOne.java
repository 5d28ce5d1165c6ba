package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.ProfileOneFragment;

/**
 * Step one of the profile edit. ProfileOneFragment does the work; being hosted by a
 * FragmentActivity lets the camera and gallery results reach its onActivityResult.
 */
public class ProfileActivityOne extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_one);
		ProfileOneFragment homeFragment = (ProfileOneFragment) getSupportFragmentManager().findFragmentByTag(ProfileOneFragment.class.getName());
		if (homeFragment == null) {
			homeFragment = new ProfileOneFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment, ProfileOneFragment.class.getName()).commit();
		}
	}

}
