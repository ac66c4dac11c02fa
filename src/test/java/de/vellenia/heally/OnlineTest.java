package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.vellenia.heally.activities.NumericOnlineActivity;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.activities.SelectChannelsActivity;
import de.vellenia.heally.activities.SelectOnlineDisplayActivity;
import de.vellenia.heally.service.MasterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import standin.MasterStandIn;

/** J13 (online display) and J15 (chosen channels, numeric) against the master stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;
	private MasterService service;
	private Heally heally;

	@Before
	public void connect() throws IOException {
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		service = Host.bindMasterService();
		heally = Host.connect(master, service);
	}

	@After
	public void stopMaster() throws IOException {
		master.stop();
	}

	/** Opens the activity Heally started last, and returns its controller. */
	private <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void chosenChannelsShowLiveValues() {
		shadowOf(heally).clickMenuItem(R.id.plottestitem);
		ShadowActivity.IntentForResult request = shadowOf(heally).peekNextStartedActivityForResult();
		SelectChannelsActivity select = openStarted(heally, SelectChannelsActivity.class).get();
		final Spinner sats = (Spinner) select.findViewById(R.id.selectSatSpinner);
		assertTrue(Host.waitFor(() -> sats.getAdapter() != null, 5000));
		assertEquals(Arrays.asList("Master", "THERMO", "PRESS"), Arrays.asList(
				sats.getAdapter().getItem(0).toString(), sats.getAdapter().getItem(1).toString(),
				sats.getAdapter().getItem(2).toString()));
		ListView satChannels = (ListView) select.findViewById(R.id.satChannelList);
		ListView chosen = (ListView) select.findViewById(R.id.selectedChannelList);
		sats.setSelection(1);
		Host.waitFor(() -> satChannels.getAdapter() != null && "TEMP ".equals(satChannels.getAdapter().getItem(0)), 2000);
		shadowOf(satChannels).performItemClick(0); // TEMP
		shadowOf(satChannels).performItemClick(1); // SPO2
		sats.setSelection(0);
		Host.waitFor(() -> "ECG  ".equals(satChannels.getAdapter().getItem(0)), 2000);
		shadowOf(satChannels).performItemClick(1); // PULS
		assertEquals(3, chosen.getAdapter().getCount());
		shadowOf(chosen).performItemClick(1); // SPO2 leaves
		assertEquals(2, chosen.getAdapter().getCount());
		select.findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		shadowOf(heally).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		ActivityController<NumericOnlineActivity> numeric = openStarted(heally, NumericOnlineActivity.class);
		assertTrue(Host.waitFor(() -> master.isOnline()
				&& master.getOnlineChannels().equals(new HashSet<Integer>(Arrays.asList(0x28, 0x21))), 10000));
		ListView values = (ListView) numeric.get().findViewById(R.id.NumOnlineListView);
		final String[] seen = new String[1];
		assertTrue(Host.waitFor(() -> values.getChildCount() == 2
				&& !"0.0".equals(seen[0] = text(values.getChildAt(0).findViewById(R.id.NumericSignalValue)))
				&& !seen[0].isEmpty(), 10000));
		assertEquals("TEMP ", text(values.getChildAt(0).findViewById(R.id.NumericViewSignal)));
		assertEquals("°C", text(values.getChildAt(0).findViewById(R.id.NumericViewUnit)));
		float temp = Float.parseFloat(seen[0]);
		assertTrue(temp > 36.4 && temp < 37.2);
		assertTrue("values follow the master", Host.waitFor(() -> !seen[0].equals(
				text(values.getChildAt(0).findViewById(R.id.NumericSignalValue))), 10000));

		numeric.pause();
		assertTrue(Host.waitFor(() -> !master.isOnline(), 5000));
	}

	@Test
	public void nothingChosenReturnsNothing() {
		shadowOf(heally).clickMenuItem(R.id.plottestitem);
		SelectChannelsActivity select = openStarted(heally, SelectChannelsActivity.class).get();
		select.findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		assertNull(shadowOf(select).getResultIntent());
	}
}
