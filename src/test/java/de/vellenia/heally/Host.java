package de.vellenia.heally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.vellenia.heally.service.MasterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.MasterStandIn;

/**
 * Android's part under Robolectric, for the tests and the README's start: creates the
 * MasterService that the app binds and starts, hands it the start intents, and runs the main
 * looper while the app's threads work.
 */
public class Host {

	/** Creates the real MasterService and hands its binder to every bindService for it. */
	public static MasterService bindMasterService() {
		Application app = RuntimeEnvironment.getApplication();
		MasterService service = Robolectric.buildService(MasterService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MasterService.class), service.onBind(null));
		return service;
	}

	/** Hands the intents given to startService to the service, as Android would. */
	public static void deliverStartedServices(MasterService service) {
		Intent intent;
		int id = 1;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && MasterService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, id++);
		}
	}

	/** Runs the main looper, its clock following real time, until the condition holds; false after the time limit. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Opens Heally with the master stand-in and waits until it is identified. */
	public static Heally connect(MasterStandIn master, final MasterService service) {
		Heally heally = launchHeally("socket://127.0.0.1:" + master.getPort(), "HL5STAND").get();
		if (!waitFor(() -> service.getIdentified() && !service.getBusy(), 20000))
			throw new AssertionError("master not identified");
		return heally;
	}

	/** Opens Heally with a master as the master list hands it over. */
	public static ActivityController<Heally> launchHeally(String address, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Heally.class);
		intent.putExtra("master_address", address);
		intent.putExtra("master_name", name);
		return Robolectric.buildActivity(Heally.class, intent).setup();
	}
}
