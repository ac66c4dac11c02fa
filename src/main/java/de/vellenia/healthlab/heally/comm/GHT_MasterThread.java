package de.vellenia.healthlab.heally.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Startet den Thread von dem aus die Verbindung zum Master aufgebaut wird.
 */

public class GHT_MasterThread implements Runnable {

	private TMasterController masterController;

	private Thread thread;

	/**
	 * These flags are written by this thread and by Kill/setConnected from other threads, so they
	 * are volatile.
	 */
	private volatile boolean isConnected;
	private volatile boolean isBusy;

	private volatile boolean isTerminated;

	private String connectionURL;

	/**
	 * True only while connected and Kill has not been called.
	 */
	public boolean getConnected() {
		if (isConnected && !isTerminated) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Connects once started; isBusy stays true until the first attempt either succeeds or fails.
	 */
	public GHT_MasterThread(TMasterController masterController) {

		this.connectionURL = masterController.getConnectionURL();

		this.masterController = masterController;

		thread = new Thread(this, "GHT_MasterThread");
		isBusy = true;
		isTerminated = false;

	}

	/** Started by the controller once it holds this thread, which its run() asks for. */
	public void start() {
		thread.start();
	}

	@Override
	public void run() {
		StreamConnection strConn = null;
		InputStream inStr = null;
		OutputStream outStr = null;

		while (!isTerminated) {
			try {
				isConnected = false;
				// Each open uses the URL captured at construction; a later change in the
				// controller is not picked up.
				strConn = Connector.open(connectionURL,
						Connector.READ_WRITE, true);

				inStr = strConn.openInputStream();
				outStr = strConn.openOutputStream();

				masterController.setupNewConnection(inStr, outStr);
				isConnected = true;
				isBusy = false;

				// Drives the controller until something clears isConnected, e.g.
				// setConnected(false) or Kill.
				while (isConnected)
					masterController.run();

				// This link is given up: it is closed before the next one opens.
				inStr.close();
				outStr.close();
				strConn.close();

			} catch (IOException ioe) {
				isConnected = false;
				isBusy = false;

				try {
					// clean up
		
					if (inStr != null)
						inStr.close();
					if (outStr != null)
						outStr.close();
					if (strConn != null)
						strConn.close();

					ioe.printStackTrace();

				} catch (IOException e) {
				}
			} catch (Exception e) {
				e.printStackTrace();
				isBusy = false;
				isConnected = false;
				break;
			}

		}

		try {
			// cleanup
			if (strConn != null)
				strConn.close();
			if (inStr != null)
				inStr.close();
			if (outStr != null)
				outStr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setConnected(boolean c) {
		this.isConnected = c;
	}

	/**
	 * Clearing masterController while run may still be using it can cause a NullPointerException
	 * there, which lands in the generic catch and ends the loop.
	 */
	public void Kill() {
		isTerminated = true;
		isConnected = false;
		thread.interrupt();

		masterController = null;

	}

	public boolean isBusy() {
		return isBusy;
	}

}
