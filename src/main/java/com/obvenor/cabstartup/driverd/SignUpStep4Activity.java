/*
 * Screen hosting a single SignUpStep4 fragment, located by its class-name tag.
 */
package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.SignUpStep4;

public class SignUpStep4Activity extends ActionBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_step4);
		// Looks the fragment up by tag rather than checking savedInstanceState, so a restored
		// instance is reused and a new one is added only when none exists.
		SignUpStep4 fragment = (SignUpStep4) getSupportFragmentManager().findFragmentByTag(SignUpStep4.class.getName());
		if (fragment == null)
		{
			fragment = new SignUpStep4();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, SignUpStep4.class.getName()).commit();
		}

	}

}
