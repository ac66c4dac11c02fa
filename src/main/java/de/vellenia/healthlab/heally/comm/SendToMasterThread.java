package de.vellenia.healthlab.heally.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Hält die zu sendenen Frames in eienr Warteschlange bis OutputStream wieder
 * frei ist.
 */
public class SendToMasterThread implements Runnable {
	
	private Vector TXQueue = new Vector();

	private OutputStream output;

	private Thread thread;
	private volatile IOException exception;

	/**
	 * Diese MEthode startet den Thread zur Verarbeitung der zu versendenen
	 * Frames.
	 * 
	 * @param outputStream
	 */
	public SendToMasterThread(OutputStream outputStream) {
		
		this.output = outputStream;
		
		thread = new Thread(this, "Master send");
	
		thread.start();
	}

	/**
	 * Frames are queued already encoded; they are written as they are, in FIFO order.
	 */
	public synchronized void addTXFrame(byte[] txFrame) {

		TXQueue.addElement(txFrame);

		notifyAll();

	}

	@Override
	public void run() {

		byte[] frame;

		try {
			while (true) {
				synchronized (this) {
					while (TXQueue.isEmpty())
						wait();
					frame = ((byte[]) TXQueue.firstElement());
					TXQueue.removeElementAt(0);

				}

				// Written outside the lock, so callers can keep queueing during a slow write.
				output.write(frame);
			}

		} catch (InterruptedException ei) {
			ei.printStackTrace();
		} catch (IOException e) {

			// After a write error the thread ends and frames still queued are never sent.
			exception = e;
		}

	}

	/**
	 * Stops the thread only if it is waiting on an empty queue; a write in progress is not
	 * interrupted.
	 */
	public void Kill() {

		thread.interrupt();

	}

	public IOException getException() {

		return exception;
	}

}
