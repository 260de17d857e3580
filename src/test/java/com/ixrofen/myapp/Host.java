/*
 * Keeps the service controllers it creates in a map, so later starts reuse an instance until an
 * IntentService stops itself and is destroyed. Each step drains Robolectric's queue of started
 * services into onStartCommand, idles every IntentService's worker looper, and then idles the main
 * looper, so broadcasts posted by handlers are delivered. settle repeats steps until nothing new
 * is started, and until repeats them until a condition holds. Intents registered through bindable
 * are dropped from the start queue.
 */
package com.ixrofen.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: runs each service that the app starts (one instance
 * per class, as Android keeps one), hands bound clients a service's binder, and runs the loopers
 * until what a test waits for has happened.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, in creation order; an entry is removed only when its
	 * service stopped itself.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Intents whose binding was answered directly; their records in the start queue are skipped.
	 */
	private final List<Intent> bindable = new ArrayList<>();
	/**
	 * A new id for every start delivered, as Android gives each start its own id.
	 */
	private int startId;

	Host() {
		// The support library's broadcast manager would outlive the test's application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// create() runs only when the class is not in the map yet; starts are delivered separately
		// by step.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
	}

	/** Lets bindService reach the service's binder. */
	<T extends Service> T bindable(Class<T> type) {
		T service = service(type);
		Intent intent = new Intent(app, type);
		bindable.add(intent);
		// bindService on this intent is answered with the binder from the instance's onBind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** Records the local broadcasts with the given actions. */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter must list every category an intent carries, so broadcasts tagged DEFAULT still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Filled on the main looper as broadcasts arrive; read it after settle or until.
		return received;
	}

	/** Runs started services and loopers until nothing more is started. */
	void settle() {
		// Never returns while services keep starting one another.
		while (step()) {
		}
	}

	/** Runs started services and loopers until the condition holds; fails after ten seconds. */
	void until(BooleanSupplier condition) {
		// A wall-clock limit; the 5 ms pauses give background threads such as downloads time to
		// move on.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private boolean step() {
		boolean started = false;
		// The loop's update also runs on continue, so a skipped bind record still counts as
		// started.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
			// Robolectric records a bindService as a start too: binding starts nothing.
			if (bindable.stream().anyMatch(intent::filterEquals)) {
				continue;
			}
			Class<? extends Service> type;
			try {
				// The service class is taken from the intent's explicit component.
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			service(type);
			// Delivers the start to the one instance of that class with the next start id.
			services.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		// Iterates over a copy because stopped services are removed from the map inside the loop.
		for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
			if (controller.get() instanceof IntentService) {
				// The IntentService's worker looper, read by reflection and idled so its queued
				// intents are handled here.
				Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
				shadowOf(looper).idle();
				// Its queue is done: a service that stopped itself goes, as Android destroys it.
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					services.remove(controller.get().getClass());
					// Destroyed after removal, so the next start of that class builds a new
					// instance.
					controller.destroy();
				}
			}
		}
		// Runs last, so broadcasts posted by the work above are delivered in this step.
		shadowOf(Looper.getMainLooper()).idle();
		// Also true when the work just run queued further starts.
		return started || shadowOf(app).peekNextStartedService() != null;
	}
}
