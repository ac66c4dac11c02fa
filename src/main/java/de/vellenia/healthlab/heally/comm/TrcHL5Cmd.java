package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.Descriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
   Protocol objects, Trace/Channel commands.
*/
public class TrcHL5Cmd {

		// trc constants .....................................................

	public static final int
				DEF_SENSOR_DSC_ADDR    = 5120 ,
				MMComBlockLength = 128 ;

	/**
	 * Master0 and NoSensor are both 0; every layout branch below compares ASlave against Master0
	 * and cSensorAddr or Sensor against NoSensor.
	 */
	public static final byte
                DEF_EXPERT_KEY         = -29 ,
                NoSensor         =    0 ,
                //..........................
                Master0          =    0 ,
                Slave1           =    1 ,
                LastSlaveAddr    =   28 ,
                //..........................
				SLC_FLAG_UNSCALED = 0x40 ,
                SLC_FLAG_EXPERT   = 0x02 ,
                //..........................
                SSB_MASTER_ADDR     = 0 ,
                SSB_MIN_SLAVE_ADDR  = 1 ,
                SSB_MAX_SLAVE_ADDR  = 28 ,
                SSB_MAX_SENSOR_ADDR = 28 ,
                SSB_BROADCAST_ADDR  = 31 ,
                SSB_HOST_ADDR       = 30 ,
                //..........................
                SSB_FROM_SENSOR  =  30 ,
                SSB_TO_SENSOR    =  22 ,
                SSB_SENSOR_REQ   =  14 ,
                //..........................
				SSB_REQ_DSC      =   8 ,
				SSB_REQ_PHYS     =   9 ,
				SSB_SET_DSC      =  16 ,
				SSB_SET_PHYS     =  17 ,
				SSB_TELNET       =  18 ,
				SSB_SET_PARAM    =  19 ,
				SSB_ONLINE_ID    =  49 ,
				SSB_ONLINE_16BIT =  50 ,
				SSB_ONLINE_ASC   =  69 ,
				SSB_SLAVE_DSC    =  24 ,
				SSB_GET_PHYS     =  25 ,
				SSB_MSGFRAME     =  26 ,
                SSB_ASC_MSG38    =  56 ,
                SSB_SENSOR_CTRL    = 6 ,
				SSB_SLAVECTRL    =   2 ,
                //..........................
				REQUEST_FRAME          = 0x40 ,
                //..........................
				RECTYPE_WEATHER        = 0x30 ,
                RECTYPE_GPS            = 0x47 ;

	// physikalische Speichertypen
	public static final byte
				PHYSTYP_SFR       = (byte) 0xF0 ,
				PHYSTYP_XRAM      = (byte) 0xF1 ,
				PHYSTYP_IDATA     = (byte) 0xF2 ,
				PHYSTYP_SCP       = (byte) 0xF4 ,
				PHYSTYP_CFLASH    = (byte) 0xF6 ,
				PHYSTYP_DFLASH    = (byte) 0x80 ,
				PHYS_SCP_ERASE    = (byte) 0xC4 ,
				PHYS_CFLASH_ERASE = (byte) 0xC6 ,
				PHYS_DFLASH_ERASE = (byte) 0xC8 ;

	public static final byte
				FECD_SLICE_BREAK = 0x00 ,
				FECD_SLICE_HDR   = 0x03 ,
				FECD_SLICE_D     = 0x04 ,
				FECD_SLICE_FOOT  = 0x05 ;

    public static final byte TOKEN_ACK      = (byte) 0xC0;

	public static final byte TOKEN_NODATA   = (byte) 0x80;

	public static final byte TOKEN_SOF      =  0x00;

	public static final byte TOKEN_BROADCAST=  0x1F;



		// internal data fields ..............................................

	public byte HCmd; //Auftragsbefehl
	/**
	 * Chooses the payload layout: Master0 means no routing header, and any other value is written
	 * as the first byte of the header.
	 */
	public byte ASlave; // Master, oder Slave-Nummer fuer den Auftrag (!)
	/**
	 * NoSensor (0) addresses the slave itself; any other value inserts the two sensor-routing
	 * bytes, so physical fields start at offset 6 instead of 4 and DSC fields at 5 instead of 3.
	 */
	public byte cSensorAddr;

