package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import de.vellenia.heally.activities.NumericOnlineActivity;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.activities.WebserviceActivity;
import de.vellenia.heally.service.MasterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens before MasterService has answered their bind: its broadcasts and leaving the screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotBoundTest {
	private Application app;

	@Before
	public void serviceNeverAnswers() {
		app = RuntimeEnvironment.getApplication();
		// A bind to MasterService is accepted but never connects.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MasterService.class));
	}

	private void broadcastState() {
		Intent update = new Intent("de.vellenia.healthlab.heally.MASTERDSC_UPDATED");
		update.putExtra("master_lcd_line1", "HL5 ready");
		app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stateBroadcastsBeforeTheBindAreShown() {
		Heally heally = Robolectric.buildActivity(Heally.class, new Intent(app, Heally.class)
				.putExtra("master_address", "socket://127.0.0.1:1").putExtra("master_name", "HL5")).create().start().get();
		broadcastState();
		assertEquals("HL5 ready", ((TextView) heally.findViewById(R.id.LCDLine1)).getText().toString());

		// The second broadcast also reaches WebserviceActivity, which must take it without a
		// service.
		Robolectric.buildActivity(WebserviceActivity.class).create().start();
		broadcastState();
	}

	@Test
	public void onlineScreensCanBeLeftBeforeTheBind() {
		// Pausing before the bind has answered must not throw.
		Robolectric.buildActivity(NumericOnlineActivity.class).create().start().resume().pause();
		Robolectric.buildActivity(OnlineActivity.class).create().start().resume().pause();
	}
}
