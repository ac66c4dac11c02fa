package de.vellenia.healthlab.heally.intf;

/** Interface to get Commanddata received from the connected master */
public interface MasterCmdData {
	/** get the last received ComandByte of the frame */
	byte getCMDByte();

	/** Get the bytes of the received DataFrame */
	byte[] getCMDData();
}
