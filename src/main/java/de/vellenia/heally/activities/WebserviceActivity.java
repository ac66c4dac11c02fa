/*
 * Starts and binds the master service, and once the master is identified it posts the master
 * descriptor as JSON to a descriptor URL. After a successful post it swaps the master's online
 * buffer for a WebOnlineBuffer aimed at the push URL, turns data online and waits while the master
 * is busy. URLs and optional basic-auth credentials come from default shared preferences through
 * applyPrefs, which runs in onCreate and again after the settings screen returns, followed by a
 * fresh descriptor upload. A broadcast receiver, registered from onStart to onStop, shows master
 * and phone battery levels and can start the prepare step again. Each path that leaves toward the
 * main screen or exits resets the static WebServiceMode to disabled.
 */
package de.vellenia.heally.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import de.vellenia.heally.Heally;
import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterService;
import de.vellenia.heally.util.DescriptorJson;
import de.vellenia.heally.util.WebOnlineBuffer;
import de.vellenia.healthlab.heally.comm.TMasterState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceActivity extends FragmentActivity{

	/**
	 * Request code for the settings screen; onActivityResult matches it to reload preferences and
	 * resend the descriptor.
	 */
	public static final int ACTIVITY_REQUEST_SETTINGS = 1;

	public static final String OnlineURL = "https://www.service.example/ApplaufServiceREST/applauf/channelValues/";
	public static final String OnlineURLDebug = "https://debughost.example/~developer/android/";

	// Web Service Modes
	public static final int WEBSERVICE_DISABLED = 0;
	/**
	 * Static, so it outlives this activity instance; PrepareTask sets it to 1 once data goes
	 * online.
	 */
	public static int WebServiceMode = WEBSERVICE_DISABLED;

	private ServiceConnection serviceConnectionMaster;

	private BroadcastReceiver receiver;
	
	/**
	 * Overwritten by applyPrefs with the chosen base URL plus the push suffix, so OnlineURL is
	 * only the default base.
	 */
	private String WebServiceURL = OnlineURL;
	private String descriptorURL;
	/**
	 * Null until onServiceConnected and again after an unexpected disconnect; the receiver checks
	 * it before use.
	 */
	private MasterService masterService;
	/**
	 * A null username means neither task sends an Authorization header.
	 */
	private String username;
	private String password;
	private boolean doGzip;
	
	/**
	 * Keeps the receiver from starting a second PrepareTask; both tasks set it in onPreExecute,
	 * and PrepareTask clears it.
	 */
	private boolean prepareTaskActive;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webserviceact);	
		
		Intent my = getIntent();
		String mName = my.getStringExtra("master_name");
		String mAddr = my.getStringExtra("master_address");

		// start Master service
		Intent intent = new Intent(this, MasterService.class);

		if (mAddr != null) { // nur wenn vorhanden mitschicken (ansonsten heisst das nur es ist schon der Master service gestartet)
			intent.putExtra("master_address", mAddr);
			intent.putExtra("master_name", mName);
		}
		// Started as well as bound, so the service keeps running after unbindService in onDestroy.
		startService(intent);

		serviceConnectionMaster = new ServiceConnection() {

			// Called when the connection with the service is closed unexpectedly
			public void onServiceDisconnected(ComponentName name) {
				masterService = null;
				Log.d(this.getClass().getName(), "Service Disconnected from Heally Activity");
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				masterService = ((MasterService.LocalBinder) service).getService();

				// An unidentified master cannot be used, so the activity closes and the main
				// screen opens instead.
				if (!masterService.getIdentified()) {
					WebServiceMode = WEBSERVICE_DISABLED;
					// Go back to Main screen
					Intent intent = new Intent(WebserviceActivity.this, Heally.class);
					finish();
					startActivity(intent);
				} else {
					// Identified master: upload the descriptor first; its success then launches
					// PrepareTask.
					DescriptorTask dTask = new DescriptorTask();
					dTask.execute();
				}
			}
		};
		
		// Sets descriptorURL and the credentials, which DescriptorTask reads once the connection
		// callback fires.
		applyPrefs();


		// Bind to the service
		bindService(new Intent(this, MasterService.class), serviceConnectionMaster, Context.BIND_AUTO_CREATE);
		
		
	}
	
	private void applyPrefs(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The URL list preference wins; only an empty string falls back to the free-form URL, and
		// both default to OnlineURL.
		WebServiceURL = prefs.getString("wspref_urllist",OnlineURL);
		if ("".equals(WebServiceURL)){
			WebServiceURL = prefs.getString("wspref_url",OnlineURL);
		}
		if (prefs.getBoolean("wspref_auth",false)){
			username = prefs.getString("wspref_auth_user", "");
			password = prefs.getString("wspref_auth_pass", "");
		}else{
			username = null;
			password = null;
		}
		descriptorURL = WebServiceURL + prefs.getString("wspref_descr", "descriptor");
		
		WebServiceURL = WebServiceURL + prefs.getString("wspref_push", "push");
		
		doGzip = prefs.getBoolean("wspref_gzip", false);
	}
	

	
	public void exitWebService(){
		
		// Runs the shutdown off the UI thread; finish happens in onPostExecute on the UI thread
		// whatever the result, including -1 when no service is bound.
		new AsyncTask<String, Integer, Integer>() {
			
			@Override
			protected Integer doInBackground(String... params) {
				
				// Cleared before the null check so that exiting always disables the mode.
				WebServiceMode = WEBSERVICE_DISABLED;
				if (masterService == null)
					return -1;
				masterService.getMasterControl().setDataOnline(false);
				masterService.disconnectMaster();
				
				return 0;

			}
			
			@Override
			protected void onPostExecute(Integer result) {
				
				finish();
			}
		}.execute();
		
		
		
	}
	
	@Override
	protected void onDestroy() {
		
		// Pairs with bindService in onCreate.
		unbindService(serviceConnectionMaster);		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webservicemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.webserviceprefitem:
			Intent intent = new Intent(WebserviceActivity.this, WebServicePreferences.class);
			startActivityForResult(intent,ACTIVITY_REQUEST_SETTINGS);
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listens for the master's descriptor update action plus the system battery broadcast,
		// which is sticky and so delivers the current level on registration.
		IntentFilter filter = new IntentFilter("de.vellenia.healthlab.heally.MASTERDSC_UPDATED");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		
		
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        
		        		        
		        if (action.equals("de.vellenia.healthlab.heally.MASTERDSC_UPDATED") && masterService != null) {
		        	
		        	TMasterState state = masterService.getMasterDSC().getMasterState();
		        	
		        	if (!state.sbav_MESSUNG() && !prepareTaskActive){ // only start the prepare task if we are not already in measure state nor in preparing state
		        		new PrepareTask().execute();
		        	}
		        	
		        	// Master battery level, shown only if that view exists in the current layout.
		        	String batts = String.format(getString(R.string.battery_percent), state.getBatterie_proc());
		        	TextView tv = (TextView) findViewById(R.id.wsMasterBtextView);
		        	if (tv != null){ // the view may not be present
		        		tv.setText(batts);
		        	}
		        	
		        }
		        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
		        	// Level scaled to percent, e.g. level 45 with scale 50 gives 90; missing
		        	// extras give 0 * 100 / 100 = 0.
		        	int battPercent = (intent.getIntExtra("level", 0) * 100) / intent.getIntExtra("scale", 100);
		        	
		        	String batts = String.format(getString(R.string.battery_percent), battPercent);
		        	TextView tv = (TextView) findViewById(R.id.textBatteryWs);
		        	tv.setText(batts);
		        }
		        
		        
		    }
		};
		registerReceiver(receiver, filter);
	}
	
	
	@Override
	protected void onStop() {		
		super.onStop();
		// Nulling the field lets a later onStop skip unregistering.
		if (receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so even leaving settings without changes reapplies
		// preferences and resends the descriptor.
		if (requestCode == ACTIVITY_REQUEST_SETTINGS) {
			// Settings are set now
			applyPrefs();
			DescriptorTask dTask = new DescriptorTask();
	  		dTask.execute();
		}

	}

	/**
	 * Posts the JSON descriptor and yields the HTTP status, or 500 when an exception occurs before
	 * a status is read.
	 */
	private class DescriptorTask extends AsyncTask<String, Integer, Integer> {

		private static final String TAG = "DescriptorTask";
		private ProgressDialog progress;

		@Override
		protected Integer doInBackground(String... params) {
			// Default result, so any exception surfaces as 500 and onPostExecute shows the error
			// dialog.
			int status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			try {
				URL url = new URL(descriptorURL);
				JSONObject descjson = DescriptorJson.masterDSC2Json(masterService.getMasterDSC());
				byte[] outputInBytes = descjson.toString().getBytes("UTF-8");

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Content-Type", "application/json");
				// Length is counted in UTF-8 bytes, not characters, so multi-byte text gets the
				// correct header value.
				conn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));
				
				
				
				if (username != null){ //http basic auth?
					// NO_WRAP keeps the encoded credentials free of line breaks, which a single
					// header value needs.
					String encodedPW = "Basic "+Base64.encodeToString((username+":"+password).getBytes("UTF-8"), Base64.NO_WRAP);
					conn.setRequestProperty("Authorization", encodedPW);
				}
				
				
				// Enabling output makes HttpURLConnection send a POST.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				OutputStream stream = conn.getOutputStream();
				try {
				    stream.write(outputInBytes);
				} finally {
				    stream.close();
				}
				status = conn.getResponseCode(); 
				if ( status != HttpURLConnection.HTTP_OK){ //not ok
					Log.w(TAG,"HTTP return code "+Integer.toString(conn.getResponseCode()));
				}
				InputStream respStream;
				// For status 400 and up getInputStream throws, so the body is read from the error
				// stream instead.
				if (status < 400){
					respStream = conn.getInputStream();
				}else{
					respStream = conn.getErrorStream();
				}
				if (respStream == null) // an error without a body
					return status;
				
				BufferedReader in = new BufferedReader(new InputStreamReader(respStream));
				String inputLine;
				try {
					// The response body is only logged at verbose level; the status alone decides
					// what happens next.
					while ((inputLine = in.readLine()) != null) {
						Log.v(TAG, inputLine);
					}
				} finally {
					in.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return status;
		}

		@Override
		protected void onCancelled() {
			progress.dismiss();
			super.onCancelled();
			finish();
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			super.onPostExecute(result);
			
			// Any 2xx continues to PrepareTask; statuses of 300 and up go to the dialog below.
			if (result >= 200 && result < 300){ //descriptor saved in server - this should be the "normal" case:
				if (masterService != null){
					PrepareTask prepTask = new PrepareTask();
					prepTask.execute();
				}
			}
			
			// The dialog offers retry, the settings screen (whose return reloads preferences and
			// resends), or cancel and back, which both disable the mode and return to the main
			// screen.
			if (result >= 300){ //an error occured...
				new AlertDialog.Builder(WebserviceActivity.this)
				.setPositiveButton(R.string.wsadRetryBtn, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// A new instance is needed because an AsyncTask can execute only once.
						DescriptorTask dTask = new DescriptorTask();
				  		dTask.execute();
						
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						WebServiceMode = WEBSERVICE_DISABLED;
						// Go back to Main screen
						startActivity(new Intent(WebserviceActivity.this, Heally.class));
						finish();
						
					}
				}).setMessage(String.format(getString(R.string.wsadHttpStatusCode), result))
				.setTitle(R.string.wsadSenDDescFailedTitle)
				.setNeutralButton(R.string.wsadSettingsBtn, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(WebserviceActivity.this, WebServicePreferences.class);
			  		    startActivityForResult(intent,ACTIVITY_REQUEST_SETTINGS);
						
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						WebServiceMode = WEBSERVICE_DISABLED;
						// Go back to Main screen
						startActivity(new Intent(WebserviceActivity.this, Heally.class));
						finish();
					}
				})
				.create().show();
			} 
			
		}

		@Override
		protected void onPreExecute() {
			prepareTaskActive = true;
			progress = ProgressDialog.show(WebserviceActivity.this, getString(R.string.prepare), getString(R.string.master_is_busy), false, false);
		}

	}
	
	/**
	 * Installs a WebOnlineBuffer for the master, switches data online and waits until the master
	 * is no longer busy.
	 */
	private class PrepareTask extends AsyncTask<Integer, Integer, Long> {


		private ProgressDialog progress;
		
		


		@Override
		protected void onPostExecute(Long result) {
			
			progress.dismiss();
			// Cleared so a later descriptor update can start another prepare.
			prepareTaskActive = false;
			TextView tv = (TextView) findViewById(R.id.textMasterName); //refresh master name
	  		tv.setText(masterService.getMasterName());

			CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);	
			cb.setChecked(true);
			super.onPostExecute(result);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prepareTaskActive = true;
			progress = ProgressDialog.show(WebserviceActivity.this, getString(R.string.prepare), getString(R.string.master_is_busy), false, false);
			
			//check if wifi should be locked by lockmode settings
			SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(WebserviceActivity.this);
			// Wi-Fi is locked only when the keep_wifi_awake preference is on.
			if (ps.getBoolean("keep_wifi_awake", false)){
				masterService.lockWifi();
			}
			
		}

		@Override
		protected Long doInBackground(Integer... params) {
			int progressValue = 5;
			//read measured data while webservice is enabled

			WebOnlineBuffer oBufOld = null;
			// Keeps a reference when the current buffer is already a WebOnlineBuffer or subclass,
			// so it can be killed after being replaced.
			if (WebOnlineBuffer.class.isAssignableFrom(masterService.getMasterDSC().getOnlineBuffer().getClass())){
				//it is already a webonlinebuffer (or subclass)
				oBufOld = (WebOnlineBuffer)(masterService.getMasterDSC().getOnlineBuffer());
			}
			final WebOnlineBuffer webBufF = oBufOld;
			
			
			try {
				String encodedPW = null;
				if (username != null){ //http basic auth?
					encodedPW = "Basic "+Base64.encodeToString((username+":"+password).getBytes("UTF-8"), Base64.NO_WRAP);					
				}
				// If building the header or buffer throws, the old buffer stays installed and no
				// kill thread starts; the steps after the try still run.
				final WebOnlineBuffer oBuf = new WebOnlineBuffer(masterService.getMasterName(), WebServiceURL,encodedPW, doGzip);
				masterService.getMasterDSC().setOnlineBuffer(oBuf);
				
				// The replaced buffer stays alive for 20 seconds before Kill, on its own thread so
				// this task is not held up.
				if (webBufF != null){ //webbuffer is already online
					//the previous webonlinebuffer is not killed instantly,
					//we wait a bit until we kill it
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Nothing notifies this monitor, so the wait acts as a 20000 ms sleep
							// unless interrupted.
							synchronized (this) {
								try {
									this.wait(20000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							try{
								webBufF.Kill();
							}catch(Throwable t){
								t.printStackTrace();
							}
							
						}
					}).start();
					
				}
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			masterService.getMasterControl().setDataOnline(true);
			// 1 is the only mode value other than WEBSERVICE_DISABLED used here.
			WebServiceMode = 1; // data is sent online
			masterService.readLCDState();
			// Polls once per second, refreshing LCD state each time; the published progress runs
			// 505, 1005, 1505 and so on.
			while (masterService.getMasterDSC().isMasterBusy()) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the wait early with a null result.
					return null;
				}
				progressValue = progressValue + 500;
				masterService.readLCDState();
				this.publishProgress(progressValue);
			}
			
			
			
			
			return null;
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Also clears the flag when the task is cancelled, letting the receiver start a new
			// one.
			prepareTaskActive = false;
		}

	}

}