	/**
	 * Set by DefReq_Physical to the request address and by DefReq_Logical to the sign-extended DSC
	 * index, so a byte index 0x80 is stored as -128.
	 */
	public int HIndex; //DSC-Index, Physikalische-Adresse
	/**
	 * Holds the requested size; req_phys_size returns it directly for CmdBKReadMMCFile, whose
	 * payload carries no size field.
	 */
	public int HSize; //Size fuer Physikalische-Adresse


    public byte[] TX_data; //Sendedaten
	public byte[] RX_data; //Empfangsdaten

	/**
	 * THCC_LineStatus is an inner, non-static class, so each command object owns its own status
	 * instance, which starts at hcc_CLR (0).
	 */
	public THCC_LineStatus ResultStatus = new THCC_LineStatus();



	// procedures ........................................................

	public static void inttobytes ( int I , byte[] B , int bpos ){
		B[bpos++]   = (byte) (0xff & (I));
		B[bpos++] = (byte) (0xff & (I>>8));
		B[bpos++] = (byte) (0xff & (I>>16));
		B[bpos] =   (byte) (0xFF & (I>>24));
	}

	public static int bytestoint( byte[] B , int bpos ){
		// Reverses inttobytes. Masking each byte with 0xff stops sign extension, which would
		// otherwise turn a byte -1 into 0xFFFFFFFF and wipe out the higher bytes in the OR.
		return (B[bpos] & 0xff) | (B[bpos+1] & 0xff)<<8 |  (B[bpos+2] & 0xff)<<16 | (B[bpos+3] & 0xff)<<24;
	}


	//stellt physikalischen Daten-Zu-|Abfordern an die Kommunikationsklasse
	public void DefReq_Physical(byte Slave, byte PhysType,  int ReqAddr, int ReqSize, byte Sensor) {
		// The physical-request code stays for slave and sensor targets; the master branch replaces
		// it with HCC_GetPhysical.
		HCmd = THCC_Cmd.cmt_HL5_Phys_Request;
		ASlave = Slave;
		cSensorAddr = Sensor;
		RX_data = null;

		// Master layout is 9 bytes: type at 0, address at 1..4, size at 5..8; Modify_PhysAddr and
		// req_phys_addr/size use these same offsets.
		if (ASlave == Master0) {
			TX_data= new byte[9];
			TX_data[0] = PhysType;
			inttobytes(ReqAddr, TX_data, 1);
			inttobytes(ReqSize, TX_data, 5);
			HCmd = THCC_Cmd.HCC_GetPhysical;
		} else if (cSensorAddr == NoSensor) {
			TX_data= new byte[12];
			TX_data[0]=Slave;
			TX_data[1]=SSB_HOST_ADDR;  //Von Host-Adresse
			TX_data[2]=SSB_REQ_PHYS;
			TX_data[3]=PhysType;
			inttobytes(ReqAddr, TX_data, 4);
			inttobytes(ReqSize, TX_data, 8);
		} else {
			TX_data= new byte[14];
			TX_data[0]=Slave;
			TX_data[1]=SSB_HOST_ADDR;  //von Host-Adresse
			TX_data[2]=SSB_TO_SENSOR;
			TX_data[3]=Sensor;
			TX_data[4]=SSB_REQ_PHYS;
			TX_data[5]=PhysType;

			inttobytes(ReqAddr, TX_data, 6);
			inttobytes(ReqSize, TX_data, 10);
		}
		HIndex = ReqAddr;
        HSize  = ReqSize;
	}

