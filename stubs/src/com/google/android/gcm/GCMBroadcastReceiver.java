// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which no
// registry here serves. Declared in the manifest for the RECEIVE and REGISTRATION actions, it hands
// each intent to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
