/*
 * Checks that PlotSurfaceView keeps a ring of the newest decoded values for each added channel and
 * skips other channels' data; channel() builds the descriptor record other tests reuse.
 */
package de.vellenia.heally.opengles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class PlotSurfaceViewTest {

	/** A channel descriptor record: kennung, offset code 2 (offset 2), gain 2, 2 Hz. */
	public static TSatChannelDescriptor channel(int kennung) throws IOException {
		// Twenty bytes: the channel, four zeros, the offset code, gain and rate as little-endian
		// floats, the label bytes and a closing zero.
		ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) kennung).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 2);
		b.putFloat(2f).putFloat(2f).put("TEST ".getBytes()).put((byte) 0);
		TSatChannelDescriptor dsc = new TSatChannelDescriptor();
		dsc.LoadFromStream(new ByteArrayInputStream(b.array()));
		return dsc;
	}

	@Test
	public void ringKeepsNewestDecodedValuesOfItsChannelOnly() throws IOException {
		PlotSurfaceView view = new PlotSurfaceView(RuntimeEnvironment.getApplication(), null);
		view.addDataChannel(channel(0x28), 2, Color.RED); // ring of 2 s x 2 Hz = 4 values

		for (int raw = 10; raw <= 24; raw += 2)
			view.processOnlineData((byte) 0x28, raw);
		view.processOnlineData((byte) 0x29, 1000); // another channel
		view.processOnlineData((byte) 0x28, 0xFFFFFE); // 24-bit -2, sign extended

		PlotSurfaceView.Channel c = view.channels.get(0);
		assertEquals(4, c.count);
		float[] newestFirst = new float[4];
		for (int i = 0; i < 4; i++)
			newestFirst[i] = c.ring[(c.next - 1 - i + 8) % 4];
		// (raw - 2) / 2
		assertArrayEquals(new float[] {-2f, 11f, 10f, 9f}, newestFirst, 0f);
	}
}
