/*
 * Status screen for the network server service: it shows the master name and address, a connected
 * checkbox and the battery level, and reacts to broadcasts from the service. onCreate registers
 * one receiver for connection, battery and error actions, then binds to MasterNetServer. When the
 * binding arrives, it either starts the service with the master from its intent or, if the service
 * already runs, takes name and address from it. Error code 1 runs ReconnectTask, which waits and
 * restarts the service behind a progress dialog; code 2 disconnects and offers the preferences
 * screen.
 */
package de.vellenia.heally.activities;

import android.app.Activity;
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterNetServer;

import java.util.List;

public class NetworkServerActivity extends Activity {
    /**
     * Set from the intent extras in onCreate; null when the screen is opened without them, in
     * which case onServiceConnected fills both from a service that is already running.
     */
    String masterName;
    String masterURL;
    /**
     * Null until the binding completes and again after disconnect; the disconnect button, error
     * case 2 and ReconnectTask rely on the binding being in place by the time they run.
     */
    private MasterNetServer netServer;
    private ServiceConnection serviceConnectionMaster;
    private BroadcastReceiver receiver;
    /**
     * Holds the most recent reconnect task so onDestroy can reach its progress dialog; each error
     * code 1 replaces it with a new task.
     */
    private ReconnectTask rconnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netserver);
		Intent i = getIntent();
		String name = i.getStringExtra("master_name");
		String addr = i.getStringExtra("master_address");
		TextView tv = (TextView) findViewById(R.id.masterNameView);
		tv.setText(name);
		tv = (TextView) findViewById(R.id.masterAddressView);
		tv.setText(addr);
        masterURL = addr;
        masterName = name;
		Button b = (Button)findViewById(R.id.disconnectButton);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disconnects and stops the service before finishing, then ends the whole process
				// with System.exit, so nothing of the app keeps running after this button.
				netServer.disconnect();
                Intent i = new Intent(NetworkServerActivity.this, MasterNetServer.class);
                stopService(i);

                finish();
                System.exit(0);
			}
		});

        // The battery action is a sticky system broadcast, so registering delivers the last
        // battery state at once and the label fills without waiting for a change.
        IntentFilter ifil = new IntentFilter("de.vellenia.heally.SERVERCONNECTED");
        ifil.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifil.addAction("de.vellenia.heally.SERVERERROR");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("de.vellenia.heally.SERVERCONNECTED".equals(action)) {
                    // Server connection changed
                    boolean isConnected = intent.getBooleanExtra("server_is_connected", false);
                    CheckBox cb = (CheckBox) findViewById(R.id.checkBoxConnected);
                    cb.setChecked(isConnected);
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // Percentage from raw level and scale, e.g. level 45 with scale 50 gives
                    // 45*100/50 = 90; integer division truncates, and scale defaults to 100 when
                    // the extra is absent.
                    int lev = (level * 100) / scale;
                    String bs = String.format(getString(R.string.battery_percent), lev);
                    TextView tv1 = (TextView) findViewById(R.id.textBattery);
                    tv1.setText(bs);
                } else if ("de.vellenia.heally.SERVERERROR".equals(action)) {
                    // Codes other than 1 and 2, including the default 0 when the extra is missing,
                    // are ignored.
                    int errorcode = intent.getIntExtra("error_code", 0);
                    switch (errorcode) {
                        case 1: {
                            // cannot connect: retry after a pause
                            CheckBox cb = (CheckBox) findViewById(R.id.checkBoxConnected);
                            cb.setChecked(false);
                            // A new task starts for each such broadcast; its dialog stays up until
                            // the task finishes or the user leaves for the preferences.
                            rconnect = new ReconnectTask();
                            rconnect.execute();
                            break;
                        }
                        case 2: {
                            // host could not be resolved
                            netServer.disconnect();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NetworkServerActivity.this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkServerActivity.this);
                            String msg = String.format(getString(R.string.server_host_not_resoved), sp.getString("net_server_ip", "0.0.0.0"));
                            builder.setMessage(msg)
                                    .setTitle(R.string.server_error_title)
                                    .setPositiveButton(R.string.netserverprefs, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only the positive button carries this listener.
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        dialog.dismiss();
                                                        Intent i = new Intent(NetworkServerActivity.this,
                                                                NetServerPreferences.class);
                                                        startActivity(i);
                                                    }
                                                }
                                            }
                                    )
                                    .show();
                            break;

                        }
                    }
                }
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so updates keep arriving while the
        // activity is stopped but not yet destroyed.
        registerReceiver(receiver, ifil);
        serviceConnectionMaster = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                netServer = (
                        (MasterNetServer.LocalBinder) service).getService();
                // A service that is not running yet is started with the master from this
                // activity's intent. One that already runs keeps its own master; only its
                // connected state and, when missing, its name and address are copied into the
                // views.
                if (!netServer.getServerRunning()) {
                    startNetworkService();
                } else {
                    if (masterName == null ) {
                        masterName = netServer.getMasterName();
                        masterURL = netServer.getMasterURL();
                        TextView tvx = (TextView) findViewById(R.id.masterNameView);
                        tvx.setText(masterName);
                        tvx = (TextView) findViewById(R.id.masterAddressView);
                        tvx.setText(masterURL);

                    }
                    CheckBox cb = (CheckBox) findViewById(R.id.checkBoxConnected);
                    cb.setChecked(netServer.getConnected());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                netServer = null;
            }

        };
        // BIND_AUTO_CREATE creates the service for the binding, but only the startService call in
        // startNetworkService keeps it alive after unbinding and hands it the master extras.
        bindService(new Intent(this, MasterNetServer.class),
                serviceConnectionMaster,
                Context.BIND_AUTO_CREATE
        );

        // Diagnostic only: logs how many manifest-declared receivers match the connected action
        // and sends a test broadcast; receivers registered at runtime, like the one above, are not
        // counted by queryBroadcastReceivers.
        PackageManager pck = getPackageManager();
        Intent testi = new Intent("de.vellenia.heally.SERVERCONNECTED");
        List<ResolveInfo> rlist = pck.queryBroadcastReceivers(testi, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        Log.v("Brodacast test", String.format("Number Receivers: %d", rlist.size()));
        Intent testi1 = new Intent("de.vellenia.heally.usb.TEST");
        sendBroadcast(testi1);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
        unregisterReceiver(receiver);
        // Unbinding does not stop a service started with startService, so the server keeps running
        // after this screen closes; only the disconnect button stops it.
        unbindService(serviceConnectionMaster);
        // A reconnect still waiting must not dismiss its dialog after the window is gone.
        if (rconnect != null)
            rconnect.dlg.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		switch (itemID) {
		// The home button falls through to the preferences case, so both open the settings screen.
		case android.R.id.home:
		case R.id.netServerPrefs:
			Intent i = new Intent(this, NetServerPreferences.class);
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Returning true makes the inflated menu visible.
		inflater.inflate(R.menu.netservermenu, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Each return to the foreground asks the bound service to reconnect to the stored master,
        // but only when serverMode is 0. On the first resume the binding has normally not
        // completed yet, so this is skipped and onServiceConnected handles the start.
        if (netServer != null && MasterNetServer.serverMode == 0) {
            netServer.ConnectToMaster(masterName, masterURL);
        }

	}
	
	/**
	 * Passes the master under the same extra keys onCreate reads; from ReconnectTask this runs on
	 * the background thread, and startService may be called from any thread.
	 */
	private void startNetworkService() {
        Intent i = new Intent(this, MasterNetServer.class);
        i.putExtra("master_address", masterURL);
        i.putExtra("master_name", masterName);
        startService(i);

		
	}


    /**
     * Retry cycle for error code 1: onPreExecute shows a progress dialog on the UI thread,
     * doInBackground disconnects, waits 10 seconds and starts the service again, and onPostExecute
     * closes the dialog.
     */
    private class ReconnectTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog dlg;
        @Override
        protected Void doInBackground(String... strings) {
            netServer.disconnect();
            try {
                Thread.sleep(10*1000);
                startNetworkService();

            } catch (InterruptedException e) {
                // An interruption, for example from cancel(true), skips the restart, so cancelling
                // stops the retry.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dlg.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            dlg = new ProgressDialog(NetworkServerActivity.this);
            dlg.setTitle(getString(R.string.server_error_title));
            dlg.setMessage(getString(R.string.server_error_msg));

            // The button aborts the retry and opens the preferences; a cancelled AsyncTask skips
            // onPostExecute, so the dialog is dismissed here.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.netserverprefs), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    dlg.dismiss();
                    Intent i = new Intent(NetworkServerActivity.this,
                            NetServerPreferences.class);
                    startActivity(i);
                }
            });
            dlg.show();
        }
    }
}
