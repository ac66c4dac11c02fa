/*
 * Android service that holds one connection to a master through a TMasterController and hands its
 * commands to same-process clients through LocalBinder. A start intent carrying a master address,
 * or a direct ConnectToMaster call, first tears down any earlier controller. It then runs
 * ConnectToMasterTask in the background, which connects, identifies the master, stores a newly
 * reported master name and corrects the master clock when it has drifted. That task and the
 * client-facing methods share the fields iAmBusy, isIdentified, masterName and mController.
 * Results go out as broadcasts (connected, DSC updated) and as an ongoing foreground notification
 * while an identified connection exists; disconnectMaster undoes all of this, including the Wi-Fi
 * lock.
 */
package de.vellenia.heally.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import de.vellenia.heally.Heally;
import de.vellenia.heally.R;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TMasterController;
import de.vellenia.healthlab.heally.comm.TMasterState;
import de.vellenia.healthlab.heally.comm.TSimpleMasterCommand;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.data.TRTCDateTime;
import de.vellenia.healthlab.heally.intf.MasterCmdData;
import de.vellenia.healthlab.heally.intf.MasterControlCommands;
import de.vellenia.healthlab.heally.intf.MasterDSCchangedListener;

import java.io.UnsupportedEncodingException;

public class MasterService extends Service implements MasterDSCchangedListener {

	public final static String TAG              = "MasterService";

	public final static String ACTION_MASTER_CONNECTED        = "de.vellenia.healthlab.heally.MASTER_CONNECTED";
	public final static String ACTION_MASTER_DSC_UPDATED      = "de.vellenia.healthlab.heally.MASTERDSC_UPDATED";

	public final static String MASTER_STATUS_EXTRA            = "master_status";

	public final static String MASTER_REDELIVER_EXTRA         = "master_redeliver_intent";
	public final static String LCD_LINE1_EXTRA                = "master_lcd_line1";
	public final static String LCD_LINE2_EXTRA                = "master_lcd_line2";

	/**
	 * Returned to every bound client; getService gives callers in the same process direct access
	 * to this instance.
	 */
	LocalBinder myBinder = new LocalBinder();

	private ConnectToMasterTask        connectToMasterTask = null;
	private TMasterController          mController;
	/**
	 * True from the start of ConnectToMaster until the background task finishes or is cancelled,
	 * which blocks overlapping connects.
	 */
	private boolean                    iAmBusy;
	private boolean                    isIdentified;
	private String                     masterName;
	private WifiManager.WifiLock       wifiLock;
	private int                        lastStartID;

	public class LocalBinder extends Binder {
		public MasterService getService() {
			return MasterService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isIdentified = false;
		Log.v(MasterService.class.getSimpleName(), "Create Masterservice");
	}

	@Override
	public void onDestroy() {
		Log.v(MasterService.class.getSimpleName(), "Destroy Masterservice");
		// Same teardown as disconnectMaster, but without stopSelf and without cancelling a running
		// connect task.
		setHeallyStatusIcon(false);
		if (mController != null) mController.disconnect();
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String masterURL = null, masterName = null;
		boolean redeliver = false;
		if (intent != null) {
			masterName = intent.getStringExtra("master_name");
			masterURL = intent.getStringExtra("master_address");
			redeliver = intent.getBooleanExtra(MASTER_REDELIVER_EXTRA, false);
			if ((masterURL != null)) {
				// Connects only when nothing is identified yet or the address differs, so a
				// repeated start for the identified master leaves it alone; isIdentified true
				// implies mController is set, since disconnectMaster clears both together.
				if (!isIdentified || !masterURL.equals(mController.getConnectionURL())) {
					ConnectToMaster(masterName, masterURL);
				}
			}
		}
		// Kept for disconnectMaster, whose stopSelf(int) stops the service only if no newer start
		// has arrived since this id.
		lastStartID = startId;
		// Only intents flagged with MASTER_REDELIVER_EXTRA are redelivered after the process is
		// killed; the rest leave the service stopped.
		if (!redeliver) {
			return Service.START_NOT_STICKY;
		}
		else {
			return Service.START_REDELIVER_INTENT;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void updateMasterName(String masterName, String masterURL) {
		//Database *************************************
		MasterSQLiteOpenHelper master_ds = new MasterSQLiteOpenHelper(this);
		// An empty name or address skips storing, but the helper is still closed.
		if (masterName.length() > 0 && masterURL.length() > 0) {
			master_ds.addMaster(masterName, masterURL);
		}
		master_ds.close();
	}

	public void lockWifi() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, MasterService.TAG);
			// Not reference counted, so a single release in onDestroy or disconnectMaster frees
			// it.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
	}

