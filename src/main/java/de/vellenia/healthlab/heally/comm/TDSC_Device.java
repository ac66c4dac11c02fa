/*
 * Holds a 20-byte device descriptor, made of 18 single-byte fields and one 16-bit field.
 * LoadFromStream and SaveToStream read and write these fields in the same fixed order, so a saved
 * descriptor loads back unchanged. Any field added or moved must change in both methods together.
 * The getters only return the loaded values.
 */
package de.vellenia.healthlab.heally.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDSC_Device {

	byte bLength, bDescriptor, bSpecFlags, bHSpecification, bDeviceClass,
			bSlaveAdresse, bWordPosition, bDWORDS;

	short DFL_BytePPage;

	byte bCPU_Hardware, bSAT_Type, bFirmwareLow, bFirmwareHigh, iManufacturer,
			bNumParam, bNumStrings, bNumChannels, MaxPower, Device_Flags;

	// Methoden

	public void LoadFromStream(InputStream Stream) throws IOException {

		bLength = (byte) Stream.read();
		bDescriptor = (byte) Stream.read();
		bSpecFlags = (byte) Stream.read();
		bHSpecification = (byte) Stream.read();
		bDeviceClass = (byte) Stream.read();
		bSlaveAdresse = (byte) Stream.read();
		bWordPosition = (byte) Stream.read();
		bDWORDS = (byte) Stream.read();
		// The low byte comes first, so the bytes 0x00 then 0x02 give 512. Each read is evaluated
		// left to right, which keeps this order.
		DFL_BytePPage = (short) (((Stream.read() & 0xFF)) | ((Stream.read()) << 8));

		bCPU_Hardware = (byte) Stream.read();
		bSAT_Type = (byte) Stream.read();
		bFirmwareLow = (byte) Stream.read();
		bFirmwareHigh = (byte) Stream.read();
		iManufacturer = (byte) Stream.read();
		bNumParam = (byte) Stream.read();
		bNumStrings = (byte) Stream.read();
		bNumChannels = (byte) Stream.read();
		MaxPower = (byte) Stream.read();
		// Each read() call takes one byte; a return of -1 becomes the byte 0xFF.
		Device_Flags = (byte) Stream.read();
	}

	public void SaveToStream(OutputStream Stream) throws IOException {
		Stream.write(bLength);
		Stream.write(bDescriptor);
		Stream.write(bSpecFlags);
		Stream.write(bHSpecification);
		Stream.write(bDeviceClass);
		Stream.write(bSlaveAdresse);
		Stream.write(bWordPosition);
		Stream.write(bDWORDS);
		// write(int) sends only the low eight bits: the low byte goes first and the high byte
		// second, mirroring LoadFromStream.
		Stream.write((byte) (DFL_BytePPage));
		Stream.write((byte)(DFL_BytePPage >> 8));

		Stream.write(bCPU_Hardware);
		Stream.write(bSAT_Type);
		Stream.write(bFirmwareLow);
		Stream.write(bFirmwareHigh);
		Stream.write(iManufacturer);
		Stream.write(bNumParam);
		Stream.write(bNumStrings);
		Stream.write(bNumChannels);
		Stream.write(MaxPower);
		Stream.write(Device_Flags);
	}

	public byte getbLength() {
		return bLength;
	}

	public byte getbDescriptor() {
		return bDescriptor;
	}

	public byte getbSpecFlags() {
		return bSpecFlags;
	}

	public byte getbHSpecification() {
		return bHSpecification;
	}

	public byte getbDeviceClass() {
		return bDeviceClass;
	}

	public byte getbSlaveAdresse() {
		return bSlaveAdresse;
	}

	public byte getbWordPosition() {
		return bWordPosition;
	}

	public byte getbDWORDS() {
		return bDWORDS;
	}

	public short getDFL_BytePPage() {
		return DFL_BytePPage;
	}

	public byte getbCPU_Hardware() {
		return bCPU_Hardware;
	}

	public byte getbSAT_Type() {
		return bSAT_Type;
	}

	public byte getbFirmwareLow() {
		return bFirmwareLow;
	}

	public byte getbFirmwareHigh() {
		return bFirmwareHigh;
	}

	public byte getiManufacturer() {
		return iManufacturer;
	}

	public byte getbNumParam() {
		return bNumParam;
	}

	public byte getbNumStrings() {
		return bNumStrings;
	}

	public byte getbNumChannels() {
		return bNumChannels;
	}

	public byte getMaxPower() {
		return MaxPower;
	}

	public byte getDevice_Flags() {
		return Device_Flags;
	}

}
