/*
 * Parses a 32-byte FAT-style directory entry: an 8.3 name, a packed time and date turned into
 * local epoch milliseconds, and a 4-byte little-endian size.
 */
package de.vellenia.healthlab.heally.comm;

import java.util.Calendar;

public class DirEntry {
	public String FileName;
	public long FileSize;
	public long FileWrTime;
	public boolean isValid;
	public boolean isEnd;

	public static long bytestolong4(byte[] data, int offset) {
		return (data[0 + offset] & 255)| ((data[1 + offset] & 255) << 8) | ((data[2 + offset] & 255) << 16)
		| (((long) data[3 + offset] & 255) << 24);
	}
	
	public DirEntry(byte[] Data)
	{
		StringBuffer strtmp= new StringBuffer();
		isEnd=false;
		isValid=false;
		int i,t,h,m,s,d,y,mo,ds;
		
		// isEnd is set only when all 32 bytes are zero.
		for(i=0; ((i<32)&&(Data[i]==0));i++)
			if (i==31)
				isEnd=true;

		// A first byte of 0 or 0xE5 marks an unused entry, so no fields are filled.
		if ((Data[0] ==0) || (Data[0] == (byte)0xE5))
			return;
		else
			isValid=true;

		for(i=0; i<11; i++)	// FileName
		{
			if (i==8)
				strtmp.append('.');
			
			// Spaces and control bytes are skipped, and so are bytes at or above 0x80, which are
			// negative as Java bytes.
			if (Data[i]>0x20)
			{
				strtmp.append(new String(Data, i, 1));
			}
		}

		FileName=strtmp.toString();

		// Time
		t=(Data[22]&255)|((Data[23]&255)<<8);
		h=((t)>>11)&31;
		m=((t)>>5)&63;
		s=((t)&31)<<1;

		// Date
        ds = (Data[24]&255)|((Data[25]&255)<<8);
		y=(1980+(ds>>9));
		// The month is reduced by one because Calendar months count from zero.
		mo=((ds>>5)&15)-1;
		d=ds&31;

		Calendar cl = Calendar.getInstance();
	    // Whole seconds in the local time zone.
	    cl.set(y,mo,d,h,m,s);
	    cl.set(Calendar.MILLISECOND, 0);
	    FileWrTime = cl.getTimeInMillis();
		
		FileSize = bytestolong4(Data,28);
	}

	/**
	 * 1536 shows as "1536 B", and 20000 as (20000+512)/1024 = "20 KB".
	 */
	public String toString()
	{
		if (FileSize<10000)
			return FileName+" - "+String.valueOf(FileSize)+" B" ;
		
		if (FileSize<10000000)
			return FileName +" - "+String.valueOf((FileSize+512)/1024)+" KB" ;
		else
			return FileName +" - "+String.valueOf(((FileSize+512*1024)/(512*1024*2)))+" MB" ;
	}
}
