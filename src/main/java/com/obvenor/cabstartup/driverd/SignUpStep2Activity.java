/*
 * Screen hosting the SignUpStep2 fragment in its layout's container.
 */
package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.SignUpStep2;

public class SignUpStep2Activity extends ActionBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_step2);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would place a second copy in the container.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.container, new SignUpStep2()).commit();
		}
	}

}
