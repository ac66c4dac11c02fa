/*
 * Maps one-byte signal-kind codes to unit strings and collects named codes and unit texts. The K*
 * and sk_* byte constants are codes; getSignalUnit turns a code into an index and returns that
 * KSignalKindUnits entry, or "?" when the index falls outside the 160-entry table (indices 0-159).
 * The byte overload reads the code as unsigned, so codes 0x80-0x9F reach indices 128-159, while
 * the int overload uses its argument as given. The cal_* strings stand alone: the table repeats
 * unit text as its own literals, so editing a cal_* value changes no lookup result.
 */
package de.vellenia.healthlab.heally.data;

public class TKSignalKindUnits  {

    /**
     * These codes are decimal indices into the table: KAN00, KEODH, KEODV, KPPW, KCVP, KWAV
     * through KANSWER and KAN29 through KAN99 all resolve to "mV", KSPINT (14) to an empty string,
     * and KF0, KF1 (16, 17) to "Hz".
     */
    public static final byte KAN00 = 0;
    public static final byte KEODH = 7;
    public static final byte KEODV = 8;
    public static final byte KPPW = 12;
    public static final byte KCVP = 13;
    public static final byte KSPINT = 14;
    public static final byte KF0 = 16;
    public static final byte KF1 = 17;
    public static final byte KWAV = 18;
    public static final byte KMP3 = 19;
    public static final byte KSPEECH = 20;
    public static final byte KANSWER = 21;
    public static final byte KAN29 = 29;
    public static final byte KAN30 = 30;
    public static final byte KAN99 = 31;
    /**
     * KIT00, KITEM, KISLM and KIHOM (32, 35-37) and KCSYNC (46) resolve to "ms"; KIT99 (47) gives
     * "?".
     */
    public static final byte KIT00 = 32;
    public static final byte KITEM = 35;
    public static final byte KISLM = 36;
    public static final byte KIHOM = 37;
    public static final byte KCSYNC = 46;
    public static final byte KIT99 = 47;
    /**
     * KEV00 and KEVEP (48, 49) give "!", the same text held in cal_marker; KEV04 through KEV99
     * (52-63) all give "?".
     */
    public static final byte KEV00 = 48;
    public static final byte KEVEP = 49;
    public static final byte KEV04 = 52;
    public static final byte KEV05 = 53;
    public static final byte KEV06 = 54;
    public static final byte KEV07 = 55;
    public static final byte KEV08 = 56;
    public static final byte KEV09 = 57;
    public static final byte KEV10 = 58;
    public static final byte KEV11 = 59;
    public static final byte KEV12 = 60;
    public static final byte KEV13 = 61;
    public static final byte KEV14 = 62;
    public static final byte KEV99 = 63;
    /**
     * Codes above 0x7F are negative as Java bytes: KF0m is -127, but getSignalUnit(byte) masks it
     * to 129 and returns "Hz", while KPWDelay (130) and KECGRR (131) return "ms".
     */
    public static final byte KF0m = (byte) 0x81;
    public static final byte KPWDelay = (byte) 0x82;
    public static final byte KECGRR = (byte) 0x83;

    // unit strings indexed by the unsigned signal kind
    public static final String KSignalKindUnits[] = {
            "mV", "mV", "mV", "mV", "mV", "mV", "mV", "mV", "mV", "kOhm", // 0-9
            "uS", "°C", "mV", "mV", "", "°C", "Hz", "Hz", "mV", "mV", // 10-19
            "mV", "mV", "°C", "V", "g", "hPa", "%", "%", "mmHG", "mV", // 20-29
            "mV", "mV", "ms", "ms", "s", "ms", "ms", "ms", "ms", "ms", // 30-39
            "s", "BpM", "ms", "ms", "?", "?", "ms", "?", "!", "!", // 40-49
            "!", "?", "?", "?", "?", "?", "?", "?", "?", "?", // 50-59
            "?", "?", "?", "?", "", "", "", "?", "", "?", // 60-69
            "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", // 70-79
            "kn", "feet", "grd", "grd", "grd", "?", "?", "?", "%", "%", // 80-89
            "ml/s", "Ohm/s", "um/s", "ml/s", "Ohm", "ml", "?", "?", "?", "?", // 90-99
            "mmHG", "?", "?", "?", "?", "?", "?", "?", "?", "?", // 100-109
            "?", "?", "?", "?", "?", "", "", "", "?", "?", // 110-119
            "?", "?", "?", "?", "?", "?", "?", "?", "?", "Hz", // 120-129
            "ms", "ms", "?", "?", "?", "?", "?", "?", "?", "?", // 130-139
            "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", // 140-149
            "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", // 150-159
    };

