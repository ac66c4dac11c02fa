/*
 * Checks three screens reached from Heally: the satellite information screen and the JSON form it
 * posts, the parameter list for each device, and downloading display files into the app's config
 * folder. A fresh MasterStandIn backs each test and is connected in @Before. One WebStandIn
 * process is shared by the whole class and is launched over two temporary folders: one holds the
 * display files it serves, the other the posts it records. Each test counts the recorded posts
 * before it acts and then waits for the next one, so posts left by earlier tests are not mistaken
 * for its own.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.vellenia.heally.activities.ParametersActivity;
import de.vellenia.heally.activities.SatInfosActivity;
import de.vellenia.heally.activities.SelectOnlineDisplayActivity;
import de.vellenia.heally.service.MasterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MasterStandIn;
import standin.WebStandIn;

/** Satellite information, channel parameters and the display download. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * Gives each test an empty root folder for the master, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These are static because the web process lives for the whole class; displays holds the files
	 * it serves and records holds the posts it has received.
	 */
	private static File displays, records;
	private static Process web;
	private MasterStandIn master;
	private Heally heally;

	@BeforeClass
	public static void startWeb() throws Exception {
		displays = Files.createTempDirectory("displays").toFile();
		records = Files.createTempDirectory("posts").toFile();
		// The keystore path comes from the web.keystore system property, so the build has to set
		// it; "heally" is passed along with it.
		web = WebStandIn.launch(displays, new File(System.getProperty("web.keystore")), "heally", records);
	}

	@AfterClass
	public static void stopWeb() throws InterruptedException {
		// Waiting after destroy makes sure the process has ended before the class finishes.
		web.destroy();
		web.waitFor();
	}

	/**
	 * Reads the records folder again on each call, so the list grows as posts arrive. An
	 * IOException is turned into an AssertionError so the method can be called inside the lambdas
	 * given to Host.waitFor.
	 */
	private static List<WebStandIn.Post> posts() {
		try {
			return WebStandIn.readPosts(records);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void connect() throws Exception {
		// The third argument is the master's clock offset in seconds, zero here.
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		// The service has to be bound before Host.connect can link Heally through it.
		MasterService service = Host.bindMasterService();
		heally = Host.connect(master, service);
	}

	@After
	public void stopMaster() throws Exception {
		master.stop();
	}

	/**
	 * The new post is the one at index before. With 4 old posts, for example, it waits for a fifth
	 * and takes get(4). It fails if nothing arrives within 15 s or if the host or path differs.
	 */
	private WebStandIn.Post awaitPost(String host, int before) {
		assertTrue(Host.waitFor(() -> posts().size() > before, 15000));
		WebStandIn.Post post = posts().get(before);
		assertEquals(host, post.host);
		assertEquals("/android/master.php", post.path);
		return post;
	}

	@Test
	public void satelliteInformationShowsAndUploadsDescriptor() throws Exception {
		int before = posts().size();
		shadowOf(heally).clickMenuItem(R.id.sat_information);
		// The menu click only records the intent; Host.openStarted builds the activity from it.
		SatInfosActivity info = Host.openStarted(heally, SatInfosActivity.class).get();
		ViewGroup lines = (ViewGroup) info.findViewById(R.id.satInfoLayout);
		// The lines are filled in asynchronously, so the test waits up to 5 s for the first one.
		assertTrue(Host.waitFor(() -> lines.getChildCount() > 0, 5000));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lines.getChildCount(); i++)
			texts.add(((TextView) lines.getChildAt(i)).getText().toString());
		// Only the first two lines have a fixed position. The device lines after them are checked
		// with containsAll, so their order is left open, and a failure prints the whole list.
		assertEquals("Master: HL5STAND", texts.get(0));
		assertEquals("Free memory: 123.4 MB", texts.get(1));
		assertTrue(texts.toString(), texts.containsAll(List.of("THERMO", "2 channels", " TEMP   40    5.0 Hz",
				"PRESS", " ACCXY 112   10.0 Hz", "3 channels", " BATTV 384    0.1 Hz")));

		WebStandIn.Post post = awaitPost("upload.example", before);
		assertEquals("HL5STAND", post.form.get("MasterName"));
		JSONObject json = new JSONObject(post.form.get("json"));
		assertEquals("HL5STAND", json.getString("MasterName"));
		JSONArray slaves = json.getJSONArray("slaves");
		// There are 3 slave entries, while the channels array holds all 7 channels in one flat
		// list.
		assertEquals(3, slaves.length());
		assertEquals("THERMO", slaves.getJSONObject(1).getJSONArray("satStrings").getString(0));
		assertEquals(2, slaves.getJSONObject(2).getJSONArray("satChannels").length());
		assertEquals(0x3E, slaves.getJSONObject(0).getJSONObject("deviceDescriptor").getInt("bCPU_Hardware"));
		JSONArray channels = json.getJSONArray("channels");
		assertEquals(7, channels.length());
	}

	@Test
	public void parametersListedPerDeviceWithTheirKinds() {
		shadowOf(heally).clickMenuItem(R.id.channelparameteritem);
		ParametersActivity params = Host.openStarted(heally, ParametersActivity.class).get();
		Spinner devices = (Spinner) params.findViewById(R.id.selectSatSpinner);
		ListView list = (ListView) params.findViewById(R.id.parameterListView);
		// The list counts as loaded once an adapter is set and three rows are laid out; those are
		// the first device's parameters.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
		assertEquals(3, devices.getAdapter().getCount());
		// Each row is compared in the text1|text2 form that rows() builds.
		assertEquals(List.of("Sample rate|250.00 Hz", "Mode|Auto", "Flags|0b101 = 5"), rows(list));

		devices.setSelection(1);
		// Both conditions are needed so the list is shown to hold the selected device's rows and
		// not the rows that were there before.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2 && rows(list).get(0).startsWith("Serial"), 10000));
		assertEquals(List.of("Serial|a ff 7", "Name|THERMO-1"), rows(list));
		assertTrue(((TextView) devices.getSelectedView()).getText().toString().startsWith("1: Temp THERMO"));
	}

	/**
	 * Joins each laid-out row's text1 with its trimmed text2, giving for example "Mode|Auto". Only
	 * child views that have been laid out are read, not every adapter item.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + "|"
					+ ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString().trim());
		return rows;
	}

	@Test
	public void downloadedDisplaysAreSavedAndListed() throws Exception {
		// Saving under getExternalFilesDir needs the external storage state to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(new File(displays, "motion.display").toPath(), ("<OnlineDisplay><display name=\"Motion\"/>"
				+ "<numeric><chan id=\"34\"/></numeric><plots><plot name=\"p\" seconds=\"5\"><chan id=\"112\"/>"
				+ "</plot></plots></OnlineDisplay>").getBytes());
		new File(displays, "missing.display").mkdir(); // listed, but the server gives no such file
		// Taken before the clicks, so awaitPost returns the post made by the download.
		int before = posts().size();
		heally.findViewById(R.id.prepareButton).performClick();
		// NumericViewButton becomes enabled only once the master is measuring, which the prepare
		// click starts.
		assertTrue(Host.waitFor(() -> heally.findViewById(R.id.NumericViewButton).isEnabled(), 8000));
		heally.findViewById(R.id.NumericViewButton).performClick();
		SelectOnlineDisplayActivity select = Host.openStarted(heally, SelectOnlineDisplayActivity.class).get();
		ListView list = (ListView) select.findViewById(R.id.selectDisplayList);
		// One display is listed before the download.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));

		shadowOf(select).clickMenuItem(R.id.downLoadDisplaysItem);
		WebStandIn.Post post = awaitPost(WebStandIn.DISPLAY_HOST, before);
		assertEquals("HL5STAND", new JSONObject(post.form.get("json")).getString("MasterName"));
		File saved = new File(new File(select.getExternalFilesDir(null), "config"), "motion.display");
		// Comparing lengths waits until the file has been written in full; the list must grow to 2
		// at the same time.
		assertTrue(Host.waitFor(() -> saved.length() == new File(displays, "motion.display").length()
				&& list.getAdapter().getCount() == 2, 10000));
		// The entry served as a directory leaves no file behind.
		assertFalse(new File(saved.getParentFile(), "missing.display").exists());
	}
}
