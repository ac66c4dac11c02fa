/*
 * Decodes a raw word hlword, according to its channel byte hb, into a format (type), up to two
 * values and a sub-address held in public fields that decodeHLword overwrites in place. Channels
 * matching no branch (0x02-0x04, 0xB0-0xFF) leave type 0 and keep the previous value1, value2 and
 * subAddress. getChannelID derives a numeric ID from the same inputs.
 */
package de.vellenia.healthlab.heally.data;

public class TKValue {

	public static final int TYPE_ONEINT24 = 1;
	public static final int TYPE_ONEINT16 = 2;
	public static final int TYPE_TWOINT12 = 3;
	public static final int TYPE_SGL1     = 4;

	public int value1,value2;

	public int type;
	public byte channel;
	public int subAddress;


	public void decodeHLword(byte hb, int hlword) {

		int idchan = (hb&0xff);

		channel = hb;
		type = 0;


		if (hb!=0) {
			// Two 12-bit values: for 0xABCDEF, value2 = 0xDEF (bits 0-11) and value1 = 0xCAB (bits
			// 16-23, plus bits 12-15 moved to bits 8-11).
			if ((idchan<=0xaf)&&(idchan>=0x70)) {
				// Werte teilen
				value2= (hlword & 0xff) | ((hlword&0x0f00));
				value1= (hlword>>16) | ((hlword&0xf000)>>4);
				type = TYPE_TWOINT12;
			}
			else if ((hb >= 0x28) && (hb <= 0x6f)) {
				value1 = hlword;
				// Sign-extends 24 bits, so 0xFFFFFF becomes -1; channels 0x05-0x0A, 0x0D and
				// 0x10-0x1F below keep hlword unsigned.
				if (value1>=0x800000)
					value1 = value1 | 0xff000000;
				type = TYPE_ONEINT24;
			}

			if (hb==0x01) {
				type = TYPE_SGL1;
				value1 = hlword;
				value2 = (hlword>>16);
			}

			else if ((hb >= 0x05) && (hb <= 0x0a)) {
				value1  =  hlword;
				type = TYPE_ONEINT24;
			}
			else if ((hb >= 0x0b) && (hb <= 0x0c)) {
				value1  = ((hlword&0x0000ffff));
				type = TYPE_ONEINT16;
				subAddress = (hlword>>16);

			}
			else if (hb==0x0d) {
				value1  = hlword;
				type = TYPE_ONEINT24;

			}
			else if (hb == 0x0e) {
				value1  = hlword&0x0000ffff;
				type = TYPE_ONEINT16;
				subAddress = hlword>>16;

			}
			else if ((hb>=0x10) && (hb <=0x1f)) {
				value1  = hlword;
				type = TYPE_ONEINT24;
			}
			else if (hb==0x20) {
				value1  = hlword & 0x0000ffff;
				type = TYPE_ONEINT16;
				subAddress = hlword>>16;

			}
			else if ((hb >= 0x21) && (hb <= 0x27)) {
				value1  = hlword & 0x0000ffff;
				type = TYPE_ONEINT16;
				subAddress = hlword>>16;
			}
			else if (hb==0x0f) {
				value2 = (hlword>>16);
				value1 = (hlword&0x0000ffff);
				// From 0x8000 on the value is negative; type stays 0 for channel 0x0F.
				if (value1>=0x8000)
					value1=value1 | 0xffff0000;
			}
		}
		else {
			value1  = ((hlword&0x0000ffff));
			type = TYPE_ONEINT16;
			// If bits 16-23 fall in 0xD8-0xEF, they replace channel 0; otherwise channel stays 0,
			// and subAddress is untouched either way.
			int pid = (hlword>>16)&0x00ff;
			if ((pid>=0xd8)&&(pid<=0xef)) {
				channel = (byte)pid;
			}
		}
	}
	public static Integer getChannelID(byte hb, int hlword) {
		Integer ichan = ((hb)&0xff);

		if (ichan==15) {
			// Channel 0x0F gets ID 256 plus bits 16-23, so 0x05ABCD gives 261, and these IDs never
			// collide with byte channel IDs 0-255.
			ichan = ((hlword>>16)&0xff)+256;
		}
		else {
			if (ichan==0) {
				int pid = (hlword>>16)&0x00ff;
				if ((pid>=0xd8)&&(pid<=0xef)) {
					ichan = pid;
				}
			}
		}
		return ichan;
	}

}
