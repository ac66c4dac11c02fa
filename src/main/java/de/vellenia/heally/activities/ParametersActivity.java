/*
 * Lists the channel parameters of a chosen slave. Once the service connects, the activity finishes
 * if the master is not identified; otherwise it gives the master descriptor to the list fragment.
 * When the fragment reports a slave through updateActiveSlave, readParametersAsync reads each
 * parameter descriptor from the master in the background. A horizontal progress dialog tracks the
 * reads, and the resulting array goes back to the fragment.
 */
package de.vellenia.heally.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import de.vellenia.heally.R;
import de.vellenia.heally.fragments.ParameterActivityIntf;
import de.vellenia.heally.fragments.ParameterListFragment;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TDSC_Device;
import de.vellenia.healthlab.heally.param.TDSC_Param;

/**
 * Reads and lists the channel parameters of the slaves
 *
 */
public class ParametersActivity extends MasterServiceActivity implements ParameterActivityIntf {
	private class readParametersAsync extends AsyncTask<Integer, Integer, TDSC_Param[]> {
		ProgressDialog progress;
		
		@Override
		protected TDSC_Param[] doInBackground(Integer... params) {
			MasterService ms=getMasterService();
			int slave=params[0];
			TDSC_Param[] retVal=null;
			
			TDSC_Device rdevdsc=ms.getMasterDSC().getSatDSC(slave);
			// Masking with 0xff reads the count as unsigned, so a byte value of -1 gives 255
			// rather than a negative count that would skip the loop.
			int paramCount=(rdevdsc.getbNumParam() & 0xff);
			// With zero parameters the result stays null, and the list fragment is handed null.
			if (paramCount>0) {
				retVal=new TDSC_Param[paramCount]; 
				for (int i=0; i<paramCount; i++) {
					retVal[i]=ms.getMasterControl().getParameterDSC(slave, 0, i);
					// Publishes (total, index) so that onProgressUpdate sets both the maximum and
					// the position; the index is zero-based, so the last update shows
					// paramCount-1.
					publishProgress(paramCount, i);
				}
			}
			return retVal;
		}
		@Override
		protected void onPostExecute(TDSC_Param[] result) {
			progress.dismiss();
			
			// fill in list
			updateParamListFragment(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(ParametersActivity.this);
			progress.setTitle(getString(R.string.channelparameters));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setMax(values[0]);
			progress.setProgress(values[1]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progress!=null)
				progress.dismiss();
			// A cancelled read closes the whole activity rather than leaving an empty list.
			ParametersActivity.this.finish();
		}
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.parameterfragments);
		setTitle(R.string.channelparameters);
	}

	/**
	 * onMasterServiceConnect
	 */
	@Override
	public void onMasterServiceConnect() {
		super.onMasterServiceConnect();
		
		// Without an identified master there are no slaves to list, so the activity closes.
		if (!getMasterService().getIdentified())
			finish();
		else {
			FragmentManager fm = getSupportFragmentManager();
			ParameterListFragment plf =(ParameterListFragment) fm .findFragmentById(R.id.parameterlist);
			plf.setActiveSlaves(getMasterService().getMasterDSC());
		}
	}
	/**
	 * edit parameter
	 */
	@Override
	public void editParameter(TDSC_Param paramDSC) {
	}
	
	/**
	 * Assumes the layout contains the parameter list fragment; the cast result is used without a
	 * null check.
	 */
	void updateParamListFragment(TDSC_Param[] params) {
		FragmentManager fm = getSupportFragmentManager();
		ParameterListFragment plf =(ParameterListFragment) fm .findFragmentById(R.id.parameterlist);
		plf.setParameters(params);
	}
	

	/**
	 * update, read
	 */
	@Override
	public void updateActiveSlave(int slave) {
		// read parameters in the background
		new readParametersAsync().execute(slave);
	}

}