	// leitet Anforderung von HL5- DSC's an die Kommunikationsklasse (Anfordern-Befehl )
	public void DefReq_Logical(byte Slave, byte DscType, byte DSC_Index, byte Sensor ) {
		HCmd = THCC_Cmd.cmt_HL5_Log_Request;
		ASlave = Slave;
		cSensorAddr = Sensor;
		// The byte index widens to int with its sign kept.
		HIndex = DSC_Index;
		RX_data = null;

		// Master payload is [0xFF, type, index]. req_dsc_typ reads offset 1 and req_dsc_index
		// reads offset 2, and Modify_DSC rebuilds the same three bytes.
		if (ASlave == Master0) {
			TX_data= new byte[3];
			TX_data[0]=-1; //reserviert für Setup 0xff
			TX_data[1]=DscType;
			TX_data[2]=DSC_Index;
		} else if (Sensor == NoSensor) {
			TX_data= new byte[5];
			TX_data[0]= Slave;
			TX_data[1]=SSB_HOST_ADDR;  //von Host-Adresse
			TX_data[2]=SSB_REQ_DSC;
			TX_data[3]=DscType;
			TX_data[4]=DSC_Index;
		} else {
			TX_data= new byte[7];
			TX_data[0]=Slave;
			TX_data[1]=SSB_HOST_ADDR;  //von Host-Adresse
			TX_data[2]=SSB_TO_SENSOR;
			TX_data[3]=Sensor;
			TX_data[4]=SSB_REQ_DSC;
			TX_data[5]=DscType;
			TX_data[6]=DSC_Index;
		}
	}

	// leitet Schreibanforderung einer physikalische Adresse an die Kommunikationsklasse (Einschreiben-Befehl)
	public void Def_Phys_Write(byte Slave, byte PhysType,  int Addr, byte[] content, byte Sensor) {
		// Unlike the request builders, this leaves RX_data, HIndex and HSize untouched.
		HCmd = THCC_Cmd.cmt_HL5_Phys_Write;
		ASlave = Slave;
		cSensorAddr = Sensor;

		// Content follows the 4-byte address at offset 5 with no size field, e.g. 3 content bytes
		// give an 8-byte payload.
		if (ASlave == Master0) {
			TX_data= new byte[content.length+5];
			TX_data[0] = PhysType;
			inttobytes(Addr, TX_data, 1);
			for (int i=0;i<content.length;i++)
				 TX_data[i+5] = content[i];

		} else if (cSensorAddr == NoSensor) {
			// Slave layout puts content at offset 8 after header, type and address, matching
			// Modify_PhysicalBlock's offsets.
			TX_data= new byte[content.length+8];
			TX_data[0]=Slave;
			TX_data[1]=SSB_HOST_ADDR;  //von Host-Adresse
			TX_data[2]=SSB_SET_PHYS;
			TX_data[3]=PhysType;
			inttobytes(Addr, TX_data, 4);
			for (int i=0;i<content.length;i++)
				  TX_data[i+8]=content[i];
		} else {
			// Sensor layout puts content at offset 10, two bytes later than the slave layout.
			TX_data= new byte[content.length+10];
			TX_data[0]=Slave;
			TX_data[1]=SSB_HOST_ADDR;  //von Host-Adresse
			TX_data[2]=SSB_TO_SENSOR;
			TX_data[3]=Sensor;
			TX_data[4]=SSB_SET_PHYS;
			TX_data[5]=PhysType;
			inttobytes(Addr, TX_data,6);

			for (int i=0;i<content.length;i++)
				  TX_data[i+10]=content[i];
		}
	}


	// leitet Schreibanforderung von HL5-DSC's und Parameter an die Kommunikationsklasse (Einschreiben-Befehl)
	public void Def_Log_Write(byte Slave ,byte[] aDsc, byte Sensor) {
		HCmd = THCC_Cmd.cmt_HL5_Log_Write;
		ASlave = Slave;
		cSensorAddr = Sensor;

		// OutputStream.write(byte[]) declares IOException, which is why this catch is there;
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so byte values pass through
		// unchanged.
		try {
			// Master receives the descriptor bytes alone, as a fresh array copied through the
			// stream.
			if (ASlave == Master0) {
				// --> Setup/Param-Schreiben Master
				ByteArrayOutputStream out = new ByteArrayOutputStream (aDsc.length);
				out.write(aDsc);
                TX_data= out.toByteArray();
			} else if (Sensor == NoSensor) {
				ByteArrayOutputStream out = new ByteArrayOutputStream (aDsc.length+3);
				out.write(ASlave);
				out.write(SSB_HOST_ADDR);  // von Hostadresse
				out.write(SSB_SET_DSC);
				out.write(aDsc);
                TX_data= out.toByteArray();
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream (aDsc.length+5);
				out.write(ASlave);
				out.write(SSB_HOST_ADDR);  // von Host-Adresse
				out.write(SSB_TO_SENSOR);
				out.write(Sensor);
				out.write(SSB_SET_DSC);
				out.write(aDsc);
                TX_data= out.toByteArray();
			}
		} catch (IOException e){}
	}