    /**
     * getSignalUnit get the unit string of signal's kind index from table KSignalKindUnits
     *
     * @param sigtyp an index into the table SignalKindUnits
     * @return a string describing the unit of the calibrated value
     */
    public static String getSignalUnit(int sigtyp) {
        // The int overload does no masking, so a byte widened to int before the call misses the
        // table: getSignalUnit(-125) returns "?", whereas getSignalUnit((byte) -125) reads index
        // 131 and returns "ms".
        String ret = "?";
        // The bound comes from the array length, so appending entries to the table widens the
        // range accepted by both overloads with no other change.
        if ((sigtyp >= 0) && (sigtyp < KSignalKindUnits.length)) {
           ret = KSignalKindUnits[sigtyp];
        }
        return ret;
    }

    /**
     * getSignalUnit get the unit string of signal's kind index from table KSignalKindUnits
     *
     * @param s an index into the table SignalKindUnit
     *
     * @return a string describing the unit of the calibrated value
     */
     public static String getSignalUnit(byte s) {
        String ret = "?";
         // After masking, the index lies in 0-255, so only the upper bound can reject it: 0xA0
         // (160) up to 0xFF (255) fall back to "?".
         int sigtyp = s & 0xFF;
        // the byte is masked, as Java does not know unsigned values, but the range of an unsigned
        // byte
        // is from 0 to 255 and therefor corresponds to an index used with the table SignalKindUnit
        if ((sigtyp >= 0) && (sigtyp < KSignalKindUnits.length)) {
            // Many entries are themselves "?", so a "?" result does not tell an in-range code from
            // an out-of-range one; sk_HPDFFT (0x90 = 144) and 0xA0 both yield "?".
            ret = KSignalKindUnits[sigtyp];
        }
        return ret;
    }

    /**
     * These codes are declared out of numeric order; through getSignalUnit(byte), sk_TEXT, sk_INI,
     * sk_ERROR and sk_Phase (64-66, 68) give empty strings, while dum43 (67), sk_RecByte (69) and
     * sk_RecSmall, sk_RecInteger, sk_RecFloat (70-72) give "?".
     */
    public static final byte sk_ERROR = (byte) 0x42;
    public static final byte dum43 = (byte) 0x43;
    public static final byte sk_TEXT = (byte) 0x40;
    public static final byte sk_INI = (byte) 0x41;

    public static final byte sk_Phase = (byte) 0x44;
    public static final byte sk_RecByte = (byte) 0x45;
    public static final byte sk_RecSmall = (byte) 0x46;
    public static final byte sk_RecInteger = (byte) 0x47;
    public static final byte sk_RecFloat = (byte) 0x48;

    /**
     * Unit texts for display; cal_Unknown equals the "?" fallback of getSignalUnit, and cal_marker
     * equals the "!" entries at indices 48-50.
     */
    public static final String cal_Index = "TABIX";
    public static final String cal_Number = "";
    public static final String cal_Str = "";
    public static final String cal_Char = "";
    public static final String cal_Date = "";
    public static final String cal_DT2 = "";
    public static final String cal_DateTime = "";
    public static final String cal_Unknown = "?";
    public static final String cal_marker = "!";

