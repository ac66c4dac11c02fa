/*
 * Main screen that drives a measurement master through the bound MasterService: it connects to a
 * master, shows the master's two LCD lines, and sends the prepare, record, clock-sync, stop and
 * power-off commands. When MasterNetServer.serverMode or WebserviceActivity.WebServiceMode is
 * nonzero, onCreate only forwards the master extras from the launch intent to the matching
 * activity and finishes. Otherwise onCreate wires the buttons, then starts and binds the service.
 * onServiceConnected either shows the identified master or starts a connection whose progress
 * showConnectProgress polls until the service is no longer busy. Between onStart and onStop a
 * broadcast receiver copies the master state into the LCD lines and into which buttons are
 * enabled, while each long master command runs off the UI thread behind a progress dialog.
 */
package de.vellenia.heally;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.vellenia.heally.activities.MasterServiceInterface;
import de.vellenia.heally.activities.NetworkServerActivity;
import de.vellenia.heally.activities.NumericOnlineActivity;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.activities.ParametersActivity;
import de.vellenia.heally.activities.SatInfosActivity;
import de.vellenia.heally.activities.SelectChannelsActivity;
import de.vellenia.heally.activities.SelectMMCFileActivity;
import de.vellenia.heally.activities.SelectMastersActivity;
import de.vellenia.heally.activities.SelectOnlineDisplayActivity;
import de.vellenia.heally.activities.WebserviceActivity;
import de.vellenia.heally.plot.OnlineDisplayXML;
import de.vellenia.heally.service.MasterNetServer;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TMasterState;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd;

import java.io.File;

/**
 * This is the main Entry and the first Activity to display.
 *
 * It must be finished, if MasterNetServer.serverMode or the webservice mode is enabled.
 *
 */
public class Heally extends FragmentActivity  implements MasterServiceInterface{
    public static final String OnlineURL = "https://heally.example/android/online.php";

	/**
	 * Shared-preferences file in which showConnectProgress stores the name and address of the last
	 * master that was identified.
	 */
	public static final String PREFS_FILE = "HeallyPrefs";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Result of CustomMasterActivity, which returns master_name and master_address extras that are
	 * passed straight to connectToMaster.
	 */
	private static final int REQUEST_CUSTOM_MASTER = 3;
	/**
	 * This constant and the next are both 4, so onActivityResult handles any result with code 4 in
	 * its REQUEST_SELECT_MASTER case, where a result other than RESULT_OK finishes this activity.
	 */
	private static final int REQUEST_SELECT_MASTER = 4;
	private static final int REQUEST_CONNECT_MASTER = 4;
	/**
	 * Result of SelectOnlineDisplayActivity; its OnlineDisplayXML parcel is handed on to
	 * OnlineActivity.
	 */
	private static final int REQUEST_SELECT_CHANNELS_PLOT = 5;
    /**
     * Result of SelectChannelsActivity; the channel count and arrays are handed on to
     * NumericOnlineActivity.
     */
    private  static final int REQUEST_SELECT_CHANNELS_NUMERIC =6;
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog, and any other id
     * goes to the superclass.
     */
    public static final int  DIALOG_EXIT_HEALLY=10;
    public static final int  DIALOG_SELECT_SAT=11;
    public static final int  DIALOG_ABOUT=12;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the button handlers, menu
	 * items and dialog actions dereference it directly, so they rely on the binding being in
	 * place.
	 */
	private MasterService masterService;
	/**
	 * Stays null when onCreate returns early in server or webservice mode, which is why onDestroy
	 * checks it before unbinding.
	 */
	private ServiceConnection serviceConnectionMaster;

	/**
	 * A new receiver is created and registered in each onStart and unregistered and cleared in
	 * onStop, so one instance is registered at a time.
	 */
	private  BroadcastReceiver receiver;

	// Local Bluetooth adapter
	BluetoothAdapter mBluetoothAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

