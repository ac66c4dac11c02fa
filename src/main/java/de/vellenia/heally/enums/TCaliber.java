/*
 * Lists measurement units, each holding the short label shown beside a value. A SparseArray built
 * when the class loads maps each constant's ordinal back to it, so a unit stored as a raw number
 * is just its declaration position. Inserting or reordering constants therefore changes what every
 * stored number means.
 */
package de.vellenia.heally.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum TCaliber {

    cal_Unknown("?"),
    cal_V("V"),
    cal_mV("mV"),
    cal_myV("uV"),
    cal_sec("s"),
    cal_ms("ms"),
    cal_Hz("Hz"),
    cal_grd("\u00B0C"),
    cal_SCL("SCL"),
    cal_mBar("hPa"),
    cal_marker("!"),
    cal_Number(""),
    cal_Pixel("pix"),
    cal_Procent("%"),
    cal_BpM("BpM"),
    cal_Ohm("Ohm"),
    cal_kOhm("kOhm"),
    cal_myS("uS"),
    cal_DigitPmV("1/mV"),
    cal_Index("TABIX"),
    cal_Feet("feet"),
    cal_Knots("kn"),
    cal_Hour("h"),
    cal_angle("grd"),
    cal_MeterPerSec("m/s"),
    cal_Omega("deg/s"),
    cal_meter("m"),
    cal_cm("cm"),
    cal_ms_sqr("ms\u00B2"),
    cal_MilliLiter("ml"),
    cal_LperMin("1/min"),
    cal_ml_per_s("ml/s"),
    cal_ml_per_secqm("um/s"),
    cal_OhmPerSec("Ohm/s"),
    cal_mmHG("mmHG"),
    cal_Char(""),
    cal_Str(""),
    cal_g("g"),
    cal_NanoSiemens("nS"),
    cal_Kelvin("K"),
    cal_dB("dB"),
    cal_SOD("s"),
    cal_DateTime(""),
    cal_Date(""),
    cal_DT2(""),
    cal_perMin("1/min");

    private static final SparseArray<TCaliber> lookup = new SparseArray<>();
    static {
        for (TCaliber k : EnumSet.allOf(TCaliber.class)){
            // Keyed by ordinal. For example, getCaliber(2) gives cal_mV, whose label is "mV".
            lookup.put(k.ordinal(), k);
        }
    }


    private final String calUnit;

    TCaliber(String unit){
        calUnit=unit;
    }

    public String getUnitString(){
        return calUnit;
    }

    /**
     * There are 46 constants, numbered 0 to 45. SparseArray.get returns null for a missing key, so
     * any value outside that range, such as 46, yields null.
     */
    public static TCaliber getCaliber(int value){
        return lookup.get(value);
    }

}
