/*
 * Shows an admin message in a dialog, taking its title and text from the "title" and "msg" intent
 * extras. The dialog's button dismisses it and finishes the activity.
 */
package com.obvenor.cabstartup.driverd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.ixtenia.driver.utils.Dialogs;

public class AdminNotification extends ActionBarActivity {
    private String msg, title;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        // With no extras, both fields stay null and the dialog is shown with null title and text.
        if (getIntent() != null && getIntent().getExtras() != null) {
            msg = getIntent().getExtras().getString("msg");
            title = getIntent().getExtras().getString("title");


        }
        final Dialogs nDialog = new Dialogs(AdminNotification.this);
        nDialog.showActionDialog(AdminNotification.this, title, msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nDialog != null && nDialog.isShowing())
                    nDialog.dialogDismiss();
                // Finishing here makes the activity close together with the dialog.
                AdminNotification.this.finish();
            }
        });

    }
}