	////////////////Notification stuff/////////////////
	private void setHeallyStatusIcon(boolean status) {
		int icon = R.drawable.heallystatus3;
		if (status) {
			Notification notification = getHeallyNotification(icon);
			// The drawable id doubles as the notification id; flashLED posts under the same id, so
			// it replaces this notification instead of adding one.
			startForeground(R.drawable.heallystatus, notification);
		}
		else {
			stopForeground(true);
		}
	}

	private Notification getHeallyNotification(int icon) {
		// masterName fills the format placeholder; before identification it is still the name
		// passed to ConnectToMaster.
		CharSequence text = String.format(getString(R.string.status_connected_master), masterName);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, text, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.title_status_masterconnected);
		CharSequence contentText = String.format(getString(R.string.status_connected_master), masterName);
		Intent notificationIntent = new Intent(context, Heally.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	public void flashLED(boolean onoff, int color, int ledONms, int ledOFFms) {
		int icon = R.drawable.heallystatus3;
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		Notification notification = getHeallyNotification(icon);
		// With onoff false the same notification is reposted without any light settings.
		if (onoff) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = color;
			notification.ledOnMS = ledONms;
			notification.ledOffMS = ledOFFms;
		}
		mNotificationManager.notify(R.drawable.heallystatus, notification);
	}

	//*****************Connect stuff***************************

	public void ConnectToMaster(String name, String masterURL) {
		// Calls made while a connect is running are dropped silently.
		if (!iAmBusy) {
			masterName = name;
			iAmBusy = true;
			Log.i(TAG, "Connect to: " + name);
			// Clears the old controller, notification and lock first; this also calls stopSelf
			// with the last start id.
			disconnectMaster();
			mController = new TMasterController(masterURL);
			// Set before connecting so status changes reach masterDSCupdated during the connect;
			// the task sets it again afterwards.
			mController.getDSC_Master().setListener(this);
			// The task copies mController when it is constructed, so it must be created after the
			// new controller is assigned.
			connectToMasterTask = new ConnectToMasterTask();
			connectToMasterTask.execute();
		}
	}

	public void cancelConnectTomaster() {
		if (connectToMasterTask != null) connectToMasterTask.cancel(true);
	}

