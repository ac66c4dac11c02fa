/*
 * Shows device parameters: a spinner of the slaves that exist and a list of one slave's
 * parameters. setActiveSlaves scans every slave slot of the master descriptor and adds a spinner
 * entry for each slave present. It records in satIdx which slot each spinner position stands for,
 * and choosing an entry asks ParametersActivity to load that slave. setParameters lists each
 * parameter's title and formatted value and keeps the array, so tapping a row passes the matching
 * parameter to the activity for editing. Both methods look up widgets through getView, so they
 * must run after the view has been created.
 */
package de.vellenia.heally.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.ParametersActivity;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.param.TDSC_Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParameterListFragment extends Fragment {
	/**
	 * Kept so that a tapped row position can be mapped back to its parameter.
	 */
	private TDSC_Param[] params;
	/**
	 * Maps spinner position to slave slot; only as many leading entries as there are spinner rows
	 * are meaningful.
	 */
	private byte[] satIdx;
	private static final String titleKey = "Title";
	private static final String valueKey = "Value";

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.parameterlist, container);
	} 

	public void setActiveSlaves(TDSC_Master masterDSC){
		ArrayList<Map<String,String>> parList = new ArrayList<Map<String,String>>();
		satIdx = new byte[TDSC_Master.DF_MaxSatNumber];
		for(int i = 0 ; i < TDSC_Master.DF_MaxSatNumber ; i++){
			if(masterDSC.getSlaveExists( (byte) i)){
				Map<String,String> parMap = new HashMap<String,String>();
				String[] satStr = masterDSC.getSatStrings(i);
				// Slave 0 is shown by its first string alone. Every other slave gets its number,
				// then satStr[4], then satStr[0], as in "2: " followed by those two strings.
				String title = (i == 0) ? satStr[0] : Integer.toString(i) + ": " + satStr[4] + " " +satStr[0];
				parMap.put(titleKey,title);
				parMap.put(valueKey,Integer.toString(i));
				// Written before the row is added, so the index equals the new row's position. For
				// example, if slaves 0 and 3 exist, satIdx[0] = 0 and satIdx[1] = 3.
				satIdx[parList.size()] = (byte) i;
				parList.add(parMap);
			}

		}
		SimpleAdapter items = new SimpleAdapter(getActivity(), parList, android.R.layout.simple_spinner_dropdown_item, 
				new String[] { titleKey, valueKey }, new int[] { android.R.id.text1, android.R.id.text2 });
		Spinner spinner = (Spinner) this.getView().findViewById(R.id.selectSatSpinner);
		spinner.setAdapter(items);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				ParametersActivity activity = (ParametersActivity) getActivity();
				// Converts the spinner position back into the real slave slot before asking the
				// activity to load it.
				activity.updateActiveSlave(satIdx[arg2]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}	            	
	    });
	}

	public void setParameters(TDSC_Param[] parameters){
		this.params = parameters;
		ArrayList<Map<String,String>> parList = new ArrayList<Map<String,String>>(parameters.length);
		for ( int i = 0 ; i < parameters.length ; i++){
			Map<String,String> parMap = new HashMap<String,String>();
			parMap.put(titleKey,parameters[i].getParamTitle());
			// Rows are built in array order, so a row's position is also its index in params.
			parMap.put(valueKey,ParameterDataFormatter.par2Str(parameters[i]));
			parList.add(parMap);
		}
		SimpleAdapter items = new SimpleAdapter(getActivity(), parList, android.R.layout.simple_list_item_2, 
				new String[] { titleKey, valueKey }, new int[] { android.R.id.text1, android.R.id.text2 });
		ListView lv = (ListView) this.getView().findViewById(R.id.parameterListView);
		lv.setAdapter(items);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int idx,
					long position) {
				ParametersActivity activity = (ParametersActivity) getActivity();
				// idx is the row position, which matches params because rows were added in array
				// order.
				activity.editParameter( params[idx] );
			}
		});
		// Keeps this fragment instance, and with it params and satIdx, across configuration
		// changes.
		setRetainInstance(true);
	}
}
