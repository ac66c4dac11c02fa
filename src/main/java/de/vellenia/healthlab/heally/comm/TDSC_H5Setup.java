/*
 * Holds one setup record and converts it to and from a byte stream in a fixed field order. The
 * order is three header bytes, an 8-byte and a 4-byte array, four single bytes, ten 16-bit values
 * stored low byte first, then four bytes for each of 28 slave entries. LoadFromStream and
 * SaveToStream walk the same order, so together they read and write one 151-byte layout.
 */
package de.vellenia.healthlab.heally.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDSC_H5Setup 
{
	/**
	 * Settings for one slave, held as four bytes that are read and written in the order they are
	 * declared.
	 */
	public class TrcSatSetup4
	{
		byte  cfg_Flag, cfg_Channels16_23;
		byte  cfg_SlaveMode, cfg_ExtendedChannels;		
	}

	byte				DSCsize, DSCType, DSC_Subadresse;
	byte[]				PatName=new byte[8];	// Patientname
	byte[]				MMC_Code=new byte[4];	// Index in MMC/SDC für Flashkarten (Durchnummeriert)
	byte min, sec;
	byte Messprogramm;
	byte Cmdo;
	short cb_LED_Control, LED1Channel, LED3Channel, BeepChannel;
	short dummy, wdumy2, wStartZeit_Sec2;
	short wMessIntervall, wPausendauer, wMessZyklus;

	/**
	 * One entry per slave address 0 to 27. The entries stay null until LoadFromStream creates
	 * them, so SaveToStream needs a prior load to have filled every slot.
	 */
	TrcSatSetup4 SatSetup[]=new TrcSatSetup4[LastSlaveAddr];
	
	public void LoadFromStream(InputStream Stream) throws IOException
	{
		    try {
				DSCsize=(byte) Stream.read();
			    DSCType=(byte) Stream.read();
			    DSC_Subadresse=(byte) Stream.read();
		    
			    // A single read may return fewer bytes than the array holds, so both are read
			    // fully.
			    DataInputStream data = new DataInputStream(Stream);
			    data.readFully(PatName);
			    data.readFully(MMC_Code);
			    
				min=(byte) Stream.read();
				sec=(byte) Stream.read();
				Messprogramm=(byte) Stream.read();
				Cmdo=(byte) Stream.read();

				// Low byte first: the bytes 0x34 then 0x12 give 0x34 | 0x1200 = 0x1234. The cast
				// to short keeps 16 bits, so a high byte of 0x80 or more yields a negative value.
				wMessZyklus=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				wMessIntervall=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				wPausendauer=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				
				LED1Channel=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				LED3Channel=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				BeepChannel=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				dummy=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				wdumy2=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				cb_LED_Control=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
				wStartZeit_Sec2=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));

				for (int i=0;i<LastSlaveAddr; i++)
				{
					// Entries already present are reused, so only the first load allocates them.
					if (SatSetup[i]==null) SatSetup[i]=new TrcSatSetup4();
					SatSetup[i].cfg_Flag=(byte) Stream.read();
					SatSetup[i].cfg_Channels16_23=(byte) Stream.read();
					SatSetup[i].cfg_SlaveMode=(byte) Stream.read();
					SatSetup[i].cfg_ExtendedChannels=(byte) Stream.read();
				}
				
			} 
		    catch (IOException e) 
			{
				e.printStackTrace();
				throw e; // the caller must not go on with a half-read descriptor
			}
	}

	public int getDSCsize() {
		// Masked so the size reads as 0 to 255: a stored byte 0x97 (-105) returns 151.
		return DSCsize&0xFF;
	}

	public void setDSCsize(byte dSCsize) {
		DSCsize = dSCsize;
	}

	public byte getDSCType() {
		return DSCType;
	}

	public void setDSCType(byte dSCType) {
		DSCType = dSCType;
	}

	public int getDSC_Subadresse() {
		return DSC_Subadresse&0xFF;
	}

	public void setDSC_Subadresse(byte dSCSubadresse) {
		DSC_Subadresse = dSCSubadresse;
	}

	/**
	 * write(int) emits only the low 8 bits of each value, so every short is written as its low
	 * byte and then value>>8, mirroring the order LoadFromStream reads.
	 */
	public void SaveToStream(OutputStream Stream) throws IOException
	{
	    Stream.write(DSCsize);
	    Stream.write(DSCType);
	    Stream.write(DSC_Subadresse);
	    Stream.write(PatName);
	    Stream.write(MMC_Code);
	    Stream.write(min);
	    Stream.write(sec);
	    Stream.write(Messprogramm);
	    Stream.write(Cmdo);
		Stream.write((byte)(wMessZyklus));
		Stream.write((byte)(wMessZyklus>>8));
		Stream.write((byte)(wMessIntervall));
		Stream.write((byte)(wMessIntervall>>8));
		Stream.write((byte)(wPausendauer));
		Stream.write((byte)(wPausendauer>>8));
		Stream.write((byte)(LED1Channel));
		Stream.write((byte)(LED1Channel>>8));
		Stream.write((byte)(LED3Channel));
		Stream.write((byte)(LED3Channel>>8));
		Stream.write((byte)(BeepChannel));
		Stream.write((byte)(BeepChannel>>8));
		Stream.write((byte)(dummy));
		Stream.write((byte)(dummy>>8));
		Stream.write((byte)(wdumy2));
		Stream.write((byte)(wdumy2>>8));
		Stream.write((byte)(cb_LED_Control));
		Stream.write((byte)(cb_LED_Control>>8));
		Stream.write((byte)(wStartZeit_Sec2));
		Stream.write((byte)(wStartZeit_Sec2>>8));
		
		for (int i=0;i<LastSlaveAddr; i++)
		{
			Stream.write(SatSetup[i].cfg_Flag);
			Stream.write(SatSetup[i].cfg_Channels16_23);
			Stream.write(SatSetup[i].cfg_SlaveMode);
			Stream.write(SatSetup[i].cfg_ExtendedChannels);
		}
	
	}
	
	public static final int LastSlaveAddr=28;   

}
