/*
 * Checks the master link at three levels: FrameBuffer framing on in-memory streams, commands
 * through TMasterController to a MasterStandIn on a local socket, and TRCMasterCommand and
 * TDSC_Master fed with hand-made replies. The frame and read helpers wrap a byte array in a
 * FrameBuffer, and cmd builds a MasterCmdData from a command byte and a payload.
 */
package de.vellenia.healthlab.heally.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vellenia.healthlab.heally.FrameBuffer;
import de.vellenia.healthlab.heally.intf.MasterCmdData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.MasterStandIn;

/** The rules the master link rests on: frames, ACK/NAK, block and slice replies, the state record. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] frame(int cmd, byte... data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FrameBuffer(out).TransmitFrame((byte) cmd, data);
		return out.toByteArray();
	}

	private static byte[] read(byte[] bytes) throws Exception {
		return new FrameBuffer(new ByteArrayInputStream(bytes)).getNextPacketWait();
	}

	@Test
	public void frameCheckByteAndBadFrames() throws Exception {
		byte[] f = frame(0x44, (byte) 2, (byte) 1);
		// The start byte 0x42, a length counting command and payload, the command, the payload,
		// the XOR of every byte before it, and the end byte 0x46.
		assertArrayEquals(new byte[] {0x42, 3, 0x44, 2, 1, 0x42 ^ 3 ^ 0x44 ^ 2 ^ 1, 0x46}, f);
		byte[] noise = {0x13, 0x37};
		byte[] withNoise = Arrays.copyOf(noise, noise.length + f.length);
		System.arraycopy(f, 0, withNoise, noise.length, f.length);
		// Bytes before the start byte are skipped, and the result holds the command and payload
		// without framing.
		assertArrayEquals(new byte[] {0x44, 2, 1}, read(withNoise));

		byte[] badCheck = f.clone();
		// A wrong check byte or end byte gives null, while a stream that ends before or inside a
		// frame throws IOException.
		badCheck[5] ^= 1;
		assertNull(read(badCheck));
		byte[] badEnd = f.clone();
		badEnd[6] = 0;
		assertNull(read(badEnd));
		try {
			read(new byte[] {0x13});
			fail("end of stream");
		} catch (IOException expected) {
		}
		try {
			read(Arrays.copyOf(f, 4));
			fail("end of stream inside a frame");
		} catch (IOException expected) {
		}
	}

	private static MasterCmdData cmd(final int cmd, final byte[] data) {
		return new MasterCmdData() {
			public byte[] getCMDData() {
				return data;
			}

			public byte getCMDByte() {
				return (byte) cmd;
			}
		};
	}

	@Test
	public void simpleCommandTakesAckNakAndFrames() throws Exception {
		// MasterStandIn ACKs 0xEA only for a folder that exists under its card root, so RAWDATA
		// gets an ACK and NOPE a NAK, which getFrameResultWait also turns into null.
		tmp.newFolder("RAWDATA");
		MasterStandIn master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		TMasterController control = new TMasterController("socket://127.0.0.1:" + master.getPort());
		try {
			control.waitForConnect(5000);
			byte[] rawdata = "RAWDATA".getBytes(StandardCharsets.US_ASCII);
			byte[] nope = "NOPE".getBytes(StandardCharsets.US_ASCII);
			assertTrue(new TSimpleMasterCommand(control, cmd(0xEA, rawdata)).getAckResultWait());
			assertFalse(new TSimpleMasterCommand(control, cmd(0xEA, nope)).getAckResultWait());
			assertNull(new TSimpleMasterCommand(control, cmd(0xEA, nope)).getFrameResultWait());
			// The 80 bytes are the command byte and the 79-byte state record; the controller also
			// stores that record, so the first LCD line holds the master's name.
			byte[] lcd = new TSimpleMasterCommand(control, cmd(0x3C, null)).getFrameResultWait();
			assertEquals(80, lcd.length);
			assertEquals("HL5STAND", control.getDSC_Master().getLCDLine1().trim());
			assertNull("no answer within the timeout", new TSimpleMasterCommand(control, cmd(0x00, null)).getFrameResultWait());
		} finally {
			control.disconnect();
			master.stop();
		}
	}

	@Test
	public void identifyRunsAgainAndMissingParametersGiveTheDefault() throws Exception {
		MasterStandIn master = new MasterStandIn(0, tmp.getRoot(), 0).start();
		TMasterController control = new TMasterController("socket://127.0.0.1:" + master.getPort());
		try {
			control.waitForConnect(5000);
			// A second Identify on the same link succeeds too.
			assertTrue(control.Identify());
			assertTrue(control.Identify());
			assertEquals("", control.getParameterDSC(0, 0, 99).getParamTitle()); // the master has no such parameter
		} finally {
			control.disconnect();
			master.stop();
		}
	}

	@Test
	public void rcCommandTakesBlocksAndSlices() {
		TrcHL5Cmd blocks = new TrcHL5Cmd();
		blocks.MMCReadCmd(0, 5, 10); // 5 bytes left to read
		TRCMasterCommand c = new TRCMasterCommand(null, blocks);
		// Block replies: command byte -25 (0xE7), a block number, then data; only the 0xFF block
		// ends the command, with status 1 and the blocks' data joined.
		assertFalse(c.FrameHandled(new byte[] {-25, 0, 1, 2, 3}));
		assertFalse(c.FrameHandled(new byte[] {-25, 1, 4, 5}));
		assertTrue(c.FrameHandled(new byte[] {-25, (byte) 0xFF}));
		assertEquals(1, blocks.ResultStatus.getLineStatus());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, blocks.RX_data);

		TrcHL5Cmd slices = new TrcHL5Cmd();
		slices.DefReq_Physical((byte) 0, (byte) 0x80, 0, 5, (byte) 0);
		c = new TRCMasterCommand(null, slices);
		// Slice replies: header 33 names command 0x73 and a 24-bit little-endian length of 5, then
		// come data frames 34 and a last frame 35.
		assertFalse(c.FrameHandled(new byte[] {33, 115, 5, 0, 0}));
		assertFalse(c.FrameHandled(new byte[] {34, 1, 2, 3}));
		assertTrue(c.FrameHandled(new byte[] {35, 4, 5}));
		assertEquals(1, slices.ResultStatus.getLineStatus());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, slices.RX_data);

		TrcHL5Cmd orphan = new TrcHL5Cmd();
		orphan.DefReq_Physical((byte) 0, (byte) 0x80, 0, 5, (byte) 0);
		c = new TRCMasterCommand(null, orphan);
		assertTrue("a slice without its header ends the command", c.FrameHandled(new byte[] {34, 1}));
		assertEquals(8, orphan.ResultStatus.getLineStatus());
	}

	@Test
	public void stateRecordDecodes() throws IOException {
		// State record: 16-byte lines at 0 and 16, free memory as a little-endian short at 32,
		// battery at 34, the menu byte at 43, state bits at 45, and one byte per satellite from
		// 52.
		byte[] r = new byte[79];
		Arrays.fill(r, 0, 32, (byte) ' ');
		System.arraycopy("LINE ONE".getBytes(), 0, r, 0, 8);
		System.arraycopy("LINE TWO".getBytes(), 0, r, 16, 8);
		r[32] = (byte) 0xD2; // 1234 x 100 kB
		r[33] = 0x04;
		r[34] = 87;
		r[43] = (byte) 165; // menu: busy
		r[45] = 4 | 2; // measuring and recording
		r[52 + 1] = 0x08; // satellite 2 said hello
		TDSC_Master dsc = new TDSC_Master();
		dsc.setLCDstate(new ByteArrayInputStream(r));
		TMasterState s = dsc.getMasterState();
		assertEquals("LINE ONE", dsc.getLCDLine1().trim());
		assertEquals("LINE TWO", dsc.getLCDLine2().trim());
		assertEquals(1234, s.getMemFree_100k());
		assertEquals(87, s.getBatterie_proc());
		assertTrue(s.sbav_MESSUNG() && s.sbav_Recording());
		assertTrue(dsc.isMasterBusy());
		// Slave 0 counts as present without a byte set; slave 1 is absent because byte 52 stays
		// zero.
		assertTrue(dsc.getSlaveExists((byte) 0) && dsc.getSlaveExists((byte) 2));
		assertFalse(dsc.getSlaveExists((byte) 1));
		assertEquals(0, dsc.getSatChannelDescriptors(2).length); // no channel descriptor yet
	}
}
