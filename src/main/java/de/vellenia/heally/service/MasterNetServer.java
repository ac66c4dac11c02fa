/*
 * Runs a foreground Android service that accepts one TCP client at a time and relays its bytes to
 * a remote stream link at masterURL, while MasterNetThread relays bytes from the link back to the
 * client. ConnectToMaster starts the MasterListener thread, the notification, the locks and a
 * timer. The timer restarts a dead listener and, while no client is attached, sends UDP
 * announcements. The listener thread, the timer and disconnect() share isConnected, socket,
 * lsocket and mnThread. disconnect() clears serverRunning before closing the sockets, so the
 * listener's blocked calls fail and its loop exits.
 */
package de.vellenia.heally.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.NetworkServerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class MasterNetServer extends Service {
	
	public static final int SERVER_DISABLED = 0;
	public static final int SERVER_NETSERVERMODE = 1;
	/**
	 * Static, so every instance shares it: ConnectToMaster and onStartCommand set it to
	 * SERVER_NETSERVERMODE, and disconnect() resets it to SERVER_DISABLED.
	 */
	public static int serverMode = SERVER_DISABLED;
	public static final String PM_TAG = "NetServer";
	public static final String ACTION_SERVER_CONNECTED = "de.vellenia.heally.SERVERCONNECTED";
	public static final String ACTION_SERVER_ERROR = "de.vellenia.heally.SERVERERROR";
	public static final String EXTRA_IS_CONNECTED="server_is_connected";
	public static final String EXTRA_WIFI_LOCK="wifi_lock_enable";
	public static final String EXTRA_ERROR_CODE="error_code";
	
	private String masterName;
	private int lastStartID;
	private boolean isStarted;
	private boolean serverRunning;
	private String masterURL;
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Starts at 1955, but MasterListener replaces it with the "net_server_port" preference before
	 * binding. The timer reads the same field to put the port in its announcement.
	 */
	private int port = 1955;
	private Thread netListenThread;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Used for the netServerMode to send UDP Broadcast to tell a Android device
	 * that there is this bridged bt network.
	 */
	private Timer udpSendTimer;
	/**
	 * Read from the "enable_udp_broadcast" preference on each ConnectToMaster, so a change takes
	 * effect only on the next connect.
	 */
	private boolean sendUDPBroadcast;
	private DatagramSocket broadcastSocket;
	private MasterNetThread mnThread;
	
	private class MasterConnection {
		private Thread netListenThread;
		private MasterNetThread mnThread;
		private String masterURL;
		private String masterName;
		private int port;
	}

    LocalBinder myBinder = new LocalBinder();

    
    /** 
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
    	public MasterNetServer getService() {
            return MasterNetServer.this;
        }
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no master to connect to, so the service stops itself instead.
		if (intent != null) {
			String name = intent.getStringExtra("master_name");
			String addr = intent.getStringExtra("master_address");
			serverMode = SERVER_NETSERVERMODE;
			// Connects only when the address differs from the current masterURL. A repeated start
			// for the same master therefore starts no second listener, and a missing address
			// leaves the mode set with no connection.
			if (addr != null && !addr.equals(masterURL)) {
				ConnectToMaster(name, addr);
			}
		} else {
			stopSelf();
		}
		lastStartID = startId;
		// With START_REDELIVER_INTENT, the system delivers the last intent again if the process is
		// killed, so the master extras come back on restart.
		return START_REDELIVER_INTENT;
	}
	
	public void ConnectToMaster(String name, String addr) {
		serverMode = SERVER_NETSERVERMODE;
		masterURL = addr;
		masterName = name;
		netListenThread = new Thread(new MasterListener(), "Network listener");
		netListenThread.start();
		setHeallyStatusIcon(true);
		udpSendTimer = new Timer();
		try {
			// If the socket cannot be created, the failure is only logged and broadcastSocket
			// stays null.
			broadcastSocket = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetServer");
		WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "NetServer_WIFI");
		// Without reference counting, a single release() frees the lock no matter how many times
		// it was acquired.
		wifiLock.setReferenceCounted(false);
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useWifiLock = prefs.getBoolean("keep_wifi_awake", false);
		if (useWifiLock)
			wifiLock.acquire();
		sendUDPBroadcast = prefs.getBoolean("enable_udp_broadcast", false);
		// The task first runs after 10 s and then every 30 s.
		udpSendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// disconnect() sets this field to null, so after disconnecting the listener is not
				// restarted. Before that, a listener that returned early, for example because
				// binding failed, is retried on every tick.
				if (netListenThread != null && !netListenThread.isAlive()) {
					// Restart listener thread.
					netListenThread = new Thread(new MasterListener(), "Network listener");
					netListenThread.start();
				}
				// The service is announced only while no client is connected.
				if (sendUDPBroadcast && !isConnected) {
					try {
						// The packet is 110 zero bytes, with the port big-endian at bytes 8 and 9.
						// For example, port 1955 (0x07A3) gives packet[8]=0x07 and packet[9]=0xA3.
						byte[] packet = new byte[110];
						packet[8] = (byte)((port >> 8) & 0xff);
						packet[9] = (byte)(port & 0xff);
						byte[] bname = masterName.getBytes("UTF-8");
						// The UTF-8 name starts at byte 60 and is cut to the 50 bytes left. A
						// shorter name leaves the tail zero.
						System.arraycopy(bname, 0, packet, 60, Math.min(bname.length, packet.length - 60));
						broadcastSocket.setBroadcast(true);
						InetAddress address = InetAddress.getByName("255.255.255.255");
						DatagramPacket dp = new DatagramPacket(packet, packet.length, address, 51955);
						broadcastSocket.send(dp);
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}}, 10000, 30000);
		isStarted = true;
	}
	
	/**
	 * Undoes ConnectToMaster. serverRunning is cleared before the sockets close, so the listener's
	 * IOException handler sees it is false and leaves its loop instead of calling accept again.
	 */
	public void disconnect() {
		Log.v(PM_TAG, "disconnect()");
		setHeallyStatusIcon(false);
		// Dropping the reference stops the timer check from restarting the listener; the timer is
		// also cancelled just below.
		netListenThread = null;
		if (udpSendTimer != null)
			udpSendTimer.cancel();
		serverRunning = false;
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		isStarted = false;
		try {
			// Closing the client socket makes the listener's blocked read throw.
			if (socket != null)
				socket.close();
			// Also ends a listener waiting for a client, and a link still trying to connect.
			if (lsocket != null)
				lsocket.close();
			if (mnThread != null)
				mnThread.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (broadcastSocket != null)
			broadcastSocket.close();
		// The mode goes back to disabled only after all resources have been released.
		serverMode = SERVER_DISABLED;
	}

	private void setHeallyStatusIcon(boolean status) {
		int icon = R.drawable.heallystatus3;
		if (status) {
			Notification notification = getHeallyNotification(icon);
			// The notification id is R.id.netserveritem, and the same id is used while the service
			// stays in the foreground.
			startForeground(R.id.netserveritem, notification);
		} else {
			stopForeground(true);
		}
	}

	/**
	 * Builds an ongoing notification that cannot be cleared and names the master. Tapping it opens
	 * NetworkServerActivity.
	 */
	private Notification getHeallyNotification(int icon_id) {
		String tickerText = String.format(getString(R.string.status_connected_master),
        			masterName);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon_id, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.title_status_masterconnected);
		CharSequence contentText = String.format(getString(R.string.status_connected_master),
    			masterName);
		Intent notificationIntent = new Intent(context, NetworkServerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		return notification;
	    }


	/**
	 * True only while a TCP client is attached and the master link has reported connected. The
	 * listener thread writes it; the timer and getConnected() read it.
	 */
	private boolean isConnected;

	/**
	 * Adds the current "keep_wifi_awake" preference to the intent. A connected state is also
	 * passed to startService before being broadcast.
	 */
	private void broadcastServerConnected(boolean isConnected) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useWifiLock = prefs.getBoolean("keep_wifi_awake", false);
		Log.v(getClass().getName(),
				String.format("Broadcast: %s Connected: %B,  wifi: %B",
						ACTION_SERVER_CONNECTED, isConnected, useWifiLock));
		Intent intent = new Intent(ACTION_SERVER_CONNECTED);
		intent.putExtra(EXTRA_IS_CONNECTED, isConnected);
		intent.putExtra(EXTRA_WIFI_LOCK, useWifiLock);
		if (isConnected) {
			startService(intent);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * The listener sends code 1 when the server socket cannot be opened, and code 2 when the
	 * listen host cannot be resolved.
	 */
	private void broadcastServerError(int errorCode) {
		Intent intent = new Intent(ACTION_SERVER_ERROR);
		intent.putExtra(EXTRA_ERROR_CODE, errorCode);
		sendBroadcast(intent);
	}
	
	/**
	 * Accepts clients one after another on lsocket, with a backlog of 1, and copies each client's
	 * bytes to mnThread's outputStream until the link drops.
	 */
	private class MasterListener implements Runnable {
		private static final int BUF_SIZE = 8192;


		@Override
		public void run() {
			isConnected = false;
			SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(MasterNetServer.this);
			boolean keepConnectionOpen = prefs.getBoolean("keep_connection_open", false);
			
			try {
				// Invalid port text falls back to 1955, and that value is written back to the
				// preference so the next start reads a valid number.
				port = Integer.parseInt(prefs.getString("net_server_port", Integer.valueOf(port).toString()));
			} catch (NumberFormatException e) {
				port = 1955;
				prefs.edit().putString("net_server_port", Integer.valueOf(port).toString()).commit();
			}
			String listenHost = prefs.getString("net_server_ip", "0.0.0.0");
			byte[] buffer = new byte[BUF_SIZE];

			try {
				InetAddress listenAddr = InetAddress.getByName(listenHost);
				lsocket = new ServerSocket(port, 1, listenAddr);
				serverRunning = true;
			} catch (UnknownHostException e1) {
				broadcastServerError(2);
				serverRunning = false;
				System.gc();
				e1.printStackTrace();
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				serverRunning = false;
				System.gc();
				broadcastServerError(1);
				return;
			}
			// With keep_connection_open, one MasterNetThread is created up front and kept across
			// clients, and only its output is swapped. Otherwise a new link is made for each
			// client and closed after it.
			if (keepConnectionOpen)
				mnThread = new MasterNetThread( masterURL);
			while(serverRunning) {
				// Read again before each accept, so a change applies to the next client.
				boolean useWakelock = prefs.getBoolean("keep_cpu_awake", false);

				try {
					socket = null;
					socket = lsocket.accept();
					if (useWakelock)
						wakeLock.acquire();
					socket.setTcpNoDelay(true);
					// A client that sends nothing for 60 s makes read throw a
					// SocketTimeoutException. The catch below treats it like a disconnect.
					socket.setSoTimeout(60000);
					input = socket.getInputStream();
					output = socket.getOutputStream();
					if (!keepConnectionOpen)
						mnThread = new MasterNetThread( masterURL, output);
					else
						mnThread.setOutputStream(output);
					// Blocks for up to 10 s for the master link. On timeout, the client is closed
					// without relaying.
					if (mnThread.waitForConnect()) {
						System.out.println("BT Connected");
						broadcastServerConnected(true);
						isConnected = true;
						while (mnThread.isConnected) {
							// Asks for at least 1 byte so read blocks until data arrives, and at
							// most BUF_SIZE. Then whatever has arrived since is read in as well.
							// For example, 1 byte read with 500 more available gives a 501-byte
							// write.
							int avail = input.available();
							if (avail > BUF_SIZE)
								avail = BUF_SIZE;
							if (avail <= 0)
								avail = 1;
							int numread = input.read(buffer, 0, avail);
							// A negative count means the client closed its end, which ends this
							// session.
							if (numread < 0)
								break;
							avail = input.available();
							if (avail > 0 && numread < BUF_SIZE) {
								if (avail + numread > BUF_SIZE)
									avail = (BUF_SIZE - numread);
								int num = input.read(buffer, numread, avail);
								if (num > 0)
									numread += num;
							}
							try {
								// Write failures toward the master are ignored. The loop ends only
								// when mnThread.isConnected becomes false.
								if (numread > 0 && mnThread.outputStream != null)
									mnThread.outputStream.write(buffer, 0, numread);
							} catch (IOException e) {
							}
						}
					} else {
						System.out.println("Wait for BT Connect failed");
					}
					isConnected = false;
					input.close();
					// Detaching first sends master data to the discarding stream rather than to
					// the closed client socket.
					mnThread.setOutputStream(null);
					output.close();
					socket.close();
				} catch (IOException e) {
					if (!serverRunning) // disconnect closed the sockets
						break;
					// The slave has disconnected, reset.
					mnThread.setOutputStream(null);
					e.printStackTrace();
					isConnected = false;
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				if (useWakelock)
					wakeLock.release();
				// A link made only for this client is closed with it. A kept link is closed only
				// after the loop.
				if (!keepConnectionOpen)
					mnThread.disconnect();
				System.out.println("Disconnect Server...");
				// Each finished client session is followed by a not-connected broadcast.
				broadcastServerConnected(false);
			}
			if (keepConnectionOpen)
				mnThread.disconnect();
			try {
				if (lsocket != null)
					lsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			isConnected = false;
			// Guards against a wake lock still held when the loop ends.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
		
	}


	private InputStream input = null;
	private OutputStream output = null;
	private ServerSocket lsocket = null;
	private Socket socket = null;

	@Override
	public void onCreate() {
		super.onCreate();
		isStarted = false;
	}


	@Override
	public void onDestroy() {
		// Disconnects only if ConnectToMaster ran, since disconnect() releases what it set up.
		if (isStarted)
			disconnect();
		super.onDestroy();
	}
	
	public boolean getServerRunning() {
		return serverRunning;
	}
	public String getMasterURL() {
		return masterURL;
	}
	public String getMasterName() {
		return masterName;
	}
	public boolean getConnected() {
		return isConnected;
	}
}
