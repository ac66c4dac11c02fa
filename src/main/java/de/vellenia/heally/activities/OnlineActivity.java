/*
 * Shows live measurement values for the channels named in a display description passed in the
 * launching intent. Each onResume binds to MasterService. Once the service is connected,
 * createArrayList fills the numeric and plot fragments and registers this activity as the data
 * processor for each channel's online buffer. It then sends, on a background thread, a mask
 * enabling only those channels and switches the master's data online. Every incoming value gets a
 * channel ID and goes to each attached HeallyDataProcessor2, while onPause unregisters the
 * channels and unbinds, so the whole setup runs again on every resume.
 */
package de.vellenia.heally.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.vellenia.heally.R;
import de.vellenia.heally.fragments.NumericOnlineFragment;
import de.vellenia.heally.fragments.PlotFragment;
import de.vellenia.heally.plot.HeallyDataProcessor2;
import de.vellenia.heally.plot.OnlineDisplayXML;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.TDSCOnlineMask;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OnlineActivity extends FragmentActivity implements
		THeallyDataProcessor {
	private ServiceConnection serviceConnectionMaster;
	private MasterService masterService;

	/**
	 * A copy-on-write list means the loop in processOnlineData walks a snapshot, so a fragment
	 * attaching or detaching during delivery cannot cause a ConcurrentModificationException.
	 */
	List<HeallyDataProcessor2> processorList;

	/**
	 * Read from the intent in createArrayList, so it stays null until the service has connected
	 * once; onPause relies on that null check.
	 */
	OnlineDisplayXML xml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		processorList = new CopyOnWriteArrayList<HeallyDataProcessor2>();

		setContentView(R.layout.onlinedata);

		setTitle(R.string.online_display_title);

		// Fires after bindService in onResume; createArrayList is only started from here, so it
		// always runs with a non-null masterService.
		serviceConnectionMaster = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				masterService = null;
				Log.d(this.getClass().getName(),
						"Service Disconnected from Heally Activity");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				masterService = ((MasterService.LocalBinder) service)
						.getService();
				createArrayList();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.onlinemenu, menu);
		return true;
	}

	/**
	 * Registers this activity for the channels of the display and switches
	 * the master to online data.
	 */
	protected void createArrayList() {
        // The numeric fragment is cast and used without a null check, so the layout must contain
        // it; the plot fragment is optional.
        final FragmentManager fm = getSupportFragmentManager();
		NumericOnlineFragment nFragment = (NumericOnlineFragment) fm
				.findFragmentById(R.id.numericonlinefragment);
		nFragment.populate(masterService);
		PlotFragment pFragment = (PlotFragment) fm
				.findFragmentById(R.id.onlineplotfragment);

		if (pFragment != null) {
			pFragment.createDataSources(masterService);
		}
		// The "OnlineDisplay" extra must be present, otherwise xml is null and the next call
		// fails.
		xml = getIntent().getParcelableExtra("OnlineDisplay");
		List<TSatChannelDescriptor> lSatDscs = xml
				.getAllChannels(masterService.getMasterDSC());
		// Each channel ID routes that channel's online data into processOnlineData of this
		// activity.
		for (TSatChannelDescriptor tSatChannelDescriptor : lSatDscs) {
			masterService.getMasterDSC().getOnlineBuffer()
					.setHeallyDataProcessor(tSatChannelDescriptor.getbKennung(), this);
		}
		int count = 0;
		// Holds the channel IDs in the order getAllChannels returns them; for example, three
		// channels give a three-byte array.
		final byte[] buffer = new byte[lSatDscs.size()];
		for (TSatChannelDescriptor tSatChannelDescriptor : lSatDscs) {
			buffer[count++] = tSatChannelDescriptor.getbKennung();
		}
		// Both master calls run off the main thread, and running them in one thread keeps the
		// order: the channel mask is sent before setDataOnline(true).
		Thread channelThread = new Thread(new Runnable() {

			@Override
			public void run() {
				masterService
						.getMasterControl()
						.sendDSC2Master(
								TDSCOnlineMask.disableAllAndEnable(buffer)
										.getDSCBytes());
				masterService.getMasterControl().setDataOnline(true);

			}
		}, "set data online");
		channelThread.start();

	}

	@Override
    protected void onPause() {
        super.onPause();
        // Uses masterService and xml, which are null until onServiceConnected has run once.
        if (xml != null && masterService != null) {
            // Setting the processor to null for every channel stops the online buffer from calling
            // into this paused activity.
            List<TSatChannelDescriptor> lSatDscs = xml
                    .getAllChannels(masterService.getMasterDSC());
            for (TSatChannelDescriptor tSatChannelDescriptor : lSatDscs) {
                masterService.getMasterDSC().getOnlineBuffer()
                        .setHeallyDataProcessor(tSatChannelDescriptor.getbKennung(), null);
            }
        }
        // Matches the bindService in onResume, so every resume/pause pair binds and unbinds
        // exactly once.
        unbindService(serviceConnectionMaster);
    }

	@Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, MasterService.class);
        bindService(i, serviceConnectionMaster, Context.BIND_AUTO_CREATE);
    }

	@Override
	public void processOnlineData(byte s, int w) {
		// The channel ID is derived from both s and w, then passed along with the raw values to
		// each processor.
		Integer channelID = TKValue.getChannelID(s, w);
		for (HeallyDataProcessor2 heallyDataProcessor2 : processorList) {
			heallyDataProcessor2.processOnlineData(channelID, s, w);
		}
	}


    /**
     * Fragments subscribe here to receive processOnlineData calls and unsubscribe with
     * detachProcessor.
     */
    public void attachProcessor(HeallyDataProcessor2 processor) {
        processorList.add(processor);
    }

    public void detachProcessor(HeallyDataProcessor2 processor) {
        processorList.remove(processor);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.show_curves:
			FragmentManager fm = getSupportFragmentManager();
			Fragment num = fm.findFragmentById(R.id.numericonlinefragment);
            // The "dynplot" tag guards against adding a second curves fragment while one is
            // already shown.
            if (fm.findFragmentByTag("dynplot") == null) {
				FragmentTransaction trans = fm.beginTransaction();
				trans.hide(num);
				// The curves fragment creates its data sources once the activity is created,
				// using the masterService current at that moment.
				Fragment plot = new CurvesFragment();
				trans.add(R.id.numericonlinecontainer, plot, "dynplot");
                // The back-stack entry lets Back undo this transaction, which removes the plot and
                // shows the numeric fragment again.
                trans.addToBackStack(null);
				trans.commit();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The plot that "show curves" adds; a named class, so the fragment manager can create it again
	 * after a rotation. Then the service is not bound yet and its curves stay empty.
	 */
	public static class CurvesFragment extends PlotFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			MasterService masterService = ((OnlineActivity) getActivity()).masterService;
			if (masterService != null)
				createDataSources(masterService);
		}
	}

	/**
	 * A dialog fragment created without arguments whose view is the plotactivity layout.
	 */
	public static class PlotDialogFragment extends DialogFragment {
		static PlotDialogFragment newInstance() {
			PlotDialogFragment f = new PlotDialogFragment();

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.plotactivity, container, false);

			return v;
		}
	}

}
