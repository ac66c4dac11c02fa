package de.vellenia.heally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import de.vellenia.heally.service.MasterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.MasterStandIn;

/**
 * Android's part under Robolectric, for the tests and the README's start: creates the
 * MasterService that the app binds and starts, hands it the start intents, and runs the main
 * looper while the app's threads work.
 */
public class Host {

	/**
	 * Android lets an app that targets an SDK before 21 start a service by an implicit intent
	 * (nothing answers it); Robolectric refuses every such intent. Tests give it with
	 * {@code @Config(shadows = Host.LegacyServiceIntents.class)}.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class LegacyServiceIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			if (service.getComponent() == null && service.getPackage() == null)
				return null;
			return super.startService(service);
		}
	}

	/** The MasterService of the last run; its link would live on into the next, as in a process that goes on. */
	private static MasterService lastService;

	/**
	 * Creates the real MasterService and hands its binder to every bindService for it. The previous
	 * run's service lets its master go first, so that none of its threads or tasks outlives its run.
	 */
	public static MasterService bindMasterService() {
		if (lastService != null)
			lastService.disconnectMaster();
		lastService = bindService(MasterService.class);
		return lastService;
	}

	/** Creates the real service and hands its binder to every bindService for it. */
	public static <T extends Service> T bindService(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(type).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
		return service;
	}

	/** Hands the intents given to startService to the service they name, as Android would. */
	public static void deliverStartedServices(Service service) {
		Intent intent;
		int id = 1;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && service.getClass().getName().equals(intent.getComponent().getClassName()))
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

	/** Opens, as Android would, the activity that the given one started last; it must be of that type. */
	public static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(started.getComponent().getClassName()))
			throw new AssertionError("started " + started.getComponent().getClassName() + ", not " + type.getName());
		return Robolectric.buildActivity(type, started).setup();
	}

	/**
	 * Opens Heally with the master stand-in and waits until the connect has ended on both sides: the
	 * service has told it is connected and Heally has stored the master.
	 */
	public static Heally connect(MasterStandIn master, final MasterService service) {
		final Heally heally = launchHeally("socket://127.0.0.1:" + master.getPort(), "HL5STAND").get();
		if (!waitFor(() -> service.getIdentified() && !service.getBusy()
				&& shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.anyMatch(i -> MasterService.ACTION_MASTER_CONNECTED.equals(i.getAction()))
				&& heally.getSharedPreferences(Heally.PREFS_FILE, 0).contains("master_address"), 30000))
			throw new AssertionError("master not identified: busy " + service.getBusy() + ", identified "
					+ service.getIdentified() + ", status " + service.getStatusMsg() + ", tasks idle " + tasksIdle());
		return heally;
	}

	/** Whether the app's AsyncTasks, which run one after another, have ended. */
	static boolean tasksIdle() {
		CountDownLatch ran = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
		try {
			return ran.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Opens Heally with a master as the master list hands it over. */
	public static ActivityController<Heally> launchHeally(String address, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Heally.class);
		intent.putExtra("master_address", address);
		intent.putExtra("master_name", name);
		return Robolectric.buildActivity(Heally.class, intent).setup();
	}
}
