package com.obvenor.cabstartup.driverd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts of the platform that Robolectric leaves out: it runs the services the app started
 * (Robolectric only records startService) and delivers GCM pushes to the app's manifest receiver.
 */
public final class Platform {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Services created so far, one per class, for the application they were created in. */
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private static Application servicesApplication;
	private static int lastStartId;

	private Platform() {
	}

	/**
	 * Runs every service started so far, and those they start in turn: creates each service class
	 * once, hands it the started intent through onStartCommand, waits until an IntentService has
	 * handled it on its own thread, then runs what that posted to the main looper.
	 */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (servicesApplication != app) {
			services.clear();
			servicesApplication = app;
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No service class for " + intent, e);
			}
			ServiceController<?> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++lastStartId);
			if (controller.get() instanceof IntentService) {
				Looper serviceLooper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
				shadowOf(serviceLooper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Sends a GCM message with these extras to the app, as the platform does, and runs it through. */
	public static void push(Bundle extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(app.getPackageName());
		intent.putExtras(extras);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	/** push with string extras given as key, value, key, value, ... */
	public static void push(String... keyValues) {
		Bundle extras = new Bundle();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			extras.putString(keyValues[i], keyValues[i + 1]);
		}
		push(extras);
	}
}
