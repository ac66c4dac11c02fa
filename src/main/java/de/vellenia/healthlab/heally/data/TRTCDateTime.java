/*
 * Parses a ';'-prefixed clock frame into date and time fields plus a little-endian 4-byte counter;
 * getMasterTime turns the fields into epoch milliseconds in the default time zone and leaves the
 * counter out.
 */
package de.vellenia.healthlab.heally.data;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

public class TRTCDateTime {

	int hour,minute,second;
	int day,month,year;
	long counter2ms;

	public TRTCDateTime(byte[] time) {
		ByteArrayInputStream bin = new ByteArrayInputStream(time);

		if (bin.read()==';') {
			day = bin.read()&0xff;
			// Month is stored zero-based for Calendar.set, and a missing byte reads -1 and masks
			// to 255.
			month = (bin.read()&0xff)-1;
			year = (bin.read()&0xff)+2000;
			hour = bin.read()&0xff;
			minute = bin.read()&0xff;
			second = bin.read()&0xff;


			// Unsigned: the top byte is widened to long before the shift.
			counter2ms = (bin.read() & 0xFF) | ((bin.read() & 0xFF) << 8) | ((bin.read() & 0xFF) << 16) | ((bin.read() & 0xFFL) << 24);

		} else {
			throw new IllegalArgumentException();
		}
	}

	public long getMasterTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND,0);
		calendar.set(year,month,day,hour,minute,second);
		return calendar.getTimeInMillis();
	}



}
