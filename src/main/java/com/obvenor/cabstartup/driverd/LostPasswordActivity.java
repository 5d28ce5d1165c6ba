/*
 * Hosts a single LostPassword fragment in the container view. That fragment supplies the content
 * of the lost-password screen.
 */
package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.LostPassword;

public class LostPasswordActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_password);
		// The tag lookup finds a fragment the framework restored after recreation, so a second
		// copy is not added on top of it.
		LostPassword fragment = (LostPassword) getSupportFragmentManager().findFragmentByTag(LostPassword.class.getName());
		if (fragment == null) {
			fragment = new LostPassword();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, LostPassword.class.getName()).commit();
		}
	}

}