    public static final String cal_myS = "uS";
    public static final String cal_Ohm = "Ohm";
    public static final String cal_kOhm = "kOhm";
    public static final String cal_Hz = "Hz";
    public static final String cal_ms = "ms";
    /**
     * The "²" here and the "°" in cal_grd and in the table are non-ASCII, so the source has to be
     * compiled with the encoding it is saved in for these strings to come out right.
     */
    public static final String cal_ms_sqr = "ms²"; // square of ms
    public static final String cal_ml_per_s = "ml/s"; // milli Liter per second
    public static final String cal_OhmPerSec = "Ohm/s";
    public static final String cal_ml_per_secqm = "um/s";
    public static final String cal_MilliLiter = "ml"; //milli litre
    public static final String cal_Procent = "%"; // per cent
    /**
     * cal_grd holds "°C" while the string "grd" belongs to cal_angle; the table uses "°C" at
     * indices 11, 15 and 22 and "grd" at 82-84, so choose these constants by value, not by name.
     */
    public static final String cal_grd = "°C"; // grad Celsius
    public static final String cal_sec = "s"; // Second
    public static final String cal_Hour = "h"; // Hour
    public static final String cal_Omega = "deg/s";// angular velocity
    public static final String cal_mmHG = "mmHG";  // millimeter quecksilbersaeule
    public static final String cal_MeterPerSec = "m/s"; //Meter pro Sekunde
    public static final String cal_Knots = "kn"; // knots
    public static final String cal_Feet = "feet"; // feet
    /**
     * cal_LperMin and cal_perMin hold the same text, as do cal_sec and cal_SOD, so comparing a
     * unit string cannot tell those pairs apart.
     */
    public static final String cal_LperMin = "1/min"; //Liter pro Minute
    public static final String cal_perMin = "1/min"; //Pro Minute
    public static final String cal_angle = "grd"; // angle
    public static final String cal_NanoSiemens = "nS";
    public static final String cal_cm = "cm"; //Zentimeter
    public static final String cal_mV = "mV";
    public static final String cal_myV = "uV";
    public static final String cal_V = "V";
    public static final String cal_DigitPmV = "1/mV";
    public static final String cal_meter = "m";
    public static final String cal_BpM = "BpM";
    public static final String cal_mBar = "hPa"; //Millibar
    public static final String cal_g = "g";
    public static final String cal_Pixel = "pix";
    public static final String cal_Kelvin = "K";
    public static final String cal_SOD = "s";
    public static final String cal_SCL = "SCL";
    public static final String cal_dB = "dB";

    /**
     * Every dum* code, like dum43 above, resolves to "?" through getSignalUnit(byte); for example,
     * dum80 (0x80) masks to 128, a "?" entry.
     */
    public static final byte dum49 = (byte) 0x49;
    public static final byte dum4A = (byte) 0x4A;
    public static final byte dum4B = (byte) 0x4B;
    public static final byte dum4C = (byte) 0x4C;
    public static final byte dum4D = (byte) 0x4D;
    public static final byte dum4E = (byte) 0x4E;
    public static final byte dum4F = (byte) 0x4F;
    public static final byte dum55 = (byte) 0x55;
    public static final byte dum56 = (byte) 0x56;
    public static final byte dum61 = (byte) 0x61;
    public static final byte dum62 = (byte) 0x62;
    public static final byte dum63 = (byte) 0x63;
    public static final byte dum66 = (byte) 0x66;
    public static final byte dum67 = (byte) 0x67;
    public static final byte dum68 = (byte) 0x68;
    public static final byte dum69 = (byte) 0x69;
    public static final byte dum6A = (byte) 0x6a;
    public static final byte dum6B = (byte) 0x6b;
    public static final byte dum6C = (byte) 0x6c;
    public static final byte dum6D = (byte) 0x6d;
    public static final byte dum6E = (byte) 0x6e;
    public static final byte dum6F = (byte) 0x6F;
    public static final byte dum70 = (byte) 0x70;
    public static final byte dum71 = (byte) 0x71;
    public static final byte dum76 = (byte) 0x76;
    public static final byte dum77 = (byte) 0x77;
    public static final byte dum78 = (byte) 0x78;
    public static final byte dum79 = (byte) 0x79;
    public static final byte dum7A = (byte) 0x7a;
    public static final byte dum7B = (byte) 0x7b;
    public static final byte dum7C = (byte) 0x7c;
    public static final byte dum7D = (byte) 0x7d;
    public static final byte dum7E = (byte) 0x7e;
    public static final byte dum7F = (byte) 0x7F;
    public static final byte dum80 = (byte) 0x80;

