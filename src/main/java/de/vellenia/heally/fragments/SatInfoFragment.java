/*
 * Shows details about the connected master device and its satellites once the service has
 * identified the master. A handler polls every 250 ms and keeps waiting while the host activity is
 * detached, has no service yet, or the master is not identified. Once the master is identified, it
 * rebuilds the layout with the master name, free memory, and, for each satellite that is present,
 * its name line, channel count and one line per channel. After that it stops rescheduling, so the
 * panel stays fixed until onResume queues another poll.
 */
package de.vellenia.heally.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.MasterServiceInterface;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;

public class SatInfoFragment  extends Fragment {
	
	
	
	private static final int WHAT_UI_UPDATE = 1;
	private UiUpdateHandler handler;
	private ViewGroup baseLayout;
	/**
	 * Poll interval in milliseconds while waiting for the service to become ready.
	 */
	public final static long delayMS = 250;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.satinfofragment, container, false);
		baseLayout = (ViewGroup) vg.findViewById( R.id.satInfoLayout );
		handler = new UiUpdateHandler();
		// onResume also queues a message, so the first start can run two polls; because each
		// rebuild clears the layout first, the result is the same.
		handler.sendEmptyMessageDelayed(WHAT_UI_UPDATE,delayMS);
		return vg;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		handler.sendEmptyMessageDelayed(WHAT_UI_UPDATE, delayMS);
		super.onResume();
	}
	
	
	
	@SuppressWarnings("HandlerLeak")
	private class UiUpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_UI_UPDATE) {
				Activity activity = SatInfoFragment.this.getActivity();
				if (activity != null) {
					// Throws ClassCastException if the host activity does not implement
					// MasterServiceInterface.
					MasterServiceInterface heally = (MasterServiceInterface) activity;
					MasterService masterService = heally.getMasterService();
					if (masterService == null) {
						 sendEmptyMessageDelayed(WHAT_UI_UPDATE, delayMS);  
					} else {

						if (!masterService.getIdentified()){
							sendEmptyMessageDelayed(WHAT_UI_UPDATE, delayMS);  
						} else {							
							TDSC_Master masterDSC = masterService.getMasterDSC();
							
							// Clears the views from any earlier rebuild so repeated polls do not
							// stack duplicate lines.
							baseLayout.removeAllViews();
							
							TextView tvMasterName = new TextView(activity);
							tvMasterName.setText(String.format(getString(R.string.satinfos_mastername), masterDSC.getMasterName()));
							baseLayout.addView(tvMasterName);							
							
							//free memory

							TextView tvMemFree = new TextView(activity);
							// The reading is divided by 10, so a value of 25 is shown as 2.5.
							tvMemFree.setText(String.format(getString(R.string.memfree_mb), masterDSC.getMasterState().getMemFree_100k()/10.0));
							baseLayout.addView(tvMemFree);							
														
							
							// Only slots whose slave exists get any lines.
							for (byte i=0;i<TDSC_Master.DF_MaxSatNumber;i++){
								if(masterDSC.getSlaveExists(i)){
									//slave identification info
									String[] satStrings = masterDSC.getSatStrings(i);
									TextView tv = new TextView(activity);
									tv.setText(satStrings[0]);
							        baseLayout.addView(tv);
							        
							        //per-sat channel info
							        TSatChannelDescriptor[] channels = masterDSC.getOneSatChannels(i);
							        TextView tvChannels = new TextView(activity);
							        tvChannels.setText(
							        		String.format(getString(R.string.satinfos_channels,channels.length)));
							        tvChannels.setTextAppearance(activity, android.R.style.TextAppearance_Small);
							        baseLayout.addView(tvChannels);							        
							        // j counts only non-null channel slots, because the array can
							        // hold gaps.
							        int j=0;
							        for (int k=0;k<channels.length;k++){
							        	TSatChannelDescriptor chan = channels[k];
										if (chan != null){
											j++;
							        		TextView tvChannel = new TextView(activity);
									        // Pads each field to a fixed width; label ECG, number
									        // 2 and 250 Hz give "   ECG   2  250.0 Hz", and the
									        // monospace font keeps the columns aligned.
									        tvChannel.setText(
									        		String.format(" %5s %3d %6.1f Hz",
									        				chan.getChannelLabel(), chan.getChannelNr(), chan.getfSampleRate()));
									        tvChannel.setTypeface(Typeface.MONOSPACE);
									        tvChannel.setFocusable(true);
									        baseLayout.addView(tvChannel);
										}
									}
									// Fixes the header count when some slots were null, so four
									// slots with one null show 3.
									if (j != channels.length){
										tvChannels.setText(
								        		String.format(getString(R.string.satinfos_channels,j)));
									}
								}
								
							}							
							

						}
					}
				}
			}
		}

	}
}