        // In network server mode this screen only relays: the master extras go to
        // NetworkServerActivity, and the activity finishes before any button is wired or the
        // service is bound.
        if( MasterNetServer.serverMode !=0) {
            Intent  intent=  getIntent();
            String addr = intent.getStringExtra("master_address");
            String name = intent.getStringExtra("master_name");

            if( addr !=null ) {
                Intent serverIntent = new Intent(this, NetworkServerActivity.class);
                serverIntent.putExtra("master_address",addr);
                serverIntent.putExtra("master_name",name);
                serverIntent.addFlags(Intent. FLAG_ACTIVITY_REORDER_TO_FRONT); /// !IMPORTANT DONT START A NEW ACTIVITY
                startActivity(serverIntent);
            }

            // Reached whether or not an address was supplied; without one, no other activity is
            // started and the screen simply closes.
            finish();
            return;
        }

        // Unlike server mode, WebserviceActivity is started even without a master address; the
        // extras are added only when an address is present.
        if( WebserviceActivity.WebServiceMode !=0) {
            Intent  intent=  getIntent();
            String addr = intent.getStringExtra("master_address");
            String name = intent.getStringExtra("master_name");
            Intent serverIntent = new Intent(this, WebserviceActivity.class);
            if( addr !=null ) {
                serverIntent.putExtra("master_address",addr);
                serverIntent.putExtra("master_name",name);
            }
            serverIntent.addFlags(Intent. FLAG_ACTIVITY_SINGLE_TOP); /// !IMPORTANT DONT START A NEW ACTIVITY

            // Activity is over
            finish();
            // finish only marks the activity to close, so this startActivity call still runs after
            // it.
            startActivity(serverIntent);
            return;
        }