	/**
	 * Wraps ParamBuf in a set-parameter descriptor [DSCTYP_SETPARAMS, ParamIndex, length,
	 * ParamBuf...] and hands it to Def_Log_Write, which sets HCmd and the routing.
	 */
	public void Def_Param_Write(byte Slave,  byte ParamIndex,byte[] ParamBuf,byte Sensor) {
		ByteArrayOutputStream aDsc=new ByteArrayOutputStream();
		try {
			aDsc.write(Descriptor.DSCTYP_SETPARAMS); // HL5SetParameterDesc
			aDsc.write(ParamIndex);
			// The length counts the three descriptor header bytes, e.g. 5 parameter bytes give 8,
			// and write(int) keeps only the low 8 bits of that sum.
			aDsc.write(ParamBuf.length+3);
			aDsc.write(ParamBuf);

			byte[] temp=aDsc.toByteArray();
			aDsc.close();
			Def_Log_Write(Slave,  temp, Sensor);
		} catch (IOException e) {}
	}

	//Physikalisches-Objekt zur Steuerung und Parameter-Übertragung eines Slaves
    public void DefCtrl_Slave(byte Slave, byte slc_ctrl, int ctrl_param, byte Sensor) {
			// Unlike the other builders, this always writes a routing header, even when Slave is
			// Master0.
			HCmd = THCC_Cmd.HCC_SSB_HOST_PKT;
			ASlave = Slave;
			cSensorAddr = Sensor;

			// kbase is the offset of the subcommand: 2 directly after the header, or 4 after the
			// two sensor-routing bytes.
			int kbase = 2;
			if (Sensor != NoSensor)  kbase = 4;
			TX_data= new byte[4 + kbase];

            // Bytes 2 and 3 are written before the subcommand because, with no sensor, kbase is 2
            // and the writes below overwrite them. The result is [slave, host, SSB_SLAVECTRL,
            // flags, paramLo, paramHi] in 6 bytes, or 8 bytes with the sensor bytes kept.
            TX_data[0] = Slave;
			TX_data[1] = SSB_HOST_ADDR; //von Host-Adresse
			TX_data[2] = SSB_TO_SENSOR;
			TX_data[3] = Sensor;
			//Subkommando
			TX_data[kbase]=SSB_SLAVECTRL;
			TX_data[kbase+1] = slc_ctrl; // Steuer-Flags
			TX_data[kbase+2] = (byte) (ctrl_param & 0xff);
			// Only the low 16 bits of ctrl_param are sent, little-endian; >>8 followed by the byte
			// cast keeps bits 8..15.
			TX_data[kbase+3] = (byte) (ctrl_param >> 8); //Param
	}


	/**
	 * Payload is [stage, paramLo, paramHi], with the stage taken from MasterStage. ASlave and
	 * cSensorAddr are left as they were.
	 */
	public void Def_MasterStage(byte sgStage, short param) {
			HCmd = THCC_Cmd.HCC_SetMasterStage;
			TX_data= new byte[3];
			TX_data[0] = sgStage;
			TX_data[1] = (byte) (param & 0xff);
			TX_data[2] = (byte) (param >> 8);
   }

   /**
    * Stores the caller's array reference, so later changes to pCmdData show up in TX_data.
    */
   public void Set_MasterCmd(byte FCmd,byte[] pCmdData) {
	   TX_data=pCmdData;
	   HCmd=FCmd;
   }

   /**
    * Payload is the single 32-bit value, little-endian.
    */
   public void Set_MasterCmdPar1(byte FCmd, int par32) {
	   HCmd=FCmd;
	   TX_data= new byte[4];
	   inttobytes(par32, TX_data, 0);
   }

