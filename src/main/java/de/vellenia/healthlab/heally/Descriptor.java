package de.vellenia.healthlab.heally;

/**
 * Konstanten fuer Descriptoren und Umwandlung empfangener Frames in Klartext
 */
public class Descriptor {

	/**
	 * Descriptor znm ZuGreifen auf Devices
	 */
	public static final byte DEVICE_DESCRIPTOR_TYPE = 16;
	
	/**
	 * Descriptor znm Zugreifen auf Parameter
	 */
	public static final byte PARAM_DESCRIPTOR_TYPE = 6;

	/**
	 * Satelliten-Typ
	 */
	public static final byte DEVCLASS_SAT = 0;
	/**
	 * Sensor-Typ
	 */
	public static final byte DEVCLASS_SENSOR = 1;
	/**
	 * Master-Typ
	 */
	public static final byte DEVCLASS_MASTER = 16;
	/**
	 * Boot-Device
	 */
	public static final byte DEVCLASS_BOOT = 50;

	/**
	 * String-Descriptor-Typ
	 */
	public static final byte DSCTYP_STRING = 4;

	/**
	 * Device-Descriptor-Typ
	 */
	public static final byte DSCTYP_DEVICE = (byte) 0x10;

	/**
	 * Daten-Descriptor-Typ (r/w)
	 */
	public static final byte DSCTYP_SETTINGS = (byte) 0x51;

	/**
	 * CT2/Sensor Descriptor
	 */
	public static final byte DSCTYP_CT2_SENSOR = (byte) 0x30;

	/**
	 * TST250 Descriptor
	 */
	public static final byte DSCTYP_TST250 = (byte) 0x2F;

	/**
	 * Device-State-Descriptor
	 */
	public static final byte DSCTYP_DEVICESTATE = (byte) 0x15;

	/**
	 * Master-Info-Descriptor
	 */
	public static final byte DSCTYP_MASTER_INFO = (byte) 0x28;
	/**
	 * String-Tabelle
	 */
	public static final byte DSCTYP_STRINGTABLE = (byte) 5;
	/**
	 * Interface-Descriptor
	 */
	public static final byte DSCTYP_INTERFACE = (byte) 0x29;
	/**
	 * Impedanz-Descriptor-Typ
	 */
	public static final byte DSCTYP_IMPEDANCE = (byte) 14;
	/**
	 * Datetime-Descriptor-Typ
	 */
	public static final byte DSCTYP_DATETIME = (byte) 29;
	/**
	 * Str2Device-Descriptor-Typ
	 */
	public static final byte DSCTYP_STR2DEVICE = (byte) 30;
	/**
	 * Gasmeter-Descriptor-Typ
	 */
	public static final byte DSCTYP_GASmeter = (byte) 43;
	/**
	 * Boot-Flash-Typ
	 */
	public static final byte DSCTYP_BOOTFLASH = (byte) 11;
	/**
	 * Boot-Loader-Typ
	 */
	public static final byte DSCTYP_BOOTLOADER = (byte) 17;
	/**
	 * Boot-Param-Typ
	 */
	public static final byte DSCTYP_BOOTSD_PARAM = (byte) 26;
	/**
	 * Boot-Shadow-Typ
	 */
	public static final byte DSCTYP_BOOTSHADOW = (byte) 18;
	/**
	 * Brigde_state-Typ
	 */
	public static final byte DSCTYP_BRIDGE_STATE = (byte) 22;
	/**
	 * Alle Indizes anfordern
	 */
	public static final byte DSCREQ_ALLINDEX = (byte) 0xFF;
	/**
	 * Channel-Info-Descriptor
	 */
	public static final byte DSCTYP_CHANNEL = (byte) 23;
	/**
	 * Format f. LCD-Darstellung innerhalb des Programms
	 */
	public static final byte DSCTYP_LCDFormat = (byte) 7;
	/**
	 * Tableninfo fuer LCD-Darstellung innerhalb des Programms
	 */
	public static final byte DSCTYP_LCDTableType = (byte) 8;
	/**
	 * Reservierte Set-Parameter (run-Parameter)
	 */
	public static final byte DSCTYP_SETPARAMS = (byte) 10;

	/**
	 * Memory-Block 16 Bit Einträge
	 */
	public static final byte DSCTYP_MEM_BLOCK16 = (byte) 69;

	/**
	 * Memory-Block CPU-Memory
	 */
	public static final byte DSCTYP_CPUMEM = 70;

	/**
	 * Memory-Block MMC-Inithalt
	 */
	public static final byte DSCTYP_MMCSECTOR = 71;
	/**
	 * Setpoint-Descriptor für Set-Master-Online
	 */
	public static final byte DSCTYP_SET_ONLINE_MASK = (byte) 0x27;
	/**
	 * Firmware-Descriptor
	 */
	public static final byte DSCTYP_FIRMWARE = 19;
	/**
	 * Descriptor type code; the value and its use come from the device protocol, as for the other
	 * DSCTYP constants.
	 */
	public static final byte DSCTYP_MMC_INFO = (byte) 0x14;
	/**
	 * Descriptor type code; plain decimal here, while several neighbours are given in hex.
	 */
	public static final byte DSCTYP_SCP_CONFIG = 27;

	/**
	 * Wandelt Byte-Array in String (ab Byte 4, ohne fuehrende/folgende
	 * Leerzeichen)
	 * 
	 * @param dsc
	 * @return Klartext
	 */
	public static String dsc2string(byte[] dsc) {

		// Skips a 4-byte header and trims whitespace; the platform default charset decodes the
		// bytes. An array shorter than 4 bytes makes the length negative and the String
		// constructor throws.
		return new String(dsc, 4, dsc.length - 4).trim();
	}

}
