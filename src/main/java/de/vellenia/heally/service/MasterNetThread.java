/*
 * Keeps a stream link opened through the javax.microedition.io Connector to one address, on its
 * own thread started by the constructor. It reconnects with a back-off until disconnect() is
 * called. Every byte read from the link goes to networkOut, which is either the client socket or a
 * stream that discards data. The server writes client bytes to the public outputStream, and
 * waitForConnect lets the server block until run() reports the link as up.
 */
package de.vellenia.heally.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MasterNetThread implements Runnable {
	public static final String TAG = "MasterNetThread";

	private String address;

	/**
	 * Set only while a link is open and null otherwise. The server writes client data through it.
	 */
	public OutputStream outputStream;

	private StreamConnection connection = null;
	private long connectTimeStamp;

	private int connectAttempt;
	private Thread myThread;

	private boolean isTerminated;

	private OutputStream networkOut;

	/**
	 * Swapped in whenever no client output is attached, so data read from the link is dropped
	 * instead of being written to null.
	 */
	private OutputStream dummyOut = new OutputStream() {
		@Override
		public void write(int oneByte) throws IOException {
			// Do nothing, dummy stream
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
		throws IOException {
			// Do nothing, dummy stream
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			// Do nothing, dummy stream
		}
	};

	/**
	 * With no output given, data from the link is discarded until setOutputStream supplies a
	 * client stream.
	 */
	public MasterNetThread(String address) {
		this.address = address;
		this.networkOut = dummyOut;
		myThread = new Thread(this, "Connector Thread");
		myThread.start();
	}

	public MasterNetThread(String address, OutputStream output) {
		this.address = address;
		this.networkOut = output;
		connectAttempt = 0;
		connectTimeStamp = 0;
		myThread = new Thread(this, "Connector Thread");
		myThread.start();
	}

	/**
	 * Passing null selects the discarding stream, so networkOut is never null.
	 */
	public void setOutputStream(OutputStream newOut) {
		if (newOut != null)
			networkOut = newOut;
		else
			networkOut = dummyOut;
	}

	/**
	 * Returns at once if already connected, otherwise waits up to 10 s for run() to notify.
	 * Because both sides hold this monitor, the flag cannot change between the check and the wait.
	 */
	public synchronized boolean waitForConnect() {
		if (isConnected)
			return true;
		try {
			wait(10000);
		} catch (InterruptedException e) {
		}
		return isConnected;
	}

	public boolean isConnected = false;

	/**
	 * Closing the connection makes a blocked read throw. The catch in run() cleans up, and the
	 * loop then sees isTerminated.
	 */
	public void disconnect() {
		isTerminated = true;
		if (connection != null)
			try {
				connection.close();
			} catch (IOException e) {
			}
	}

	@Override
	public void run() {
		InputStream btInput = null;
		outputStream=null;
		byte[] buffer = new byte[BT_BUF_SIZE];

		while (!isTerminated) {
			isConnected = false;
			// After two or more attempts within 10 s, the thread sleeps connectAttempt × 500 ms
			// before retrying; for example, it sleeps 1000 ms when the count is 2. Since the count
			// is capped at 20, the pause never exceeds 10 s. A gap longer than 10 s resets the
			// count.
			if (connectAttempt > 1) {
				if (System.currentTimeMillis() < connectTimeStamp + 10000) {
					// reconnect maximum every 10 sec
					try {
						Thread.sleep(connectAttempt * 500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Reset counter
					connectAttempt = 0;
				}
				if (isTerminated)
					return;
			}
			connectTimeStamp = System.currentTimeMillis();
			if (connectAttempt < 20)
				++connectAttempt;
			try {
				isConnected = false;
				Log.v(TAG, "Connect to " + address);
				// The third argument asks Connector for timeout exceptions.
				connection = Connector.open(address, Connector.READ_WRITE, true);
				btInput = connection.openInputStream();
				outputStream = connection.openOutputStream();
				// Setting the flag under the lock, together with notifyAll, wakes any
				// waitForConnect caller.
				synchronized (this) {
					isConnected = true;
					notifyAll();
				}
				Log.v(TAG, "Connected");
				// This fixed sequence is written once per new link, before any relayed data.
				byte[] cmdStartBuffer = new byte[]{0x42,0x1,0x0,0x43,0x46}; 

				outputStream.write(cmdStartBuffer);
				while (isConnected) {
					int avail = btInput.available();
					if (avail <= 0)
						avail = 1;
					if (avail > BT_BUF_SIZE)
						avail = BT_BUF_SIZE;
					// Uses the same read-then-top-up method as the server, so one write carries at
					// most BT_BUF_SIZE bytes.
					int numread = btInput.read(buffer, 0, avail);
					if (numread < 0) {
						isConnected = false;
						break;
					}
					avail = btInput.available();
					if (avail > 0 && numread < BT_BUF_SIZE) {
						if (avail + numread > BT_BUF_SIZE)
							avail = (BT_BUF_SIZE - numread);
						int num = btInput.read(buffer, numread, avail);
						if (num > 0)
							numread += num;
					}

					if (numread > 0) {
						networkOut.write(buffer, 0, numread);
					}
				}
				btInput.close();
				btInput = null;
				outputStream.close();
				outputStream = null;
				connection.close();
				connection = null;
			}
			catch (Exception e)
			{
				// Any failure, including the read error caused by disconnect(), ends this link.
				// The loop then reconnects unless the thread has been terminated.
				isConnected = false;
				try {
					if (btInput != null)
						btInput.close();
					if (outputStream != null)
						outputStream.close();
					if (connection != null)
						connection.close();
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				btInput=null;
				outputStream=null;
				connection=null;
			}
		}
		// Closes anything still open once the loop is left.
		try {
			if (btInput != null)
				btInput.close();
			if (outputStream != null)
				outputStream.close();
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final int BT_BUF_SIZE = 8192;

}
