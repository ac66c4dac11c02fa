/*
 * Holds one master status snapshot decoded from an LCD status frame: two 16-byte display lines,
 * memory, battery, radio, error counters, the menu code, state flags and per-slave state bytes.
 * LoadFromStream reads the fields in a fixed wire order, with 16-bit values low byte first; the
 * getters return the stored values and arrays directly.
 */
package de.vellenia.healthlab.heally.comm;

import java.io.IOException;
import java.io.InputStream;

public class TMasterState {

	public static final short TEMPMENU_MIN = 0xA0;

	byte[] DMS_LCD1;
	byte[] DMS_LCD2;

	int MemFree_100k;
	byte Batterie_proc;
	byte SatEngine;
	byte WLAN_RSSI;
	byte WLAN_FREE;
	short ui_Batterie;
	byte err_code;
	byte RS485_TX_Errors;
	byte RS485_RX_Errors;
	byte mu_menu;

	byte MSTATE;
	byte STATE_RS485;
	byte Master_Ctrl_Flags;

	/**
	 * Index 0 is never filled; LoadFromStream writes indices 1 to 27 and leaves index 28 zero.
	 */
	byte[] arSAT_State = new byte[29];
	byte[] reserve;
	byte DMS_type;
	byte DMS_size;
	byte DMS_ndx;

	byte mmc_err;

	public void LoadFromStream(InputStream Stream) throws IOException {

		DMS_LCD1 = new byte[16];
		Stream.read(DMS_LCD1);
		DMS_LCD2 = new byte[16];
		Stream.read(DMS_LCD2);

		// Low byte first: 0x34 then 0x12 gives 0x1234 (4660). If the stream ends early, read
		// returns -1, so byte fields become -1 (0xFF).
		MemFree_100k = ((Stream.read() | (Stream.read() << 8)));
		Batterie_proc = (byte) Stream.read();
		SatEngine = (byte) Stream.read();
		WLAN_RSSI = (byte) Stream.read();
		WLAN_FREE = (byte) Stream.read();

		ui_Batterie = (short) (Stream.read() | (Stream.read() << 8));
		err_code = (byte) Stream.read();
		RS485_TX_Errors = (byte) Stream.read();
		RS485_RX_Errors = (byte) Stream.read();

		mu_menu = (byte) Stream.read();
		mmc_err = (byte) Stream.read();
		MSTATE = (byte) Stream.read();
		STATE_RS485 = (byte) Stream.read();
		Master_Ctrl_Flags = (byte) Stream.read();

		reserve = new byte[4];
		Stream.read(reserve);

		Stream.read(arSAT_State, 1, 27);

	}

	public byte[] getDMS_LCD1() {
		return DMS_LCD1;
	}

	public byte[] getDMS_LCD2() {
		return DMS_LCD2;
	}

	public int getMemFree_100k() {
		return MemFree_100k;
	}

	public byte getBatterie_proc() {
		return Batterie_proc;
	}

	public byte getSatEngine() {
		return SatEngine;
	}

	public byte getWLAN_RSSI() {
		return WLAN_RSSI;
	}

	public byte getWLAN_FREE() {
		return WLAN_FREE;
	}

	public short getUi_Batterie() {
		return ui_Batterie;
	}

	public byte getErr_code() {
		return err_code;
	}

	public byte getRS485_TX_Errors() {
		return RS485_TX_Errors;
	}

	public byte getRS485_RX_Errors() {
		return RS485_RX_Errors;
	}

	public byte getMu_menu() {
		return mu_menu;
	}

	public byte getMSTATE() {
		return MSTATE;
	}

	public byte getSTATE_RS485() {
		return STATE_RS485;
	}

	public byte getMaster_Ctrl_Flags() {
		return Master_Ctrl_Flags;
	}

	public byte[] getArSAT_State() {
		return arSAT_State;
	}


	/**
	 * Bit value 4 of MSTATE.
	 */
	public boolean sbav_MESSUNG() {
		return ((MSTATE & 4) != 0);
	}

	/**
	 * Bit value 2 of MSTATE.
	 */
	public boolean sbav_Recording() {

		return ((MSTATE & 2) != 0);
	}

	/**
	 * Unsigned compare against 0xA0 (160): menu 0xA1 counts as busy, 0xA0 does not.
	 */
	public boolean isMasterBusy() {
		return (((mu_menu) & 0xFF) > TEMPMENU_MIN);
	}

}
