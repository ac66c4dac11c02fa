/*
 * Turns one device parameter into display text, choosing the form from the parameter's flags and
 * caliber. Non-numeric parameters become ASCII text or hex bytes. Radio-group index parameters
 * become a label from their choice list, other index values become binary plus decimal, and all
 * remaining values become a number followed by its unit. If no branch sets the text, the result
 * stays "undefined".
 */
package de.vellenia.heally.fragments;

import de.vellenia.heally.enums.TCaliber;
import de.vellenia.healthlab.heally.param.TDSC_Param;

import java.io.UnsupportedEncodingException;

public class ParameterDataFormatter {
	public static String par2Str(TDSC_Param param) {
		String s = "undefined";
		String unit = "";
		try {
			if(param.dscFlag_notnumbers()){
				byte[] buf = param.getfPar_Buf();
				if( (param.getbPar_Flags() & TDSC_Param.DSCFLAG_NOTNUMBER) == TDSC_Param.DSCFLAG_String){
					// The buffer's first byte is skipped and the remaining bytes are decoded as
					// ASCII.
					s = new String(buf, 1,buf.length - 1, "ASCII");
				}
				if( (param.getbPar_Flags() & TDSC_Param.DSCFLAG_NOTNUMBER) == TDSC_Param.DSCFLAG_HEXSTR){
					StringBuilder b = new StringBuilder();
					// buf[0] gives how many bytes follow. For example, {3, 0x0A, 0xFF, 0x01} gives
					// "a ff 1 ", since digits are not zero-padded and each byte is followed by a
					// space.
					for(int i = 0 ; i < buf[0] ; i++){
						b.append(Integer.toHexString(buf[i + 1] & 0xff));
						b.append(" ");
					}
					return b.toString();
				}
			} else if ( ( param.getbPar_Flags() & TDSC_Param.DSCFLAG_RadioGroup ) != 0
					&& param.getbPar_Caliber() == TCaliber.cal_Index.ordinal()){
				String[] choices = param.getSplitLFLabel();
				// The value is shifted by one into the choices. For example, a value of 2.0
				// selects choices[3] if there are more than three entries, and otherwise yields
				// "Invalid: 3".
				int val = Math.round(param.getfPar_Val()) + 1;
				if ( choices.length > val)
					s = choices[Math.round(param.getfPar_Val()) + 1];
				else
					s = "Invalid: " + Integer.toString(val);							
			} else if ( param.getbPar_Caliber() == TCaliber.cal_Index.ordinal()){
				int val = Math.round(param.getfPar_Val()); 
				// For example, a value of 5 gives "0b101 = 5".
				s = "0b" + Integer.toBinaryString(val) + " = " + Integer.toString(val);							
			} else {
				 // Masking reads the caliber byte as unsigned. A number with no matching caliber
				 // gives null, leaving the unit empty; for example, 36.6 with cal_grd gives "36.60
				 // °C", with the decimal mark taken from the default locale.
				 TCaliber caliber = TCaliber.getCaliber( param.getbPar_Caliber() & 0xff );
				 if ( caliber != null)
				 	unit = caliber.getUnitString();
				 s = String.format("%4.2f %s",param.getfPar_Val(),unit);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
}