   /**
    * Payload is par1 in bytes 0..3 and par2 in bytes 4..7.
    */
   public void Set_MasterCmdPar2(byte FCmd, int par1, int par2) {
	   HCmd = FCmd;
	   TX_data= new byte[8];
	   inttobytes(par1, TX_data, 0);
	   inttobytes(par2, TX_data, 4);
   }


   public void Set_TXdata(byte[] sval) {  this.TX_data=sval;}

   public void Set_RXdata(byte[] sval) { this.RX_data=sval;}

   /**
    * Concatenates by building a new array on each call, with a null RX_data treated as empty. If
    * write throws (e.g. sval is null), the exception is swallowed and RX_data keeps its old value.
    */
   public void Append_RXdata(byte[] sval) {
	  try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (RX_data!=null)
				out.write(RX_data);
			out.write(sval);
            RX_data = out.toByteArray();
			out.close();

	  } catch (Exception e){}
   }

   /**
    * Appends only sval[off..off+len); an out-of-range off or len throws inside the try, leaving
    * RX_data unchanged.
    */
   public void Append_RXdata(byte[] sval, int off, int len) {
	  try {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    if (RX_data!=null)
			  out.write(RX_data);
		     out.write(sval, off, len);
		     RX_data = out.toByteArray();
		     out.close();
		} catch (Exception e){}
	}

	// aendert DSC-Typ und -Index eines bestehenden Auftrags
	public void Modify_DSC(byte DscType, byte DSC_Index) {
		// The master case allocates a fresh 3-byte payload, while the slave and sensor cases
		// overwrite offsets 3/4 or 5/6 in place. Those cases therefore need a payload already
		// built by DefReq_Logical with the same ASlave and cSensorAddr.
		if (ASlave == Master0) {
			TX_data = new byte[3];
			TX_data[0] = -1;
			TX_data[1] = DscType;
			TX_data[2] = DSC_Index;
		} else if (cSensorAddr == NoSensor) {
			TX_data[3] = DscType;
			TX_data[4] = DSC_Index;
		} else {
			TX_data[5] = DscType;
			TX_data[6] = DSC_Index;
		}
	}

	/**
	 * Overwrites address and size in place at the offsets DefReq_Physical used, so it needs a
	 * payload of that layout and length (9, 12 or 14 bytes).
	 */
	public void Modify_PhysAddr(int ReqAddr, int ReqSize) {
		if (ASlave == Master0) {
			inttobytes(ReqAddr, TX_data,1);
			inttobytes(ReqSize, TX_data,5);
		} else if (cSensorAddr == NoSensor ) {
			inttobytes(ReqAddr,TX_data,4);
			inttobytes(ReqSize,TX_data,8);
		} else {
           inttobytes(ReqAddr,TX_data,6);
		   inttobytes(ReqSize,TX_data,10);
		}
	}

	/**
	 * Allocates a new payload sized for the content and writes the address and content at the
	 * Def_Phys_Write offsets (1/5, 4/8 or 6/10).
	 */
	public void Modify_PhysicalBlock(int PhysAddr, byte[] content) {
		if (ASlave == Master0) {
			TX_data= new byte[content.length+5];
			inttobytes(PhysAddr, TX_data,1);
			for (int i=0;i<content.length;i++)
				TX_data[i+5] = content[i];
		}else if (cSensorAddr == NoSensor) {
			TX_data= new byte[content.length+8];
			inttobytes(PhysAddr, TX_data,4);
			for (int i=0;i<content.length;i++)
				 TX_data[i+8]=content[i];
		} else {
			TX_data= new byte[content.length+10];
			inttobytes(PhysAddr, TX_data,6);
			for (int i=0;i<content.length;i++)
				 TX_data[i+10]=content[i];
		}
	}



	/**
	 * Reads the address back from the offset matching the current routing, e.g. offset 4 for a
	 * slave without a sensor.
	 */
	public int req_phys_addr() {
			if (ASlave == Master0) 	return bytestoint(TX_data, 1);
			if (cSensorAddr == NoSensor) return bytestoint(TX_data, 4);
 			return bytestoint(TX_data, 6);
	}

	/**
	 * HCmd is checked first because the MMC read payload from MMCReadCmd holds no size; there the
	 * clamped HSize is the answer.
	 */
	public int req_phys_size() {
			if (HCmd == THCC_Cmd.CmdBKReadMMCFile) 	return HSize;
			if (ASlave == Master0) 	return bytestoint(TX_data, 5);
			if (cSensorAddr == NoSensor)  return bytestoint(TX_data, 8);
			return bytestoint(TX_data, 10);
	}

	/**
	 * Offset 2 holds the subcommand in slave layouts without a sensor; in sensor layouts it holds
	 * SSB_TO_SENSOR. Payloads of 2 bytes or fewer return 0.
	 */
	public byte SSB_Command() {
			if (TX_data.length > 2) return  TX_data[2];
			return 0;
	}

	/**
	 * Offset 3 holds the control flags in a DefCtrl_Slave payload without a sensor, but the sensor
	 * address when a sensor is set.
	 */
	public byte SLC_Ctrl(){
			if (TX_data.length > 3) return TX_data[3];
			return 0;
	}


	/**
	 * Returns the stored byte sign-extended, so index 0x80 comes back as -128.
	 */
	public int req_dsc_index() {
			if  (ASlave == Master0) return TX_data[2];
			if (cSensorAddr == NoSensor) 	return TX_data[4];
			return TX_data[6];
	}

	/**
	 * Reads the type from offset 1, 3 or 5, the offsets DefReq_Logical and Modify_DSC write.
	 */
	public int req_dsc_typ() {
			if  (ASlave == Master0) return TX_data[1];
			if  (cSensorAddr == NoSensor) return TX_data[3];
			return TX_data[5];
	}

	/**
	 * Integer.MAX_VALUE marks a payload too short to hold four bytes at bytpos.
	 */
	public int tx_int( int bytpos){
			if (TX_data.length >= bytpos+4) return bytestoint(TX_data, bytpos);
			return Integer.MAX_VALUE;
	}

	// Anforderung zum blockweisen Lesen einer MMC-Datei; HSize wird auf den Rest der Datei begrenzt
	public void MMCReadCmd(long filePos, long fileSize, int maxBlocks) {
			// HSize is the block budget clamped to the bytes left in the file. For example,
			// maxBlocks 4 gives 512, and filePos 1000 with fileSize 1300 leaves 300, so HSize
			// becomes 300.
			long diff = fileSize - filePos;
			HSize = maxBlocks * MMComBlockLength;
			if (diff < HSize) HSize = (int) diff;
			// Payload is [maxBlocks low byte, 0, 0xFF, 0]; RX_data is cleared so replies appended
			// later start empty.
			byte[] tx = new byte[4];
			tx[0] = (byte) maxBlocks;
			tx[2] = -1;
			TX_data = tx;
			RX_data = null;
			HCmd = THCC_Cmd.CmdBKReadMMCFile;
	}



   /**
    * Stage codes passed as sgStage to Def_MasterStage.
    */
   public class MasterStage {
		public static final byte sg_SatOff          = 0;
		public static final byte sg_SatScan         = 1;
		public static final byte sg_Measure         = 2;
		public static final byte sg_Recording       = 3;
		public static final byte sg_DataOnline      = 4;
		public static final byte sg_ApplyCtrlFlags  = 5;
		public static final byte sg_ClearSATFlags   = 6;
		public static final byte sg_StartProtocol   = 7;
		public static final byte sg_MasterReset     = 8;
		public static final byte sg_ExpertMode      = 9;
	}


   /**
    * Line status of a command, kept in ResultStatus.
    */
   public class THCC_LineStatus {
		public static final byte hcc_CLR         = 0;
		public static final byte hcc_Recvd       = 1;
		public static final byte hcc_ACK         = 2;
		public static final byte hcc_Processing  = 3;
		public static final byte hcc_Busy        = 4;
		public static final byte hcc_NAK         = 5;
		public static final byte hcc_TimeOut     = 6;
		public static final byte hcc_Abort       = 7;
		public static final byte hcc_Error       = 8;

		private byte LineStatus;

		public byte getLineStatus(){
			  return LineStatus;
		}

		public void setLineStatus(byte lineStatus){
			  // Values above hcc_Error (8) are ignored and leave the status unchanged; negative
			  // bytes pass this check.
			  if (lineStatus > hcc_Error) return;
			  LineStatus = lineStatus;
		}

		/**
		 * Counts both a plain receipt (hcc_Recvd) and an acknowledgement (hcc_ACK) as success.
		 */
		public boolean isSuccessfull(){
			   return (LineStatus==hcc_ACK || LineStatus==hcc_Recvd);
		}
	}


	/**
	 * Several codes share a value, e.g. CmdMaskOnline and CmdClearError (-48), CmdWaitReady and
	 * CmdEnable_StatusUpdate (26), CmdReadCFlash and CmdWriteScratchByte (57), and CmdReset and
	 * CmdScanRS485 (1), so a code cannot always be mapped back to one name.
	 */
	public class THCC_Cmd {

        public static final byte CmdETX = 0x03;

		public static final byte HCmt_ConfigMode460 = 12;
		public static final byte HCmt_Connect = 15;
		public static final byte HCmt_DisConnect = 16;

		public static final byte HCmx_MasterThrdCmd = 8;
		public static final byte HCmf_ThrdDeadLoop = 30;

        /**
         * Negative values are codes of 0x80 and above held in a signed byte, e.g. -125 is 0x83.
         */
        public static final byte cmt_HL5_Phys_Request = -125;
        public static final byte cmt_HL5_Log_Request = -127;
        public static final byte cmt_HL5_Phys_Write = -124;
        public static final byte cmt_HL5_Log_Write = -126;


		//Kommandos
		//------------------------------------------------------------------------

		public static final byte
					CmdNOP             =  0,
					CmdWriteSetup    =  5,
					CmdStartRecord   = 65,
					CmdStopMeasure   = 66,
					CmdStartPrepare  = 67,
					HCC_SetMasterStage     = 68,
					HCC_OnlineID     = 49,
					HCC_MsgFrame     = 47,
                    CmdDeviceDefinitions     = 76,
					CmdSlaveSoftware =  99,
					CmdMasterProgramming = 101,
					CmdDataToPC      = 91;


	//Befehlscodes fuer Auftrage zw. Kommunikationsobjekt und Steueroberflaeche
	public static final byte XCmdBKAllDescriptors      =  -23,
							  CmdBKReadMMCFile         =  -25,
							  CmdBKReadProgFlash       =  -24,

 		    CmdFlash512           =  84,//  Programmieren Master Flash
			CmdFlash16k           =  85,
			CmdSTX                =   2,
			CmdReadXRAM           =  82,
			CmdReadADU_100uV      =  83,
			CmdReadSFR            =  61,
			CmdReadIData          =  63,
			CmdReadLCD            =  60,
			CmdReadScratch        =  58,
			CmdWaitProgLevel      = -78,
			CmdGetProgLevel       = -80,
			CmdScanCOMport        =  25,
			CmdDisable_StatusUpdate = 27,
			CmdSendData           =   3,
			CmdDataFromPC         =  90,
			CmdReadOnlineBuffer   =  52,
			CmdReadData           =  62,
			CmdReadCounter2ms     =  59,
			CmdGetDataFileAddr    = 104,
			CmdReadCFlash         =  57,
			CmdSlaveProgramming   = 100,
			CmdWriteMasterName    = -56,
 			CmdRequestSATdata     =  87,
			CmdReadData2File      = -57,
			CmdReadMMCFile        = -58,
			CmdPhaseTableEntry    = 102,
			CmdTestSend2Master    = 103,
			CmdMasterReset        =  94,
			CmdInitCache          =  98,
			CmdWriteSCP128        = -55,
			CmdClearFlashMem      =  96,
			CmdReadFlash_x128     =  86,
			CmdWriteCFLas         = 110,
			CmdEraseCFLashPage    = 111,
			CmdMMCCloseFile       = -17,
			CmdMMCDefFileName     = -26,
			CmdMMCDirList         = -21,
			CmdMMCSetDir          = -22,
			CmdMMCErase           = -19,
			CmdWriteScratchByte   =  57,
			CmdOnlineChannel      =  53,
			CmdSetMasterTime      =  42;


		public static final byte
				RPY_NAK          = 0x15,
				RPY_TimeOut      = 0x14,
				RPY_Ack          =   6,
				RPY_StructureError = 7,
				RPY_Ignored      = 0x16,
				RPY_OutOfMem     = 0x17,
				RPY_DeviceBusy   = 0x18,

				CmdHMTCOnline        = -39,
				CmdJmpBootLoader     = 95,
				CmdSetHMSerialNumber = 123,

				CmdMaskOnline        = -48,
				CmdGetLastErrorCode  = -79,
				CmdSrvMasterIni      = -37,

				CmdStartDataOnline   = 78,
				CmdStopDataOnline    = 79,
				CmdHOMEOSTAT         = 70,

				CmdGetDescriptor     = 74,
				CmdMasterDescriptor  = 55,
				XXCmdGetDataSets	 = 77,
				CmdStatusDataOnline  = 29,

				CmdGetKennung        = -32,
				CmdGetSetup          = -64,
				CmdSetup2PC_B        = -65,
				CmdSetup2PC_SHORT    = -68,
				CmdSetup2Master_B    = -66,
				CmdSetup2Master_SHORT = -67,

				HCmt_StimulusConnect = 11,
				Hcmt_RequestInfos    = 18,
				Hcmt_Abort           = 17,
				HCC_SLICE_HDR        = 33,
				HCC_SLICE_D          = 34,
				HCC_SLICE_FOOT       = 35,
				Hcmt_HostMeasure     = 10,
				Hcmt_ScanRs485       = 19,

				CmdWaitReady           = 26,

				HCmt_MasterInformation = 13,
				HCmt_SatInformation  = 14,
				CmdReadEventQueue    = -28,


				CmdClearError        = -48,
				CmdGetErrorStr       = -77,


				CmdStartOnlineBuffer = 50,
				CmdPrepareOnline     = -63,
				CmdCopyAllMMCFiles   = -59,
				CmdReadDSC2PC        = 113,
				CmdFlushCOMBuffer    = 28,

				CmdWriteDSC2Master   = 112,
				HCmdWriteMemBlock    = -52,

				CmdNextPhase         =  72,
				CmdDataOnlineWait    = 80,
				CmdUni_LCDStatus     = -36,
				CmdDataOnlineGoOn    = 71,

				CmdReset             = 1,
				CmdCANTable2PC       = 107,
				CmdCANTable2Master   = 106,
				CmdMasterWord        = 88,
				CmdMasterWord4B      = 89,
				CmdMasterSetup       = 81,
				CmdBaseMenu          = 64,
				HCC_GetPhysical      = 115,
				HCC_SetPhysical      = 114,
				CmdForceOnline       = -47,
				CmdForceStopMeasure  = -46,
				CmdStopOnlineBuffer  = 51,
				CmdGetMemStatus      = 75,

				CmdStopFlashRead     = -44,

				CmdMarkerUniDirect   = -38,
				CmdWaitStopOnline    = -61,
				CmdMMCReset          = -20,
				CmdMMCOpenFile       = -18,
				CmdMMCSeekFile       = -27,
				CmdTxMMCInfo         = 54,
				CmdEnable_StatusUpdate = 26,

				Cmd_GetSPBChannel    = 92;


		public static final byte
				CmdScanRS485         = 1,
				HCC_RemoteID         = 4,
				HCC_SSB_HOST_PKT     = 44,
				HCC_SSB_SLAVE_PKT    = 45,
				CmdSetupToPC         = 56,
				CmdEraseData         = 97,
				HCC_SaveConfig       = 109,
				HCC_CONFIG_UDP       = 116,
				CmdForceDataRecord   = -45,
				CmdStopOnlineMeasure = -62,
				CmdSwitch2SatConfig  = -76;

	}

}
