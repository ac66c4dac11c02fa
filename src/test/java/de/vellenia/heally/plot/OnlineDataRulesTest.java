/*
 * Checks each step online data passes through: TKValue splits a 24-bit word by channel, and
 * TOnlineDataBuffer cuts a frame into records for registered processors. OnlineDisplayXML matches
 * a display definition against a master's descriptors, TDSCOnlineMask builds mask bytes, and two
 * XY sources turn samples into plot values. All descriptors come from PlotSurfaceViewTest.channel,
 * so decoded values are (raw - 2) / 2.
 */
package de.vellenia.heally.plot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import de.vellenia.heally.opengles.PlotSurfaceViewTest;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.TDSCOnlineMask;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKValue;
import de.vellenia.healthlab.heally.data.TOnlineDataBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules online data rests on: value decoding, record split, display definitions, masks, pixels. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDataRulesTest {

	@Test
	public void kValueDecodesByChannelRange() {
		TKValue v = new TKValue();
		v.decodeHLword((byte) 0x10, 0xFFFFFE); // 24 bit, unsigned
		assertEquals(TKValue.TYPE_ONEINT24, v.type);
		assertEquals(0xFFFFFE, v.value1);
		v.decodeHLword((byte) 0x30, 0xFFFFFE); // 24 bit, signed
		assertEquals(-2, v.value1);
		v.decodeHLword((byte) 0x21, 0x12ABCD); // 16 bit and sub address
		assertEquals(TKValue.TYPE_ONEINT16, v.type);
		assertEquals(0xABCD, v.value1);
		assertEquals(0x12, v.subAddress);
		v.decodeHLword((byte) 0x20, 0x12ABCD);
		assertEquals(0xABCD, v.value1);
		assertEquals(0x12, v.subAddress);
		// For 0x341278, value1 takes the middle byte's high nibble over the first byte (0x1 and
		// 0x34 give 0x134), and value2 takes its low nibble over the last byte (0x2 and 0x78 give
		// 0x278).
		v.decodeHLword((byte) 0x70, 0x34_1_2_78); // two 12-bit values
		assertEquals(TKValue.TYPE_TWOINT12, v.type);
		assertEquals(0x134, v.value1);
		assertEquals(0x278, v.value2);
		v.decodeHLword((byte) 0x0F, 0x05FFFF);
		assertEquals(0, v.type);
		assertEquals(-1, v.value1);
		// For channel 0x0F the word's top byte 5 gives 261; for channel 0 the top byte 0xD9 gives
		// 0xD9.
		assertEquals(Integer.valueOf(261), TKValue.getChannelID((byte) 0x0F, 0x050000));
		assertEquals(Integer.valueOf(0xD9), TKValue.getChannelID((byte) 0, 0xD90000));
	}

	@Test
	public void onlineFrameSplitsIntoRecords() {
		final List<String> got = new ArrayList<String>();
		TOnlineDataBuffer buffer = new TOnlineDataBuffer();
		THeallyDataProcessor p = (channel, value) -> got.add(channel + ":" + Integer.toHexString(value));
		buffer.setHeallyDataProcessor((byte) 0x10, p);
		buffer.setHeallyDataProcessor((byte) 0x21, p);
		// two records for handled channels, one for a channel nobody takes, and a short tail
		buffer.processData(new byte[] {0x31, 0x10, 1, 2, 3, 0x22, 9, 9, 9, 0x21, 0, (byte) 0x80, 1, 0x10, 5});
		buffer.Kill();
		// Channel bytes print in decimal and values in hex, so 0x10 with 01 02 03 gives 16:10203
		// and 0x21 with 00 80 01 gives 33:8001.
		assertEquals(List.of("16:10203", "33:8001"), got);
	}

	private static final String XML = "<OnlineDisplay><display name=\"Both\"/><numeric>"
			+ "<chan id=\"40\" label=\"T\" format=\"#0.0\"/><chan id=\"99\"/></numeric><plots>"
			+ "<plot name=\"a\" seconds=\"7\"><chan id=\"16\" color=\"FF00FF00\"/></plot>"
			+ "<plot name=\"b\" seconds=\"3\"><chan id=\"98\"/></plot></plots></OnlineDisplay>";

	@Test
	public void displayDefinitionParsesAndSurvivesParcel() throws Exception {
		OnlineDisplayXML xml = new OnlineDisplayXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(XML.getBytes())));
		Parcel parcel = Parcel.obtain();
		xml.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, and createFromParcel reads from the current
		// position.
		parcel.setDataPosition(0);
		OnlineDisplayXML copy = OnlineDisplayXML.CREATOR.createFromParcel(parcel);

		TDSC_Master master = new TDSC_Master();
		ByteArrayOutputStream dsc = new ByteArrayOutputStream();
		// A master header in the layout MasterStandIn writes: byte 9 gives a 512-byte page and
		// byte 17 two channel records, which follow, so 60 = 20 + 2 x 20 is the whole length.
		dsc.write(new byte[] {60, 0x10, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0});
		dsc.write(channelRecord(40));
		dsc.write(channelRecord(16));
		master.Set_SAT_DSCR(dsc.toByteArray(), (byte) 0);

		for (OnlineDisplayXML d : new OnlineDisplayXML[] {xml, copy}) {
			assertEquals("Both", d.getDisplayName());
			// Of numeric channels 40 and 99 only 40 is in the descriptor, so one channel and one
			// format remain; plot b counts in getNumPlots but is not active, since channel 98 is
			// not in the descriptor either.
			assertEquals(1, d.getNumericChannels(master).size());
			assertEquals(List.of("#0.0"), d.getNumericFormats(master));
			assertEquals(2, d.getNumPlots());
			assertEquals(1, d.getNumActivePlots(master));
			assertEquals(7, d.getPlotSeconds(0));
			assertEquals(0xFF00FF00, d.getPlotColor(0, 0));
			assertEquals(2, d.getAllChannels(master).size());
		}
	}

	private static byte[] channelRecord(int kennung) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlotSurfaceViewTest.channel(kennung).SaveToStream(out);
		return out.toByteArray();
	}

	@Test
	public void onlineMaskBytes() {
		// The first byte is the length: 7 head bytes plus a pair (channel, 0) for each enabled
		// channel, so 7 + 2 x 2 = 11.
		assertArrayEquals(new byte[] {11, 0x27, 0, 0x7F, (byte) 0x80, 0x7F, 0, 0x10, 0, 0x21, 0},
				TDSCOnlineMask.disableAllAndEnable(new byte[] {0x10, 0x21}).getDSCBytes());
		assertArrayEquals(new byte[] {7, 0x27, 0, 0x7F, (byte) 0x80, 0, 0},
				TDSCOnlineMask.disableAllChannels().getDSCBytes());
	}

	@Test
	public void pixelsHoldMinAndMaxOfTheirSamples() throws Exception {
		TSatChannelDescriptor ch = PlotSurfaceViewTest.channel(0x28); // 2 Hz, offset 2, gain 2
		FastChannelXYDataSource source = new FastChannelXYDataSource(null, ch, 2, 2); // 1 s a pixel
		// Samples 12, 4, 8 and 30 decode to 5, 1, 3 and 14; two samples fill one pixel, and each
		// pixel takes two slots, its min and its max.
		for (int raw : new int[] {12, 4, 8, 30})
			source.processOnlineData((byte) 0x28, raw);
		source.processOnlineData((byte) 0x29, 1000); // another channel
		assertEquals(4, source.size());
		// first pixel ends at the last slot (1 and 5 from samples 12, 4), the second at slot 0 (3, 14)
		assertEquals(1f, source.getY(2).floatValue(), 0f);
		assertEquals(5f, source.getY(3).floatValue(), 0f);
		assertEquals(3f, source.getY(0).floatValue(), 0f);
		assertEquals(14f, source.getY(1).floatValue(), 0f);
		assertEquals(1.0, source.getX(3).doubleValue(), 1e-9);
	}

	@Test
	public void channelSourceTellsItsObserversOfItsChannelsData() throws Exception {
		ChannelXYDataSource source = new ChannelXYDataSource(PlotSurfaceViewTest.channel(0x28), 4);
		final int[] told = new int[1];
		source.addObserver((observable, arg) -> told[0]++);
		source.processOnlineData((byte) 0x28, 12);
		source.processOnlineData((byte) 0x29, 12); // another channel
		// Only the matching channel notifies, once, and its sample 12 decodes to 5.
		assertEquals(1, told[0]);
		assertEquals(5f, source.getY(0).floatValue(), 0f);
	}
}
