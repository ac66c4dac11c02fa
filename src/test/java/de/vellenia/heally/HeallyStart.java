package de.vellenia.heally;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import de.vellenia.heally.service.MasterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.MasterStandIn;

/**
 * The README's start: Heally as a user starts it, under Robolectric, with the master given by
 * -Dheally.master=socket://HOST:PORT or, without it, a master stand-in on a free local port. It
 * waits for the connect and prints the main screen. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class HeallyStart {
	private static final int[] BUTTONS = {R.id.prepareButton, R.id.startRecButton, R.id.StopMeasureButton,
		R.id.NumericViewButton, R.id.SyncMasterClockButton, R.id.ReadDataButton, R.id.SelectMasterButton,
		R.id.ExitButton};

	@Test
	public void start() throws Exception {
		String address = System.getProperty("heally.master");
		MasterStandIn master = null;
		if (address == null) {
			File card = Files.createTempDirectory("card").toFile();
			new File(card, "RAWDATA").mkdir();
			new File(card, "LOGMSG").mkdir();
			master = new MasterStandIn(0, card, 0).start();
			address = "socket://127.0.0.1:" + master.getPort();
		}
		final MasterService service = Host.bindMasterService();
		final Heally heally = Host.launchHeally(address, "master").get();
		Host.waitFor(() -> !service.getBusy() && text(heally, R.id.BluetootAvail).length() > 0, 60000);
		assertTrue("no master at " + address, service.getIdentified());
		Host.waitFor(() -> text(heally, R.id.LCDLine1).length() > 0, 5000);

		System.out.println("Heally connected to " + address);
		System.out.println("  master:   " + text(heally, R.id.BluetootAvail));
		System.out.println("  LCD:      " + text(heally, R.id.LCDLine1));
		System.out.println("            " + text(heally, R.id.LCDLine2));
		for (int id : BUTTONS) {
			Button b = (Button) heally.findViewById(id);
			System.out.println("  [" + (b.isEnabled() ? "x" : " ") + "] " + b.getText());
		}
		if (master != null)
			master.stop();
	}

	private static String text(Heally heally, int id) {
		return ((TextView) heally.findViewById(id)).getText().toString();
	}
}
