/*
 * Drives Heally's main screen against a MasterStandIn whose clock offset each test chooses through
 * connect. The tests read the second LCD line and the enabled state of the buttons to follow the
 * master, click buttons, and check the master's state value, its client link and its clock offset.
 * The exit dialog, the about dialog and a failed connect are also covered. The last test uses a
 * plain ServerSocket that accepts a connection and never answers.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import de.vellenia.heally.activities.SelectMastersActivity;
import de.vellenia.heally.service.MasterService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import standin.MasterStandIn;

/** The main screen follows the master, drives it, syncs its clock, exits and shows about. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;
	private MasterService service;
	private Heally heally;

	@After
	public void stopMaster() throws IOException {
		// The silent-master test never sets master, so it may be null here.
		if (master != null)
			master.stop();
	}

	/**
	 * A clockOffsetSeconds of 10 starts the master 10 s away from the host's clock.
	 */
	private void connect(long clockOffsetSeconds) throws IOException {
		master = new MasterStandIn(0, tmp.getRoot(), clockOffsetSeconds).start();
		service = Host.bindMasterService();
		heally = Host.connect(master, service);
	}

	/**
	 * Returns the trimmed second LCD line, for example "Idle".
	 */
	private String lcd2() {
		return ((TextView) heally.findViewById(R.id.LCDLine2)).getText().toString().trim();
	}

	private boolean enabled(int id) {
		return heally.findViewById(id).isEnabled();
	}

	@Test
	public void buttonsFollowStateAndDriveTheMaster() throws IOException {
		connect(10);
		// 10 s is 10000 ms, allowed to be 1000 ms off; a 10 s offset is left as it is when
		// connecting.
		assertEquals("not synced when under 30 s off", 10000, master.getClockOffsetMs(), 1000);
		assertTrue(Host.waitFor(() -> "Idle".equals(lcd2()), 5000));
		// While idle, only the prepare, sync and read buttons are enabled.
		assertTrue(enabled(R.id.prepareButton) && enabled(R.id.SyncMasterClockButton) && enabled(R.id.ReadDataButton));
		assertFalse(enabled(R.id.startRecButton) || enabled(R.id.StopMeasureButton) || enabled(R.id.NumericViewButton));

		heally.findViewById(R.id.SyncMasterClockButton).performClick();
		// The sync counts as done once the offset is within 2 s.
		assertTrue(Host.waitFor(() -> Math.abs(master.getClockOffsetMs()) < 2000, 5000));

		heally.findViewById(R.id.prepareButton).performClick();
		// While measuring, start, stop and numeric view are enabled, and prepare and read are
		// disabled.
		assertTrue(Host.waitFor(() -> "Measuring".equals(lcd2()) && enabled(R.id.startRecButton), 8000));
		assertTrue(enabled(R.id.StopMeasureButton) && enabled(R.id.NumericViewButton));
		assertFalse(enabled(R.id.prepareButton) || enabled(R.id.ReadDataButton));

		heally.findViewById(R.id.startRecButton).performClick();
		assertTrue(Host.waitFor(() -> "Recording".equals(lcd2()) && !enabled(R.id.startRecButton), 8000));
		// The master reports state 6 while recording and 0 once idle again.
		assertEquals(6, master.getMState());

		heally.findViewById(R.id.StopMeasureButton).performClick();
		assertTrue(Host.waitFor(() -> "Idle".equals(lcd2()) && enabled(R.id.prepareButton), 8000));
		assertEquals(0, master.getMState());
	}

	@Test
	public void exitStopsMeasurementOrSwitchesMasterOff() throws IOException {
		connect(0);
		heally.findViewById(R.id.prepareButton).performClick();
		// Waits until a measurement is running so that the exit option has something to stop.
		assertTrue(Host.waitFor(() -> master.getMState() != 0, 5000));
		heally.findViewById(R.id.ExitButton).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(exit).getItems().length);
		shadowOf(exit).clickOnItem(1); // stop measurement and exit
		assertTrue(Host.waitFor(() -> heally.isFinishing(), 5000));
		// After this exit the master is idle and the service is no longer identified.
		assertEquals(0, master.getMState());
		assertFalse(service.getIdentified());
	}

	@Test
	public void masterOffClosesTheLink() throws IOException {
		connect(0);
		heally.findViewById(R.id.ExitButton).performClick();
		// Item 2 ends the app and drops the master's client link; the test waits for both.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(Host.waitFor(() -> heally.isFinishing() && !master.hasClient(), 5000));
	}

	@Test
	public void aboutShowsDataFolder() throws IOException {
		connect(0);
		shadowOf(heally).clickMenuItem(R.id.about_item);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView line = (TextView) about.findViewById(R.id.about_line_2);
		// The second about line shows the absolute path of the external files folder.
		assertEquals(heally.getExternalFilesDir(null).getAbsolutePath(), line.getText().toString());
	}

	/** A failed connect: a silent master, the dialog cancelled: the connect ends and the master list opens. */
	@Test
	public void cancelledConnectToSilentMasterOpensMasterList() throws Exception {
		// Port 0 takes a free port; try-with-resources closes it at the end.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Accepts one connection and holds it for 120 s without sending anything. Exceptions
			// from closing or interruption end the thread quietly.
			Thread accept = new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(120000);
				} catch (Exception e) {
					// ends with the test
				}
			});
			// As a daemon thread it cannot keep the JVM alive after the test.
			accept.setDaemon(true);
			accept.start();
			service = Host.bindMasterService();
			heally = Host.launchHeally("socket://127.0.0.1:" + silent.getLocalPort(), "silent").get();
			// The service is busy while it tries to connect, and the dialog cancelled next is
			// shown during that time.
			assertTrue(Host.waitFor(() -> service.getBusy(), 5000));
			ShadowAlertDialog.getLatestDialog().cancel();
			assertTrue(Host.waitFor(() -> heally.isFinishing(), 90000)); // the silent master takes its 40 s
			assertFalse(service.getBusy());
			// After the failed connect, Heally starts SelectMastersActivity.
			Intent next = shadowOf(heally).getNextStartedActivity();
			assertEquals(SelectMastersActivity.class.getName(), next.getComponent().getClassName());
		}
	}
}
