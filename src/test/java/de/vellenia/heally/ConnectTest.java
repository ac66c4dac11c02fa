/*
 * Starts MasterStandIn and connects to it by socket URL through a freshly bound MasterService. The
 * first test checks what a finished connect leaves: the name shown, the identified flag, the
 * stored preference, the hl5masters row, a foreground notification and a synced clock. The second
 * checks that a disconnect during a connect lets a later connect finish.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import de.vellenia.heally.service.MasterSQLiteOpenHelper;
import de.vellenia.heally.service.MasterService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.MasterStandIn;

/** Heally connects to the master, identifies it, stores it and syncs its clock. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;

	/**
	 * The null check covers a test that fails before the master starts.
	 */
	@After
	public void stopMaster() throws IOException {
		if (master != null)
			master.stop();
	}

	@Test
	public void connectIdentifiesStoresAndSyncsClock() throws IOException {
		master = new MasterStandIn(0, tmp.getRoot(), 3600).start();
		final MasterService service = Host.bindMasterService();
		final Heally heally = Host.launchHeally("socket://127.0.0.1:" + master.getPort(), "bench").get();

		// The screen shows the name that the master reports, HL5STAND, not the name "bench" given
		// at launch.
		assertTrue(Host.waitFor(() -> "HL5STAND".equals(
				((TextView) heally.findViewById(R.id.BluetootAvail)).getText().toString()), 20000));
		assertTrue(service.getIdentified());
		assertEquals("HL5STAND", heally.getSharedPreferences(Heally.PREFS_FILE, 0).getString("master_name", null));
		// The master's row is keyed by its reported name in _id and keeps the URL it was reached
		// by.
		Cursor c = new MasterSQLiteOpenHelper(heally).getReadableDatabase().query("hl5masters",
				new String[] {"masteraddress"}, "_id=?", new String[] {"HL5STAND"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("socket://127.0.0.1:" + master.getPort(), c.getString(0));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// After the sync the master's clock is within 2 s of this machine's.
		assertTrue(Math.abs(master.getClockOffsetMs()) < 2000);
	}

	/** A client lets the master go while the connect still runs: the connect ends, and the next one runs. */
	@Test
	public void disconnectDuringConnectEndsIt() throws IOException {
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		final MasterService service = Host.bindMasterService();
		service.ConnectToMaster("bench", "socket://127.0.0.1:" + master.getPort());
		// Waiting for the client ensures the disconnect lands while the connect is still running.
		assertTrue(Host.waitFor(master::hasClient, 5000));
		service.disconnectMaster();
		// Busy clears once the interrupted connect has ended, so the second connect starts clean.
		assertTrue(Host.waitFor(() -> !service.getBusy(), 5000));
		service.ConnectToMaster("bench", "socket://127.0.0.1:" + master.getPort());
		assertTrue(Host.waitFor(() -> service.getIdentified() && !service.getBusy(), 20000));
	}
}
