/*
 * Tests the online screens of a Heally that a fresh MasterStandIn backs for each test. Channels
 * chosen in SelectChannelsActivity are fed back to Heally as the activity result, which opens
 * NumericOnlineActivity. The test then checks that the master streams exactly those channels, that
 * the values change, and that a pause ends the stream. Display files are written to the config
 * folder and into a zip, and one is picked to drive OnlineActivity's numeric list, plots and curve
 * fragment, including after a recreate. The last two tests check that the display picker can be
 * left while it reads, and that confirming no channels gives no result and leaves no extra bound
 * service connection.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.vellenia.heally.activities.NumericOnlineActivity;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.activities.SelectChannelsActivity;
import de.vellenia.heally.activities.SelectOnlineDisplayActivity;
import de.vellenia.heally.opengles.PlotSurfaceView;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import standin.MasterStandIn;

/** The online display and the chosen channels, numeric, against the master stand-in. */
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

	/**
	 * Casts the view to TextView and returns its text as a string.
	 */
	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void chosenChannelsShowLiveValues() {
		shadowOf(heally).clickMenuItem(R.id.plottestitem);
		// Peeking leaves the request queued for Host.openStarted; its intent is needed later for
		// receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(heally).peekNextStartedActivityForResult();
		SelectChannelsActivity select = Host.openStarted(heally, SelectChannelsActivity.class).get();
		final Spinner sats = (Spinner) select.findViewById(R.id.selectSatSpinner);
		assertTrue(Host.waitFor(() -> sats.getAdapter() != null, 5000));
		// The spinner lists Master first and then the two satellites.
		assertEquals(Arrays.asList("Master", "THERMO", "PRESS"), Arrays.asList(
				sats.getAdapter().getItem(0).toString(), sats.getAdapter().getItem(1).toString(),
				sats.getAdapter().getItem(2).toString()));
		ListView satChannels = (ListView) select.findViewById(R.id.satChannelList);
		ListView chosen = (ListView) select.findViewById(R.id.selectedChannelList);
		sats.setSelection(1);
		// The result is not asserted; the wait only gives the channel list time to switch. Channel
		// names are padded, as in "TEMP ".
		Host.waitFor(() -> satChannels.getAdapter() != null && "TEMP ".equals(satChannels.getAdapter().getItem(0)), 2000);
		shadowOf(satChannels).performItemClick(0); // TEMP
		shadowOf(satChannels).performItemClick(1); // SPO2
		sats.setSelection(0);
		Host.waitFor(() -> "ECG  ".equals(satChannels.getAdapter().getItem(0)), 2000);
		shadowOf(satChannels).performItemClick(1); // PULS
		assertEquals(3, chosen.getAdapter().getCount());
		// A click on a chosen row removes it; SPO2 is at index 1.
		shadowOf(chosen).performItemClick(1); // SPO2 leaves
		assertEquals(2, chosen.getAdapter().getCount());
		select.findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// Hands the picker's result to Heally as the answer to the original request, which starts
		// NumericOnlineActivity.
		shadowOf(heally).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		ActivityController<NumericOnlineActivity> numeric = Host.openStarted(heally, NumericOnlineActivity.class);
		// The master must stream exactly these two channel ids, one for each channel kept.
		assertTrue(Host.waitFor(() -> master.isOnline()
				&& master.getOnlineChannels().equals(new HashSet<Integer>(Arrays.asList(0x28, 0x21))), 10000));
		ListView values = (ListView) numeric.get().findViewById(R.id.NumOnlineListView);
		// The one-element array lets the lambda keep the last value it read. The wait ends when
		// two rows are shown and the first value is neither "0.0" nor empty.
		final String[] seen = new String[1];
		assertTrue(Host.waitFor(() -> values.getChildCount() == 2
				&& !"0.0".equals(seen[0] = text(values.getChildAt(0).findViewById(R.id.NumericSignalValue)))
				&& !seen[0].isEmpty(), 10000));
		assertEquals("TEMP ", text(values.getChildAt(0).findViewById(R.id.NumericViewSignal)));
		assertEquals("°C", text(values.getChildAt(0).findViewById(R.id.NumericViewUnit)));
		float temp = Float.parseFloat(seen[0]);
		assertTrue(temp > 36.4 && temp < 37.2);
		// A second read that differs shows the values are live.
		assertTrue("values follow the master", Host.waitFor(() -> !seen[0].equals(
				text(values.getChildAt(0).findViewById(R.id.NumericSignalValue))), 10000));

		numeric.pause();
		// Pausing the screen ends the master's online mode.
		assertTrue(Host.waitFor(() -> !master.isOnline(), 5000));
	}

	/**
	 * The placeholders are the display name, the numeric chan elements and the plot chan elements.
	 */
	private static final String DISPLAY = "<OnlineDisplay><display name=\"%s\"/><numeric>%s</numeric>"
			+ "<plots><plot name=\"p\" seconds=\"5\">%s</plot></plots></OnlineDisplay>";

	/**
	 * Reads the private channels list of PlotSurfaceView by reflection and returns the count field
	 * of the first channel. It throws if either field is absent.
	 */
	private static int plotValues(PlotSurfaceView view) throws Exception {
		Field channels = PlotSurfaceView.class.getDeclaredField("channels");
		channels.setAccessible(true);
		Object channel = ((List<?>) channels.get(view)).get(0);
		Field count = channel.getClass().getDeclaredField("count");
		count.setAccessible(true);
		return count.getInt(channel);
	}

	@Test
	public void onlineDisplayShowsValuesAndPlots() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File config = new File(heally.getExternalFilesDir(null), "config");
		config.mkdirs();
		// press.display shows channel 41 as a number and plots channel 112 in a set colour.
		Files.write(new File(config, "press.display").toPath(), String.format(DISPLAY, "Pressure",
				"<chan id=\"41\"/>", "<chan id=\"112\" color=\"FF0000FF\"/>").getBytes());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(config, "displays.zip")))) {
			zip.putNextEntry(new ZipEntry("motion.display"));
			zip.write(String.format(DISPLAY, "Motion", "<chan id=\"34\"/>", "<chan id=\"112\"/>").getBytes());
			zip.putNextEntry(new ZipEntry("tiny.display")); // one channel only: not listed
			zip.write(String.format(DISPLAY, "Tiny", "<chan id=\"34\"/>", "").getBytes());
		}
		heally.findViewById(R.id.prepareButton).performClick();
		assertTrue(Host.waitFor(() -> heally.findViewById(R.id.NumericViewButton).isEnabled(), 8000));
		heally.findViewById(R.id.NumericViewButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(heally).peekNextStartedActivityForResult();
		SelectOnlineDisplayActivity select = Host.openStarted(heally, SelectOnlineDisplayActivity.class).get();
		ListView displays = (ListView) select.findViewById(R.id.selectDisplayList);
		assertTrue(Host.waitFor(() -> displays.getAdapter() != null, 10000));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < displays.getChildCount(); i++)
			names.add(text(displays.getChildAt(i).findViewById(android.R.id.text1)));
		// Compared as sets because the order is not fixed. Besides the two displays written here,
		// "Vital signs" is listed.
		assertEquals(new HashSet<String>(Arrays.asList("Vital signs", "Pressure", "Motion")), new HashSet<String>(names));
		int vital = names.indexOf("Vital signs");
		// The second line counts the channels, for example 3 numeric and 2 plotted.
		assertEquals("3 numeric, 2 plotted channels", text(displays.getChildAt(vital).findViewById(android.R.id.text2)));
		shadowOf(displays).performItemClick(vital);

		shadowOf(heally).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		ActivityController<OnlineActivity> controller = Host.openStarted(heally, OnlineActivity.class);
		OnlineActivity online = controller.get();
		// Choosing Vital signs makes the master stream exactly channels 33, 40, 34 and 16.
		assertTrue(Host.waitFor(() -> master.isOnline()
				&& master.getOnlineChannels().equals(new HashSet<Integer>(Arrays.asList(33, 40, 34, 16))), 10000));
		ListView values = (ListView) online.findViewById(R.id.NumOnlineListView);
		final String[] pulse = new String[1];
		assertTrue(Host.waitFor(() -> values.getChildCount() == 3
				&& !"0".equals(pulse[0] = text(values.getChildAt(0).findViewById(R.id.NumericSignalValue))), 10000));
		// The value must lie between 65 and 75.
		assertTrue(pulse[0], pulse[0].matches("6[5-9]|7[0-5]")); // format ##0
		assertEquals("BpM", text(values.getChildAt(0).findViewById(R.id.NumericViewUnit)));
		assertTrue(Host.waitFor(() -> !pulse[0].equals(text(values.getChildAt(0).findViewById(R.id.NumericSignalValue))), 15000));

		ViewGroup plots = (ViewGroup) online.findViewById(R.id.dynamicPlotLayout);
		// Vital signs has two plots, one row each.
		assertEquals(2, plots.getChildCount());
		final PlotSurfaceView ecg = (PlotSurfaceView) plots.getChildAt(0).findViewById(R.id.PlotSurface1);
		// The first plot must have taken in more than 10 values.
		assertTrue(Host.waitFor(() -> {
			try {
				return plotValues(ecg) > 10;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 5000));

		FragmentManager fm = online.getSupportFragmentManager();
		// show_curves adds the fragment tagged dynplot and hides the numeric fragment.
		shadowOf(online).clickMenuItem(R.id.show_curves);
		assertTrue(Host.waitFor(() -> fm.findFragmentByTag("dynplot") != null
				&& fm.findFragmentById(R.id.numericonlinefragment).isHidden(), 5000));
		OnlineActivity turned = controller.recreate().get(); // the curves come back after a rotation
		FragmentManager turnedFm = turned.getSupportFragmentManager();
		assertTrue(Host.waitFor(() -> turnedFm.findFragmentByTag("dynplot") != null && master.isOnline(), 5000));
		// Back removes the dynplot fragment and shows the numeric one again.
		turned.onBackPressed();
		assertTrue(Host.waitFor(() -> turnedFm.findFragmentByTag("dynplot") == null
				&& !turnedFm.findFragmentById(R.id.numericonlinefragment).isHidden(), 5000));
	}

	@Test
	public void displayPickerCanBeLeftWhileItReads() {
		// Built on its own, without going through Heally.
		ActivityController<SelectOnlineDisplayActivity> picker = Robolectric.buildActivity(SelectOnlineDisplayActivity.class)
				.create().start().resume();
		shadowOf(Looper.getMainLooper()).idle(); // the service answers, the reading starts
		assertTrue(Host.tasksIdle()); // the reading has ended, its result waits for the main looper
		// The activity is left before the read result reaches it; the last idle delivers that
		// result after destroy without anything thrown.
		picker.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nothingChosenReturnsNothing() {
		shadowOf(heally).clickMenuItem(R.id.plottestitem);
		// Counted first, so the check at the end shows that the binds made by resume are released
		// again.
		int bound = shadowOf(heally.getApplication()).getBoundServiceConnections().size();
		ActivityController<SelectChannelsActivity> controller = Host.openStarted(heally, SelectChannelsActivity.class);
		SelectChannelsActivity select = controller.get();
		controller.pause().resume(); // binds again
		select.findViewById(R.id.OKButton).performClick();
		// With nothing chosen the result is RESULT_CANCELED with no intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		assertNull(shadowOf(select).getResultIntent());
		controller.pause().stop().destroy();
		// The count being back to where it was means every bind was undone by destroy.
		assertEquals(bound, shadowOf(heally.getApplication()).getBoundServiceConnections().size());
	}
}
