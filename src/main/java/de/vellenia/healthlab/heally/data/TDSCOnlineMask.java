package de.vellenia.healthlab.heally.data;

/**
 * Builds DSC byte frames. Byte 0 always holds the total frame length and byte 1 the DSC type, so
 * the length byte must be updated whenever bytes are added.
 */
public class TDSCOnlineMask {

	public static final byte DSC_typ = 0x27;
	public static final byte OnlineMask = (byte)0x80;

	private byte[] dscData;

	public byte[] getDSCBytes() {
		return dscData;
	}

	/**
	 * disableAllChannels
	 *
	 * disable all active DSC channels
	 *
	 * @return TDSCOnlineMask
	 */
	public static TDSCOnlineMask disableAllChannels (){
		TDSCOnlineMask dsc = new TDSCOnlineMask();
		// The frame is seven bytes long, and dataBytes[0] carries this length.
		int dscLen = 7;

		byte[] dataBytes = new byte[dscLen];

		dataBytes[0] = (byte)dscLen;
		dataBytes[1] = DSC_typ; // DSC Typ
		dataBytes[2] = 0x00;
		dataBytes[3] = 0x7F;
		// The OnlineMask bit in byte 4 is set here and cleared in enableAllChannels; that bit is
		// the only difference between the two fixed frames.
		dataBytes[4] = OnlineMask;
		dataBytes[5] = 0x00;
		dataBytes[6] = 0x00;

		dsc.dscData = dataBytes;

		return dsc;
	}

	/**
	 * enableAllChannels
	 *
	 * enable all active DSC channels
	 *
	 * @return TDSCOnlineMask
	 */
	public static TDSCOnlineMask enableAllChannels (){
		TDSCOnlineMask dsc = new TDSCOnlineMask();
		int dscLen = 7;

		byte[] dataBytes = new byte[dscLen];

		dataBytes[0] = (byte)dscLen;
		dataBytes[1] = DSC_typ; // DSC Typ
		dataBytes[2] = 0x00;
		dataBytes[3] = 0x7F;
		// Bytes 5 and 6 are left at zero by the array initialisation.
		dataBytes[4] = 0x00;

		dsc.dscData = dataBytes;

		return dsc;
	}

	/**
	 * disableAllAndEnable
	 *
	 * disable all DSC channels and enable the given channels
	 *
	 * @param channelsToEnable channels to enable, each followed by a zero byte
	 * @return TDSCOnlineMask
	 */
	public static TDSCOnlineMask disableAllAndEnable (byte[] channelsToEnable){
		TDSCOnlineMask dsc = new TDSCOnlineMask();
		// Each channel adds two bytes, so three channels give 7 + 6 = 13. The length is cast to a
		// byte, so more than 124 channels would wrap the length byte.
		int dscLen = 7 + (2 * channelsToEnable.length);

		dsc.dscData = new byte[dscLen];

		byte[] disable = new byte[7];
		disable[0] = (byte)dscLen;
		disable[1] = DSC_typ; // DSC Typ
		disable[2] = 0x00;
		disable[3] = 0x7F;
		disable[4] = OnlineMask;
		// Unlike disableAllChannels, byte 5 here is 0x7F rather than 0x00.
		disable[5] = 0x7F;
		disable[6] = 0x00;

		System.arraycopy(disable, 0, dsc.dscData, 0, disable.length);

		// Channel i goes to offset 7 + 2i, followed by a zero byte.
		for (int i = 0; i < channelsToEnable.length; i++) {
			dsc.dscData[7 + (i * 2)] = channelsToEnable[i];
			dsc.dscData[7 + (i * 2) + 1] = 0x00;
		}

		return dsc;
	}
}