	@Override
	public void masterDSCupdated() {
		Intent intent = new Intent(ACTION_MASTER_DSC_UPDATED);
		String msg = mController.getDSC_Master().getStatusMsg();
		intent.putExtra(MASTER_STATUS_EXTRA, msg);
		try {
			// Kept in the try so a failure reading the LCD lines only leaves them out, and the
			// status broadcast is still sent.
			intent.putExtra(LCD_LINE1_EXTRA,mController.getDSC_Master().getLCDLine1());
			intent.putExtra(LCD_LINE2_EXTRA,mController.getDSC_Master().getLCDLine2());
		}
		catch (Exception e) {

		}
		sendBroadcast(intent);
	}
	public void disconnectMaster() {
		stopSelf(lastStartID);
		setHeallyStatusIcon(false);
		// A connect still running ends with it.
		cancelConnectTomaster();
		if (mController != null) mController.disconnect();
		mController = null;
		isIdentified = false;
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	public void stopMeasure() {
		if (mController != null) mController.StopMeasure();
	}

	public void setSatOff() {
		if (mController != null) mController.SetSatOff();
	}

	public void prepareMeasure() {
		mController.PrepareMode();
	}

	public void startRecording() {
		mController.RecordToMaster();
	}

	public MasterControlCommands getMasterControl() {
		return mController;
	}

	public String getStatusMsg() {
		// Returned unchanged when there is no controller or reading the status throws.
		String r = "Exception";
		try {
			r = mController.getDSC_Master().getStatusMsg();
		}
		catch (Exception e) {
		}
		return r;
	}

	public boolean getBusy() {
		return iAmBusy;
	}

	public boolean getIdentified() {
		return isIdentified;
	}

	public String getMasterName() {
		return masterName;
	}

	public String getMasterAddress() {
		return mController.getConnectionURL();
	}

	public TDSC_Master getMasterDSC() {
		return mController.getDSC_Master();
	}

	public void readLCDState() {
		mController.ReadLCD();
	}

	public void MasterOFFdisconnect() {
		// The master is told to switch off before the local teardown clears the controller.
		mController.MasterOFFdisconnect();
		disconnectMaster();
	}

	public void MMCEraseFile(final String fileName) {
		// Sends the file name as UTF-8 command data with the erase command byte and blocks until
		// the acknowledgement arrives; the result is not used.
		TSimpleMasterCommand scmd = new TSimpleMasterCommand(mController, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {
				byte[] data = null;
				try {
					data = fileName.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdMMCErase;
			}
		});
		scmd.getAckResultWait();
	}

	private class ConnectToMasterTask extends AsyncTask<Object, Integer, Long> {
		// Its own controller: a client may disconnect the service's controller while this runs.
		private final TMasterController mController = MasterService.this.mController;

		/**
		 * Steps run in order: connect, identify, rename, listener, clock check. Each cancellation
		 * check returns early, and AsyncTask then calls onCancelled instead of onPostExecute.
		 */
		protected Long doInBackground(Object... dat) {
			Long r = null;
			try {
				// Blocks until connected; cancel(true) interrupts this thread, which lands in the
				// InterruptedException handler.
				mController.waitForConnect(35000);
				Log.v(TAG, "Master Connected:");
				if (isCancelled()) return r;
				if (mController.Identify()) {
					isIdentified = true;
					// The name reported by the master wins: when it differs from the one given to
					// ConnectToMaster, it is stored with the URL and replaces masterName.
					if (!TextUtils.equals(masterName, mController.getDSC_Master().getMasterName())) { //only store new master
						updateMasterName(mController.getDSC_Master().getMasterName(),mController.getConnectionURL());
						masterName = mController.getDSC_Master().getMasterName();
					}
				}
				else Log.i(TAG, "Master Identify failed");
				if (isCancelled()) {
					Log.w(TAG, "Master connect cancelled");
					return r;
				}
				mController.getDSC_Master().setListener(MasterService.this);
				if (isIdentified) {
					//Master Time
					TSimpleMasterCommand scmd = new TSimpleMasterCommand(mController, new MasterCmdData() {

						@Override
						public byte[] getCMDData() {
							return null;
						}

						@Override
						public byte getCMDByte() {
							return THCC_Cmd.CmdReadCounter2ms;
						}
					});
					// State read before the time request, so the measurement check below uses it.
					TMasterState mstate = mController.getDSC_Master().getMasterState();
					// Phone time is taken just before the request, and the difference is absolute,
					// so a master ahead or behind counts alike. For example, phone 1,000,000 ms
					// against master 960,000 ms gives 40,000 ms, which is above 30,000, so the
					// clock is synced unless a measurement is active.
					Long systime = System.currentTimeMillis();
					byte[] time = scmd.getFrameResultWait();
					if (time != null) {
						TRTCDateTime rtcdt = new TRTCDateTime(time);
						systime = Math.abs(systime - rtcdt.getMasterTime());
						if (systime > 30000) {
							if (!mstate.sbav_MESSUNG()) {
								mController.syncMasterClock();
								Log.i(TAG, "Master time differs by " + systime + "ms, synchronized clock");
							}
							else Log.i(TAG, "Master time differs by " + systime + "ms but MESSUNG enabled, no sync!");
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				mController.disconnect();
				isIdentified = false;
			}
			// Reached after success, a failed identify and an interrupted connect alike.
			iAmBusy = false;
			// Non-null only when identified; onPostExecute shows the ongoing notification only in
			// that case.
			if (isIdentified) r = Long.valueOf(1);

			return r;
		}

		// A cancelled connect ends here, also one cancelled before it ran, and is no longer busy.
		@Override
		protected void onCancelled() {
			iAmBusy = false;
		}

		protected void onPostExecute(Long result) {
			// Sent on success and on failure alike; the intent carries only name and address, not
			// the outcome.
			Intent intent = new Intent(ACTION_MASTER_CONNECTED);
			intent.putExtra("master_name", masterName);
			// Uses the task's own controller, so the address is available even if disconnectMaster
			// has cleared the service's field meanwhile.
			intent.putExtra("master_address", mController.getConnectionURL());
			MasterService.this.sendBroadcast(intent);
			if (result != null) MasterService.this.setHeallyStatusIcon(true);
		}
	}
}
