/*
 * Runs the web-service screen end to end against a local master and HTTP receiver. Before each
 * test both servers start in a fresh temporary folder and the main activity is connected through
 * the bound master service. After each test both servers stop and the static mode is reset.
 * openWebService writes the preferences the screen reads and opens it from the menu, and posts
 * picks the receiver's recorded requests for one path so descriptor and push requests can be
 * counted apart.
 */
package de.vellenia.heally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.TextView;

import de.vellenia.heally.activities.WebServicePreferences;
import de.vellenia.heally.activities.WebserviceActivity;
import de.vellenia.heally.service.MasterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import standin.MasterStandIn;
import standin.WebStandIn;

/** The descriptor, then the online data as JSON batches, go to the web service. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MasterStandIn master;
	private WebStandIn web;
	private MasterService service;
	private Heally heally;

	@Before
	public void start() throws Exception {
		// Port 0 takes a free port, the temporary folder serves as the card and the clock offset
		// is zero seconds; start() binds before it returns, so the port is known when the app
		// connects.
		master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		web = new WebStandIn(tmp.getRoot(), null).startHttp(0);
		service = Host.bindMasterService();
		heally = Host.connect(master, service);
	}

	@After
	public void stop() throws Exception {
		// WebServiceMode is static, so a mode switched on by one test would carry into the next
		// without this reset.
		web.stop();
		master.stop();
		WebserviceActivity.WebServiceMode = WebserviceActivity.WEBSERVICE_DISABLED;
	}

	private WebserviceActivity openWebService(boolean gzipAndAuth) {
		// commit() writes synchronously, so the screen sees these values when it opens; the URL
		// points at the local receiver's /ws/ path, and one flag turns gzip and basic auth on or
		// off together.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("wspref_urllist", "").putString("wspref_url", "http://127.0.0.1:" + web.getHttpPort() + "/ws/")
				.putBoolean("wspref_gzip", gzipAndAuth).putBoolean("wspref_auth", gzipAndAuth)
				.putString("wspref_auth_user", "nurse").putString("wspref_auth_pass", "secret").commit();
		shadowOf(heally).clickMenuItem(R.id.webserviceitem);
		WebserviceActivity ws = Host.openStarted(heally, WebserviceActivity.class).get();
		Host.deliverStartedServices(service);
		return ws;
	}

	private List<WebStandIn.Post> posts(String path) {
		return web.getPosts().stream().filter(p -> p.path.equals(path)).collect(Collectors.toList());
	}

	@Test
	public void descriptorThenOnlineDataArePushed() throws Exception {
		WebserviceActivity ws = openWebService(true);
		assertTrue(Host.waitFor(() -> posts("/ws/push").size() >= 3, 20000));
		// The Authorization header expected with auth on: "Basic " and the Base64 of
		// user:password, without line breaks.
		String auth = "Basic " + Base64.encodeToString("nurse:secret".getBytes(), Base64.NO_WRAP);
		WebStandIn.Post descriptor = posts("/ws/descriptor").get(0);
		assertEquals(auth, descriptor.authorization);
		assertEquals("HL5STAND", new JSONObject(descriptor.body).getString("MasterName"));
		assertTrue(((CheckBox) ws.findViewById(R.id.checkBox1)).isChecked());
		assertEquals("HL5STAND", ((TextView) ws.findViewById(R.id.textMasterName)).getText().toString());

		int pulses = 0, temperatures = 0;
		for (WebStandIn.Post push : posts("/ws/push")) {
			assertEquals(auth, push.authorization);
			assertEquals("gzip", push.contentEncoding);
			JSONArray batch = new JSONArray(push.body);
			for (int i = 0; i < batch.length(); i++) {
				JSONObject msg = batch.getJSONObject(i);
				assertEquals("HL5STAND", msg.getString("device"));
				assertFalse(msg.getBoolean("isNew"));
				assertTrue(msg.getString("sendTimeFromDevice").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
				byte[] records = Base64.decode(msg.getString("messageContent"), Base64.DEFAULT);
				assertEquals(0, records.length % 4);
				for (int r = 0; r < records.length; r += 4) {
					// The first value byte keeps its sign through the shift, the other two are
					// masked to 0..255; bytes 0x21 00 02 BC give raw 700, a pulse of 70.0.
					int raw = (records[r + 1] << 16) | ((records[r + 2] & 0xFF) << 8) | (records[r + 3] & 0xFF);
					// The bounds follow MasterStandIn's channels: 0x21 has gain 10 and swings 5
					// around 70, 0x28 has gain 100 and swings 0.3 around 36.8, both with offset 0.
					if (records[r] == 0x21) {
						pulses++;
						assertTrue(raw / 10.0 >= 65 && raw / 10.0 <= 75);
					} else if (records[r] == 0x28) {
						temperatures++;
						assertTrue(raw / 100.0 >= 36.5 && raw / 100.0 <= 37.1);
					}
				}
			}
		}
		assertTrue(pulses > 0 && temperatures > 0);

		// Heally finishes in onCreate, so Android runs nothing after it
		Heally again = Robolectric.buildActivity(Heally.class).create().get();
		assertTrue(again.isFinishing());
		assertEquals(WebserviceActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedDescriptorOffersRetrySettingsCancel() {
		web.setHttpStatus(500);
		WebserviceActivity ws = openWebService(false);
		assertTrue(Host.waitFor(() -> "The server answered with HTTP status 500".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button opens the settings and the negative one cancels; the positive button,
		// used below, sends the descriptor again.
		assertEquals(ws.getString(R.string.wsadSettingsBtn), failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(ws.getString(android.R.string.cancel), failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// One post only, as the failure does not resend on its own; with auth off it has no
		// Authorization header.
		assertEquals(1, posts("/ws/descriptor").size());
		assertEquals(null, posts("/ws/descriptor").get(0).authorization);

		failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // settings, then the descriptor again
		assertTrue(Host.waitFor(() -> shadowOf(ws).peekNextStartedActivityForResult() != null, 5000));
		ShadowActivity.IntentForResult settings = shadowOf(ws).getNextStartedActivityForResult();
		assertEquals(WebServicePreferences.class.getName(), settings.intent.getComponent().getClassName());
		// Even a cancelled settings screen leads to a second descriptor post, and since it fails
		// again a new dialog must show.
		shadowOf(ws).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		// The lambda needs a final copy, as failed is reassigned below.
		final AlertDialog first = failed;
		assertTrue(Host.waitFor(() -> posts("/ws/descriptor").size() == 2 && ShadowAlertDialog.getLatestAlertDialog() != first
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		failed = ShadowAlertDialog.getLatestAlertDialog();

		// From here the receiver accepts, so the retry gives the third descriptor post and the
		// ticked checkbox.
		web.setHttpStatus(200);
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> posts("/ws/descriptor").size() == 3
				&& ((CheckBox) ws.findViewById(R.id.checkBox1)).isChecked(), 15000));
		assertTrue(Host.waitFor(() -> posts("/ws/push").size() > 0, 10000));
		assertEquals(null, posts("/ws/push").get(0).contentEncoding);
	}
}