    /**
     * Codes 0x84-0x9F, including sk_HPDFFT and sk_HPDPowerSpec, map to indices 132-159, all "?" in
     * the table; 0x9F is the last index the table covers.
     */
    public static final byte sk84 = (byte) 0x84;
    public static final byte sk85 = (byte) 0x85;
    public static final byte sk86 = (byte) 0x86;
    public static final byte sk87 = (byte) 0x87;
    public static final byte sk88 = (byte) 0x88;
    public static final byte sk89 = (byte) 0x89;
    public static final byte sk8A = (byte) 0x8A;
    public static final byte sk8B = (byte) 0x8B;
    public static final byte sk8C = (byte) 0x8C;
    public static final byte sk8D = (byte) 0x8D;
    public static final byte sk8E = (byte) 0x8E;
    public static final byte sk8F = (byte) 0x8F;
    public static final byte sk_HPDFFT = (byte) 0x90;
    public static final byte sk_HPDPowerSpec = (byte) 0x91;
    public static final byte sk92 = (byte) 0x92;
    public static final byte sk93 = (byte) 0x93;
    public static final byte sk94 = (byte) 0x94;
    public static final byte sk95 = (byte) 0x95;
    public static final byte sk96 = (byte) 0x96;
    public static final byte sk97 = (byte) 0x97;
    public static final byte sk98 = (byte) 0x98;
    public static final byte sk99 = (byte) 0x99;
    public static final byte sk9A = (byte) 0x9A;
    public static final byte sk9B = (byte) 0x9B;
    public static final byte sk9C = (byte) 0x9C;
    public static final byte sk9D = (byte) 0x9D;
    public static final byte sk9E = (byte) 0x9E;
    public static final byte sk9F = (byte) 0x9F;

    /**
     * sk_myLaw8 (114) gives "?", and the three sk_ADPCM2 codes (115-117) give empty strings.
     */
    public static final byte sk_myLaw8 = (byte) 0x72;
    public static final byte sk_ADPCM2_2 = (byte) 0x73;
    public static final byte sk_ADPCM2_3 = (byte) 0x74;
    public static final byte sk_ADPCM2_4 = (byte) 0x75;

    /**
     * sk_BPMOB (100) gives "mmHG" and sk_TPR (101) gives "?".
     */
    public static final byte sk_BPMOB = (byte) 0x64; //Blutdruck Mobil
    public static final byte sk_TPR = (byte) 0x65; //Totaler Peripherie Widerstand

    /**
     * Lookups: sk_RespFreq (96) gives "?", sk_StrokeVol (95) "ml", sk_Impedancy (94) "Ohm" and
     * sk_CAIDX (92) "um/s".
     */
    public static final byte sk_RespFreq = (byte) 0x60; //Respiratorische Frequenz
    public static final byte sk_StrokeVol = (byte) 0x5F; //Schlag Volumen
    public static final byte sk_Impedancy = (byte) 0x5E; //Impedanz
    public static final byte sk_CAIDX = (byte) 0x5C;

    /**
     * sk_Proc10 (44) gives "?", sk_Cardiac (93) "ml/s" and sk_DICG (91) "Ohm/s".
     */
    public static final byte sk_Proc10 = (byte) 0x2C;
    public static final byte sk_Cardiac = (byte) 0x5D;
    public static final byte sk_DICG = (byte) 0x5B; //DICG Kanal

    /**
     * Both gas codes (88, 89) give "%".
     */
    public static final byte sk_CO2proz = (byte) 0x59; //Kind C02%
    public static final byte sk_O2proz = (byte) 0x58; //Kind O2%

