/*
 * Holds one channel's settings and converts them to and from the stream form, with the two floats
 * kept as their IEEE bit patterns; getChannelNr and getOffset derive values from the raw bytes.
 */
package de.vellenia.healthlab.heally.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fixed 20-byte channel record, little-endian, read and written field by field in the same
 * order.
 */
public class TSatChannelDescriptor {
    @Override
    public boolean equals(Object obj) {
        // Only bKennung and bADCPort are compared; an object of another type gives false.
        if (obj instanceof TSatChannelDescriptor) {
            TSatChannelDescriptor sCD = (TSatChannelDescriptor) obj;
            return (sCD.bKennung == bKennung) && (sCD.bADCPort == bADCPort);
        }
        return super.equals(obj);
    }

    byte bKennung;
    byte bADCPort;
    byte bSignalKind;
    byte iSetupIndex;
    byte bFilter;
    byte bOffset;
    float fGain;
    float fSampleRate;
    byte[] sChannelLabel = new byte[5];
    byte SCD_FLAGS;

    public String getChannelLabel() {
        return new String(sChannelLabel);
    }

    /**
     * A bKennung of 0x0F takes the number from the ADC port plus 256, above every plain 0 to 255
     * value: port 3 gives 259.
     */
    public Integer getChannelNr() {
        int ch = bKennung & 0xFF;
        if (ch == 0x0F) {
            ch = (bADCPort & 0xFF) + 256;
        }
        return new Integer(ch);
    }

    /**
     * The field order here must match SaveToStream byte for byte, or every later field shifts.
     */
    public void LoadFromStream(InputStream Stream) throws IOException {
        bKennung = (byte) Stream.read();
        bADCPort = (byte) Stream.read();
        bSignalKind = (byte) Stream.read();
        iSetupIndex = (byte) Stream.read();
        bFilter = (byte) Stream.read();
        bOffset = (byte) Stream.read();
        // Only the first byte needs masking, as read returns 0 to 255: bytes 00 00 80 3F give
        // 0x3F800000, which is 1.0f.
        int v = Stream.read() & 0xFF | (Stream.read() << 8) | (Stream.read() << 16)
            | (Stream.read() << 24);
        fGain = Float.intBitsToFloat(v);
        v = Stream.read() & 0xFF | (Stream.read() << 8) | (Stream.read() << 16)
            | (Stream.read() << 24);
        fSampleRate = Float.intBitsToFloat(v);
        Stream.read(sChannelLabel);
        // NUL bytes in the label become spaces, so a loaded and saved record carries spaces where
        // the stream had zeros.
        for (int i = 0; i < 5; i++) {
            if (sChannelLabel[i] == 0) {
                sChannelLabel[i] = ' ';
            }
        }
        SCD_FLAGS = (byte) Stream.read();
    }

    /**
     * Each write(int) keeps only the low 8 bits, so the shifted float parts fit one byte each.
     */
    public void SaveToStream(OutputStream Stream) throws IOException {
        Stream.write(bKennung);
        Stream.write(bADCPort);
        Stream.write(bSignalKind);
        Stream.write(iSetupIndex);
        Stream.write(bFilter);
        Stream.write(bOffset);
        int v = Float.floatToIntBits(fGain);
        Stream.write(v & 0xFF);
        Stream.write((v >> 8) & 0xFF);
        Stream.write((v >> 16) & 0xFF);
        Stream.write((v >> 24) & 0xFF);
        v = Float.floatToIntBits(fSampleRate);
        Stream.write(v & 0xFF);
        Stream.write((v >> 8) & 0xFF);
        Stream.write((v >> 16) & 0xFF);
        Stream.write((v >> 24) & 0xFF);
        Stream.write(sChannelLabel);
        Stream.write(SCD_FLAGS);
    }

    public byte getbKennung() {
        return bKennung;
    }

    public byte getbADCPort() {
        return bADCPort;
    }

    public byte getbSignalKind() {
        return bSignalKind;
    }

    public byte getiSetupIndex() {
        return iSetupIndex;
    }

    public byte getbFilter() {
        return bFilter;
    }

    public byte getbOffset() {
        return bOffset;
    }

    public float getfGain() {
        return fGain;
    }

    public float getfSampleRate() {
        return fSampleRate;
    }

    public byte[] getsChannelLabel() {
        return sChannelLabel;
    }

    public byte getSCD_FLAGS() {
        return SCD_FLAGS;
    }

    /**
     * For bOffset 1 to 12 the result is 2 to the power bOffset minus 1, since minus binds before
     * the shift: 3 gives 4.0 and 12 gives 2048.0; any other value gives 0.
     */
    public float getOffset() {
        if ((bOffset == 0) || (1 > bOffset) || (bOffset > 12)) {
            return 0.0f;
        }
        return (1 << (bOffset & 0xFF) - 1);
    }
}
