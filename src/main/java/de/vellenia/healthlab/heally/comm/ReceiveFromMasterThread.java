package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.FrameBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Empfangene Frames werden von dieser Klasse über dem gesetzten InputStream
 * ausgelesen und in einem Puffer gehalten.
 */
public class ReceiveFromMasterThread implements Runnable {

	/**
	 * Guarded by this object's monitor; the reader thread appends and getNextFrame removes.
	 */
	private Vector rxQueue = new Vector();

	private FrameBuffer inputBuffer;

	private boolean keeprunning;

	private Thread thread;

	private volatile IOException exception;

	/**
	 * Kontruktor für die Parameter übernommen werden und der Thread gestartet
	 * wird.
	 * 
	 * @param inputStream
	 */
	public ReceiveFromMasterThread(InputStream inputStream) {
		this.inputBuffer = new FrameBuffer(inputStream);

		this.keeprunning = true;

		thread = new Thread(this, "Master receive");
		thread.start();

	}

	/**
	 * Non-blocking; returns null when no frame is queued.
	 */
	public synchronized byte[] getNextFrame() {

		byte[] frame = null;
		if (!rxQueue.isEmpty()) {

			frame = ((byte[]) rxQueue.firstElement());
			rxQueue.removeElementAt(0);

		}

		return frame;
	}

	public boolean isQueueEmpty() {
		return rxQueue.isEmpty();
	}

	/**
	 * Returns true when a frame is queued, either already or after being woken within timeout
	 * milliseconds. After a receive error it interrupts the caller, so the wait throws
	 * InterruptedException.
	 */
	public synchronized boolean waitForNextPkt(long timeout)
	throws InterruptedException {

		if (rxQueue.isEmpty()) {

			if (exception != null) {
				Thread.currentThread().interrupt();
			}

			wait(timeout);

			if (rxQueue.isEmpty()) {
				return false;
			}

		}

		return true;
	}

	@Override
	public void run() {

		byte[] frame;

		while (keeprunning) {

			try {
				// Blocks until a frame arrives. Frames that fail the check come back as null and
				// are dropped.
				frame = inputBuffer.getNextPacketWait();

				if (frame != null) {

					synchronized (this) {
						rxQueue.addElement(frame);
						notifyAll();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// Stored before the loop ends, and a waiter is woken, so it learns about it through
				// waitForNextPkt and getException.
				synchronized (this) {
					exception = ex;
					notifyAll();
				}
				break;
			} catch (InterruptedException ie) {
				break;
			}

		}

	}

	/**
	 * Diese Methode stoppt die Ständige Abfrage auf empfangene Frames. 
	 */
	public void Kill() {
		// The interrupt does not unblock a stream read, so the thread may keep blocking until
		// input arrives or the stream is closed.
		this.keeprunning = false;
		thread.interrupt();

		
		
	}

	public IOException getException() {
		return exception;
	}

}
