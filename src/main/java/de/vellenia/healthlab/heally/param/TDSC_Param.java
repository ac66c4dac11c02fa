package de.vellenia.healthlab.heally.param;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DSC Parameterbeschreibungen für eine Mess- oder Stimulationsart. (In Java Klasse verschmolzen mit dem Labelobjekt)
 * Informationen über einen einzelnen Parameter aus der ByteFrame
 */
public class TDSC_Param {

	/** Die Länge des DSC Parameters in Bytes */
	byte bLength;

	/** Der Typ des Parameters, das Erste Byte eines Deskriptor */
	byte bDescriptor_Type;

	/** Der interne Parameterzähler, eindeutige ID der Parameters */
	byte bParIndex;

	/** Art des Parameters */
	byte bPar_Kind;

	/**
	 * Flag um die Art der Information zu entschlüsseln.(bit0:1=Werte sind als HEX-String zu interpretieren)
	 */
	byte bPar_Flags;

	/** Byte welches die Wertedarstellung nach dem Komma beeinflusst */
	byte bPar_Caliber;

	/** Parameter Min als FLOAT */
	float fPar_min;

	/** die Bytedaten von Min (Byte0-3), Max (Byte4-7) und Wert (Byte8-11), oder als Text interpretiert */
	byte[] fpar_Buf;

	/** Der obere Grenzwert für den Parameter */
	float fPar_Max;

	/** Aktueller Wert des Parameters */
	float fPar_Val;

	/** Die Anzahl der gesetzten Zeichen beschreibt die Länge von ptrLabel. */
	byte bNameLen;

	/** Die Zeichen des Labels, LF Zeichen trennt die Zeilen */
	String ptrLabel = "";

	/** Kennungen für Parameterarten */
	public static final byte PDSC_TESTING = (byte) 0x10;
	public static final byte PDSC_CALIBER = (byte) 0x80;
	public static final byte PDSC_MANUFACTOR = (byte) 0x20;
	public static final byte PDSC_CHANNEL = (byte) 0x40;
	static final int LF = 10; // LineFeed Code

	/** Mögliche Typen für Parameter-Wert Beschreibung: (bPar_Flags) */
	public static final byte DSCFLAG_NONE = (byte) 0x00; // Werte als Zahlen nach bCaliber
	public static final byte DSCFLAG_HEXSTR = (byte) 0x01; // Werte als HEX-String
	public static final byte DSCFLAG_String = (byte) 0x02; // Werte als String-Bytes zur Darstellung
	public static final byte DSCFLAG_NOTNUMBER = (byte) 0x0F; // Werte als Texte, HEX-String oder String
	public static final byte DSCFLAG_CheckBox = (byte) (1 << 5);
	public static final byte DSCFLAG_RadioGroup = (byte) (1 << 4);
	public static final byte DSCFLAG_ComboBox = (byte) (1 << 7);

	/*
	 * Der Byte-buffer des Parameter: 1 Byte Length, 1 Byte Descriptor Type, 1 Byte ParIndex, 1 Byte Kind, 1 Byte
	 * Flags, 1 Byte Caliber, 12 Byte min/max/wert als float (je 4 Byte), 1 Byte Namenslänge, danach der Name
	 */
	public void LoadFromStream(InputStream Stream) throws IOException {
		// Each read returns one byte; the cast keeps only the low 8 bits, so end of stream (-1)
		// becomes 0xFF.
		bLength = (byte) Stream.read();
		bDescriptor_Type = (byte) Stream.read();
		bParIndex = (byte) Stream.read();
		bPar_Kind = (byte) Stream.read();
		bPar_Flags = (byte) Stream.read();
		bPar_Caliber = (byte) Stream.read();
		fpar_Buf = new byte[12];
		// Always fills a fresh 12-byte buffer; when fewer bytes are available the rest stays zero.
		Stream.read(fpar_Buf);
		// Werte liegen als Little-Endian Floats vor
		if (!dscFlag_notnumbers()) {
			// Little-endian: bytes 00 00 80 3F read as the float 1.0.
			ByteBuffer b = ByteBuffer.wrap(fpar_Buf).order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) b).position(0);
			fPar_min = b.getFloat();
			fPar_Max = b.getFloat();
			fPar_Val = b.getFloat();
		}

		bNameLen = (byte) Stream.read();
		// Masking turns the signed byte into 0..255, so a length byte of 0xC8 gives 200 instead of
		// -56.
		int len = bNameLen & 0xFF;
		// With a zero length ptrLabel stays empty.
		if (len > 0) {
			byte[] temp = new byte[len];
			Stream.read(temp);
			ptrLabel = new String(temp, "ASCII");
		}
	}

	public boolean dscFlag_notnumbers() {
		// The low bits tell the kind; flags such as a CheckBox bit may come with it.
		int kind = bPar_Flags & DSCFLAG_NOTNUMBER;
		return kind == DSCFLAG_HEXSTR || kind == DSCFLAG_String;
	}

	public byte getbLength() {
		return bLength;
	}

	public byte getbDescriptor_Type() {
		return bDescriptor_Type;
	}

	public byte getbParIndex() {
		return bParIndex;
	}

	public byte getbPar_Kind() {
		return bPar_Kind;
	}

	public byte getbPar_Flags() {
		return bPar_Flags;
	}

	public byte getbPar_Caliber() {
		return bPar_Caliber;
	}

	public float getfPar_min() {
		return fPar_min;
	}

	public byte[] getfPar_Buf() {
		return fpar_Buf;
	}

	public float getfPar_Max() {
		return fPar_Max;
	}

	public float getfPar_Val() {
		return fPar_Val;
	}

	public byte getbNameLen() {
		return bNameLen;
	}

	public String getPtrLabel() {
		return ptrLabel;
	}

	public String getParamTitle() {
		// The title is the label up to the first line feed, e.g. "Freq\nHz" gives "Freq".
		int pos = ptrLabel.indexOf(LF);
		if (pos == -1)
			return ptrLabel;
		else
			// Bis zur Fundstelle zurückgeben (ohne die Fundstelle des Trenners)
			return (String) ptrLabel.subSequence(0, pos);
	}

	public String[] getSplitLFLabel() {
		return ptrLabel.split("\n");
	}
}