    /**
     * sk_Flow (90) gives "ml/s"; sk_speed and sk_Altitude (80, 81) give "kn" and "feet";
     * sk_Heading, sk_Longitude and sk_Latitude (82-84) give "grd".
     */
    public static final byte sk_Flow = (byte) 0x5A; //Kind Flow
    public static final byte sk_Latitude = (byte) 0x54; //Breitengrad
    public static final byte sk_Longitude = (byte) 0x53; //Laengengrad
    public static final byte sk_speed = (byte) 0x50; //Geschwindigkeit
    public static final byte sk_Altitude = (byte) 0x51; //Hoehe
    public static final byte sk_Heading = (byte) 0x52; //Ausrichtung

    /**
     * sk_PSI (87) resolves to "?".
     */
    public static final byte sk_PSI = (byte) 0x57; //Druck

    /**
     * sk_ECG through sk_EOGV (1-6) give "mV", sk_SCL (9) "kOhm", sk_SCR (10) "uS", and sk_TMPpt100
     * and sk_NTC (11, 15) "°C".
     */
    public static final byte sk_ECG = (byte) 0x01; //ECG Kanal abgeleitet
    public static final byte sk_RESP = (byte) 0x02; //Atemwiderstandsmessung
    public static final byte sk_EMG = (byte) 0x03; //EMG abgeleitet
    public static final byte sk_EEG = (byte) 0x04; //EEG abgeleitet
    public static final byte sk_EOGH = (byte) 0x05; //Elektrookolographie hoizontal
    public static final byte sk_EOGV = (byte) 0x06; //Elektrookolographie vertikal
    public static final byte sk_SCL = (byte) 0x09; //Hautleitwert
    public static final byte sk_SCR = (byte) 0x0A; //Hautwiderstand
    public static final byte sk_TMPpt100 = (byte) 0x0B; //Temperatur (Platinwiderstand)
    public static final byte sk_NTC = (byte) 0x0F; //Temperatur (NTC-Element)

    /**
     * Lookups for 22-28: sk_GRAD gives "°C", sk_POWER "V", sk_ACCEL "g", sk_KQNH "hPa",
     * sk_HUMIDITY and sk_SPO2 "%", and sk_BP "mmHG".
     */
    public static final byte sk_GRAD = (byte) 0x16;
    public static final byte sk_POWER = (byte) 0x17;
    public static final byte sk_ACCEL = (byte) 0x18; //Beschleunigung
    public static final byte sk_KQNH = (byte) 0x19; //QNH-Korrektur
    public static final byte sk_HUMIDITY = (byte) 0x1A;
    public static final byte sk_SPO2 = (byte) 0x1B;
    public static final byte sk_BP = (byte) 0x1C;

    /**
     * sk_STEP (39), sk_RRms and sk_TimeMS (42, 43) and sk_KIRR (33) give "ms", sk_INSP (40) "s",
     * sk_HR (41) "BpM" and sk_BPCNS (45) "?".
     */
    public static final byte sk_STEP = (byte) 0x27; //Schrittzaehler
    public static final byte sk_INSP = (byte) 0x28;
    public static final byte sk_HR = (byte) 0x29; //Herzfrequenz
    public static final byte sk_RRms = (byte) 0x2A;
    public static final byte sk_TimeMS = (byte) 0x2B;
    public static final byte sk_BPCNS = (byte) 0x2D;
    public static final byte sk_KIRR = (byte) 0x21;

    /**
     * sk_KIATM (34) gives "s" and sk_PTT (38) "ms".
     */
    public static final byte sk_KIATM = (byte) 0x22;
    public static final byte sk_PTT = (byte) 0x26; //Pulsumlaufzeit

    /**
     * sk_evTEM (50) gives "!" and sk_HOM (51) "?".
     */
    public static final byte sk_evTEM = (byte) 0x32;
    public static final byte sk_HOM = (byte) 0x33;
}
