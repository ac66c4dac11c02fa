/*
 * Builds parameter records byte by byte and checks how TDSC_Param reads them, how
 * ParameterDataFormatter shows each kind as text, and which fields DescriptorJson writes for a
 * channel descriptor.
 */
package de.vellenia.heally.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.vellenia.heally.opengles.PlotSurfaceViewTest;
import de.vellenia.heally.util.DescriptorJson;
import de.vellenia.healthlab.heally.param.TDSC_Param;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Parameter records, their shown text, and the channel JSON. */
@RunWith(RobolectricTestRunner.class)
public class ParameterRulesTest {

	static TDSC_Param param(int flags, int caliber, float value, byte[] raw, String label) throws IOException {
		// Layout: a length byte (19 plus the label length), type 6, index 1, a zero, flags and
		// caliber, then twelve bytes, then the label length and the label; "Rate" gives 23 bytes.
		ByteBuffer b = ByteBuffer.allocate(19 + label.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) (19 + label.length())).put((byte) 6).put((byte) 1).put((byte) 0).put((byte) flags).put((byte) caliber);
		if (raw != null)
			b.put(java.util.Arrays.copyOf(raw, 12));
		else
			b.putFloat(-1f).putFloat(1000f).putFloat(value);
		b.put((byte) label.length()).put(label.getBytes());
		TDSC_Param p = new TDSC_Param();
		p.LoadFromStream(new ByteArrayInputStream(b.array()));
		return p;
	}

	@Test
	public void recordDecodesNumbersOrRawBytes() throws IOException {
		TDSC_Param n = param(0, 6, 250f, null, "Rate\nsecond line");
		assertFalse(n.dscFlag_notnumbers());
		assertEquals(-1f, n.getfPar_min(), 0f);
		assertEquals(1000f, n.getfPar_Max(), 0f);
		assertEquals(250f, n.getfPar_Val(), 0f);
		assertEquals("Rate\nsecond line", n.getPtrLabel());
		assertArrayEquals(new String[] {"Rate", "second line"}, n.getSplitLFLabel());
		TDSC_Param raw = param(1, 0, 0, new byte[] {2, 1, 2}, "Raw");
		assertTrue(raw.dscFlag_notnumbers());
		assertEquals(0f, raw.getfPar_Val(), 0f);
		assertEquals("", param(0, 6, 1f, null, "").getParamTitle());
	}

	@Test
	public void formatterShowsEachKind() throws IOException {
		assertEquals("250.00 Hz", ParameterDataFormatter.par2Str(param(0, 6, 250f, null, "Rate")));
		// With flag 0x10 the label lines after the first name the values, so 1 picks "On", while 2
		// is past the two names and shows as invalid.
		assertEquals("On", ParameterDataFormatter.par2Str(param(0x10, 19, 1f, null, "Mode\nOff\nOn")));
		assertEquals("Invalid: 3", ParameterDataFormatter.par2Str(param(0x10, 19, 2f, null, "Mode\nOff\nOn")));
		// Caliber 19 without flag 0x10 shows the value in binary and decimal.
		assertEquals("0b110 = 6", ParameterDataFormatter.par2Str(param(0, 19, 6f, null, "Bits")));
		// Raw record: the first byte, 3, is not shown, and the next three come out in lowercase
		// hex, each followed by a space.
		assertEquals("a ff 7 ", ParameterDataFormatter.par2Str(param(1, 0, 0, new byte[] {3, 10, (byte) 255, 7}, "Hex")));
		assertEquals("NAME", ParameterDataFormatter.par2Str(param(2, 0, 0, " NAME".getBytes(), "Text")).trim());
		// Caliber 200 gives two decimals and an empty unit.
		assertEquals("1.50 ", ParameterDataFormatter.par2Str(param(0, 200, 1.5f, null, "No caliber")));
	}

	@Test
	public void channelJsonCarriesDescriptorFields() throws Exception {
		JSONObject j = DescriptorJson.channelDSC2Json(PlotSurfaceViewTest.channel(0x28));
		assertEquals(0x28, j.getInt("bKennung"));
		assertEquals(2, j.getInt("bOffset")); // code 2 is offset 2^(2-1)
		assertEquals(2.0, j.getDouble("fGain"), 0);
		assertEquals(2.0, j.getDouble("fSampleRate"), 0);
		assertEquals("TEST", j.getString("sChannelLabel"));
	}
}
