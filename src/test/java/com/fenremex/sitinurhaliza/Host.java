package com.fenremex.sitinurhaliza;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the part of Android that runs the app's services under Robolectric: each service
 * class gets one instance, started intents go to its onStartCommand, IntentService work runs on
 * its own worker thread and is waited for, and local broadcasts are delivered, until the app is
 * idle. AsyncTasks run on the calling thread.
 */
final class Host {

	private final Map<Class<?>, Service> services = new HashMap<>();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	private int startId;

	Host() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new test's broadcasts reach none of the receivers that earlier tests' services left
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** The running instance of a service class, created on first use. */
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return serviceClass.cast(service);
	}

	/** Hands the intent to its service's onStartCommand without waiting for the work. */
	void deliver(Intent intent) {
		try {
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
				.onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers the intent, then runs the app until it is idle. */
	void start(Intent intent) {
		deliver(intent);
		run();
	}

	/** Runs started services, IntentService work and broadcasts until nothing is left to do. */
	void run() {
		boolean delivered;
		do {
			for (Service service : new ArrayList<>(services.values())) {
				if (service instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			delivered = false;
			for (Intent next = application.getNextStartedService(); next != null; next = application.getNextStartedService()) {
				deliver(next);
				delivered = true;
			}
		} while (delivered);
	}

	/** Collects the local broadcasts of these actions. */
	static List<Intent> listen(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
