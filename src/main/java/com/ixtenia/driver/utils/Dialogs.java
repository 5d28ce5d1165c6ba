/*
 * Wraps Android dialog creation for one Context: a progress dialog, an animated loader, a date
 * picker, a photo action sheet, alert and confirm dialogs and a login error box. Most show methods
 * store the dialog they build in the single dialog field, so dialogDismiss and isShowing act on
 * the most recently stored one. Only showProgressDialog, showDatePicker and showLoader dismiss the
 * tracked dialog first. The others overwrite the field without dismissing, so an earlier dialog
 * stays open and this helper no longer reaches it. showReportDialog keeps its dialog in a local
 * variable that the field never tracks.
 */
package com.ixtenia.driver.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontTextView;

public class Dialogs {

	private Context context;
	/**
	 * The one dialog this helper tracks; stays null until a show method runs, and dismissing does
	 * not clear it.
	 */
	private Dialog dialog;

	public Dialogs(Context context) {
		this.context = context;
	}
	public void showProgressDialog()
	{
		// Closes any tracked dialog first so that two blocking dialogs don't stack.
		dialogDismiss();
		dialog= new ProgressDialog(context);
		// Neither the back key nor a touch outside closes it, so the caller must end it with
		// dialogDismiss.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	public void dialogDismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Returns false before any dialog was stored; otherwise asks the last stored dialog, which
	 * reports false once it has been dismissed.
	 */
	public boolean isShowing()
	{
		return dialog!=null ? dialog.isShowing():false;

	}
	public void makeToast(String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Shows a titled, non-cancelable alert held in a local variable that shadows the field, so
	 * dialogDismiss and isShowing cannot see or close it.
	 */
	public void showReportDialog(DialogInterface.OnClickListener onSelectListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Flags");
		builder.setCancelable(false);

		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Builds the picker with the passed context rather than the stored one; DatePickerDialog
	 * counts months from 0, so January is monthOfYear 0.
	 */
	public void showDatePicker(Context context, DatePickerDialog.OnDateSetListener dateListener, int year, int monthOfYear, int dayOfMonth, DialogInterface.OnCancelListener cancelListener) {
		dialogDismiss();
		dialog = new DatePickerDialog(context, dateListener, year, monthOfYear, dayOfMonth);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}

	/**
	 * Shows a full-screen, non-cancelable loader whose image view plays a frame animation until
	 * dialogDismiss is called.
	 */
	public void showLoader() {
		dialogDismiss();
		dialog = new Dialog(context, R.style.loaderTheme);
		dialog.setContentView(R.layout.loading);
		dialog.setCancelable(false);
		ImageView imageView=(ImageView)dialog.findViewById(R.id.imageView);
		imageView.setBackgroundResource(R.drawable.loader);
		// The cast requires R.drawable.loader to be an animation drawable, and a frame animation
		// does not play until start is called.
		AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		frameAnimation.start();
		dialog.show();
	}

	/**
	 * Wires the take-picture, from-file and cancel buttons to the given listeners. The dialog
	 * keeps Dialog's default cancelable setting, so the back key cancels it and runs listener.
	 */
	public void showActionSheet(android.view.View.OnClickListener take, android.view.View.OnClickListener gallary, android.view.View.OnClickListener cancel, DialogInterface.OnCancelListener listener) {
		dialog = new Dialog(context, R.style.actionSheetTheme);
		dialog.setContentView(R.layout.profile_actionsheet);

		Button take_button = (Button) dialog.findViewById(R.id.profile_take_picture);
		Button from_file = (Button) dialog.findViewById(R.id.profile_from_file);
		Button cancel_button = (Button) dialog.findViewById(R.id.profile_cancel);

		take_button.setOnClickListener(take);
		from_file.setOnClickListener(gallary);
		cancel_button.setOnClickListener(cancel);

		dialog.setOnCancelListener(listener);
		dialog.show();
	}
	/**
	 * Shows a single-button alert with the given context; because it is not cancelable, only the
	 * positive listener or dialogDismiss closes it.
	 */
	public void showActionDialog(Context con,String alertTitle, String alertMessage,android.view.View.OnClickListener positive)
	{
		dialog = new Dialog(con, R.style.actionSheetTheme);
		dialog.setContentView(R.layout.action_dialog_single);

		dialog.setCancelable(false);
		((FontTextView) dialog.findViewById(R.id.title)).setText(alertTitle);
		((FontTextView) dialog.findViewById(R.id.message)).setText(alertMessage);

		FontButton take_button = (FontButton) dialog.findViewById(R.id.positive);

		take_button.setOnClickListener(positive);
		dialog.show();
	}
	public void showActionDialog(String alertTitle, String alertMessage, android.view.View.OnClickListener positive, android.view.View.OnClickListener negative, DialogInterface.OnCancelListener listener, boolean button) {
		dialog = new Dialog(context, R.style.actionSheetTheme);
		dialog.setContentView(R.layout.action_dialog);

		dialog.setCancelable(false);
		((FontTextView) dialog.findViewById(R.id.title)).setText(alertTitle);
		((FontTextView) dialog.findViewById(R.id.message)).setText(alertMessage);

		// When button is false, no click or cancel listeners are attached, and both buttons keep
		// whatever visibility the layout gives them.
		if (button) {
			FontButton take_button = (FontButton) dialog.findViewById(R.id.positive);
			Button cancel_button = (Button) dialog.findViewById(R.id.negative);

			take_button.setOnClickListener(positive);
			cancel_button.setOnClickListener(negative);
			take_button.setVisibility(View.VISIBLE);
			cancel_button.setVisibility(View.VISIBLE);

			dialog.setOnCancelListener(listener);
		}
		dialog.show();
	}

	/**
	 * Shows a non-cancelable verification message; with set true the positive button is hidden,
	 * leaving only dialogDismiss to close the dialog.
	 */
	public void showUserVerifyDialog(String alertTitle, String alertMessage, android.view.View.OnClickListener positive, DialogInterface.OnCancelListener listener, boolean set) {
		dialog = new Dialog(context, R.style.actionSheetTheme);
		dialog.setContentView(R.layout.user_verify_dialog);
		dialog.setCancelable(false);
		((FontTextView) dialog.findViewById(R.id.title)).setText(alertTitle);
		((FontTextView) dialog.findViewById(R.id.message)).setText(alertMessage);

		FontButton take_button = (FontButton) dialog.findViewById(R.id.positive);
		if (set) {
			take_button.setVisibility(View.GONE);
		}
		take_button.setOnClickListener(positive);

		dialog.setOnCancelListener(listener);
		dialog.show();
	}

	/**
	 * Shows the login error text; the close image runs the negative listener, which must close the
	 * dialog because the back key cannot.
	 */
	public void loginErrorMsg(String msg, android.view.View.OnClickListener negative) {
		dialog = new Dialog(context, R.style.loginErrorTheme);
		dialog.setContentView(R.layout.login_dialog);

		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.btn_cancel_login);
		image.setOnClickListener(negative);
		((TextView) dialog.findViewById(R.id.login_error_msg)).setText(msg);
		dialog.show();
	}

	/**
	 * Same as the six-argument version but uses the given context and skips setCancelable(false),
	 * so the back key can close it and, when button is true, runs listener.
	 */
	public void showActionDialog(Context con, String alertTitle, String alertMessage, android.view.View.OnClickListener positive, android.view.View.OnClickListener negative, DialogInterface.OnCancelListener listener, boolean button) {
		dialog = new Dialog(con, R.style.actionSheetTheme);
		dialog.setContentView(R.layout.action_dialog);

		((FontTextView) dialog.findViewById(R.id.title)).setText(alertTitle);
		((FontTextView) dialog.findViewById(R.id.message)).setText(alertMessage);

		if (button) {
			FontButton take_button = (FontButton) dialog.findViewById(R.id.positive);
			Button cancel_button = (Button) dialog.findViewById(R.id.negative);

			take_button.setOnClickListener(positive);
			cancel_button.setOnClickListener(negative);
			take_button.setVisibility(View.VISIBLE);
			cancel_button.setVisibility(View.VISIBLE);

			dialog.setOnCancelListener(listener);
		}
		dialog.show();
	}
}
