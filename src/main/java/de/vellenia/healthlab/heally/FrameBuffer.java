/*
 * Turns frames into bytes on an output stream and reads them back from an input stream. A frame is
 * the SOF byte, a length byte, a command byte, the data, an XOR check byte and the EOF byte. On
 * the sending side, frameStart, writeByte and frameEnde must be called in that order, because the
 * shared paritaet field is reset in frameStart and written out in frameEnde. On the receiving
 * side, the check byte is folded into the XOR, and a correct frame gives zero.
 */
package de.vellenia.healthlab.heally;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Framebuffer für Stream->Frames
 * 
 * <b>Rahmeninformation:</b>
 * <ol>
 * <li>HCC_SOF Start of Frame</li>
 * <li>Laenge (Anzahl Daten + 1)</li>
 * <li>Befehl</li>
 * <li>Data</li>
 * <li>Check Byte</li>
 * <li>HCC_EOF End of Frame</li>
 * </ol>
 */
public class FrameBuffer {

	/**
	 * The EOF byte is not part of the XOR, so only SOF through the check byte must XOR to zero.
	 */
	public static final byte HCC_SOF = (byte) 0x42,
			HCC_EOF = (byte) 0x46;

	private OutputStream output;
	private InputStream input;

	/**
	 * Running XOR of every byte sent through writeByte since the last frameStart.
	 */
	private byte paritaet;

	public static final int MIN_PKT_BYTES = 4;

	/**
	 * A one-way constructor leaves the other stream null, so only the methods for that direction
	 * can be used.
	 */
	public FrameBuffer(OutputStream output) {
		this.output = output;
		input = null;
	}

	public FrameBuffer(InputStream input) {
		output = null;
		this.input = input;
	}

	public FrameBuffer(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	public void writeByte(byte data) throws IOException {
		output.write(data);
		paritaet ^= data;

	}

	/**
	 * For example, command 0x01 with data {0x05} sends 0x42 0x02 0x01 0x05, then the check byte
	 * 0x44 (0x42^0x02^0x01^0x05), then 0x46; null data sends only the command.
	 */
	public void TransmitFrame(byte command, byte[] values) throws IOException {

		int length = 0;
		if (values != null) {
			length = values.length;
		}

		frameStart(command, (byte) length);
		for (int i = 0; i < length; i++) {
			writeByte(values[i]);
		}
		frameEnde();
	}

	public void frameStart(byte command, byte nValues) throws IOException {
		paritaet = 0;
		writeByte(HCC_SOF); // HCC_SOF
		// The length counts the command byte plus the data bytes.
		writeByte((byte) (nValues + 1)); // Laenge
		writeByte(command); // Befehl
	}

	public void frameEnde() throws IOException {
		// The check byte is written directly, not through writeByte, so it is not XORed into
		// itself.
		output.write(paritaet); // Paritaet
		output.write(HCC_EOF); // HCC_EOF
	}

	/**
	 * Blocks until a frame arrives and returns the command byte followed by the data. It returns
	 * null for a length byte below 2 or a failed check, and throws IOException at end of stream.
	 */
	public byte[] getNextPacketWait() throws IOException, InterruptedException {
		byte paritaet = 0, data;
		int datai;
		while ((datai = input.read()) != HCC_SOF)
			if (datai < 0) {
				throw new IOException("EOF in stream");
			}

		paritaet ^= HCC_SOF;

		int frameSize = input.read();
		if (frameSize < 0) {
			throw new IOException("Frame < 0 Byte! IO Error");
		}
		if (frameSize < 2) {
			System.err.println("RX Frame <2 Byte");
			return null;
		}
		
		paritaet ^= frameSize;
		byte[] bArray = new byte[frameSize];

		// read may return fewer bytes than asked; end of stream inside a frame is an error.
		new DataInputStream(input).readFully(bArray);

		for (int i = 0; i < bArray.length; i++) {
			paritaet ^= bArray[i];
		}

		// Adds the check byte; a correct frame leaves paritaet at zero.
		paritaet ^= input.read();

		data = (byte) input.read();

		if (data != HCC_EOF || paritaet != 0) {
			System.err.println("Frame CRC ERROR");

			return null;
		}

		return bArray;

	}

	/**
	 * Polls every 100 ms until at least MIN_PKT_BYTES are available, then reads like
	 * getNextPacketWait. It does not check the length, so a length byte of 0 returns an empty
	 * array.
	 */
	public byte[] getNextPacket() throws IOException, InterruptedException {
		byte paritaet = 0, data;

		while (input.available() < MIN_PKT_BYTES) {
			Thread.sleep(100);
		}

		// bis zum Frame-Anfang ueberspringen; end of stream ends the search.
		int datai;
		while ((datai = input.read()) != HCC_SOF)
			if (datai < 0)
				throw new IOException("EOF in stream");

		paritaet ^= HCC_SOF;

		int frameSize = input.read();
		if (frameSize < 0) {
			throw new IOException("Frame < 0 Byte! IO Error");
		}
		paritaet ^= frameSize;
		byte[] bArray = new byte[frameSize];

		new DataInputStream(input).readFully(bArray);

		for (int i = 0; i < bArray.length; i++) {
			paritaet ^= bArray[i];
		}

		paritaet ^= input.read();

		data = (byte) input.read();

		if (data != HCC_EOF || paritaet != 0) {
			System.out.println("Frame CRC ERROR");
			bArray = null;
		}

		return bArray;

	}

	/**
	 * Prüft ob mehr als 4 Bytes im Puffer liegen.
	 */
	public boolean isDataAvail() {
		// If available fails, the IOException is swallowed and false is returned.
		try {
			return (input.available() > MIN_PKT_BYTES);

		} catch (IOException e) {

		}
		return false;
	}
}
