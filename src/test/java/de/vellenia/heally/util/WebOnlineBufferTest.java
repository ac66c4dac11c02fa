/*
 * Feeds WebOnlineBuffer three online frames and one frame of another kind, then polls the local
 * receiver and compares the decoded records it got byte for byte.
 */
package de.vellenia.heally.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import standin.WebStandIn;

/** WebOnlineBuffer re-encodes online frames as decoded values and drops frames of a bad length. */
@RunWith(RobolectricTestRunner.class)
public class WebOnlineBufferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void framesReencodedAndBadLengthsDropped() throws Exception {
		WebStandIn web = new WebStandIn(tmp.getRoot(), null).startHttp(0);
		WebOnlineBuffer buffer = new WebOnlineBuffer("M1", "http://127.0.0.1:" + web.getHttpPort() + "/push", null, false);
		try {
			assertTrue(buffer.onlineFrame(new byte[] {0x31, 0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE})); // 24 bit -2
			// One record plus a stray byte: the whole frame is dropped, though the call still
			// returns true.
			assertTrue(buffer.onlineFrame(new byte[] {0x31, 0x70, 0x34, 0x12, 0x78, 0x21})); // 6 bytes: dropped
			assertTrue(buffer.onlineFrame(new byte[] {0x31, 0x70, 0x34, 0x12, 0x78})); // two 12-bit values
			assertEquals(false, buffer.onlineFrame(new byte[] {0x3C, 0}));
			long end = System.currentTimeMillis() + 10000;
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// Polls every 50 ms for up to 10 s and rebuilds the bytes from all posts each round,
			// as the records may come in several batches.
			while (sent.size() < 12 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				sent.reset();
				for (WebStandIn.Post post : web.getPosts()) {
					JSONArray batch = new JSONArray(post.body);
					for (int i = 0; i < batch.length(); i++)
						sent.write(Base64.decode(batch.getJSONObject(i).getString("messageContent"), Base64.DEFAULT));
				}
			}
			// The 24-bit record passes unchanged; the 0x70 record becomes two records of the same
			// channel holding 0x134 and 0x278.
			assertArrayEquals(new byte[] {0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE,
				0x70, 0, 0x01, 0x34, 0x70, 0, 0x02, 0x78}, sent.toByteArray());
		} finally {
			buffer.Kill();
			web.stop();
		}
	}
}
