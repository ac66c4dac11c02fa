/*
 * Checks that MasterNetServer bridges a network client to a MasterStandIn. openServer writes the
 * listen preferences, connects Heally, binds the server and opens NetworkServerActivity from the
 * menu, then hands the recorded start request to the server. The bridge tests connect a
 * TMasterController through the listen port, identify the master through it and follow the
 * connected checkbox. They then disconnect and check that the port is released. @After disconnects
 * the server, stops the master and resets the static serverMode so the next test starts disabled.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import de.vellenia.heally.activities.NetServerPreferences;
import de.vellenia.heally.activities.NetworkServerActivity;
import de.vellenia.heally.service.MasterNetServer;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TMasterController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import standin.MasterStandIn;

/** The network server bridges a network client to the master. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.LegacyServiceIntents.class)
public class NetServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;
	private MasterNetServer server;
	private NetworkServerActivity activity;

	@Before
	public void startMaster() throws IOException {
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
	}

	@After
	public void stop() throws IOException {
		if (server != null)
			server.disconnect();
		master.stop();
		// serverMode is static and would otherwise carry over into the next test.
		MasterNetServer.serverMode = MasterNetServer.SERVER_DISABLED;
	}

	/**
	 * Binds port 0 and closes it again, so the port is free but nothing holds it for the server.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Opens the network server from Heally's menu, with the given listen address. */
	private void openServer(String ip, int port, boolean keepOpen) {
		// commit writes the preferences synchronously, so they are stored before the activity
		// reads them; the port is stored as a string.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("net_server_ip", ip).putString("net_server_port", Integer.toString(port))
				.putBoolean("keep_connection_open", keepOpen).commit();
		MasterService service = Host.bindMasterService();
		Heally heally = Host.connect(master, service);
		// The server is bound before the menu click, so the start request can be handed to this
		// instance.
		server = Host.bindService(MasterNetServer.class);
		shadowOf(heally).clickMenuItem(R.id.netserveritem);
		activity = Host.openStarted(heally, NetworkServerActivity.class).get();
		assertEquals("HL5STAND", ((TextView) activity.findViewById(R.id.masterNameView)).getText().toString());
		assertEquals("socket://127.0.0.1:" + master.getPort(),
				((TextView) activity.findViewById(R.id.masterAddressView)).getText().toString());
		// Heally's link has closed and the activity has asked for the server.
		assertTrue(Host.waitFor(() -> !master.hasClient()
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000));
		// The start request the activity issued is only recorded; this passes it on to the bound
		// server.
		Host.deliverStartedServices(server);
	}

	private void bridge(boolean keepOpen) throws Exception {
		int port = freePort();
		openServer("127.0.0.1", port, keepOpen);
		assertTrue(Host.waitFor(() -> server.getServerRunning(), 5000));
		final CheckBox connected = (CheckBox) activity.findViewById(R.id.checkBoxConnected);

		TMasterController client = new TMasterController("socket://127.0.0.1:" + port);
		try {
			client.waitForConnect(5000);
			assertTrue(client.Identify());
			// The name is read from the master through the server.
			assertEquals("HL5STAND", client.getDSC_Master().getMasterName());
			assertTrue(Host.waitFor(connected::isChecked, 5000));
		} finally {
			// Runs even when an assertion fails, so the server always sees the client go.
			client.disconnect();
		}
		assertTrue(Host.waitFor(() -> !connected.isChecked(), 10000));
		server.disconnect(); // the listener lets the port go
		assertTrue(Host.waitFor(() -> {
			try (ServerSocket again = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void bridgesClientToMaster() throws Exception {
		bridge(false);
	}

	@Test
	public void bridgesClientToMasterKeptOpen() throws Exception {
		// Same checks with keep_connection_open set to true.
		bridge(true);
	}

	@Test
	public void unresolvedHostShowsErrorLeadingToPreferences() {
		// Names under .invalid never resolve, so the port does not matter.
		openServer("no.such.host.invalid", 1955, false);
		assertTrue(Host.waitFor(() -> "Host no.such.host.invalid cannot be resolved".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The preferences screen is started after the click is handled, so this is polled instead
		// of checked once.
		assertTrue(Host.waitFor(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			return next != null && NetServerPreferences.class.getName().equals(next.getComponent().getClassName());
		}, 5000));
	}
}
