/*
 * Turns the descriptors of a master device and its satellites into one nested JSON object.
 * masterDSC2Json walks each satellite slot the master reports as present. For each it builds the
 * trimmed satellite strings, a device-descriptor object and a list of channel objects, the
 * channels by calling channelDSC2Json. It then adds the master's full channel list the same way.
 * Byte fields pass through SatInfosActivity.bytetoint before being stored.
 */
package de.vellenia.heally.util;

import de.vellenia.heally.activities.SatInfosActivity;
import de.vellenia.healthlab.heally.comm.TDSC_Device;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DescriptorJson {

      /**
       * Maps one channel descriptor to a flat JSON object keyed after its getters; apart from
       * bytetoint, only bOffset is recoded, and the label is trimmed.
       */
      public static JSONObject channelDSC2Json(TSatChannelDescriptor dsc) throws JSONException {
          JSONObject jData = new JSONObject();
          jData.put("bKennung", SatInfosActivity.bytetoint(dsc.getbKennung()));
          jData.put("bADCPort", SatInfosActivity.bytetoint(dsc.getbADCPort()));
          jData.put("bSignalKind", SatInfosActivity.bytetoint(dsc.getbSignalKind()));
          jData.put("iSetupIndex", SatInfosActivity.bytetoint(dsc.getiSetupIndex()));
          jData.put("bFilter", SatInfosActivity.bytetoint(dsc.getbFilter()));
          int iOffset =  SatInfosActivity.bytetoint(dsc.getbOffset());
          // Codes 1 to 12 become a power of two, because subtraction binds tighter than the shift:
          // 1 gives 1, 3 gives 1 << 2 = 4, and 12 gives 2048. Zero, negative values and values
          // above 12 are stored unchanged.
          if( iOffset >  0 && iOffset <= 12)
            iOffset = 1 << iOffset -1 ;
          jData.put("bOffset", iOffset );
          jData.put("SCD_Flags", SatInfosActivity.bytetoint(dsc.getSCD_FLAGS()));
          jData.put("fGain", dsc.getfGain());
          jData.put("fSampleRate", dsc.getfSampleRate());
          jData.put("sChannelLabel", dsc.getChannelLabel().trim());
          return jData;
      }

      public static JSONObject masterDSC2Json(TDSC_Master masterDSC )  throws JSONException {

          JSONObject jData = new JSONObject();
          jData.put("MasterName",  masterDSC.getMasterName().trim());
          TSatChannelDescriptor[] channels = masterDSC.getAllSatChannels();
          JSONArray jsatarry = new  JSONArray();
          // Slots run from 0 to DF_MaxSatNumber - 1. Empty slots add nothing, so an entry's
          // position in "slaves" differs from its slot number when earlier slots are empty.
          for( int i=0; i < TDSC_Master.DF_MaxSatNumber; i++) {
              if( masterDSC.getSlaveExists( (byte)i ) ) {
                  JSONArray jsatstring = new  JSONArray();
                  JSONArray jsatchannels = new  JSONArray();
                  TSatChannelDescriptor[]  sch = masterDSC.getOneSatChannels( i );
                  String[] sats = masterDSC.getSatStrings( i );
                  for( int j=0; j < sats.length; j++) {
                      // Null strings are skipped, but put(j, ...) writes at index j. A later
                      // string therefore keeps its position and the gap is padded with null, while
                      // trailing nulls just shorten the array.
                      if( sats[j] != null)
                        jsatstring.put( j, sats[j].trim() );
                  }
                  JSONObject jsatObj = new JSONObject();
                  jsatObj.put( "satStrings", jsatstring);

                  TDSC_Device ddsc = masterDSC.getSatDSC( i );
                  JSONObject jDSC = new JSONObject();
                  jDSC.put("bLength", SatInfosActivity.bytetoint( ddsc.getbLength()) );
                  jDSC.put("bDescriptor", SatInfosActivity.bytetoint( ddsc.getbDescriptor() ) );
                  jDSC.put("bSpecFlags", SatInfosActivity.bytetoint( ddsc.getbSpecFlags() ) );
                  jDSC.put("bHSpecification", SatInfosActivity.bytetoint( ddsc.getbHSpecification() ));
                  jDSC.put("bDeviceClass", SatInfosActivity.bytetoint( ddsc.getbDeviceClass() ));
                  jDSC.put("bSlaveAdresse", SatInfosActivity.bytetoint( ddsc.getbSlaveAdresse() ));
                  jDSC.put("bWordPosition", SatInfosActivity.bytetoint( ddsc.getbWordPosition() ) );
                  jDSC.put("bDWORDS", SatInfosActivity.bytetoint( ddsc.getbDWORDS() ));
                  // Stored as returned, without bytetoint.
                  jDSC.put("DFL_BytePPage", ddsc.getDFL_BytePPage());
                  jDSC.put("bCPU_Hardware", SatInfosActivity.bytetoint( ddsc.getbCPU_Hardware() ));
                  jDSC.put("bSAT_Type", SatInfosActivity.bytetoint( ddsc.getbSAT_Type() ));
                  jDSC.put("bFirmwareLow", SatInfosActivity.bytetoint( ddsc.getbFirmwareLow() ));
                  jDSC.put("bFirmwareHigh", SatInfosActivity.bytetoint( ddsc.getbFirmwareHigh() ));
                  jDSC.put("iManufacturer", SatInfosActivity.bytetoint( ddsc.getiManufacturer() ));
                  jDSC.put("bNumParam", SatInfosActivity.bytetoint( ddsc.getbNumParam() ));
                  jDSC.put("bNumStrings", SatInfosActivity.bytetoint( ddsc.getbNumStrings() ));
                  jDSC.put("bNumChannels", SatInfosActivity.bytetoint( ddsc.getbNumChannels() ));
                  jDSC.put("MaxPower", SatInfosActivity.bytetoint( ddsc.getMaxPower() ));
                  jDSC.put("Device_Flags", SatInfosActivity.bytetoint( ddsc.getDevice_Flags() ));

              for( int j=0; j < sch.length; j++) {
                  // Only non-null channel descriptors are added, in array order.
                  if( sch[j] != null ) {
                      jsatchannels.put( channelDSC2Json( sch[j] ) );
                  }
              }
                  jsatObj.put("satChannels", jsatchannels);
                  jsatObj.put("deviceDescriptor",  jDSC);
                  jsatarry.put(jsatObj);
              }
          }
          jData.put("slaves", jsatarry);

          JSONArray jchannels = new  JSONArray();
          // The master-wide channel list is converted entry by entry at the same index, whichever
          // slaves exist.
          for(int j=0; j < channels.length; j++) {
              TSatChannelDescriptor dsc = channels[j];
              jchannels.put(j, channelDSC2Json(dsc) );
          }

          jData.put("channels", jchannels);
          return jData;
      }
}
