/*
 * Builds 32-byte FAT directory entries to check how DirEntry reads names, timestamps and sizes and
 * marks end and deleted entries, and checks the sizes TrcHL5Cmd asks for when reading a card file.
 */
package de.vellenia.healthlab.heally.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/** The FAT entry rules the card list rests on, and the read request sizes. */
public class DirEntryTest {

	private static byte[] entry(String name83, int time, int date, int size) {
		ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		b.put(name83.getBytes());
		// FAT layout: the 8.3 name in bytes 0 to 10, the time at 22, the date at 24 and the size
		// at 28, little-endian.
		b.putShort(22, (short) time).putShort(24, (short) date).putInt(28, size);
		return b.array();
	}

	@Test
	public void entryGivesNameTimeDateAndSize() {
		// The time packs hour << 11, minute << 5 and seconds / 2 (15); the date packs years since
		// 1980 << 9, month << 5 and day.
		DirEntry e = new DirEntry(entry("AB      TXT", 13 << 11 | 45 << 5 | 30 / 2, (2024 - 1980) << 9 | 2 << 5 | 29, 123456));
		assertTrue(e.isValid);
		assertFalse(e.isEnd);
		assertEquals("AB.TXT", e.FileName);
		assertEquals(123456, e.FileSize);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(e.FileWrTime);
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
		assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, c.get(Calendar.MINUTE));
		assertEquals(30, c.get(Calendar.SECOND));
		// 123456 / 1024 = 120.56, shown rounded as 121 KB.
		assertEquals("AB.TXT - 121 KB", e.toString());
		assertEquals("LONGNAME.", new DirEntry(entry("LONGNAME   ", 0, 0, 1)).FileName);
	}

	@Test
	public void zeroEntryEndsTheListAndDeletedOnesAreInvalid() {
		DirEntry end = new DirEntry(new byte[32]);
		assertTrue(end.isEnd);
		assertFalse(end.isValid);
		byte[] deleted = entry("XB      TXT", 0, 0, 5);
		deleted[0] = (byte) 0xE5;
		DirEntry gone = new DirEntry(deleted);
		assertFalse(gone.isValid);
		assertFalse(gone.isEnd);
	}

	@Test
	public void readRequestAsksForBlocksUpToTheFileEnd() {
		TrcHL5Cmd cmd = new TrcHL5Cmd();
		// 10 blocks of 128 bytes ask for 1280 bytes, and HCmd -25 is the byte 0xE7; from 99500
		// only 500 bytes are left.
		cmd.MMCReadCmd(0, 100000, 10);
		assertEquals(1280, cmd.req_phys_size());
		assertEquals(10, cmd.TX_data[0]);
		assertEquals(-1, cmd.TX_data[2]);
		assertEquals(-25, cmd.HCmd);
		cmd.MMCReadCmd(99500, 100000, 10);
		assertEquals(500, cmd.req_phys_size());
	}
}
