/*
 * Keeps a master connection up for the network server screen. Given a master address, it shows an
 * ongoing foreground notification, holds a Wi-Fi lock if the keep_wifi_awake preference is set,
 * binds to MasterService and asks it to connect. Each new address first drops the previous lock
 * and binding through releaseMaster, and onDestroy does the same. The masterService reference is
 * set only while that binding is connected.
 */
package de.vellenia.heally.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.NetworkServerActivity;

public class WebNetService extends Service {
	LocalBinder myBinder = new LocalBinder();
	
	public static final String PM_TAG              = "WebServiceNetServer";

	private int                serverMode;
	private ServiceConnection  serviceConnectionMaster;
    private String             masterName;
    /**
     * Address of the current master; onStartCommand compares against it so a repeated start for
     * the same address does not reconnect.
     */
    private String             masterURL;
    private MasterService      masterService;
    private PowerManager       pm;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock  wifiLock;
    private int                lastStartID;
    
	public class LocalBinder extends Binder {
		public WebNetService getService() {
		    return WebNetService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
	    return myBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String name = intent.getStringExtra("master_name");
			String addr = intent.getStringExtra("master_address");
			serverMode = 1;
			if ((addr != null)) {
				if (!addr.equals(masterURL)) ConnectToMaster(name,addr);
			}
		}
		else stopSelf();
		lastStartID = startId;
		// Always redelivered, so after the process is killed the last start intent returns and
		// reconnects to the same address.
		return Service.START_REDELIVER_INTENT;
	}
	
    ////////////////Notification stuff/////////////////
	private void setHeallyStatusIcon(boolean status) {
		int icon = R.drawable.heallystatus3;
		if (status) {
			Notification notification = getHeallyNotification(icon);
			// Uses a view id as the notification id, so this notification is separate from the one
			// MasterService posts.
			startForeground(R.id.netserveritem, notification);
		}
		else {
			stopForeground(true);
		}
	}
	
    private Notification getHeallyNotification(int icon) {
		CharSequence text = String.format(getString(R.string.status_connected_master),masterName);
		long when = System.currentTimeMillis(); 
		Notification notification = new Notification(icon, text, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.title_status_masterconnected);
		CharSequence contentText = String.format(getString(R.string.status_connected_master),masterName);
		Intent notificationIntent = new Intent(context, NetworkServerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
    }    
    
	//*****************Connect stuff***************************
	
	public void ConnectToMaster(String name,String masterURL) {
		releaseMaster();
		serverMode = 1;
		this.masterURL = masterURL;
		masterName = name;

		// masterName is set first so the notification shows it; it appears before binding, while
		// the connect is still pending.
		setHeallyStatusIcon(true);
		pm = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PM_TAG);
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,PM_TAG + "_WIFI");
		wifiLock.setReferenceCounted(false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    // The lock is created either way, so releaseMaster can release it; only the preference
	    // decides whether it is acquired.
	    boolean wifimode = settings.getBoolean("keep_wifi_awake", false);
	    if (wifimode) {
	    	wifiLock.acquire();
	    }
		serviceConnectionMaster = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder buff) {
				masterService = ((MasterService.LocalBinder) buff).getService();
				// Connects only when MasterService has no identified master; an already identified
				// one is kept as it is.
				if (!masterService.getIdentified()) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Runs off the main thread and reads masterURL from the service field
							// at the time it runs.
							masterService.ConnectToMaster(masterName,WebNetService.this.masterURL);
						}
					}).start();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Android calls this when the bound service's process dies, not on unbindService.
				masterService = null;
			}
		};
		// BIND_AUTO_CREATE starts MasterService if it is not running; a second call binds again
		// with a new connection object, once the previous one is unbound.
		bindService(new Intent(this, MasterService.class), serviceConnectionMaster,Context.BIND_AUTO_CREATE);
	}		

	/** Lets go of the previous master: its Wi-Fi lock and its binding. */
	private void releaseMaster() {
		if (wifiLock != null)
			wifiLock.release();
		if (serviceConnectionMaster != null)
			unbindService(serviceConnectionMaster);
		// Nulling after unbinding prevents a second unbindService for the same connection, which
		// Android rejects with an exception.
		serviceConnectionMaster = null;
	}

	@Override
	public void onDestroy() {
		releaseMaster();
		super.onDestroy();
	}
}
