/*
 * Fragment whose only job is to inflate the layout holding the parameter-writing buttons; it has
 * no behaviour of its own.
 */
package de.vellenia.heally.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.vellenia.heally.R;

public class ParameterBtnFragment extends Fragment {

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.writeparambuttons, container);
	}	
}
