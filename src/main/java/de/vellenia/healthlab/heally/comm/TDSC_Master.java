/*
 * Gathers what a master device reports about itself and its satellites into per-slave arrays and a
 * lookup table keyed by channel number. Decode_MultiDSC splits a buffer into length-prefixed
 * descriptors and passes each one to Decode_DSC, which dispatches on the type byte. Device, string
 * and channel descriptors are handled there, while master info frames go through setMasterInfoDSC.
 * LCD and state data are loaded into TMasterState, and a registered listener is told after state
 * or status changes.
 */
package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.Descriptor;
import de.vellenia.healthlab.heally.data.TKSignalKindUnits;
import de.vellenia.healthlab.heally.data.TOnlineDataBuffer;
import de.vellenia.healthlab.heally.intf.LcdLines;
import de.vellenia.healthlab.heally.intf.MasterDSCchangedListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class TDSC_Master implements LcdLines
{
	public class SatStatus
	{
		public static final byte MSK_Hello = 0x08;		// Der Satellit hat sich beim Master gemeldet
        public static final byte MSK_DescriptorValid=0x02;	
	}

	/**
	 * Master info block with index 0. Its fields are loaded in stream order, which differs from
	 * the declaration order, with 16-bit values stored low byte first.
	 */
	public class TDSC_MASTER_INFO_00
	{
	short	CADDR_CAN_Tab, CADDR1;
	short	SIZE_PacketQueue;
	short	VAL_TAB0, VAL_TAB1, VAL_TAB2, VAL_TAB3, VAL_TAB4;
	short	DFL_DataPage0;	// SectorNumber in Flash
	short	DFL_PagesPerChip;
	byte	DFL_NumOfChips;
	byte	PagesPerSlaveM1;
	short	DFL_DescriptorBasePage;
	short	swADDR_ChanTabCtrl;
	byte	DSCsize, DSCtype, DSCindex;
	short	swADDR_ChanTab;
	short	swADDR_XPUFFER;
	short	swADDR3, swADDR4, swADDR5;
	short	swADDR6, swADDR7;
	short	DFL_MaxPhaseEntries, DFL_PhaseTablePage, DFL_DirectoryPage, DFL_PageSize;
	
	public void LoadFromStream(InputStream Stream) throws IOException
	{
			DSCsize=(byte) Stream.read();
			DSCtype=(byte) Stream.read();
			DSCindex=(byte) Stream.read();

			DFL_PageSize=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_DirectoryPage=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_DataPage0=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_PhaseTablePage=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_MaxPhaseEntries=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_PagesPerChip=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DFL_NumOfChips=(byte) Stream.read();
			PagesPerSlaveM1=(byte) Stream.read();
			DFL_DescriptorBasePage=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));

			swADDR_ChanTabCtrl=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR_ChanTab=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR_XPUFFER=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			
			swADDR3=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR4=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR5=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR6=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			swADDR7=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			
			CADDR_CAN_Tab=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			CADDR1=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			SIZE_PacketQueue=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			VAL_TAB0=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			VAL_TAB1=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			VAL_TAB2=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			VAL_TAB3=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			VAL_TAB4=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
					
		}
	}
	
	/**
	 * Master info block with index 1. Its 32-bit values are stored low byte first, so the bytes 01
	 * 00 01 00 give 0x00010001 = 65537.
	 */
	public class TDSC_MASTER_INFO_01
	{
		byte	DSCsize, DSCtype, DSCindex;
		int		CacheSize;
		int		CacheAddr; // Zeiger auf Flash
		int		Data_MemSize;
		int		MemFree;
		short[] ADU100uV=new short[9];
		short	DataSet;
		short	SCP_CANID;
		short	SCP_FileCounter;
		short	SCP_OnlineCachePages; // Anzahl der reservierten Pages für DataOnline-Streaming

		public void LoadFromStream(InputStream Stream) throws IOException
		{
			DSCsize=(byte) Stream.read();
			DSCtype=(byte) Stream.read();
			DSCindex=(byte) Stream.read();
			
			Data_MemSize=((Stream.read()& 0xFF)
						 |(Stream.read()<<8)
						 |(Stream.read()<<16)
						 |(Stream.read()<<24)						 
						 );
			
			MemFree=((Stream.read()& 0xFF)
					 |(Stream.read()<<8)
					 |(Stream.read()<<16)
					 |(Stream.read()<<24)						 
					 );

			CacheAddr=((Stream.read()& 0xFF)
					 |(Stream.read()<<8)
					 |(Stream.read()<<16)
					 |(Stream.read()<<24)						 
					 );

			CacheSize=((Stream.read()& 0xFF)
					|(Stream.read()<<8)
					|(Stream.read()<<16)
					|(Stream.read()<<24)
					);
			
			SCP_OnlineCachePages=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));		// Anzahl der reservierten Pages für DataOnline-Streaming
			SCP_FileCounter=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			SCP_CANID=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			DataSet=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			
			for (int i=0; i<9; i++)
			{
				ADU100uV[i]=(short) ((Stream.read()& 0xFF)|(Stream.read()<<8));
			}
			
		}
	}
	
	
	public static final int DF_MaxSatNumber=32;
	public static final int DF_MaxSatChannel=42;
	public static final byte CT_DISABLE=-2;		// Der Kanal ist Primär deaktiviert und wird nicht ausgewertet
	
	public TMasterState getMasterState()
	{
		return masterState;
	}

	protected void notifyListener ()
	{
		if (listener != null)
			listener.masterDSCupdated();
	}

	/**
	 * Needs at least 20 bytes, with byte 1 holding the device type. A read failure is reported as
	 * false, not thrown.
	 */
	public boolean Set_DEV_DSCR(TDSC_Device SatDevice, byte[] Buffer, int nsize)
	{
		if ((Buffer.length>19) 
				&& (Buffer[1]==Descriptor.DSCTYP_DEVICE))
		{
			ByteArrayInputStream in = new ByteArrayInputStream(Buffer);
    	    try
    	    {
				SatDevice.LoadFromStream(in);
				return true;
    	    }
    	    catch(IOException e)
    	    {
    	    	// Fehler! Continue unten
    	    }
		}
		return false;
	}
	
	public boolean Set_SAT_DSCR (byte[] buffer, byte Slave)
	{		
		// Only slave addresses 0 to 31 are accepted.
		if ((Slave<0) || (Slave>=DF_MaxSatNumber)) return false;
		TDSC_Device SatDevice=new TDSC_Device();
		if (Set_DEV_DSCR(SatDevice, buffer, buffer.length))
		{
			FSAT_Device[Slave]=SatDevice;
			byte iChnl=0;
			// The device descriptor fills the first 20 bytes, and channel descriptors follow in
			// 20-byte blocks. For a buffer of 80 bytes, nsize starts at 60, so blocks start at
			// offsets 20, 40 and 60.
			int nsize=buffer.length-20;
			int pBuff=20;
			// A fresh array replaces any channels stored earlier for this slave, although their
			// entries remain in satChannels.
			oDSC_SatChannel[Slave]=new TSatChannelDescriptor[DF_MaxSatChannel];
			// The loop stops when the bytes run out, when the device's channel count is reached,
			// or when all 42 slots are filled.
			while ((nsize>0) && (iChnl<FSAT_Device[Slave].bNumChannels) && (iChnl<DF_MaxSatChannel)) 
			{
		        // ByteArrayInputStream limits the block to the end of the buffer, so a short last
		        // block yields fewer than 20 bytes.
		        ByteArrayInputStream in = new ByteArrayInputStream(buffer, pBuff, 20);
		        TSatChannelDescriptor d = new TSatChannelDescriptor();
		        try {
					d.LoadFromStream(in);
				} catch (IOException e) {
					return false;
				}
				oDSC_SatChannel[Slave][iChnl]=d;
		        // Hashtable.put replaces any earlier descriptor with the same channel number.
		        satChannels.put(d.getChannelNr(), d);
		        
	    	    iChnl++;
	    	    nsize-=20;
	    	    pBuff+=20;
			}

			// The master gets an extra channel in the first slot after its parsed channels, built
			// from fixed values instead of received data.
			if ((Slave==TrcHL5Cmd.Master0) && (iChnl<DF_MaxSatChannel)) 
			{
				TSatChannelDescriptor battery = new TSatChannelDescriptor();
				battery.bADCPort=(byte) 0x80;
				battery.bKennung=15;
				battery.bOffset=0;
				battery.fGain=1000.0f;
				battery.bSignalKind=TKSignalKindUnits.sk_POWER;
				// 1f/10, that is 0.1.
				battery.fSampleRate=1f/10;
				battery.iSetupIndex=0;
				battery.sChannelLabel="BATTV".getBytes();
				
				oDSC_SatChannel[Slave][iChnl]=battery;
				satChannels.put(battery.getChannelNr(), battery);
			}
			return true;
		}
		return false;
	}

	private void loadSatChannelDescriptor(InputStream stream, int slave)
	{
		TSatChannelDescriptor d=new TSatChannelDescriptor();
		try {
			d.LoadFromStream(stream);
			// deaktivierte oder unvollständige Kanäle ignorieren
			if ((d.iSetupIndex==CT_DISABLE)
					|| (d.fSampleRate==0) 
					|| (d.fGain==0))
				return;
			satChannels.put(d.getChannelNr(), d);

			if (oDSC_SatChannel[slave]==null)		// noch kein einziger Channel Descriptor für diesen Slave empfangen
			{
				oDSC_SatChannel[slave]=new TSatChannelDescriptor[DF_MaxSatChannel];
			}
			// Stores d in the first free slot unless an equal descriptor is found first. If all 42
			// slots are taken, d ends up only in satChannels.
			for (int i=0; i<DF_MaxSatChannel; i++)
			{
				TSatChannelDescriptor o=oDSC_SatChannel[slave][i];
				if (o==null)
				{
					oDSC_SatChannel[slave][i]=d;
					return;
				}
				if (o.equals(d)) return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean setMasterInfoDSC(byte[] frame)
	{
		// frame[2] is the type and frame[3] the index. Parsing starts at offset 1, so frame[1] is
		// read as the size byte by the three header reads in LoadFromStream.
		if (frame[2]!=Descriptor.DSCTYP_MASTER_INFO) return false;
		boolean success=false;
		try {
			switch (frame[3])
			{
            	case 0:
            		// The field is replaced before loading, so after an IOException it holds a
            		// partly loaded block while the method returns false.
            		info00=new TDSC_MASTER_INFO_00();
            		info00.LoadFromStream(new ByteArrayInputStream(frame, 1, frame.length-1));
            		success=true;
            		break;
            	case 1:
            		info01=new TDSC_MASTER_INFO_01();
            		info01.LoadFromStream(new ByteArrayInputStream(frame, 1, frame.length-1));
            		success=true;
            		break;
			}
		} catch (IOException e)
		{
		}
		return success;
	}
	
	
	public int getSatState(byte SatAddr)
	{
		// An address outside the state array gives 0. Otherwise the byte is masked to 0 to 255.
		if ((SatAddr<0) || (SatAddr>=masterState.arSAT_State.length)) return 0;
		return masterState.arSAT_State[SatAddr]&0xFF;
	}

	/**
	 * Liefert immer true für den Master selbst, sonst true wenn sich der Satellit gemeldet hat (MSK_Hello).
	 */
	public boolean getSlaveExists(byte SlaveAddr)
	{
		return ((SlaveAddr==TrcHL5Cmd.Master0)||((getSatState(SlaveAddr)&SatStatus.MSK_Hello)!=0));		
	}
	
	public void Decode_DSC(InputStream stream, byte SlaveAddr)
	{
		// Addresses outside 0 to 31 are ignored, and read errors are swallowed.
		if ((SlaveAddr<0) || (SlaveAddr>=DF_MaxSatNumber)) return;
		try {
			byte DSCsize=(byte) stream.read();
			byte DSCtype=(byte) stream.read();
			byte DSCidx=(byte) stream.read();
			
			byte[] buf;
			switch (DSCtype)
			{
				case Descriptor.DSCTYP_DEVICE:
					// ByteArrayInputStream's mark defaults to the start offset it was built with,
					// so reset rewinds to the descriptor's first byte. The buffer handed on
					// therefore includes the header that Set_DEV_DSCR checks.
					stream.reset();
					buf = new byte[stream.available()];
					stream.read(buf);
					Set_SAT_DSCR(buf, SlaveAddr);
					break;
				case Descriptor.DSCTYP_STRING:
					// The size counts the 3-byte header, so a size of 8 leaves 5 text bytes. The
					// index must lie in 0 to 41.
					if (((DSCsize&0xFF)<3) || (DSCidx<0) || (DSCidx>=DF_MaxSatChannel)) break;
					buf = new byte[(DSCsize&0xFF)-3];
					stream.read(buf);
					if (FSAT_Strings[SlaveAddr]==null) FSAT_Strings[SlaveAddr]=new String[DF_MaxSatChannel];
					// Decoded with the platform's default charset.
					FSAT_Strings[SlaveAddr][DSCidx]=new String(buf);
					break;
				case Descriptor.DSCTYP_CHANNEL:
					// The channel descriptor is read with its three header bytes already consumed.
					loadSatChannelDescriptor(stream, SlaveAddr);
					break;
			}
		} catch (IOException e)
	    {
		}
	}
	
	public void Decode_MultiDSC(byte[] data, byte SlaveAddr)
	{
		// Each descriptor starts with a length byte that counts itself, so idx jumps by that
		// length. Parsing stops when fewer than 3 bytes remain. For example, lengths 5 and 4
		// followed by 0xFF give descriptors at 0 and 5, and parsing ends at 9.
		for (int idx=0; idx<(data.length-2); 
				idx+=(data[idx]&0xFF))
		{
			int len=data[idx]&0xFF;
			// A length of 0xFF or 0 ends the list, and 0 also keeps idx from never advancing.
			if (len==0xFF) break;
			if (len==0) break;
			ByteArrayInputStream stream = new ByteArrayInputStream(data, idx, data[idx]&0xFF);
			Decode_DSC(stream, SlaveAddr);
		}
	}
	
	public void setKennung(byte[] frame)
	{
		// Takes bytes 3 to 10 as the name, decoded with the default charset.
		masterName=new String(frame, 3, 8);
	}

	public String getLCDLine1()
	{
		return new String(masterState.DMS_LCD1);
	}

	public String getLCDLine2()
	{
		return new String(masterState.DMS_LCD2);
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}
	
	public void setStatusMsg(String statusMsg)
	{
		this.statusMsg = statusMsg;
		notifyListener();
	}
	
	public MasterDSCchangedListener getListener() {
		return listener;
	}

	public void setListener(MasterDSCchangedListener listener) {
		this.listener = listener;
	}

	public TDSC_Device getSatDSC(int satNum)
	{
		return FSAT_Device[satNum];
	}
	
	public TSatChannelDescriptor[] getSatChannelDescriptors(int Slave)
	{
		int numDesc=0;
		TSatChannelDescriptor[] orig=oDSC_SatChannel[Slave];
		if (orig==null) return new TSatChannelDescriptor[0]; // no channel descriptor yet
		// Counting the non-null slots and copying that many from index 0 works because both fill
		// paths store channels from slot 0 without gaps.
		for (int i=0; i<orig.length; i++)
		{
			if (orig[i]!=null) numDesc++;
		}
		TSatChannelDescriptor[] dest=new TSatChannelDescriptor[numDesc];
		System.arraycopy(orig, 0, dest, 0, numDesc);
		return dest;
	}
	
	public TOnlineDataBuffer getOnlineBuffer()
	{
		return onlineBuffer;
	}
	
	public void setOnlineBuffer(TOnlineDataBuffer newBuf)
	{
		TOnlineDataBuffer oldB=onlineBuffer;
		onlineBuffer=newBuf;
		// The old buffer is killed only after the new one is in place.
		oldB.Kill();
	}

	public String getMasterName()
	{
		return masterName;
	}

	public boolean isMasterBusy()
	{
		return masterState.isMasterBusy();
	}
	
	public void setLCDstate(InputStream stream)
		throws IOException
	{
		masterState.LoadFromStream(stream);
		notifyListener();
	}

	public TSatChannelDescriptor[] getAllSatChannels()
	{
		// Holds one descriptor per channel number, in the Hashtable's enumeration order, which has
		// no defined sort.
		TSatChannelDescriptor[] dscs=new TSatChannelDescriptor[satChannels.size()];
		int i=0;
		for (Enumeration e=satChannels.elements(); e.hasMoreElements();)
		{
			dscs[i++]=(TSatChannelDescriptor) e.nextElement();
		}
		return dscs;
	}
	
	public TSatChannelDescriptor getSatChannelDescriptor(Integer num)
	{
		return satChannels.get(num);
	}

	public TSatChannelDescriptor[] getOneSatChannels(int satNum)
	{
		return oDSC_SatChannel[satNum];
	}

	public void Kill()
	{
		onlineBuffer.Kill();
	}
	
	public String[] getSatStrings (int satNum)
	{
		return FSAT_Strings[satNum];
	}

	public int getNumDataSets() {
		// info01 is set only once a master info frame with index 1 has been parsed.
		return info01.DataSet;
	}

	/**
	 * A row stays null until the first channel descriptor for that slave arrives.
	 */
	TSatChannelDescriptor[][] oDSC_SatChannel=new TSatChannelDescriptor[DF_MaxSatNumber][];
	TDSC_Device[] FSAT_Device=new TDSC_Device[DF_MaxSatNumber];
	/**
	 * A row is created when the first string descriptor for that slave is stored.
	 */
	String[][] FSAT_Strings=new String[DF_MaxSatNumber][];
	
	TMasterState masterState=new TMasterState();
	TOnlineDataBuffer onlineBuffer=new TOnlineDataBuffer();
	Hashtable<Integer, TSatChannelDescriptor> satChannels=new Hashtable<Integer, TSatChannelDescriptor>();
	
	TDSC_MASTER_INFO_00 info00;
	TDSC_MASTER_INFO_01 info01;
	
	String masterName;
	private String statusMsg;
	
	private MasterDSCchangedListener listener;	
}
