/*
 * Lists channels with their live numeric values while the screen is in the foreground. When
 * MasterService binds in onResume, createArrayList takes the channels from the intent or from the
 * master's descriptors and registers this activity as data processor for each one. It then tells
 * the master to put only those channels online. Incoming values are decoded on the data thread
 * into per-channel slots indexed by channel byte, and a refresh thread asks the UI thread once a
 * second to redraw the list from them. onPause switches data off, removes the processors and stops
 * the refresh thread.
 */
package de.vellenia.heally.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.TDSCOnlineMask;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKSignalKindUnits;
import de.vellenia.healthlab.heally.data.TKValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class NumericOnlineActivity extends Activity implements THeallyDataProcessor, Runnable {

    public static final String EXTRA_SATNUM="heally_satnum";
    /**
     * Links a channel's descriptor to the TextView that shows it and to the last decoded value;
     * created lazily by getView and written by processOnlineData.
     */
    private class TChannelView {
        TSatChannelDescriptor dsc;
        TextView tv;
        TKValue kValue=new TKValue();
    }

	private MasterService masterService;
	private ServiceConnection serviceConnectionMaster;
	ArrayAdapter<TSatChannelDescriptor> channelArrayAdapter;
	TSatChannelDescriptor [] sChannelList;
    /**
     * 256 slots, one per unsigned channel byte; null while paused, which both the adapter and
     * processOnlineData check.
     */
    TChannelView [] channelViews;
    Thread onlineT;
    boolean isRunning;
    /**
     * Runs on the UI thread; notifyDataSetChanged redraws the visible rows, so getView reads the
     * current values.
     */
    Runnable dloop= new Runnable(){
        public void run() {
           if (channelViews != null) {
               channelArrayAdapter.notifyDataSetChanged();
           }
       }
    };
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result stays RESULT_CANCELED, as no code in this class sets another.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.numeric_online);

		serviceConnectionMaster = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				masterService = ((MasterService.LocalBinder) service)
						.getService();
                 createArrayList();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				masterService = null;
				Log.d(getClass().getName(), "Service Disconnected from Heally Activity");
			}
		};

	}
    void createArrayList() {
        // With NumOfChannels 0 or absent, the descriptors come from the master: for one satellite
        // if EXTRA_SATNUM is given, for all otherwise. Else the Channels extra holds numChan
        // serialized descriptors read in order.
        int numChan=getIntent().getIntExtra("NumOfChannels", 0);
        if (numChan == 0 ) {
            // -1 marks the extra as absent, so satellite byte -1 cannot be selected this way.
            byte useSat=getIntent().getByteExtra(EXTRA_SATNUM, (byte) -1);
            if (useSat == -1)
                sChannelList = masterService.getMasterDSC().getAllSatChannels();
            else {
                sChannelList = masterService.getMasterDSC().getSatChannelDescriptors(useSat);
            }

        } else {
            ByteArrayInputStream inStream= new ByteArrayInputStream(getIntent().getByteArrayExtra("Channels"));
            sChannelList = new TSatChannelDescriptor[numChan];
            for (int i=0; i<numChan; i++) {
                TSatChannelDescriptor dsc = new TSatChannelDescriptor();
                try {
                    dsc.LoadFromStream(inStream);
                } catch (IOException e) {
                    Log.e(NumericOnlineActivity.class.getName(), "Error reading channel DSC", e);
                    e.printStackTrace();
                    finish();
                }
                sChannelList[i] = dsc;
            }
        }

	    // Replaces any array from an earlier binding, so views and values start empty each time
	    // the screen resumes.
	    channelViews= new TChannelView[256];
		channelArrayAdapter = new ArrayAdapter<TSatChannelDescriptor>(
				this, R.layout.numeric_row, sChannelList) {

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				// Recycled rows keep their inflated layout but get all texts set again below.
				if (convertView != null)
					v = convertView;
				else {
					v = getLayoutInflater().inflate(R.layout.numeric_row, parent, false);
                }
                if (channelViews != null ) {
				    TextView signal = (TextView) v.findViewById(R.id.NumericViewSignal);
				    TextView units = (TextView) v.findViewById(R.id.NumericViewUnit);
					units.setText(TKSignalKindUnits.getSignalUnit(sChannelList[position].getbSignalKind()));
					signal.setText(sChannelList[position].getChannelLabel());
                    TextView tv = (TextView) v.findViewById(R.id.NumericSignalValue);
                    // Masking turns the signed byte into an index from 0 to 255, e.g. channel byte
                    // -2 maps to slot 254.
                    TChannelView vch = channelViews[sChannelList[position].getbKennung() & 0xFF];
                    // The first draw of a row only records its TextView, so values appear from the
                    // next refresh on.
                    if (vch == null)  {
                        TChannelView newChannelView = new TChannelView();
                        newChannelView.tv = tv;
                        newChannelView.dsc = sChannelList[position];
                        channelViews[sChannelList[position].getbKennung() & 0xFF] = newChannelView;
                    } else {
                        // Converts the raw value to display units as (raw - offset) / gain, e.g.
                        // raw 1200, offset 200 and gain 10 give 100.0.
                        Float fval = (vch.kValue.value1
                                - vch.dsc.getOffset())/vch.dsc.getfGain();
                        tv.setText(fval.toString());
                    }
                }
				return v;
			}

		};
		ListView lv = (ListView) findViewById(R.id.NumOnlineListView);
		lv.setAdapter(channelArrayAdapter);
        // Collects the channel bytes for the online mask while registering this activity for each
        // channel, so data for these channels reaches processOnlineData.
        final byte [] channelBytes = new byte[sChannelList.length];
		for (int i=0; i< sChannelList.length; i++) {
            byte ch = sChannelList[i].getbKennung();
            masterService.getMasterDSC().getOnlineBuffer().setHeallyDataProcessor(ch, this);
            channelBytes[i] = ch;
        }
        onlineT = new Thread(this, "Online data show");
        isRunning = true;
        onlineT.start();
        // The mask built from channelBytes is sent before data is switched on, both on their own
        // thread rather than the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                masterService.getMasterControl().sendDSC2Master(
                        TDSCOnlineMask.disableAllAndEnable(channelBytes).getDSCBytes()
                );
                masterService.getMasterControl().setDataOnline(true);
            }
        }, "set data online");
        t.start();

	}

    @Override
    protected void onDestroy() {
        channelArrayAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured before unbinding, because onServiceDisconnected may null the field before the
        // thread runs. It is null when the screen is left before the service was bound.
        final MasterService f = masterService;
        if (f != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    f.getMasterControl().setDataOnline(false);
                }
            }, "set data offline");
            t.start();
            // Clears the processor for every possible channel byte, not only the registered ones,
            // so no channel keeps calling into the paused activity.
            for (int i=0;i<256;i++) {
                masterService.getMasterDSC().getOnlineBuffer().setHeallyDataProcessor((byte)i, null);
            }
        }
        unbindService(serviceConnectionMaster);
        // The flag ends the refresh loop and the interrupt wakes it from its one-second sleep.
        isRunning=false;
        if (onlineT != null)
            onlineT.interrupt();
        // Cleared last so processOnlineData and getView stop touching the old views; the next
        // binding rebuilds it.
        channelViews=null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent ii = new Intent(this, MasterService.class);
        bindService(ii, serviceConnectionMaster, BIND_AUTO_CREATE);

    }

    @Override
    public void processOnlineData(byte channel, int value) {
        // Runs on the data thread while onPause may clear the field, so it is read once.
        TChannelView[] views = channelViews;
        if (views != null) {
            TChannelView chv = views[channel & 0xFF];
            if (chv!=null ) {
                // Only stores the decoded value; it is shown later when dloop runs on the UI
                // thread.
                chv.kValue.decodeHLword(channel,value);

            }
        }
    }

    @Override
    public void run() {
        try {
            while (isRunning) {
                // One refresh per second however fast data arrives; an interrupt from onPause ends
                // the loop through the catch.
                Thread.sleep(1000);
                runOnUiThread(dloop);
            }
        } catch (InterruptedException e) {
        }

    }
}
