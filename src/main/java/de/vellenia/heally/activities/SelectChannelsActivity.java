/*
 * Lets the user build an ordered list of channels from the master and its satellites and returns
 * it to the caller. After binding, createArrayList fills a spinner with the master and each
 * existing satellite, and choosing one lists its channels. Tapping a channel appends it to
 * selectedChannels, and tapping an entry in the selected list removes it. OK returns the count,
 * the channel IDs as unsigned ints and the serialized descriptors, and the selection survives
 * recreation through the same serialized bytes in the saved state.
 */
package de.vellenia.heally.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectChannelsActivity extends Activity {
	
	/**
	 * These keys are shared by the result intent and the saved instance state.
	 */
	public static final String CHANNELS_KEY = "Channels";
	public static final String NUM_CHAN_KEY = "NumOfChannels";
	public static final String CHANNELS_ID_KEY = "ChannelsKennung";

	
	private MasterService masterService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channel_select_list);
		setTheme(R.string.selectChannelTextString);

		ListView channelList = (ListView) findViewById(R.id.selectedChannelList);
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				 // Removal copies the entries before and after pos into an array one shorter; for
				 // example, length 4 and pos 1 copy entry 0, then entries 2..3 into slots 1..2.
				 ChannelInfoHelper[] save;	

				if (selectedChannels.length>0) {
					 save=new ChannelInfoHelper[selectedChannels.length-1];
					if (pos>0)
						System.arraycopy(selectedChannels, 0, save, 0, pos);
					if (pos<save.length)
						System.arraycopy(selectedChannels, pos+1, save, pos, save.length-pos);
					selectedChannels=save;
				}
				else 
					selectedChannels=new ChannelInfoHelper[0];
				
 				 channelList.setAdapter(
						new ArrayAdapter<ChannelInfoHelper>(
								SelectChannelsActivity.this, 
						android.R.layout.simple_list_item_1,
						selectedChannels)
				);
			}
		});

		// Restores the descriptors one after another from a single byte stream, in saved order; a
		// failed read is only printed and leaves that helper with a freshly constructed
		// descriptor.
		if (savedInstanceState!=null && savedInstanceState.containsKey(NUM_CHAN_KEY)) {
			int numChans=savedInstanceState.getInt(NUM_CHAN_KEY);
			selectedChannels= new ChannelInfoHelper[numChans];
			if (numChans>0) {
				ByteArrayInputStream inStream=
						new ByteArrayInputStream(
								savedInstanceState.getByteArray(CHANNELS_KEY)
						);
				for (int i=0; i<numChans; i++) {
					ChannelInfoHelper helper=new ChannelInfoHelper();
					helper.chanDSC=new TSatChannelDescriptor();
					try {
						helper.chanDSC.LoadFromStream(inStream);
					} catch (IOException e) {
						e.printStackTrace();
					}
					selectedChannels[i]=helper;
				}
				channelList.setAdapter(
						new ArrayAdapter<ChannelInfoHelper>(
									this, 
									android.R.layout.simple_list_item_1,
									selectedChannels)
					);
			}
		} else {
			// Starting with an empty array rather than null lets every length check and arraycopy
			// work before any selection.
			selectedChannels= new ChannelInfoHelper[0];
		}


		
		serviceConnectionMaster=new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				masterService=null;
				Log.d(this.getClass().getName(), "Service Disconnected from Heally Activity");
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				masterService=((MasterService.LocalBinder)service).getService();
				createArrayList();
			}
		};
	
		Button okButton = (Button) findViewById(R.id.OKButton);
		okButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, the activity finishes without setResult, so the caller
				// gets the default cancelled result.
				if (selectedChannels.length>0) {
					Intent newIntent = new Intent();
					// Twenty bytes per channel is only the initial capacity, and the stream grows
					// if descriptors are larger.
					ByteArrayOutputStream outStream=
							new ByteArrayOutputStream(selectedChannels.length*20);
					
					int[] kennungen=new int[selectedChannels.length];
					try {
						for (int i=0; i<selectedChannels.length; i++) {
							// Masking with 0xff stores each ID as an unsigned int 0..255.
							kennungen[i] = (selectedChannels[i].chanDSC.getbKennung()&0xff);
							selectedChannels[i].chanDSC.SaveToStream(outStream);
						}
						newIntent.putExtra(NUM_CHAN_KEY, selectedChannels.length);
						newIntent.putExtra(CHANNELS_ID_KEY, kennungen);
						newIntent.putExtra(CHANNELS_KEY, outStream.toByteArray());
						// An IOException skips setResult, but finish below still runs.
						outStream.close();
						setResult(RESULT_OK, newIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		});
		
		Button cancel=(Button) findViewById(R.id.CancelButton);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        Intent intent = new Intent(this, MasterService.class);
        bindService(intent, serviceConnectionMaster, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(serviceConnectionMaster);
	}
	
	
	/** Name and channels of the master or one satellite, shown in the spinner */
	public class SatInfoHelper {
		String satName;
		int satIdx;
		TSatChannelDescriptor[] schannels;
		
		@Override
		public String toString() {
			return satName;
		}
		
		/**
		 * Index 0 is the master; the shown name is the first entry of getSatStrings for that
		 * index.
		 */
		public SatInfoHelper(int idx) {
			masterService.getMasterDSC().getSatDSC(idx);
			satName=masterService.getMasterDSC().getSatStrings(idx)[0];
			satIdx=idx;
			schannels=masterService.getMasterDSC().getSatChannelDescriptors(idx);
		}
	}
	
	public class ChannelInfoHelper {
		TSatChannelDescriptor chanDSC;
		
		@Override
		public String toString() {
			return chanDSC.getChannelLabel();
		}
	}

	
	SatInfoHelper[] masterAndSatNames;
	
	String nextClassName;
	
	/** DSCs of the selected channels */
	ChannelInfoHelper[] selectedChannels;
	TSatChannelDescriptor[] sChannelList;
	
	/**
	 * Spinner position, not satellite number: if only satellites 1 and 3 exist, position 2 refers
	 * to satellite 3.
	 */
	int currentSlave;
	protected void createArrayList() {
		// Without an identified master there is nothing to choose from, so the activity closes.
		if (masterService.getIdentified()) {
			TDSC_Master masterDSC=masterService.getMasterDSC();
			
			// fill array
			List<SatInfoHelper> satInfos=new ArrayList<SatInfoHelper>(TDSC_Master.DF_MaxSatNumber);
			satInfos.add(new SatInfoHelper(0));
			// Checks indices 1 to DF_MaxSatNumber-1 and keeps only slaves that exist, after the
			// master at index 0.
			for (int i=1; i<TDSC_Master.DF_MaxSatNumber; i++) {
				if (masterDSC.getSlaveExists((byte)i))
					satInfos.add(new SatInfoHelper(i));
			}
			masterAndSatNames=satInfos.toArray(new SatInfoHelper[satInfos.size()]);

			// fill spinner
			Spinner spinner = (Spinner) findViewById(R.id.selectSatSpinner);
			ArrayAdapter<SatInfoHelper> spinnerAdapter = new ArrayAdapter<SatInfoHelper>(this, android.R.layout.simple_spinner_item, masterAndSatNames);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					ListView satChannelList = (ListView) findViewById(R.id.satChannelList);
					
					String[] schann = new String[masterAndSatNames[position].schannels.length];
					
					currentSlave=position;
					
					for (int i=0; i<schann.length; i++) {
						schann[i] = masterAndSatNames[position].schannels[i].getChannelLabel();
					}
					
					satChannelList.setAdapter(
									new ArrayAdapter<String>(
										SelectChannelsActivity.this, 
										android.R.layout.simple_list_item_1, 
										schann
									)
								);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			// channel List
			ListView satChannelList = (ListView) findViewById(R.id.satChannelList);
			satChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					ChannelInfoHelper help=new ChannelInfoHelper();
					// Takes the tapped channel from the satellite last chosen in the spinner.
					help.chanDSC=masterAndSatNames[currentSlave].schannels[pos];
					
					 // Appends by copying into an array one longer, so the selection keeps tap
					 // order and may hold the same channel more than once.
					 ChannelInfoHelper[] save=new ChannelInfoHelper[selectedChannels.length+1];
					
					if (selectedChannels.length>0) {
						System.arraycopy(selectedChannels, 0, save, 0, selectedChannels.length);
					}
					save[selectedChannels.length]=help;
					selectedChannels=save;
					
					ListView channelList = (ListView) findViewById(R.id.selectedChannelList);
					channelList.setAdapter(
							new ArrayAdapter<ChannelInfoHelper>(
									SelectChannelsActivity.this, 
							android.R.layout.simple_list_item_1,
							selectedChannels)
					);
					
				}
			});
		}
		else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// Descriptor bytes are written only for a non-empty selection, but the count is always
			// stored, and onCreate reads bytes only when the count is above zero.
			if (selectedChannels.length>0) {
				ByteArrayOutputStream outStream=
						new ByteArrayOutputStream(selectedChannels.length*20);	
				
				for (int i=0; i<selectedChannels.length; i++) {
					selectedChannels[i].chanDSC.SaveToStream(outStream);
				}
                    outState.putByteArray(CHANNELS_KEY, outStream.toByteArray());
                outStream.close();
			}
			outState.putInt(NUM_CHAN_KEY, selectedChannels.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private ServiceConnection serviceConnectionMaster;
}
