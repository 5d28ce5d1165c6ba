package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.LostPassword;

public class LostPasswordActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_password);
		LostPassword homeFragment = (LostPassword) getSupportFragmentManager().findFragmentByTag(LostPassword.class.getName());
		if (homeFragment == null) {
			homeFragment = new LostPassword();
			getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment, LostPassword.class.getName()).commit();
		}
	}

}
