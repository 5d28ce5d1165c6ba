/*
 * Hosts the third sign-up step by placing SignUpStep3 in R.id.container. It first looks the
 * fragment up by its class-name tag, so a restored instance is reused instead of a second copy
 * being added.
 */
package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.Zalnevan.SignUpStep3;

public class SignUp3Activity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up3);

        SignUpStep3 fragment = (SignUpStep3) getSupportFragmentManager().findFragmentByTag(SignUpStep3.class.getName());

        if(fragment == null){
            fragment =  new SignUpStep3();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, SignUpStep3.class.getName()).commit();
        }


    }
}
