/*
 * Shows a title-less dialog on a transparent background that tells the driver the passenger wants
 * to end the ride. Confirm creates an EndBordingDriver and cancel creates a
 * CancelEndBordingDriver, each built with the stored context, and then the dialog closes.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogCancelRide extends Dialog implements android.view.View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button BtnConform,BtnCancel;
    Context mContext;
  
    TextView txtmessage;
    
  

    /**
     * The activity becomes the dialog's owner window, while con is the context handed to the
     * request objects.
     */
    public DialogCancelRide(Activity a, Context con) {
        super(a);
        this.c = a;
        mContext=con;
        
    }



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cancel_ride);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        txtmessage=(TextView) findViewById(R.id.txt_dia);
        txtmessage.setText("Passenger wants to end ride");
        BtnConform     = (Button) findViewById(R.id.btn_conform);
        BtnCancel    = (Button) findViewById(R.id.btn_cancel);
        
        
        BtnConform.setOnClickListener(this);
        BtnCancel.setOnClickListener(this);
       
        
      
    }

	/**
	 * CancelEndBordingDriver starts its network request as soon as it is constructed, so creating
	 * it is the whole action.
	 */
	@Override
	public void onClick(View v) {
		  switch (v.getId()) {
		
		  case R.id.btn_conform:
			  new EndBordingDriver(mContext);
			  dismiss();
		     break;
		case R.id.btn_cancel:
			new CancelEndBordingDriver(mContext);
	    	 dismiss();
			break;
		
		}
		// This runs after either case and for any other view id, so every click closes the dialog.
		dismiss();
	}
}
