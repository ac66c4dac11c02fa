/*
 * Receives each online sample's channel byte and unsigned 24-bit value from TOnlineDataBuffer.
 */
package de.vellenia.healthlab.heally.data;

public interface THeallyDataProcessor {

		public void processOnlineData(byte channel, int value);

}
