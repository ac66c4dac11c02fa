package de.vellenia.heally.plot;

/**
 * basic callback for online data that contains the datapacket id value as an extra
 */
public interface HeallyDataProcessor2 {
    /**
     * process incoming online data
     * @param id  - datapacket id
     * @param channel - channel key
     * @param value - raw HL-word
     */
   void processOnlineData(Integer id, byte channel, int value);
}