        // Opens SelectOnlineDisplayActivity; its result comes back as REQUEST_SELECT_CHANNELS_PLOT
        // and opens OnlineActivity with the chosen display.
        Button numericB = (Button) findViewById(R.id.NumericViewButton);
        numericB.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                Intent serverIntent = new Intent(Heally.this, SelectOnlineDisplayActivity.class);
                startActivityForResult(serverIntent, REQUEST_SELECT_CHANNELS_PLOT);
            }
        });

        // Acts only when the service reports an identified master; otherwise the click does
        // nothing.
        final Button stopMb = (Button) findViewById(R.id.StopMeasureButton );
        stopMb.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                if( masterService.getIdentified() ) {
                    final ProgressDialog progress=   ProgressDialog.show(Heally.this,getString(R.string.stop_measure),getString(R.string.master_is_busy));
                    progress.setIndeterminate(true);
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {

                                try {
                                    // Any exception from the stop command or the first LCD read is
                                    // swallowed, so the busy wait and the dialog dismissal below
                                    // still run.
                                    masterService.setSatOff();
                                    masterService.readLCDState();

                                } catch (Exception e) {
                            }
                            // Polls once a second and re-reads the LCD state each time, so
                            // isMasterBusy sees fresh state; the loop ends when the master reports
                            // it is not busy, or early on interrupt.
                            while (masterService.getMasterDSC().isMasterBusy()) {
                                try {
                                    Thread.sleep(1000);
                                    masterService.readLCDState();
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                            // Dismissed after the wait whether or not the command itself
                            // succeeded.
                            progress.dismiss();
                        }
                    }, "stop Measure");

                   t.start();
                 }
            }
        });


        // Disconnects the current master first, then selectMaster starts SelectMastersActivity and
        // finishes this screen.
        Button button = (Button) findViewById(R.id.SelectMasterButton);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                if( masterService !=null ) {
                    masterService.disconnectMaster();
                }
                selectMaster();
            }
        });
        button = (Button) findViewById(R.id.prepareButton);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                // Only for an identified master; PrepareTask shows its own non-cancelable dialog
                // while the master prepares.
                if( masterService.getIdentified() ) {
                    new PrepareTask().execute((Integer[])null);
                }
            }
        });
        button = (Button) findViewById(R.id.startRecButton);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the stop button there is no identified check here; the receiver enables
                // this button only while the master is measuring and not recording.
                final ProgressDialog progress=   ProgressDialog.show(Heally.this,getString(R.string.start_record),getString(R.string.master_is_busy));
                progress.setIndeterminate(true);
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // Same pattern as the stop button: send the command, read the LCD
                            // state, then wait on the busy flag with one-second polls.
                            masterService.getMasterControl().RecordToMaster();
                            masterService.readLCDState();

                        } catch (Exception e) {
                        }
                        while (masterService.getMasterDSC().isMasterBusy()) {
                            try {
                                Thread.sleep(1000);
                                masterService.readLCDState();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        progress.dismiss();
                               }
                }, "start Recording");

                t.start();
             }
        });

        button = (Button) findViewById(R.id.SyncMasterClockButton);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                // Clock sync follows the same send, read and wait sequence; the receiver enables
                // this button only when an identified master is not measuring.
                final ProgressDialog progress=   ProgressDialog.show(Heally.this,getString(R.string.syncmasterclock),getString(R.string.master_is_busy));
                progress.setIndeterminate(true);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            masterService.getMasterControl().syncMasterClock();
                            masterService.readLCDState();
                        } catch (Exception e) {
                        }
                        while (masterService.getMasterDSC().isMasterBusy()) {
                            try {
                                Thread.sleep(1000);
                                masterService.readLCDState();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        progress.dismiss();
                    }
                }, "sync master clock");

                t.start();
             }
        });

        button = (Button) findViewById(R.id.ExitButton);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                // The exit dialog offers leaving with the master still on, stopping the
                // measurement, or switching the master off.
                showDialog(DIALOG_EXIT_HEALLY);
             }
        });

        button = (Button) findViewById(R.id.ReadDataButton);
        // Starts disabled; the receiver enables it only when an identified master is not
        // measuring.
        button.setEnabled(false);
        button.setOnClickListener( new  View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Heally.this,SelectMMCFileActivity.class));
            }
        });

        // The service is started before it is bound, so under Android's rules it keeps running
        // after onDestroy unbinds this activity.
        Intent mstartIntent = new Intent(this, MasterService.class);
        startService(mstartIntent);
        serviceConnectionMaster = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes later null checks, such as the one in the receiver,
                // skip work until the service is bound again.
                masterService = null;
                Log.d(getClass().getName(),
                        "Service Disconnected from Heally Activity");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                masterService = ((MasterService.LocalBinder) service)
                        .getService();
                Log.d(getClass().getName(),
                        "Service Connected to Heally Activity");
                // An already identified master is only shown by name; otherwise, if the service is
                // idle, a connection to the master from the launch intent is started, and if it is
                // busy (a connection already running), only the progress dialog is shown while
                // waiting for it.
                if( masterService.getIdentified() ) {
                    TextView tv = (TextView) findViewById(R.id.BluetootAvail);
                    tv.setText(masterService.getMasterName());
                }else {
                    // have to connect master
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if( ! masterService.getBusy() ) {
                               connectToLastMaster();
                            } else {
                                ProgressDialog    progress =   ProgressDialog.show(Heally.this,String.format(Heally.this.getString(R.string.dlgtitle_connect_master),masterService.getMasterName()), getString(R.string.dlgstatus_open_connection));
                                showConnectProgress( progress );
                                }
                        }
                    });
                }

            }
        };

        bindService(new Intent(this, MasterService.class),
                serviceConnectionMaster, Context.BIND_AUTO_CREATE);

    }

    /**
     * Connects to the master named in the launch intent extras; when there is no address, master
     * selection replaces this activity. The name extra may be null.
     */
    private void connectToLastMaster() {
        Intent  intent=  getIntent();
        String addr = intent.getStringExtra("master_address");
        String name = intent.getStringExtra("master_name");

        if( addr !=null ) {
            connectToMaster(addr, name);
        } else {
           selectMaster();

        }
     }

    @Override
	protected void onStart() {
		super.onStart();

        TextView tv;
        Intent intent = getIntent();
        String addr = intent.getStringExtra("master_address");
        boolean usesBluetooth =true;
        if(addr !=null)
            usesBluetooth = addr.startsWith("btspp://");


		// Get local Bluetooth adapter
		Context context = getApplicationContext();
        if(usesBluetooth) {
            // This local hides the field of the same name and is copied into it at the end of the
            // block, even when it is null.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                CharSequence text = getText(R.string.bt_not_found);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();

                // With no adapter the user sees a toast and the label text, but the activity keeps
                // running.
                tv = (TextView) findViewById(R.id.BluetootAvail);
                tv.setText(text);
            } else if (!mBluetoothAdapter.isEnabled()) {
                // The answer arrives as REQUEST_ENABLE_BT in onActivityResult, where a refusal
                // finishes the activity.
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            this.mBluetoothAdapter = mBluetoothAdapter;
        }


		// On the first onStart the service is usually not bound yet; onServiceConnected sets the
		// label in that case.
		if (masterService!= null && masterService.getIdentified()) {
			tv = (TextView) findViewById(R.id.BluetootAvail);
			tv.setText(masterService.getMasterName());
		}

        IntentFilter filter = new IntentFilter(
                "de.vellenia.healthlab.heally.MASTERDSC_UPDATED");

        final TextView lcdLine1 = (TextView) findViewById(R.id.LCDLine1);
        final TextView lcdLine2 = (TextView) findViewById(R.id.LCDLine2);
         // Only this action is registered, so the action check below matches for every broadcast
         // this receiver gets.
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "de.vellenia.healthlab.heally.MASTERDSC_UPDATED")) {
                    lcdLine1.setText(intent
                            .getStringExtra("master_lcd_line1"));
                    lcdLine2.setText(intent
                            .getStringExtra("master_lcd_line2"));
                    // A broadcast can come before the service is bound; the buttons wait for it.
                    if (masterService == null)
                        return;
                    // Read before the state so the enable rules below use one value of identified
                    // for all buttons.
                    boolean identified = masterService.getIdentified();

                    try {

                       TMasterState state = masterService.getMasterDSC().getMasterState();
                        Button startRec= (Button) findViewById(R.id.startRecButton);
                        Button prepare= (Button) findViewById(R.id.prepareButton);
                        Button numericB = (Button) findViewById(R.id.NumericViewButton);
                        Button SyncMasterB = (Button) findViewById(R.id.SyncMasterClockButton);
                        Button stopB = (Button) findViewById(R.id.StopMeasureButton);
                        Button readB = (Button) findViewById(R.id.ReadDataButton);
                          // Example: while measuring and not recording, start record is enabled;
                          // while measuring, stop and numeric view are enabled and prepare, sync
                          // and read data are disabled, and when not measuring it is the other way
                          // round. Each rule except start record also requires an identified
                          // master.
                          if( state.sbav_MESSUNG() && (!state.sbav_Recording()))
                            startRec.setEnabled(true);
                        else
                              startRec.setEnabled(false);
                         prepare.setEnabled( !state.sbav_MESSUNG()  && identified);
                         numericB.setEnabled( state.sbav_MESSUNG()  && identified);
                        stopB.setEnabled( state.sbav_MESSUNG()   && identified);
                                SyncMasterB.setEnabled( !state.sbav_MESSUNG()  && identified);

                       readB.setEnabled( !state.sbav_MESSUNG()  && identified);

                    } catch (Exception e) {
                        // An exception from reading the master state is printed and the buttons
                        // keep their previous enabled state.
                        e.printStackTrace();
                    }
                }
            }
        };
        // Paired with the unregister in onStop; registering here means the LCD lines are updated
        // only while the screen is visible.
        registerReceiver(receiver, filter);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.connectmenu, menu);

        // Returning true makes the inflated connect menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // DeviceListActivity returns a device address, which is then connected under the
            // placeholder name "new master".
            case R.id.btscan: {
                Intent serverIntent = new Intent(this,
                        DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                break;
            }
              	case R.id.sat_information: {
                Intent infosIntent = new Intent(this,
                        SatInfosActivity.class);
                startActivity(infosIntent);
                break;
            }
            case R.id.about_item: {
                 showDialog(DIALOG_ABOUT);
                break;
            }

            // This item opens SelectChannelsActivity with the numeric request code, so its result
            // goes to NumericOnlineActivity.
            case R.id.plottestitem: {
                Intent serverIntent = new Intent(this,
                        SelectChannelsActivity.class);
                startActivityForResult(serverIntent, REQUEST_SELECT_CHANNELS_NUMERIC);
                break;
            }
            case R.id.channelparameteritem: {
                Intent serverIntent = new Intent(this,
                        ParametersActivity.class);
                startActivity(serverIntent);
                break;
            }
            case R.id.netserveritem:  {
                // Hand the current master over to the network server
                Intent serverIntent = new Intent(this,
                        NetworkServerActivity.class);

               // The name and address are read before the disconnect below, so the network server
               // receives the master that was in use here.
               serverIntent.putExtra("master_name",
                        masterService.getMasterName());
                serverIntent.putExtra("master_address",
                        masterService.getMasterAddress());


                // The master is disconnected before the hand-over, whereas the webservice branch
                // below leaves the connection open.
                masterService.disconnectMaster();
                finish();
                startActivity(serverIntent);
                break;
            }
             case R.id.webserviceitem:  {
                // Hand the current master over to the webservice
                Intent serverIntent = new Intent(this,
                        WebserviceActivity.class);

               serverIntent.putExtra("master_name",
                        masterService.getMasterName());
                serverIntent.putExtra("master_address",
                        masterService.getMasterAddress());
                // The activity finishes first; the webservice receives the master extras and the
                // service connection is left as it is.
                finish();
                startActivity(serverIntent);
                break;
            }
            case R.id.custom_master: {

                Intent serverIntent = new Intent(this,
                        CustomMasterActivity.class);
                // CustomMasterActivity returns a manually entered master that is connected in
                // onActivityResult.
                startActivityForResult(serverIntent, REQUEST_CUSTOM_MASTER);
                break;
            }
            default:
                // Returning false for unknown items leaves them to any other handler.
                retval = false;
        }
        return retval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String address;
        String name;
        Intent plot_intent = null;

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {


            // When DeviceListActivity returns with a device to connect
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The address comes from DeviceListActivity's result extras; data is expected
                    // to be present whenever the result is RESULT_OK.
                    address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    connectToMaster(address, "new master");

                }
                break;

            case REQUEST_CUSTOM_MASTER:
                if (resultCode == Activity.RESULT_OK) {
                    address = data.getExtras().getString(
                            "master_address");
                    name = data.getExtras().getString(
                            "master_name");
                    // The toast shows the chosen name and address before the connection attempt
                    // starts.
                    Toast.makeText(this,
                            "Name:" + name + "Address: " + address,
                            Toast.LENGTH_SHORT).show();

                    connectToMaster(address, name);
                }
                break;

            case REQUEST_SELECT_MASTER:
                // Any result other than RESULT_OK from master selection closes this screen, since
                // there is no master to work with.
                if (resultCode == Activity.RESULT_OK) {
                    address = data
                            .getExtras()
                            .getString("master_address");
                    name = data.getExtras().getString(
                            "master_name");
                    connectToMaster(address, name);

                } else {
                    // Leave Heally
                    finish();
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {

                    Toast.makeText(this, R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_SELECT_CHANNELS_PLOT:
                if (resultCode == Activity.RESULT_OK) {

                    plot_intent = new Intent(this, OnlineActivity.class);


                    // The chosen display definition is passed through unchanged as a parcel under
                    // the same key.
                    OnlineDisplayXML display =  data.getParcelableExtra("OnlineDisplay");

                    plot_intent.putExtra("OnlineDisplay", display );
                    startActivity(plot_intent);
                }
                break;

            case REQUEST_SELECT_CHANNELS_NUMERIC:
                if (resultCode == Activity.RESULT_OK) {
                    Intent serverIntent_numeric = new Intent(this, NumericOnlineActivity.class);
                    // The count defaults to 0 when absent; the channel arrays are copied only for
                    // a positive count, so with 0 NumericOnlineActivity receives just the count.
                    int numChan = data.getIntExtra("NumOfChannels", 0);
                    serverIntent_numeric.putExtra("NumOfChannels", numChan);
                    if (numChan > 0) {
                        serverIntent_numeric.putExtra("ChannelsKennung", data.getIntArrayExtra("ChannelsKennung"));
                        serverIntent_numeric.putExtra("Channels", data.getByteArrayExtra("Channels"));
                    }
                    startActivity(serverIntent_numeric);
                }
                break;

        }
    }

    /**
     * Shows a cancelable progress dialog, starts a connection when one is needed, and lets
     * showConnectProgress wait for the outcome.
     */
    private void connectToMaster(String address, String name) {

        ProgressDialog progress =   ProgressDialog.show(this,String.format(getString(R.string.dlgtitle_connect_master),name), "opening connection..",true);
        progress.setCancelable(true);

        // A new connection starts only when the service is idle and either no master is identified
        // or the address differs; getMasterAddress is evaluated only for an identified master.
        // Example: asking again for the identified master at the same address skips the call, and
        // the wait ends as soon as the busy flag is false.
        if( !masterService.getBusy() &&
                (!masterService.getIdentified() || ! masterService.getMasterAddress().equals(address) )) {
                  masterService.ConnectToMaster(name, address);


        }
        // Cancelling the dialog aborts the attempt in the service; the wait thread then sees busy
        // clear and handles the result as a failed connection.
        progress.setOnCancelListener( new   DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                  masterService.cancelConnectTomaster();
            }
        });

        showConnectProgress( progress );
    }



    /**
     * Waits on a background thread so the UI thread stays free to show the dialog and its status
     * messages.
     */
    private void showConnectProgress(final ProgressDialog progress) {
        Thread waitThread = new Thread( new Runnable() {
                                           // Posted to the UI thread on each poll, because the
                                           // dialog's message may only be changed there.
                                           Runnable update = new Runnable() {
                                               public void run() {
                                                   progress.setMessage(masterService.getStatusMsg());
                                                 }
                                           };

                                           @Override
                                           public void run() {
                                               try {
                                                   // Polls every 500 ms while the service is busy,
                                                   // copying its status message into the dialog each
                                                   // time.
                                                   while( masterService.getBusy()) {
                                                       runOnUiThread(update);
                                                       Thread.sleep(500);
                                                   }

                                           } catch (InterruptedException e) {

                                         }

                                           // Reached once busy clears or the wait is interrupted;
                                           // the result is then read from getIdentified, not from
                                           // the connect call.
                                           progress.dismiss();
                                           // show connect status after progress dialog ist dismissed
                                           // just to makeshure, the screen is displayed

                                           runOnUiThread(  new Runnable() {
                                               @Override
                                               public void run() {
                                                   TextView tv = (TextView) findViewById(R.id.BluetootAvail);
                                                   // Success shows the master name and stores it as the
                                                   // default; the stored name and address are what
                                                   // later launches can use to reconnect.
                                                   if( masterService.getIdentified()) {
                                                      tv.setText(masterService.getMasterName());
                                                      // remember this master as default master
                                                       SharedPreferences settings=
                                                               getSharedPreferences(Heally.PREFS_FILE,0);
                                                       SharedPreferences.Editor prefsEditor =
                                                               settings.edit();
                                                       prefsEditor.putString("master_name",
                                                               masterService.getMasterName());
                                                       prefsEditor.putString("master_address",
                                                               masterService.getMasterAddress());

                                                       prefsEditor.commit();

                                                   } else {
                                                       // On failure the half-open connection is dropped,
                                                       // and master selection replaces this screen.
                                                       masterService.disconnectMaster();
                                                       tv.setText("not connected");
                                                       startActivity(new Intent(Heally.this,SelectMastersActivity.class));
                                                       finish();

                                                   }
                                               }
                                           } );
                                       }  },
                                        "Wait for Connect..") ;

        waitThread.start();


    }


    /*
     * start the master selection and finish this activity
     */
    void selectMaster() {
        // Used by the select button and by connectToLastMaster when no address is known; callers
        // do nothing after it, since the activity is finishing.
        Intent showDIntent = new Intent(this,
                SelectMastersActivity.class);
         startActivity(showDIntent);
        finish();

     }





	@Override
	protected void onDestroy() {
		// The connection exists once onCreate has bound the service; the early returns leave it null.
		if (serviceConnectionMaster != null)
			unbindService(serviceConnectionMaster);
		// Cleared so that a second call does not unbind the same connection twice.
		serviceConnectionMaster = null;
		super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers an onStop without a registered receiver, and clearing the field
        // prevents unregistering the same receiver twice.
        if( receiver !=null ) {
            unregisterReceiver(receiver);
            receiver = null;
        }
	}
    /**
     * The Activity calls this once per id and reuses the returned dialog on later showDialog
     * calls, so each dialog's content is fixed when it is first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

         switch (id) {
            case DIALOG_EXIT_HEALLY:
                // The order of these items is what the index switch in onClick relies on: 0 exits,
                // 1 stops the measurement, 2 switches the master off, 3 cancels.
                final CharSequence [] items = {getString(R.string.dlg_exit_heally ), getString(R.string.stop_measure), getString(R.string.dlg_master_off ),getString(R.string.dlg_cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.exit));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arrayItem) {
                        switch (arrayItem) {
                            case 0:
                                // Leaves with the master still running its measurement; only the
                                // connection is closed.
                                masterService.disconnectMaster();
                                finish();
                                break;
                            case 1:
                                // Runs setSatOff and the disconnect off the UI thread and returns
                                // to the UI thread only to finish.
                                Thread t1 = new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        masterService.setSatOff();
                                        masterService.disconnectMaster();
                                        runOnUiThread(new  Runnable(){
                                            @Override
                                            public void run() {
                                                finish();
                                             }
                                        });
                                    }
                                });
                                t1.start();
                                break;

                            case 2:
                                Thread t2 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Switches the master off and disconnects in one service
                                        // call, again off the UI thread.
                                        masterService.MasterOFFdisconnect();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                                t2.start();
                                break;
                            default:
                                // Cancel and any other index just close the dialog and keep the
                                // activity open.
                                dialog.dismiss();
                            }

                  }
                });
                dialog = builder.create();
                return dialog;

             case DIALOG_SELECT_SAT:
                    // Starts at 1 because the counting loop covers addresses 1 to LastSlaveAddr
                    // while the filling loop also visits address 0. Example: satellites at 0, 2
                    // and 5 give two counted plus one, so both arrays get length 3 and are filled
                    // in address order 0, 2, 5.
                    int numSats = 1;
                    TDSC_Master masterDSC = masterService.getMasterDSC();
                    byte i;

                    for (i = 1; i <= TrcHL5Cmd.LastSlaveAddr; i++)
                        if (masterDSC.getSlaveExists(i))
                            numSats++;

                    final byte[] satNums = new byte[numSats];
                    final String[] satNames = new String[numSats];
                    int currS = 0;

                    for (i = 0; i <= TrcHL5Cmd.LastSlaveAddr; i++) {

                        if (masterDSC.getSlaveExists(i)) {
                            satNums[currS]=i;
                            // The first satellite string labels the row; when the service has no
                            // strings the label is the text "null".
                            String [] satstrings = masterDSC.getSatStrings(i);
                            if( satstrings !=null)
                                satNames[currS] = satstrings[0];
                            else
                                satNames[currS] = "null";
                            currS++;
                        }
                     }

                    // Dialog creation
                    AlertDialog.Builder builder_sat = new AlertDialog.Builder(this);
                    builder_sat.setTitle(this.getString(R.string.dlg_title_select_sat));
                    builder_sat.setItems(satNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arrayItem) {
                              dialog.dismiss();
                              Intent serverIntent = new Intent(Heally.this,
                                      NumericOnlineActivity.class);

                              // The row index maps back to the satellite address stored in satNums
                              // at the same position.
                              serverIntent.putExtra("heally_satnum", satNums[arrayItem]);
                            // The result comes back with REQUEST_SELECT_MASTER, so
                            // onActivityResult treats it as a master selection and finishes on a
                            // result other than RESULT_OK.
                            startActivityForResult(serverIntent, REQUEST_SELECT_MASTER);
                        }
                    });
                    dialog = builder_sat.create();
                     return dialog;

            case DIALOG_ABOUT:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(this.getString(R.string.about));

                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

                //  Inflate the layout from XML and set it as the view in the AlertDialog builder.
                //  Attach the custom view to the dialog.
                View layout = inflater.inflate(R.layout.aboutdialog, (ViewGroup) findViewById(R.id.AboutDialogLayout));
                dialogBuilder.setView(layout);

                // getExternalFilesDir returns null when external storage is not available.
                File root = getExternalFilesDir(null);
                // Falls back to internal storage, so the line always shows a path.
                if (root == null)
                    root = getFilesDir();
                TextView text = (TextView)layout.findViewById(R.id.about_line_2);
                // The about dialog shows the storage directory, which is where the app's files can
                // be found.
                text.setText(root.getAbsolutePath());

                //  Set up the button
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});

                //  Now create the AlertDialog
                dialog= dialogBuilder.create();
                return dialog;

            default:
                return super.onCreateDialog(id);

       }
     }

    /**
     * Runs prepareMeasure in the background while a non-cancelable dialog blocks the screen, then
     * dismisses it in onPostExecute on the UI thread.
     */
    private class PrepareTask extends AsyncTask<Integer,Integer,Long> {
        private ProgressDialog progress;
                @Override
        protected void onPostExecute(Long result) {
            progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The arguments are indeterminate false and cancelable false, so the user
                    // cannot dismiss the dialog while the master prepares.
                    progress =   ProgressDialog.show(Heally.this,getString(R.string.prepare),getString(R.string.master_is_busy),false,false);

                }

                @Override
                protected Long doInBackground(Integer... params) {

                    // ms is a counter passed to publishProgress: it goes 5, 505, 1005 and so on,
                    // growing by delta on each one-second poll.
                    int ms =5;
                    int delta =500;
                    masterService.prepareMeasure();
                    masterService.readLCDState();
                    // Same busy wait as the buttons: re-read the LCD state on each poll so the
                    // busy flag reflects the master's current state.
                    while (masterService.getMasterDSC().isMasterBusy()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // An interrupt ends the wait early with a null result;
                                    // onPostExecute still runs and dismisses the dialog.
                                    return null;
                                }
                                ms += delta;
                                masterService.readLCDState();
                             publishProgress(ms);
                           }
                    return null;
                }
            }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Declared so that configuration changes reach this method; the layout is not rebuilt
        // here.
        super.onConfigurationChanged(newConfig);
     }

    @Override
    public MasterService getMasterService() {
        // Null until onServiceConnected has run, and again after the service disconnects.
        return masterService;
     }
}
