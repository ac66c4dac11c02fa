package de.vellenia.healthlab.heally.data;

import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;

import java.util.Vector;

/**
 * Container fuer rohe Daten vom Server. Die Frames werden ueber die onlineFrame Methode empfangen und
 * hier gepuffert. In einem eigenen Thread werden die gepufferten rohen Frames zerlegt auf die einzelnen
 * Kanaele und an die fuer den Kanal zustaendigen Objekte weitergeleitet. D.h. uebliche Auswertungen der
 * Daten brauchen keinen eigenen Thread sondern nutzen den Verwaltungsthread dieses Objektes.
 *
 */
public class TOnlineDataBuffer   implements Runnable {

	/**
	 * Vektor in den die bei onlineFrame eingehenden rohen Datenpakete abgestellt werden
	*/
	private Vector rawFrameVector = new Vector();

	private boolean terminated = false;
	private THeallyDataProcessor[] dataProcessors = new THeallyDataProcessor[256];

	/**
	 * The worker thread starts in the constructor, so processors may receive data as soon as
	 * frames arrive.
	 */
	private Thread onlineBufferThread = new Thread(this,"online Thread");

	public TOnlineDataBuffer() {
		onlineBufferThread.start();
	}

	/**
	 * Zuteilung eines Objektes, das online Daten fuer den entsprechenden Kanal verarbeitet
	 * @param channel ID des Kanals
	 * @param processor Objekt, das die Online Daten empfangen soll
	 */
	public void setHeallyDataProcessor(byte channel, THeallyDataProcessor processor) {
		// There is one processor per unsigned channel byte (0-255), and a later call replaces the
		// earlier one.
		dataProcessors[(channel&0xff)] = processor;	
	}
	
	/**
	 * Nimmt Frames vom Typ Online (erstes Byte 49) an und stellt sie in den rawFrameVector
	 * @param message das Eingangsframe vom Server
	 @return Wurde das Frame akzeptiert true sonst false
	 */
	public boolean onlineFrame(byte[] message){
		boolean accepted = false;
		// Only frames whose first byte is 49 are queued. An empty array throws
		// ArrayIndexOutOfBoundsException.
		if (message[0] == THCC_Cmd.HCC_OnlineID) {
			synchronized (this) {
				rawFrameVector.addElement(message);
				// This wakes the worker that is waiting in run().
				notifyAll();
				accepted = true;
			}
		}
		return accepted;
	}



	/**
    * frametoint Integer Konversion von drei Bytes ab index (hoechstwertiges Byte zuerst)
    *
    * @param index int
    * @param b byte[]
    *
    * @return int
    */
	protected static int frametoint (int index, byte[] b){
		// The bytes are read big-endian without sign extension: 0x01 0x02 0x03 gives 66051.
		return (((b[index++] & 0xFF) << 16) | ((b[index++] & 0xFF) << 8) | (b[index++] & 0xFF));

	}

	/**
	 * Byte 0 is the frame type, followed by 4-byte records: a channel byte and then a 3-byte
	 * value. Trailing bytes shorter than a full record are ignored.
	 */
	public void processData(byte[] dataBuffer) {
			int index=1;
			while (index <= (dataBuffer.length - 4)) {
				byte channel = dataBuffer[index++];

				THeallyDataProcessor proc = dataProcessors[(channel&0xff)];
				if (proc != null) {
					proc.processOnlineData(channel,frametoint(index,dataBuffer));
				}
				index += 3;
			}


	}

	/**
	 * Die run Methode des eigenen Threads fuer dieses Objekt.
	 * Sie wartet, solange der rawFrameVector keine Elemente enthaelt, und arbeitet dann den naechsten Puffer ab
	 */
	@Override
	public void run () {

		try {
			while (!terminated) {
				byte[] online = null;
				synchronized (this) {
					// The second check after wait() guards against waking up while the queue is
					// empty.
					if (rawFrameVector.isEmpty()) {
						wait();
					}
					if (!rawFrameVector.isEmpty()) {
						online = (byte[]) rawFrameVector.firstElement();
						rawFrameVector.removeElementAt(0);
					}
				}
				if (online!=null) {
					processData(online);
				}

			}
		} catch (InterruptedException ex) {
			// Interrupting the thread through Kill() is the only way out of the loop.
			terminated = true;
		}
	}

	public void Kill() {
			onlineBufferThread.interrupt();
	}

}
